/*
 * Passes the call to the mask editor's undo and holds no other state.
 */
package com.dalsaren.photopass

internal class UndoAction(
    private val editor: MaskTouchView,
) : () -> Unit {
    override fun invoke() {
        editor.undo()
    }
}
