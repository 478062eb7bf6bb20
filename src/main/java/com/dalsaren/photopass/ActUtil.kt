/*
 * Helpers for a device activation request: they clean up an Indian mobile number, turn a seed into
 * a grouped device ID, build a prefilled WhatsApp link and message, and assemble the JSON record
 * for a trial install. Every member is stateless, so they can be called in any order.
 */
package com.dalsaren.photopass

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom

import org.json.JSONObject

object ActUtil {
    /**
     * Matches the shape that hwidFrom produces: four groups of four characters joined by hyphens.
     */
    val HWID_REGEX = Regex("^[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}$")
    /**
     * Returns ten digits or an empty string. Example: "+91 91234 56789" keeps the digits
     * 919123456789, which is length 12 with prefix 91, so 9123456789 remains, and its first digit
     * 9 passes the 6–9 check.
     */
    fun mobile(raw: String): String {
        val d = raw.filter { it.isDigit() }
        val normalized = when {
            d.length == 10 -> d
            d.length == 12 && d.startsWith("91") -> d.substring(2)
            d.length == 11 && d.startsWith("0") -> d.substring(1)
            else -> ""
        }
        return if (normalized.length == 10 && normalized[0] in '6'..'9') normalized else ""
    }
    fun hwidFrom(seed: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("SampleSoftAndroidPhotoMaker|$seed".toByteArray())
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val raw = StringBuilder()
        // The alphabet has 32 characters and 256 is a multiple of 32, so each byte modulo 32 picks
        // a character evenly. The 16 bytes give 16 characters, with a hyphen before indices 4, 8
        // and 12.
        repeat(16) { i -> if (i > 0 && i % 4 == 0) raw.append('-'); raw.append(alphabet[(digest[i].toInt() and 0xff) % alphabet.length]) }
        return raw.toString()
    }
    fun randomSeed() = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
    /**
     * URLEncoder writes spaces as plus signs, so after encoding they are swapped for %20.
     */
    fun waUrl(text: String) = "https://wa.me/910000000000?text=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20")
    fun whatsappText(name: String, mobile: String, distMobile: String, hwid: String, appVersion: String) =
        "SampleSoft Activation Request\nProduct: Android Photo Maker (Android) v$appVersion\nName: $name\nMobile: $mobile\nDistributor Mobile: $distMobile\nDevice ID: $hwid\nPlease activate my app."
    fun trialPayload(name: String, mobile: String, distMobile: String, machine: String, appVersion: String): JSONObject {
        // Each call builds a new object, so installDate and lastSeen do not share one instance.
        val ts = { JSONObject().put(".sv", "timestamp") }
        return JSONObject().put("distributorMobile", distMobile).put("status", "trial").put("edition", "single")
            .put("activated", "false").put("expiry", "").put("serverName", "").put("maxPcs", 1).put("notes", "")
            .put("machineName", machine.take(100)).put("customerName", name.take(120)).put("customerMobile", mobile)
            .put("installDate", ts()).put("lastSeen", ts()).put("trialDays", 0).put("appVersion", appVersion.take(30))
            .put("trialLimits", JSONObject().put("watermark", true))
    }
}
