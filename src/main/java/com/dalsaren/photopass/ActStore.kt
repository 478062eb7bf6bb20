package com.dalsaren.photopass

import android.content.Context

/** The saved registration of this device. */
class ActStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("activation", Context.MODE_PRIVATE)

    val registered: Boolean get() = prefs.contains("hwid")
    val name: String get() = prefs.getString("name", "") ?: ""
    val mobile: String get() = prefs.getString("mobile", "") ?: ""
    val distMobile: String get() = prefs.getString("dist_mobile", "") ?: ""
    val hwid: String get() = prefs.getString("hwid", null) ?: currentDeviceId()

    fun save(name: String, mobile: String, dist: String, dev: String) {
        prefs.edit().putString("name", name).putString("mobile", mobile)
            .putString("dist_mobile", dist).putString("hwid", dev).apply()
    }

    /** The seed is made once and kept, so the device id is the same at every call and start. */
    fun currentDeviceId(): String {
        val seed = prefs.getString("seed", null)
            ?: ActUtil.randomSeed().also { prefs.edit().putString("seed", it).commit() }
        return ActUtil.hwidFrom(seed)
    }
}
