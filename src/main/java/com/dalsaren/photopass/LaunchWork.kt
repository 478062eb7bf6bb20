package com.dalsaren.photopass

import java.util.concurrent.CancellationException

// Runs one background job: a cancellation is rethrown, an out-of-memory error becomes
// the bilingual low-memory notice, and any other exception becomes an error message
// asking to try again. In every outcome the progress dialog is dismissed.
internal suspend fun MainActivity.launchWorkBody(block: suspend () -> Unit) {
    try {
        block()
    } catch (cancellation: CancellationException) {
        // Rethrown so cancellation propagates instead of becoming an error message.
        throw cancellation
    } catch (_: OutOfMemoryError) {
        message("Not enough phone memory. Use fewer photos. / குறைவான படங்களை தேர்வு செய்யவும்.")
    } catch (error: Exception) {
        message((error.localizedMessage ?: "Operation failed") + "\nPlease try again / மீண்டும் முயற்சிக்கவும்")
    } finally {
        // Runs on success, failure and cancellation, so the dialog never outlives the job.
        progress?.dismiss()
        // Cleared so later code sees no dialog still showing.
        progress = null
    }
}
