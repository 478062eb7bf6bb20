package com.dalsaren.photopass

/** Activation state of this process, as ActFlow.refresh last read it from the server. */
object ActSession {
    @Volatile var status = "unknown"
    @Volatile var isActive = false
    @Volatile var isBlocked = false

    /** True only when a check reached the server and read this device's record. */
    @Volatile var verified = false
}
