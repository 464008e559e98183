/*
 * Wraps a six-symbol chord fingering, one symbol per string, where 'x' is a muted string, a digit
 * is a fret and a letter is a fret of ten or more. It converts that fingering to and from fret
 * numbers. Text is normalised with validate or checked with isValid. Then positions or
 * convertSymbolToFret decode the symbols into integers, with -1 meaning muted. A companion table
 * maps chord names to known fingerings: getChord searches it from a pattern back to a name, while
 * getChordCache and getChordCacheFirst look names up directly.
 */
package com.galvedex.amnote

/**
 * As a value class that delegates CharSequence to text, a Pattern can be passed wherever a
 * CharSequence is expected, and length and indexing read the wrapped string.
 */
@JvmInline
value class Pattern(val text: String) : CharSequence by text {

    /**
     * Scans the chord table in declaration order, which mutableMapOf keeps, and returns the first
     * name whose list holds a pattern with the same text, or null. Some fingerings sit under
     * several names, so the earliest wins: 020101 is listed for D#9 and E9b9 and yields D#9, and
     * 353353 yields F#m7 ahead of Gm76 and Gm13.
     */
    fun getChord() =
        chordsCache
            .firstNotNullOfOrNull { entry ->
                if (entry.value.find { it.text == text } != null) {
                    entry.key
                } else {
                    null
                }
            }

    /**
     * Accepts exactly six symbols, each a digit, 'x' or a lowercase letter from a to e, because
     * 'a'..<'f' excludes f. So x32010 and xx0b9a pass, while X32010 or any five-symbol string
     * fails.
     */
    fun isValid(): Boolean =
        text.length == 6
            && text.all { it.isDigit() || it == 'x' || it in 'a'..<'f' }

    fun validate(): Pattern {
        // Every character outside the set isValid accepts becomes 'x', keeping the symbol count
        // unchanged: 3a2z becomes 3a2x.
        var validatedText = text.map {
            if (!it.isDigit() && it != 'x' && it !in 'a'..<'f') {
                'x'
            } else {
                it
            }
        }.joinToString("")
        // Short results are padded with 'x' up to six and longer ones are cut to their first six,
        // so the returned Pattern always passes isValid: 3a2x becomes 3a2xxx and x320100 becomes
        // x32010.
        validatedText = if (validatedText.length < 6) {
            // substring(length) on the six x's yields exactly the missing count, for example two
            // x's for a four-symbol text.
            validatedText + ("xxxxxx".substring(validatedText.length))
        } else {
            validatedText.substring(0, 6)
        }
        return Pattern(validatedText)
    }

    /**
     * Return list of strings positions for a chord
     * eg. Cm : -1, 3, 5, 5, 4, 3
     */
    fun positions(): List<Int> =
        text.map { fret ->
            if (fret == 'x') {
                -1
            } else if (fret.isDigit()) {
                // Any other non-digit that is not 'x' falls to the letter branch, which counts up
                // from 'a' as 10, so b gives 11 and e gives 14. Unvalidated text is decoded by the
                // same arithmetic rather than rejected.
                fret.digitToInt()
            } else {
                // a to 10
                fret.code - 'a'.code + 10
            }
        }

    /**
     * Reads the symbol at the given index and decodes it through the companion's table, so only x,
     * a, b and c decode as letters. A d, an e or an index outside the text all give -1.
     */
    fun convertSymbolToFret(patternPosition: Int) =
        text.getOrNull(patternPosition)?.let { Companion.convertSymbolToFret(it.toString()) } ?: -1

    /**
     * Returns the bare symbols, so string templates and joins show the fingering itself, for
     * example x32010.
     */
    override fun toString() = text

    /**
     * Equality depends only on text, consistent with hashCode, so Patterns compare by content in
     * map keys and list searches.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Pattern) {
            return false
        }

        if (this.text != other.text) {
            return false
        }

        return true
    }

    override fun hashCode(): Int = text.hashCode()

    companion object {

        // Maps each chord name to one or more fingerings, and the first fingering in each list is
        // what getChordCacheFirst returns. Entry order matters for getChord, which reports the
        // first name that lists a pattern. Letters inside fingerings are frets of ten and up, as
        // in xx0b9a for Dsus2#5.
        private val chordsCache: MutableMap<String, MutableList<Pattern>> = mutableMapOf(
            "C" to mutableListOf(Pattern("x32010")),
            "C/E" to mutableListOf(Pattern("032010")),
            "C/G" to mutableListOf(Pattern("332010")),
            "C#" to mutableListOf(Pattern("x46664")),
            "D" to mutableListOf(Pattern("xx0232")),
            "D/A" to mutableListOf(Pattern("x00232")),
            "D/F#" to mutableListOf(Pattern("2x0232")),
            "D#" to mutableListOf(Pattern("x68886")),
            "D#/A#" to mutableListOf(Pattern("668886")),
            "E" to mutableListOf(Pattern("022100")),
            "E/G#" to mutableListOf(Pattern("476454")),
            "F" to mutableListOf(Pattern("133211")),
            "F/A" to mutableListOf(Pattern("x03211")),
            "F#" to mutableListOf(Pattern("244322")),
            "F#dim7" to mutableListOf(Pattern("x04545")),
            "G" to mutableListOf(Pattern("320003")),
            "G/B" to mutableListOf(Pattern("705780")),
            "G#" to mutableListOf(Pattern("466544")),
            "A" to mutableListOf(Pattern("x02220")),
            "A/C#" to mutableListOf(Pattern("040220")),
            "Adim/D" to mutableListOf(Pattern("x00545")),
            "A#" to mutableListOf(Pattern("x13331")),
            "A#/F" to mutableListOf(Pattern("113331")),
            "B" to mutableListOf(Pattern("x24442")),
            "Cm" to mutableListOf(Pattern("x35543")),
            "Cm/F" to mutableListOf(Pattern("xx4543")),
            "Cm/D#" to mutableListOf(Pattern("xx1013")),
            "Cm/A" to mutableListOf(Pattern("x05543")),
            "Cm/A#" to mutableListOf(Pattern("x11313")),
            "C#m" to mutableListOf(Pattern("x46654")),
            "Dm" to mutableListOf(Pattern("xx0231")),
            "Dm/C" to mutableListOf(Pattern("x30231")),
            "Dm/F" to mutableListOf(Pattern("xx3231")),
            "Dm/A#" to mutableListOf(Pattern("x10231")),
            "Dm/B" to mutableListOf(Pattern("x23230"), Pattern("x20231")),
            "D#m" to mutableListOf(Pattern("668876")),
            "D#m/C" to mutableListOf(Pattern("x3434x")),
            "Em" to mutableListOf(Pattern("022000")),
            "Em/G" to mutableListOf(Pattern("322000")),
            "Fm" to mutableListOf(Pattern("133111")),
            "F#m" to mutableListOf(Pattern("244222")),
            "Gm" to mutableListOf(Pattern("355333")),
            "Gm/E" to mutableListOf(Pattern("xx2333")),
            "Gm/F" to mutableListOf(Pattern("xx3333")),
            "G#m" to mutableListOf(Pattern("466444")),
            "Am" to mutableListOf(Pattern("x02210")),
            "Am/C" to mutableListOf(Pattern("x32210")),
            "A#m" to mutableListOf(Pattern("x13321")),
            "A#m/C#" to mutableListOf(Pattern("x4332x")),
            "Bm" to mutableListOf(Pattern("x24432")),
            "Bm/A" to mutableListOf(Pattern("x04432")),
            "Dm2" to mutableListOf(Pattern("103230")),
            "C5" to mutableListOf(Pattern("x355xx")),
            "C#5" to mutableListOf(Pattern("x466xx")),
            "D5" to mutableListOf(Pattern("x577xx")),
            "D#5" to mutableListOf(Pattern("x688xx")),
            "E5" to mutableListOf(Pattern("022xxx")),
            "F5" to mutableListOf(Pattern("133xxx")),
            "F#5" to mutableListOf(Pattern("244xxx")),
            "G5" to mutableListOf(Pattern("355xxx")),
            "G#5" to mutableListOf(Pattern("466xxx")),
            "A5" to mutableListOf(Pattern("x022xx")),
            "A#5" to mutableListOf(Pattern("x133xx")),
            "B5" to mutableListOf(Pattern("x244xx")),
            "G6" to mutableListOf(Pattern("xx5757"), Pattern("xx5430")),
            "G6/F" to mutableListOf(Pattern("xx3430")),
            "Am6" to mutableListOf(Pattern("x04555")),
            "Gm6" to mutableListOf(Pattern("302330")),
            "Gm6/A#" to mutableListOf(Pattern("x10030")),
            "C7" to mutableListOf(Pattern("x35353")),
            "C7m" to mutableListOf(Pattern("x32000")),
            "C#7" to mutableListOf(Pattern("x46464")),
            "C#7m" to mutableListOf(Pattern("x46564")),
            "D7" to mutableListOf(Pattern("xx0212")),
            "D7sus2" to mutableListOf(Pattern("xx0555")),
            "D7#5" to mutableListOf(Pattern("xx0576")),
            "D#7" to mutableListOf(Pattern("x68686")),
            "E7" to mutableListOf(Pattern("020100")),
            "F7" to mutableListOf(Pattern("131211")),
            "F7/A" to mutableListOf(Pattern("xx7868")),
            "F7m" to mutableListOf(Pattern("133210")),
            "F#7" to mutableListOf(Pattern("242322"), Pattern("xx4320")),
            "G7" to mutableListOf(Pattern("320001")),
            "G7m" to mutableListOf(Pattern("320002")),
            "G#7" to mutableListOf(Pattern("464544")),
            "A7" to mutableListOf(Pattern("x02020")),
            "A7/C#" to mutableListOf(Pattern("x4x055")),
            "A#7" to mutableListOf(Pattern("x13131")),
            "A#7m" to mutableListOf(Pattern("x13231")),
            "B7" to mutableListOf(Pattern("x21202")),
            "Cm7" to mutableListOf(Pattern("x35343")),
            "C#m7" to mutableListOf(Pattern("x46444")),
            "Dm7" to mutableListOf(Pattern("xx0211")),
            "D#m7" to mutableListOf(Pattern("x68676")),
            "Em7" to mutableListOf(Pattern("020030")),
            "Fm7" to mutableListOf(Pattern("242252")),
            "F#m7" to mutableListOf(Pattern("353353")),
            "Gm7" to mutableListOf(Pattern("353333"), Pattern("353363")),
            "Gm76" to mutableListOf(Pattern("353353")),
            "Gm7m" to mutableListOf(Pattern("300332")),
            "G#m7" to mutableListOf(Pattern("464474")),
            "Am7" to mutableListOf(Pattern("x02010")),
            "Am7b5" to mutableListOf(Pattern("x05777")),
            "A#m7" to mutableListOf(Pattern("x13121")),
            "Bm7" to mutableListOf(Pattern("x24232")),
            "D#9" to mutableListOf(Pattern("020101")),
            "Dm9" to mutableListOf(Pattern("x65666")),
            "E9b9" to mutableListOf(Pattern("020101")),
            "Csus4" to mutableListOf(Pattern("x33011")),
            "C#sus4" to mutableListOf(Pattern("x4412x")),
            "Dsus4" to mutableListOf(Pattern("xx0233")),
            "D#sus4" to mutableListOf(Pattern("xx1344")),
            "Esus4" to mutableListOf(Pattern("022200")),
            "Fsus4" to mutableListOf(Pattern("133311")),
            "F#sus4" to mutableListOf(Pattern("244422")),
            "Gsus4" to mutableListOf(Pattern("355533")),
            "G#sus4" to mutableListOf(Pattern("466644")),
            "Asus4" to mutableListOf(Pattern("x02230")),
            "A7sus4" to mutableListOf(Pattern("x02030")),
            "A#sus4" to mutableListOf(Pattern("577755")),
            "Bsus4" to mutableListOf(Pattern("x24400")),
            "Csus2" to mutableListOf(Pattern("x30013")),
            "Dsus2" to mutableListOf(Pattern("xx0230")),
            "Dsus2#5" to mutableListOf(Pattern("xx0b9a")),
            "Esus2" to mutableListOf(Pattern("024400")),
            "Fsus2" to mutableListOf(Pattern("xx3011")),
            "Gsus2" to mutableListOf(Pattern("300033")),
            "Asus2" to mutableListOf(Pattern("x02200")),
            "Bsus2" to mutableListOf(Pattern("x24422")),
            "Cdim7" to mutableListOf(Pattern("x34242")),
            "C#dim7" to mutableListOf(Pattern("x45353")),
            "Ddim7" to mutableListOf(Pattern("xx0101")),
            "D#dim7" to mutableListOf(Pattern("xx1212")),
            "Edim7" to mutableListOf(Pattern("012020")),
            "Fdim7" to mutableListOf(Pattern("xx3434")),
            "F#dim7" to mutableListOf(Pattern("234242")),
            "Gdim7" to mutableListOf(Pattern("345353")),
            "G#dim7" to mutableListOf(Pattern("456464"), Pattern("xx6767")),
            "Adim7" to mutableListOf(Pattern("x04545")),
            "A#dim7" to mutableListOf(Pattern("x12323")),
            "Bdim7" to mutableListOf(Pattern("x20101")),
            "Cadd2" to mutableListOf(Pattern("x32030")),
            "Cadd9" to mutableListOf(Pattern("x32030")),
            "Amadd4" to mutableListOf(Pattern("500555"), Pattern("557558")),
            "Amadd11" to mutableListOf(Pattern("557558"), Pattern("500555")),
            "A7sus4" to mutableListOf(Pattern("x02030")),
            "Bm7b5" to mutableListOf(Pattern("x2323x"), Pattern("7877a7")),
            "Em6/9" to mutableListOf(Pattern("044000")),
            "Emadd2" to mutableListOf(Pattern("022002")),
            "Emadd9" to mutableListOf(Pattern("022002")),
            "E6sus2" to mutableListOf(Pattern("044400")),
            "D#maj7" to mutableListOf(Pattern("xx1333")),
            "Fmaj7" to mutableListOf(Pattern("xx3210")),
            "Gmaj7" to mutableListOf(Pattern("xx5432")),
            "Gm13" to mutableListOf(Pattern("353353")),
            "Aaug" to mutableListOf(Pattern("x03221")),
            "Daug" to mutableListOf(Pattern("xx0332")),
            "Em7add11" to mutableListOf(Pattern("000000")),
            "Fm7add11" to mutableListOf(Pattern("111111")),
            "F#m7add11" to mutableListOf(Pattern("222222")),
            "Gm7add11" to mutableListOf(Pattern("333333")),
            "G#m7add11" to mutableListOf(Pattern("444444")),
            "Am7add11" to mutableListOf(Pattern("555555")),
            "A#m7add11" to mutableListOf(Pattern("666666")),
            "Bm7add11" to mutableListOf(Pattern("777777")),
            "Cm7add11" to mutableListOf(Pattern("888888")),
            "C#m7add11" to mutableListOf(Pattern("999999")),
            "Dm7add11" to mutableListOf(Pattern("aaaaaa")),
            "D#m7add11" to mutableListOf(Pattern("bbbbbb")),
        )

        // Shared by both conversions: -1 and frets 10 to 12 have letter symbols, and every other
        // fret in range is written as its decimal digits.
        private val numberToLetter = mapOf(
            -1 to "x",
            10 to "a",
            11 to "b",
            12 to "c",
        )

        // Frets outside -1..12 collapse to x, the muted symbol. For example, 11 gives b, 7 gives 7
        // and 15 gives x.
        fun convertFretToSymbol(fret: Int) =
            if (fret !in -1..12) {
                "x"
            } else {
                numberToLetter[fret] ?: fret.toString()
            }

        // Inverts the table by searching its values, then falls back to parsing the symbol as an
        // integer, then to -1. So b gives 11, 7 gives 7, 12 gives 12 and d gives -1.
        fun convertSymbolToFret(symbol: String) =
            numberToLetter.firstNotNullOfOrNull { if (it.value == symbol) it.key else null }
                ?: symbol.toIntOrNull()
                ?: -1

        // Returns the stored list itself rather than a copy, or null for a name not in the table.
        // Names match exactly, so case and spelling must agree.
        fun getChordCache(text: String) = chordsCache[text]

        // Every list in the table holds at least one pattern, so first() succeeds for any listed
        // name, and unknown names give null through the safe call.
        fun getChordCacheFirst(text: String) = chordsCache[text]?.first()
    }
}
