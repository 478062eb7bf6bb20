package com.dalsaren.photopass

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject
import org.json.JSONTokener

/**
 * The licence server's client, in the REST style of a realtime database: each path ends in .json,
 * a missing node reads as null, and an error status carries {"error": "..."}.
 */
class ActClient(private val baseUrl: String) {
    fun distributorExists(mobile: String): Boolean = call("GET", "distributors/$mobile") != null

    fun readRecord(dist: String, dev: String): JSONObject? = call("GET", "records/$dist/$dev") as? JSONObject

    fun createTrial(dist: String, dev: String, payload: JSONObject) {
        call("PUT", "records/$dist/$dev", payload)
    }

    /** No connection throws an IOException; an error status throws ActError with the server's message. */
    private fun call(method: String, path: String, body: JSONObject? = null): Any? {
        val connection = URL("${baseUrl.trimEnd('/')}/$path.json").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            val ok = code in 200..299
            val text = (if (ok) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (!ok) {
                val message = (JSONTokener(text).runCatching { nextValue() }.getOrNull() as? JSONObject)?.optString("error")
                throw ActError(message?.takeIf { it.isNotEmpty() } ?: "Server error $code")
            }
            val value = JSONTokener(text).nextValue()
            return if (value == JSONObject.NULL) null else value
        } finally {
            connection.disconnect()
        }
    }
}
