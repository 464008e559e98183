/*
 * Pairs a nullable chord with a nullable pattern; the Create helpers build both from strings, or
 * reuse a given pattern.
 */
package com.galvedex.amnote

data class ChordPattern constructor(
    var chord: Chord?,
    var pattern: Pattern?
) {

    companion object {
        fun Create(chord: String, pattern: String): ChordPattern {
            return ChordPattern(Chord(chord), Pattern(pattern))
        }

        fun Create(chord: String, pattern: Pattern): ChordPattern {
            return ChordPattern(Chord(chord), pattern)
        }
    }


    override fun toString(): String {
        // Prints the pattern, then the chord, writing "null" for either one that is missing.
        return "${pattern?.toString() ?: "null"} ${chord}"
    }

}
