/*
 * Sheet size plus the list of placements for each page.
 */
package com.dalsaren.photopass

data class SheetLayout(val width: Int, val height: Int, val pages: List<List<Placement>>)
