/*
 * Pairs two mutable Int fields, listView and noteText, with data-class equality and copy.
 */
package com.galvedex.amnote

internal data class TopScreenPosition(var listView: Int, var noteText: Int) {
}
