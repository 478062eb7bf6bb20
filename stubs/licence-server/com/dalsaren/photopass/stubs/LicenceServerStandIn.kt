// Stand-in for the licence server, which can't be had here. It ALWAYS refuses: every request gets
// HTTP 403 and a JSON {"error": "..."} body naming what was refused. It never accepts, activates or
// grants a trial. The start and the tests run it on this machine's loopback address and point the
// app's setting (the system property photopass.server) at it.
package com.dalsaren.photopass.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

object LicenceServerStandIn {
    /** Starts the stand-in on the loopback [port] (0: a free one) and returns it; its address is [url]. */
    fun start(port: Int = 0): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange ->
            exchange.requestBody.use { it.readBytes() }
            val refusal = JSONObject().put("error", "Refused by the licence server: ${exchange.requestMethod} ${exchange.requestURI.path}")
            val body = refusal.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    fun url(server: HttpServer) = "http://127.0.0.1:${server.address.port}"
}
