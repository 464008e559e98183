/*
 * Drives the song screen (NoteActivity) under Robolectric the way a user does, and checks both
 * what it shows and what it writes to MainActivity.db. Most tests seed a song with open(). It
 * starts MainActivity so the database exists, stores the note in Favorites, starts MainActivity
 * again so the row appears, taps the row and launches the NoteActivity that the tap requested.
 * Assertions read the saved text through stored(), the rendered lines through the list adapter,
 * and popups, dialogs and toasts through Robolectric shadows. The view helpers only work after
 * open() or a test's own launch has set screen.
 */
package com.galvedex.amnote

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.galvedex.amnote.Screens.all
import com.galvedex.amnote.Screens.click
import com.galvedex.amnote.Screens.clickRow
import com.galvedex.amnote.Screens.finished
import com.galvedex.amnote.Screens.idle
import com.galvedex.amnote.Screens.openStarted
import com.galvedex.amnote.Screens.rowNames
import com.galvedex.amnote.Screens.settle
import com.galvedex.amnote.Screens.startMain
import com.galvedex.amnote.Screens.waitFor
import com.google.android.material.navigation.NavigationView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NoteActivityTest {
    /**
     * Runs after every test so that screens launched through Screens are destroyed and none
     * carries into the next test.
     */
    @After
    fun closeScreens() = Screens.closeAll()

    /**
     * Set by open() or by tests that launch screens themselves; the view helpers below read
     * screen, so they fail before either has run.
     */
    private lateinit var main: MainActivity
    private lateinit var screen: NoteActivity
    /**
     * A getter: each access reads the database MainActivity holds, which exists only once
     * startMain has run.
     */
    private val db get() = MainActivity.db

    /** Stores a song in Favorites and opens it from the main list, as a user does. */
    private fun open(content: String, name: String = "Песня"): NoteActivity {
        // The first start is needed before db is touched; the second start makes the main list
        // load the note stored in between.
        startMain()
        db.updateNote(Note(NOTE_NEW_TYPE.DRAFT.id, name, content, mutableListOf(db.getCategory(CATEGORY_TYPE.FAVORITES.id)!!)))
        main = startMain()
        clickRow(main, name)
        // Launches the NoteActivity whose intent the row tap left in MainActivity's queue of
        // started activities.
        screen = openStarted(main)
        return screen
    }

    /**
     * Reads the content saved for the open note from the database, so tests check what was
     * persisted rather than what the edit field holds.
     */
    private fun stored() = db.getNote(MainActivity.noteEdited.id)!!.content
    private val noteText get() = screen.findViewById<EditText>(R.id.noteText)
    private val toolbar get() = screen.findViewById<AutoCompleteTextView>(R.id.toolbarChordText)
    private fun lines() = (screen.findViewById<RecyclerView>(R.id.noteListView).adapter as AdapterNoteListView).items()
    /**
     * Pairs each shown lyric line with its chord names, after tone markers and definitions have
     * been applied.
     */
    private fun shown() = lines().map { line -> line.songLine.text to line.songLine.chordsProperties.map { it.chordPattern.chord.toString() } }
    private fun chords() = lines().flatMap { line -> line.songLine.chordsProperties.map { it.chordPattern.chord.toString() } }
    private fun header() = screen.findViewById<NavigationView>(R.id.noteNavigationMenu).getHeaderView(0)

    /** Types at the end of the text, as the keyboard does. */
    private fun type(text: String) {
        // Focus and the cursor at the end come first, so the insert lands where a keystroke would
        // and the screen's text watchers see an ordinary edit.
        noteText.requestFocus()
        noteText.setSelection(noteText.length())
        noteText.text.insert(noteText.selectionStart, text)
        // Lets saving and other posted work finish before the caller asserts.
        idle()
    }

    /** Types into the chord field and presses its add button. */
    private fun toolbarAdd(text: String, cursor: Int) {
        noteText.requestFocus()
        // The cursor is an offset into the raw text, brackets included, and the add button acts at
        // that position.
        noteText.setSelection(cursor)
        toolbar.setText(text)
        click(screen, R.id.toolbarChordAdd)
    }

    @Test
    fun songShowsItsLinesChordsSectionsAndDefinitions() {
        // [tone 2] shifts every later chord up two semitones: Am becomes Bm, C becomes D, G
        // becomes A, D/F# becomes E/G# and Gm becomes Am. The verse reference expands to a header,
        // an empty line and the verse chords reused on the new lyric, and the chorus reference
        // repeats the chorus lines.
        open("[tone 2]\n[x02211 Am]\nПрипев:\n[Am]Ла-ла [C]ла\n.\nКуплет 1\n[G]Раз [D/F#]два\nтри\n[куплет 1]\nСнова раз\n[припев]\n[Gm]Соль")
        assertEquals(
            listOf(
                "Припев:" to listOf(), "Ла-ла ла" to listOf("Bm", "D"), "." to listOf(),
                "Куплет 1" to listOf(), "Раз два" to listOf("A", "E/G#"), "три" to listOf(),
                "Куплет (аккорды из шаблона)" to listOf(), "" to listOf(), "Снова раз" to listOf("A", "E/G#"),
                "Припев:" to listOf(), "Ла-ла ла" to listOf("Bm", "D"), "" to listOf(), "Соль" to listOf("Am")
            ), shown()
        )
        // The definition [x02211 Am] reaches the last chord because Gm is shown as Am after the
        // shift.
        assertEquals("x02211", lines().last().songLine.chordsProperties[0].chordPattern.pattern.toString())
        val row = screen.findViewById<RecyclerView>(R.id.noteListView).findViewHolderForAdapterPosition(1)!!.itemView as TextView
        // The row draws the chords on their own line above the lyric; runs of spaces are squeezed
        // so that only the order is compared.
        assertEquals("Bm D\nЛа-ла ла", row.text.toString().replace(Regex(" +"), " ").trim())
    }

    @Test
    fun chordTapShowsItsFingeringsAndAPickIsWrittenIntoTheText() {
        open("[Am]Ла ла")
        val row = screen.findViewById<RecyclerView>(R.id.noteListView).findViewHolderForAdapterPosition(0)!!.itemView as TextView
        (row.text as Spanned).getSpans(0, row.text.length, ClickableSpan::class.java).single().onClick(row)
        // Tapping the chord's clickable span opened a popup window whose content view holds the
        // chord name and the fingering button.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        assertEquals("Am", popup.findViewById<TextView>(R.id.chordName).text.toString())
        popup.findViewById<ImageView>(R.id.imageViewPopup).performClick()
        val cells = popup.findViewById<LinearLayout>(R.id.popupLinearLayout).let { all(it).filterIsInstance<ImageView>() }
        // One cell per known fingering of Am, plus one more at the end that opens the chord
        // chooser.
        assertEquals(Chord("Am").getAllPatterns().size + 1, cells.size)
        cells[1].performClick()
        // Picking the second fingering prepends a definition line binding that pattern to Am; the
        // chord in the lyric stays as it was.
        assertEquals("[${Chord("Am").getAllPatterns()[1]} Am]\n[Am]Ла ла", noteText.text.toString())
        idle()
        val row2 = screen.findViewById<RecyclerView>(R.id.noteListView).findViewHolderForAdapterPosition(0)!!.itemView as TextView
        (row2.text as Spanned).getSpans(0, row2.text.length, ClickableSpan::class.java).single().onClick(row2)
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ImageView>(R.id.imageViewPopup).performClick()
        all(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView).filterIsInstance<ImageView>().last().performClick()
        // The last cell asks for ChordActivity with a result; the test hands the answer back
        // directly instead of launching it.
        val chooser = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ChordActivity::class.java.name, chooser.intent.component!!.className)
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
            Intent().putExtra("chord", "C").putExtra("pattern", "x32010").putExtra("action", "popup"))
        idle()
        // With action popup, the returned chord C replaces Am in the lyric.
        assertTrue(stored().endsWith("\n[C]Ла ла"))
    }


    @Test
    fun transposeUpRaisesEveryChordAndDownRestoresIt() {
        open("[Am]Ла [C/G]ла\n[E7]ля")
        click(screen, R.id.btnChordUp)
        // One step up gives Am to A#m, C/G to C#/G# and E7 to F7. The text keeps its own chords
        // and gains a tone marker instead.
        assertEquals(listOf("A#m", "C#/G#", "F7"), chords())
        assertEquals("[tone 1]\n[Am]Ла [C/G]ла\n[E7]ля", stored())
        click(screen, R.id.btnChordDown)
        click(screen, R.id.btnChordDown)
        assertEquals(listOf("G#m", "B/F#", "D#7"), chords())
        // Two steps down from tone 1 give -1, stored as 11, so every chord shows one semitone
        // below the written one.
        assertEquals("[tone 11]\n[Am]Ла [C/G]ла\n[E7]ля", stored())
        click(screen, R.id.btnChordUp)
        // Back at tone 0 the chords show as written.
        assertEquals(listOf("Am", "C/G", "E7"), chords())
    }

    @Test
    fun setToneAsRootRewritesTheChordsInTheShownKey() {
        open("[tone 2]\n[x02210 Am]\n[Am]Ла [C/G]ла []")
        click(screen, R.id.btnEdit)
        // settoneasroot typed into the chord field acts as a command.
        toolbarAdd("settoneasroot", 0)
        // The chords are rewritten as they were shown under tone 2 (Am to Bm, C/G to D/A) and the
        // tone marker is dropped. The definition line and the empty bracket are left unchanged.
        assertEquals("[x02210 Am]\n[Bm]Ла [D/A]ла []", stored())
    }

    @Test
    fun fontButtonsResizeTheSongAndExitSavesTheSize() {
        open("[Am]Ла")
        click(screen, R.id.btnFontUp)
        // One press of font up leaves the adapter at 21; exit then stores that size under
        // noteFontSize.
        assertEquals(21f, (screen.findViewById<RecyclerView>(R.id.noteListView).adapter as AdapterNoteListView).fontSize)
        click(screen, R.id.btnExit)
        assertEquals(21f, MainActivity.sharedPreferences.getFloat("noteFontSize", 0f))
    }

    @Test
    fun chordButtonCyclesTableStripAndHidden() {
        open("[Am]Ла [C]ла [Am]ла")
        val list = screen.findViewById<View>(R.id.noteListView)
        click(screen, R.id.btnChordShow)
        // First press: the list is hidden and the full chord table is shown.
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.chordsTable).visibility)
        // Two cells, because the repeated Am counts once.
        assertEquals(2, (screen.findViewById<TableLayout>(R.id.chordsTable1).getChildAt(0) as TableRow).childCount)
        click(screen, R.id.btnChordShow)
        // Second press: the list comes back together with a strip holding the same two chords.
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.chordsTableScroll2).visibility)
        assertEquals(2, (screen.findViewById<TableLayout>(R.id.chordsTable2).getChildAt(0) as TableRow).childCount)
        click(screen, R.id.btnChordShow)
        // Third press hides the strip again.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.chordsTableScroll2).visibility)
    }

    @Test
    fun editingSavesEveryChangeKeepsAHistoryCopyAndTurnsShortcutsIntoBrackets() {
        open("[Am]Ла")
        click(screen, R.id.btnEdit)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.editLayout).visibility)
        // Typing (( becomes an empty bracket pair, and the change is saved at once.
        type(" ((")
        assertEquals("[Am]Ла []", stored())
        type("Dm))")
        // Here )) becomes a single closing bracket, so the stored text ends with []Dm].
        assertEquals("[Am]Ла []Dm]", stored())
        // The first edit also stored exactly one history note holding the text from before
        // editing; its name starts with the song name and an opening parenthesis.
        val history = db.searchInDB(CATEGORY_TYPE.HISTORY.id).single()
        assertTrue(history.name.startsWith("Песня\n("))
        assertEquals("[Am]Ла", db.getNote(history.id)!!.content)
        type("\n" + "ля\n".repeat(60))
        val top = noteText.layout.getLineTop(30)
        noteText.setSelection(noteText.layout.getLineStart(32))
        noteText.scrollTo(0, top)
        noteText.text.insert(noteText.selectionStart, "я")
        idle()
        assertEquals(top, noteText.scrollY)
        click(screen, R.id.btnTextExit)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.listLayout).visibility)
        // Back in the list only Am is parsed; the empty bracket and the stray Dm] give no chord.
        assertEquals(listOf("Am"), chords())
    }

    @Test
    fun newNoteIsNamedFromItsTextAndAnEmptyOneCloses() {
        main = startMain()
        click(main, R.id.btnNoteAdd)
        screen = openStarted(main)
        noteText.setText("[Am]Привет, мир!")
        idle()
        // A new note takes its name from its text with the brackets and punctuation dropped, so
        // [Am]Привет, мир! gives AmПривет мир.
        assertEquals("AmПривет мир", db.getNote(MainActivity.noteEdited.id)!!.name)
        assertEquals(listOf("Черновики"), MainActivity.noteEdited.categories!!.map { it.name })
        // A second new note, left empty, finishes when its text view is closed.
        click(main, R.id.btnNoteAdd)
        screen = openStarted(main)
        click(screen, R.id.btnTextExit)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun toolbarAddsChordsByNameAndByFingering() {
        open("[x0000x Z1]\nЛа ла")
        click(screen, R.id.btnEdit)
        // Offset 12 is the start of the second line (11 characters plus the newline), so [Am] goes
        // before the lyric.
        toolbarAdd("Am", 12)
        assertEquals("[x0000x Z1]\n[Am]Ла ла", stored())
        // Offset 14 falls inside the [Am] just added, so that chord is replaced rather than a
        // second one inserted.
        toolbarAdd("Dm", 14)
        assertEquals("[x0000x Z1]\n[Dm]Ла ла", stored())
        // Offset 19 is before the second word. A fingering that matches a known chord is written
        // by its name, C.
        toolbarAdd("x32010", 19)
        assertEquals("[x0000x Z1]\n[Dm]Ла [C]ла", stored())
        // Offset 24 is the end of the text. An unknown fingering gets the next free name after Z1,
        // which is Z2, and a definition line at the top.
        toolbarAdd("123456", 24)
        assertEquals("[123456 Z2]\n[x0000x Z1]\n[Dm]Ла [C]ла[Z2]", stored())
    }

    @Test
    fun toolbarOffersTheNotesChords() {
        open("[Am]Ла [A7]ла [C]ла")
        click(screen, R.id.btnEdit)
        toolbar.setText("a")
        val adapter = toolbar.adapter
        // The suggestions are the note's own chords matching a, ignoring case and in text order; C
        // is left out.
        assertEquals(listOf("Am", "A7"), (0 until adapter.count).map { adapter.getItem(it) })
    }

    @Test
    fun toolbarDeletesAndMovesTheChordAtTheCursor() {
        open("ab[C]d [Am]x")
        click(screen, R.id.btnEdit)
        noteText.requestFocus()
        // Offset 4 is the closing bracket of [C], which selects that chord for the move buttons.
        noteText.setSelection(4)
        toolbar.setText("C")
        click(screen, R.id.toolbarChordMoveLeft)
        assertEquals("a[C]bd [Am]x", stored())
        click(screen, R.id.toolbarChordMoveRight)
        assertEquals("ab[C]d [Am]x", stored())
        // Offset 10 is inside [Am], and delete removes only that bracket.
        noteText.setSelection(10)
        click(screen, R.id.toolbarChordDel)
        idle()
        assertEquals("ab[C]d x", stored())
        // The test expects C///G to rewrite the remaining [C] as [G] even though the cursor is at
        // 0.
        toolbarAdd("C///G", 0)
        assertEquals("ab[G]d x", stored())
    }

    @Test
    fun menuRenamesAndRecategorisesAndTheMainListFollows() {
        open("[Am]Ла")
        click(screen, R.id.btnMenu)
        // Drawing frames lets the drawer animation run; the drawer opens from the end edge.
        settle(screen)
        assertTrue(screen.findViewById<DrawerLayout>(R.id.mainNote).isDrawerOpen(GravityCompat.END))
        header().findViewById<EditText>(R.id.note_name).setText("Новое имя")
        val boxes = header().findViewById<LinearLayout>(R.id.category_group)
        (0 until boxes.childCount).map { boxes.getChildAt(it) as CheckBox }.forEach { it.isChecked = it.tag == 2 }
        header().findViewById<AutoCompleteTextView>(R.id.category_new).setText("Барды")
        header().findViewById<View>(R.id.btnCategoryAdd).performClick()
        header().findViewById<AutoCompleteTextView>(R.id.category_new).setText("Блюз")
        header().findViewById<View>(R.id.btnCategoryAdd).performClick()
        // OK writes the name and categories. Exit then finishes with a result that finished()
        // hands back to the main screen.
        header().findViewById<View>(R.id.note_OK).performClick()
        click(screen, R.id.btnExit)
        finished(main, screen)
        // The main list it returns to no longer holds the note, only Справка.
        assertEquals(listOf("Справка"), rowNames(main))
        // The categories come back sorted by name: the two added ones and the one whose box
        // carries tag 2.
        assertEquals(listOf("Барды", "Блюз", "Личное"), db.getNoteCategories(MainActivity.noteEdited.id).map { it.name })
        click(main, R.id.menu_personal)
        assertEquals(listOf("Новое имя"), rowNames(main))
    }

    @Test
    fun menuCategoryFieldSuggestsStoredCategories() {
        startMain()
        db.addCategory("Барды")
        db.addCategory("Блюз")
        open("[Am]Ла")
        val field = header().findViewById<AutoCompleteTextView>(R.id.category_new)
        field.adapter.let { it as AdapterNoteCategoryAdd }.filter.filter("Ба")
        // The filter runs off the main thread, so the test waits until the adapter has narrowed to
        // the single match for Ба.
        waitFor { field.adapter.count == 1 }
        assertEquals("Барды", (field.adapter.getItem(0) as NoteListView).name)
    }

    @Test
    fun undoRestoresTheTextBeforeTheEdit() {
        open("[Am]Ла")
        click(screen, R.id.btnEdit)
        noteText.setText("[C]Другое")
        idle()
        header().findViewById<View>(R.id.note_Undo).performClick()
        idle()
        // Undo in the drawer puts back the text from before editing and saves it.
        assertEquals("[Am]Ла", stored())
    }

    @Test
    fun exportWritesTheTextToDownloads() {
        open("[Am]Ла")
        header().findViewById<View>(R.id.note_export).performClick()
        // The file is named from the note name with .txt added.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Песня.txt")
        assertEquals("[Am]Ла", file.readText())
        assertEquals("Сохраненено в Download/Песня.txt", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pastedPageAddressIsFetchedAndItsChordsBracketed() {
        // Port 0 lets the system pick a free port. The page answers every path with one pre block
        // whose chord line sits above a lyric line.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        page.createContext("/") { ex ->
            val body = "<html><pre><span>Am</span>   <span>C</span>\nЛа ла ла\n</pre></html>".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        page.start()
        try {
            main = startMain()
            click(main, R.id.btnNoteAdd)
            screen = openStarted(main)
            val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("url", "http://127.0.0.1:${page.address.port}/song"))
            // Pasting a URL shows a dialog; its positive button fetches the page in the
            // background.
            noteText.onTextContextMenuItem(android.R.id.paste)
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor { noteText.text.isNotEmpty() }
            // Each chord lands at its column. Am goes at 0, and C goes at 5, which is two letters
            // plus three spaces, giving [Am]Ла ла[C] ла.
            assertEquals("[Am]Ла ла[C] ла\n\n", noteText.text.toString())
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            page.stop(0)
        }
    }
}
