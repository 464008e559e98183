/*
 * Robolectric tests of the chord finder, the return of a chord name to a note's toolbar, the
 * options screen, and the Pattern and Chord rules. Screens helpers start the main activity, click
 * views and pick up the next started activity; closeAll runs after each test. The finder tests
 * reach ChordActivity through the main screen's Chords button. They then read the diagram names,
 * the fretboard cell drawables and the search field.
 */
package com.galvedex.amnote

import android.graphics.drawable.BitmapDrawable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.galvedex.amnote.Screens.all
import com.galvedex.amnote.Screens.click
import com.galvedex.amnote.Screens.clickPopupItem
import com.galvedex.amnote.Screens.clickRow
import com.galvedex.amnote.Screens.finished
import com.galvedex.amnote.Screens.idle
import com.galvedex.amnote.Screens.launch
import com.galvedex.amnote.Screens.nextStarted
import com.galvedex.amnote.Screens.openStarted
import com.galvedex.amnote.Screens.startMain
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChordOptionsTest {
    @After
    fun closeScreens() = Screens.closeAll()

    private lateinit var finder: ChordActivity
    /**
     * search is a getter, so it reads from whichever finder is current. finder stays unset until
     * openFinder or a test assigns it.
     */
    private val search get() = finder.findViewById<TextInputEditText>(R.id.searchText)

    private fun openFinder() {
        val main = startMain()
        click(main, R.id.nav_Chords)
        finder = launch(ChordActivity::class.java, nextStarted(main))
    }

    /**
     * Collects every view in the chord table with id chordNamePattern and returns their texts,
     * giving the pattern strings in display order.
     */
    private fun diagrams() = all(finder.findViewById(R.id.tableChords))
        .filter { it.id == R.id.chordNamePattern }.map { (it as TextView).text.toString() }

    /** The text that lists the names of a searched fingering. */
    private fun namesView() = all(finder.findViewById(R.id.tableChords)).single { it is TextView && it.id == View.NO_ID } as TextView

    /**
     * Empty lines are dropped. The tests take the first remaining line as the chord's name.
     */
    private fun names() = namesView().text.toString().lines().filter(String::isNotEmpty)

    /** The drawable a fretboard cell shows, by string and fret. */
    private fun mark(string: Int, fret: Int): Int =
        shadowOf(finder.findViewById<View>(R.id.layoutGuitar).findViewWithTag<ImageView>("$string$fret").drawable).createdFromResId

    @Test
    fun nameSearchListsEveryDiagramOfTheChord() {
        openFinder()
        // A name search fills the table with exactly the patterns Chord gives, in the same order,
        // and hides the fretboard. Clearing the field empties the table and shows the fretboard
        // again.
        search.setText("Am")
        assertEquals(Chord("Am").getAllPatterns().map { it.text }, diagrams())
        assertEquals(View.GONE, finder.findViewById<View>(R.id.layoutGuitar).visibility)
        search.setText("C/G")
        assertEquals(Chord("C/G").getAllPatterns().map { it.text }, diagrams())
        search.setText("")
        assertEquals(listOf<String>(), diagrams())
        assertEquals(View.VISIBLE, finder.findViewById<View>(R.id.layoutGuitar).visibility)
    }

    @Test
    fun fingeringSearchMarksTheFretboardAndNamesTheChord() {
        openFinder()
        // A fingering search shows one diagram. Cell tags are string then fret, string 0 being the
        // first symbol and fret 0 the open cell. So "x02210" mutes string 0 (ic_finger_x), marks
        // string 1 open, and presses string 2 at fret 2, leaving its open cell empty.
        search.setText("x02210")
        assertEquals(listOf("x02210"), diagrams())
        assertEquals("Am", names().first())
        assertEquals(R.drawable.ic_finger_x, mark(0, 0))
        assertEquals(R.drawable.ic_finger, mark(1, 0))
        assertEquals(R.drawable.ic_finger, mark(2, 2))
        assertEquals(R.drawable.ic_finger_empty, mark(2, 0))
        // A new fingering clears the old marks. "320003" leaves string 2 open, so its fret-2 cell
        // goes back to empty, and string 0 now shows fret 3.
        search.setText("320003")
        assertTrue("G" in names())
        assertEquals(R.drawable.ic_finger_empty, mark(2, 2))
        assertEquals(R.drawable.ic_finger, mark(0, 3))
    }

    @Test
    fun fretboardTapsRewriteTheFingeringAndATapOnAnOpenStringMutesIt() {
        openFinder()
        search.setText("")
        // Tag "12" is string 1, fret 2. From an empty field the other strings stay muted, which
        // gives "x2xxxx".
        finder.findViewById<View>(R.id.layoutGuitar).findViewWithTag<ImageView>("12").performClick()
        assertEquals("x2xxxx", search.text.toString())
        // A tap on the open cell of a pressed string sets it open ("x0xxxx"). A second tap on the
        // same open cell mutes it ("xxxxxx").
        finder.findViewById<View>(R.id.layoutGuitar).findViewWithTag<ImageView>("10").performClick()
        assertEquals("x0xxxx", search.text.toString())
        assertEquals(R.drawable.ic_finger, mark(1, 0))
        finder.findViewById<View>(R.id.layoutGuitar).findViewWithTag<ImageView>("10").performClick()
        assertEquals("xxxxxx", search.text.toString())
    }

    @Test
    fun aNameTapReturnsTheChordToTheNoteToolbar() {
        startMain()
        // The first start creates the database. The note goes into Favorites, the list shown at
        // start, so the second start shows its row.
        MainActivity.db.updateNote(Note(NOTE_NEW_TYPE.DRAFT.id, "Песня", "[Am]Ла", mutableListOf(MainActivity.db.getCategory(CATEGORY_TYPE.FAVORITES.id)!!)))
        val main = startMain()
        clickRow(main, "Песня")
        val note = openStarted<NoteActivity>(main)
        click(note, R.id.btnEdit)
        // Text put in the toolbar before the chord button is pressed reaches the finder, which
        // opens with it as the search.
        note.findViewById<TextView>(R.id.toolbarChordText).text = "320003"
        click(note, R.id.toolbarChordRef)
        finder = openStarted(note)
        assertEquals("320003", search.text.toString())
        val text = namesView()
        val spans = (text.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        // Clicks the clickable span covering the text "G", as a tap on that name would.
        spans.first { (text.text as Spanned).run { subSequence(getSpanStart(it), getSpanEnd(it)) }.toString() == "G" }.onClick(text)
        finished(note, finder)
        // Choosing a name closes the finder and appends the name to the toolbar text after a
        // space.
        assertEquals("320003 G", note.findViewById<TextView>(R.id.toolbarChordText).text.toString())
    }

    @Test
    fun optionsSaveRotationSizeAndThemeAndRedrawThePreview() {
        val main = startMain()
        click(main, R.id.btnAppFile)
        clickPopupItem(R.id.nav_options)
        val options = launch(OptionsActivity::class.java, nextStarted(main))
        // Reads the first chord image in the example table as a width-to-height pair of its
        // bitmap.
        fun preview() = (all(options.findViewById(R.id.tableChordExample)).first { it.id == R.id.imageViewPopup } as ImageView)
            .drawable.let { (it as BitmapDrawable).bitmap.run { width to height } }
        val (width, height) = preview()
        options.findViewById<View>(R.id.radioButton2).performClick()
        assertEquals(1, MainActivity.sharedPreferences.getInt("ChordRotateType", 0))
        // Rotation type 1 swaps the preview's width and height.
        assertEquals(height to width, preview())
        val size = options.findViewById<SeekBar>(R.id.chordImageSize)
        // One DPAD-right step on the size bar raises the scale from 1 to 1.1, and the rotated
        // preview grows wider than its old height.
        size.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(1.1f, MainActivity.sharedPreferences.getFloat("ChordImageScale", 1f), 0.001f)
        assertTrue(preview().first > height)
        options.findViewById<View>(R.id.radioButtonNight).performClick()
        idle()
        // Night is stored as ThemeType 2 and applied as the app-wide night mode.
        assertEquals(2, MainActivity.sharedPreferences.getInt("ThemeType", 1))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun patternRules() {
        // validate pads or cuts to six symbols and turns an unknown symbol into x: "x3Z" gives
        // "x3xxxx" and "0320100" gives "032010". isValid needs six symbols and accepts "c" but not
        // "f". Letter symbols count from 10, so a is 10 and b is 11, "12" gives 12, and "d" gives
        // -1. The index form gives -1 for x and for an index past the end, such as 9.
        assertEquals("x3xxxx", Pattern("x3Z").validate().text)
        assertEquals("032010", Pattern("0320100").validate().text)
        assertTrue(Pattern("x3201c").isValid())
        assertEquals(listOf(false, false), listOf(Pattern("x3201").isValid(), Pattern("x3201f").isValid()))
        assertEquals(listOf(-1, 3, 2, 0, 1, 10), Pattern("x3201a").positions())
        assertEquals(listOf(-1, 3, 10, -1), listOf(0, 1, 5, 9).map { Pattern("x3201a").convertSymbolToFret(it) })
        assertEquals(listOf(11, 12, -1), listOf("b", "12", "d").map { Pattern.convertSymbolToFret(it) })
        assertEquals("Am", Pattern("x02210").getChord())
    }

    @Test
    fun allPatternsStartWithTheKnownShapesAndASlashChordKeepsItsBass() {
        // The cached known shapes for Am open the full list, and no shape repeats.
        val am = Chord("Am").getAllPatterns()
        val known = Pattern.getChordCache("Am")!!
        assertEquals(known, am.take(known.size))
        assertEquals(am.size, am.distinct().size)
        // Each C/G shape must give 7 on one of strings 0 to 2, as the open value plus the fret,
        // mod 12. A shape with fret 3 on string 0 gives (4 + 3) % 12 = 7.
        val open = listOf(4, 9, 2, 7, 11, 4)
        for (shape in Chord("C/G").getAllPatterns()) {
            assertTrue("C/G $shape", (0..2).any { shape.positions()[it] >= 0 && (open[it] + shape.positions()[it]) % 12 == 7 })
        }
        // An unparsable name gives an empty list rather than failing, and every Aaug shape passes
        // isValid.
        assertEquals(listOf<Pattern>(), Chord("Hz9").getAllPatterns())
        assertTrue(Chord("Aaug").getAllPatterns().all { it.isValid() })
    }
}
