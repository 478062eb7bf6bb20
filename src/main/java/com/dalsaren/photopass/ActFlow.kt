package com.dalsaren.photopass

import java.io.IOException

object ActFlow {
    /** The licence server's address, a setting: the system property photopass.server. */
    val serverUrl: String get() = System.getProperty("photopass.server", "")

    var clientFactory: () -> ActClient = { ActClient(serverUrl) }

    /**
     * Reads this device's record and sets ActSession from it. Returns -1 when the server can't be
     * reached, 0 when it gives no record for this device (a refusal included), 1 when it read one.
     */
    fun refresh(client: ActClient, store: ActStore, machine: String, version: String): Int {
        ActSession.verified = false
        val record = try {
            client.readRecord(store.distMobile, store.hwid)
        } catch (e: ActError) {
            null
        } catch (e: IOException) {
            return -1
        }
        if (record == null) {
            ActSession.status = "not found"
            ActSession.isActive = false
            ActSession.isBlocked = false
            return 0
        }
        ActSession.status = record.optString("status", "trial")
        ActSession.isBlocked = ActSession.status == "blocked"
        ActSession.isActive = !ActSession.isBlocked && record.optString("activated") == "true"
        ActSession.verified = true
        return 1
    }
}
