/*
 * A single photo's position and size on a sheet page.
 */
package com.dalsaren.photopass

data class Placement(val photoIndex: Int, val x: Int, val y: Int, val width: Int, val height: Int)
