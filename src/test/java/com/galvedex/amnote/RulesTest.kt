/*
 * Checks, by calling them directly, the rules the screens rely on. These are database search,
 * SongLine.parseText and the tone helpers, Chord transposition and fingering lookup, and
 * CustomNoteEditText.parseContent for pasted pages. Only the search test starts MainActivity, to
 * get its database.
 */
package com.galvedex.amnote

import android.text.SpannableStringBuilder
import com.galvedex.amnote.Screens.idle
import com.galvedex.amnote.Screens.startMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The rules under the screens: search, song parsing, tones, chord names and pasted pages. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @After
    fun closeScreens() = Screens.closeAll()

    @Test
    fun searchOfOneCharacterGivesCategoriesOnlyAndTheDefaultCategoriesStayOut() {
        // Started only so that MainActivity.db exists.
        startMain()
        val db = MainActivity.db
        db.updateNote(Note(NOTE_NEW_TYPE.DRAFT.id, "Гамма", "[C]", mutableListOf(db.addCategory("Гитара"))))
        db.addCategory("Аккорды")
        fun names(find: String) = db.searchInDB(find).map { it.name }
        // One character matches category names only, so the note Гамма is not returned.
        assertEquals(listOf("Гитара"), names("Г"))
        // An empty query gives the new category Аккорды and none of the default ones.
        assertEquals(listOf("Аккорды"), names(""))
        // Default categories stay out of search, so Избр finds nothing.
        assertEquals(listOf<String>(), names("Избр"))
    }

    @Test
    fun parseTextTiesChordsToTheirColumnAndAppliesDefinitionsAndTonesToLaterLines() {
        val lines = SongLine.parseText("[x32013 C]\nab[C]cd\n[tone 2]\n[C]e\n\u2028x\u2029")
        assertEquals(
            listOf(ACTIVATED_TYPE.CHORD_REPLACE, ACTIVATED_TYPE.NONE, ACTIVATED_TYPE.TONE, ACTIVATED_TYPE.NONE, ACTIVATED_TYPE.NONE),
            lines.map { it.isActivated })
        val c = lines[1].chordsProperties.single()
        // The chord sits at column 2 of its lyric. In the raw text its bracket spans 13 to 15,
        // after the 10-character definition line, its newline and ab.
        assertEquals(listOf(2, 13, 15), listOf(c.linePosition, c.globalPositionStart, c.globalPositionEnd))
        assertEquals("abcd" to "x32013", lines[1].text to c.chordPattern.pattern.toString())
        assertEquals(2, lines[2].tone)
        // The tone marker applies to later lines, so C is shown as D.
        assertEquals("D", lines[3].chordsProperties.single().chordPattern.chord.toString())
        // A line framed by U+2028 and U+2029 comes out as [x].
        assertEquals("[x]", lines[4].text)
        // A definition with an empty name still marks its line as a chord definition.
        assertEquals(ACTIVATED_TYPE.CHORD_REPLACE, SongLine.parseText("[x32010 ]\n[C]e").first().isActivated)
    }

    @Test
    fun toneMarkersAreReadAndEveryOneIsShifted() {
        // innerTone takes the number modulo 12, so 14 gives 2. It returns -1 for a line that is
        // not a bare marker and 0 for a marker without a number.
        assertEquals(listOf(2, -1, -1, 0), listOf("[tone 14]", "[Am] [tone 3]", "[Am]", "[tone]").map { SongLine.innerTone(it) })
        val text = SpannableStringBuilder("[tone 10]\n[Am]\n[tone 5]\n[tone]")
        SongLine.innerToneChange(text, 3)
        // Every marker is shifted by 3 in place: 5 becomes 8 and an empty marker becomes 3.
        assertEquals("[tone 0]\n[Am]\n[tone 8]\n[tone 3]", text.toString())
    }

    @Test
    fun chordsMoveBySemitonesThroughTheirSynonymsAndAreNamedFromFingerings() {
        // Flat names come back as their sharp synonyms.
        assertEquals(listOf("A#", "C#maj7"), listOf("Bb", "Dbmaj7").map { Chord(it).getSynonym().toString() })
        // The bass note moves with the chord and an unknown name such as Xy stays as it is. H is
        // read as B, so Hm up one gives Cm.
        assertEquals(listOf("Bm7", "B", "Xy", "B/D#", "D/F", "Cm"),
            listOf("Bbm7" to 1, "C" to -1, "Xy" to 3, "Bb/D" to 1, "C/Eb" to 2, "Hm" to 1).map { (name, shift) -> Chord(name).also { it.changeTone(shift) }.toString() })
        assertTrue(listOf("Bb/D", "C/Eb", "Hm").all { Chord(it).getAllPatterns().isNotEmpty() })
        // A fingering can match several names; only membership is checked.
        assertTrue("C" in Chord.getChordNameFromFingering(Pattern("x32010")))
        assertTrue("C/G" in Chord.getChordNameFromFingering(Pattern("332010")))
    }

    @Test
    fun pastedPageChordLinesBecomeBracketsAtTheirColumns() {
        val field = CustomNoteEditText(RuntimeEnvironment.getApplication())
        val page = "<html><pre><span>Am</span>  <span>C</span>\n<span>G</span>     <span>D</span>\nЛа\n</pre>"
        // With two chord lines in a row, the first has no lyric under it and becomes brackets side
        // by side. D in the second line sits past the end of Ла, so it is appended after it.
        assertEquals("[Am][C]\n[G]Ла[D]\n\n", field.parseContent(page))
        // A page without a pre block gives the string null.
        assertEquals("null", field.parseContent("<html>Ла</html>"))
        idle()
        // The toast appears once the looper has run.
        assertEquals("Неизвестный формат", ShadowToast.getTextOfLatestToast())
    }
}
