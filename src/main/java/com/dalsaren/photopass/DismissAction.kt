/*
 * Closes the given dialog when invoked and holds no other state.
 */
package com.dalsaren.photopass

import android.app.Dialog

internal class DismissAction(
    private val dialog: Dialog,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
