/*
 * Ties a chord pattern to its position in a song line; the adapter may clamp linePosition.
 */
package com.galvedex.amnote

data class ChordProperty(
    var linePosition: Int,
    var globalPositionStart: Int,
    var globalPositionEnd: Int,
    val chordPattern: ChordPattern
)
