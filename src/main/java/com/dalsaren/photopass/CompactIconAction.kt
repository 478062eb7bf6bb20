/*
 * Wraps a no-argument action so that invoking this object just runs it.
 */
package com.dalsaren.photopass

internal class CompactIconAction(private val action: () -> Unit) : () -> Unit {
    override fun invoke() = action()
}
