/*
 * Robolectric tests of the main screen: default data on first start, the quick-category, letter,
 * search and history lists, long-press deletion, pinch font sizing, the drawer, the letters pin,
 * and the file and app menus. A typical test makes a first startMain so MainActivity.db exists,
 * adds rows through the helpers, then starts the main activity again so its lists load the new
 * data. The results checked are row texts, toasts, popup item ids, preferences, files and the next
 * started intent.
 */
package com.galvedex.amnote

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.galvedex.amnote.Screens.click
import com.galvedex.amnote.Screens.clickPopupItem
import com.galvedex.amnote.Screens.clickRow
import com.galvedex.amnote.Screens.idle
import com.galvedex.amnote.Screens.mainAdapter
import com.galvedex.amnote.Screens.nextStarted
import com.galvedex.amnote.Screens.openStarted
import com.galvedex.amnote.Screens.popupItemIds
import com.galvedex.amnote.Screens.row
import com.galvedex.amnote.Screens.rowNames
import com.galvedex.amnote.Screens.settle
import com.galvedex.amnote.Screens.startMain
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun closeScreens() = Screens.closeAll()

    private val db get() = MainActivity.db

    /**
     * Fetches a built-in category by its enum id. The !! fails the test if it is missing.
     */
    private fun category(id: CATEGORY_TYPE) = db.getCategory(id.id)!!

    /**
     * Stores a new note whose content is "[Am]" followed by its name, so a test can find the name
     * inside the note screen's text.
     */
    private fun note(name: String, vararg categories: NoteCategory) =
        db.updateNote(Note(NOTE_NEW_TYPE.DRAFT.id, name, "[Am]$name", categories.toMutableList()))

    private fun visible(main: Activity, id: Int) = main.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun firstStartCreatesTheDefaultCategoriesAndShowsTheHelpNoteInFavorites() {
        val main = startMain()
        val names = listOf("Избранное", "Личное", "Мои заметки", "TODO", "Черновики", "Новости", "История")
        // The default names follow CATEGORY_TYPE's entry order, and the help note belongs only to
        // the first of them.
        CATEGORY_TYPE.entries.forEachIndexed { i, type -> assertEquals(names[i], db.getCategory(type.id)!!.name) }
        assertEquals("Справка", db.getNote(NOTE_TYPE.HELP.value)!!.name)
        assertEquals(listOf("Избранное"), db.getNoteCategories(NOTE_TYPE.HELP.value).map { it.name })
        assertEquals(listOf("Справка"), rowNames(main))
        assertEquals("Избранное", main.findViewById<android.widget.TextView>(R.id.mainListViewTitleText).text.toString())
        assertTrue(visible(main, R.id.lettersLayout))
        // A second start must not store the help note again, so Favorites still holds exactly one
        // note.
        startMain()
        assertEquals(1, db.searchInDB(CATEGORY_TYPE.FAVORITES.id).size)
    }

    @Test
    fun quickCategoryListsItsNotesWithTheirOtherCategories() {
        startMain()
        note("Песня", category(CATEGORY_TYPE.PERSONAL), db.addCategory("Барды"))
        val main = startMain()
        click(main, R.id.menu_personal)
        // A note's row in a category shows its other categories as the subname, here only "Барды"
        // and not "Личное", the one being listed. Its id is 2 because the help note has id 1.
        assertEquals(listOf(NoteListView(NOTE_LISTVIEW_TYPE.NOTE, 2, "Песня", "Барды")), mainAdapter(main).items)
        assertEquals("Личное", main.findViewById<android.widget.TextView>(R.id.mainListViewTitleText).text.toString())
        // The drafts button lists nothing, because no draft was stored.
        click(main, R.id.menu_draft)
        assertEquals(emptyList<String>(), rowNames(main))
    }

    @Test
    fun letterListsItsCategoriesInLetterOrder() {
        startMain()
        listOf("Бард", "Баллада", "Blues", "7 струн", "Ария").forEach { db.addCategory(it) }
        val main = startMain()
        val letters = main.findViewById<RecyclerView>(R.id.lettersView)
        assertEquals(listOf("А", "Б", "B", "7"), db.getCategoriesFirstLetters())
        row(letters, "Б").performClick()
        idle()
        // A letter lists its categories sorted by name, "Баллада" before "Бард", under the title
        // "Б...".
        assertEquals(listOf("Баллада", "Бард"), rowNames(main))
        assertEquals("Б...", main.findViewById<android.widget.TextView>(R.id.mainListViewTitleText).text.toString())
    }

    @Test
    fun searchFindsCategoriesAndNotesAndIgnoresABlankQuery() {
        startMain()
        note("Гитарная", db.addCategory("Гитара"))
        val main = startMain()
        click(main, R.id.menu_search)
        assertTrue(visible(main, R.id.searchLayout))
        assertFalse(visible(main, R.id.menuButtons))
        val search = main.findViewById<TextInputEditText>(R.id.searchText)
        // A blank query is ignored, and the list stays on the startup Favorites list.
        search.setText("  ")
        click(main, R.id.startSearch)
        assertEquals(listOf("Справка"), rowNames(main))
        search.setText("итар")
        click(main, R.id.startSearch)
        // "итар" matches inside the names, not only at their start. Matching categories come
        // first, then matching notes with their category in parentheses on a second line.
        assertEquals(listOf("Гитара", "Гитарная\n(Гитара)"), rowNames(main))
        search.setText("Гит")
        // Done on the keyboard runs the same search as the button.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals(listOf("Гитара", "Гитарная\n(Гитара)"), rowNames(main))
        // A second tap on the search button brings the menu buttons back.
        click(main, R.id.menu_search)
        assertTrue(visible(main, R.id.menuButtons))
    }

    @Test
    fun categoryRowOpensItsNotesAndCloseReturnsNoteRowOpensTheNote() {
        startMain()
        note("Гитарная", db.addCategory("Гитара"))
        val main = startMain()
        main.findViewById<TextInputEditText>(R.id.searchText).setText("Гит")
        click(main, R.id.startSearch)
        clickRow(main, "Гитара")
        assertEquals(listOf("Гитарная"), rowNames(main))
        // A category opened from search results shows a close button. Both close and Back return
        // to the same results.
        assertTrue(visible(main, R.id.mainListViewTitleClose))
        click(main, R.id.mainListViewTitleClose)
        assertEquals(listOf("Гитара", "Гитарная\n(Гитара)"), rowNames(main))
        clickRow(main, "Гитара")
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(listOf("Гитара", "Гитарная\n(Гитара)"), rowNames(main))
        clickRow(main, "Гитара")
        clickRow(main, "Гитарная")
        val note = openStarted<NoteActivity>(main)
        // The note screen opens on the note's content. drop(4) removes the "[Am]" the note helper
        // put in front.
        assertEquals("Гитарная", note.findViewById<android.widget.EditText>(R.id.noteText).text.toString().drop(4))
    }

    @Test
    fun longPressDeletesANoteButNotANonEmptyCategory() {
        val main = startMain()
        // A long press marks its row as activated and offers a single delete action.
        row(main.findViewById(R.id.mainListView), "Справка").performLongClick()
        idle()
        assertTrue(row(main.findViewById(R.id.mainListView), "Справка").isActivated)
        assertEquals(listOf(R.id.action_delete), popupItemIds())
        clickPopupItem(R.id.action_delete)
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), rowNames(main))
        // Deleting the help note removes it from the database as well as from the list.
        assertEquals(null, db.getNote(NOTE_TYPE.HELP.value))

        note("Гитарная", db.addCategory("Гитара"))
        db.addCategory("Гитары")
        main.findViewById<TextInputEditText>(R.id.searchText).setText("Гит")
        click(main, R.id.startSearch)
        row(main.findViewById(R.id.mainListView), "Гитара").performLongClick()
        clickPopupItem(R.id.action_delete)
        // A category that holds a note is kept and a toast says so. The empty "Гитары" is deleted
        // and leaves the list; the other rows stay.
        assertEquals("Категория не пуста", ShadowToast.getTextOfLatestToast())
        row(main.findViewById(R.id.mainListView), "Гитары").performLongClick()
        clickPopupItem(R.id.action_delete)
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Гитара", "Гитарная\n(Гитара)"), rowNames(main))
        assertEquals(null, db.getCategory("Гитары"))
    }

    @Test
    fun historyListsOldVersionsAndItsDeleteButtonEmptiesIt() {
        startMain()
        // A History note is listed under the name it was stored with, and the title's delete
        // button empties History.
        note("Песня\n(01.01.26 10:00)", category(CATEGORY_TYPE.HISTORY))
        val main = startMain()
        click(main, R.id.nav_history)
        assertEquals(listOf("Песня\n(01.01.26 10:00)"), rowNames(main))
        assertTrue(visible(main, R.id.mainListViewTitleDelete))
        click(main, R.id.mainListViewTitleDelete)
        assertEquals(emptyList<String>(), rowNames(main))
    }

    @Test
    fun pinchWidensTheListFontAndSavesIt() {
        val main = startMain()
        // Builds two-finger events that share one down time, so they form one gesture. The fingers
        // sit 100 px each side of x = 160, then spread to 150 and 200. Widening the spread must
        // raise mainFontSize above 20, and the adapter must take the same value as
        // MainActivity.fontSize.
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, spread: Float) {
            val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 160f + (if (it == 0) -spread else spread); y = 300f; pressure = 1f; size = 1f } }
            val event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            main.dispatchTouchEvent(event)
        }
        touch(MotionEvent.ACTION_DOWN, 100f)
        // The pointer index 1 is shifted into the action, which marks the second finger going
        // down.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f)
        touch(MotionEvent.ACTION_MOVE, 150f)
        touch(MotionEvent.ACTION_MOVE, 200f)
        assertTrue(MainActivity.sharedPreferences.getFloat("mainFontSize", 20f) > 20f)
        assertEquals(MainActivity.fontSize, mainAdapter(main).fontSize)
    }

    @Test
    fun menuButtonOpensTheDrawerAndCloseClosesIt() {
        val main = startMain()
        // The drawer opens from the END side. settle runs after each click, so the state is read
        // once the drawer has moved.
        val drawer = main.findViewById<DrawerLayout>(R.id.amnote)
        click(main, R.id.btn_menu)
        settle(main)
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))
        click(main, R.id.btnCloseMenu)
        settle(main)
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))
    }

    @Test
    fun pinButtonHidesAndShowsTheLettersAndSavesIt() {
        val main = startMain()
        // The pin hides the letters, stores lettersPin as false, and a new main activity starts
        // with the letters hidden.
        click(main, R.id.imagePinLetters)
        assertFalse(visible(main, R.id.lettersLayout))
        assertFalse(MainActivity.sharedPreferences.getBoolean("lettersPin", true))
        assertFalse(visible(startMain(), R.id.lettersLayout))
    }

    @Test
    fun fileMenuImportsATextFileAsADraft() {
        val main = startMain()
        // createTempFile adds characters to the prefix, so the expected draft name comes from
        // file.name less ".txt". The "\r\n" in the file must arrive as "\n".
        val file = File.createTempFile("Моя песня", ".txt").apply { writeText("[Am]Строка\r\nвторая") }
        click(main, R.id.btnMenuFile)
        clickPopupItem(R.id.nav_import)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Feeds the picker's reply back as if the user had chosen the file.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        // single() fails unless Drafts holds exactly one note after the import.
        val draft = db.searchInDB(CATEGORY_TYPE.DRAFTS.id).single()
        assertEquals(file.name.removeSuffix(".txt"), draft.name)
        assertEquals("[Am]Строка\nвторая", db.getNote(draft.id)!!.content)
    }

    @Test
    fun fileMenuBacksTheDatabaseUpToDownloads() {
        val main = startMain()
        click(main, R.id.btnMenuFile)
        clickPopupItem(R.id.nav_saveBase)
        val backup = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "backup_amnote.db")
        assertEquals("Сохранено в backup_amnote.db", ShadowToast.getTextOfLatestToast())
        // The backup is checked by its toast and its byte count only.
        assertEquals(main.getDatabasePath("db").readBytes().size, backup.readBytes().size)
    }

    @Test
    fun appMenuOpensTheSiteHelpAndOptionsAndHidesTheChordCheck() {
        val main = startMain()
        click(main, R.id.btnAppFile)
        // The chord check item is not offered in the app menu.
        assertFalse(R.id.nav_check_chords in popupItemIds())
        clickPopupItem(R.id.nav_site)
        // The site item opens Update.siteUrl.
        assertEquals(Uri.parse(Update.siteUrl), nextStarted(main).data)
        click(main, R.id.btnAppFile)
        clickPopupItem(R.id.nav_options)
        assertEquals(OptionsActivity::class.java.name, nextStarted(main).component!!.className)
        click(main, R.id.btnAppFile)
        clickPopupItem(R.id.nav_help)
        val help = openStarted<NoteActivity>(main)
        // The help item opens the note screen showing the hepContent string.
        assertEquals(main.getString(R.string.hepContent), help.findViewById<android.widget.EditText>(R.id.noteText).text.toString())
    }

    @Test
    fun chordsAndNewNoteButtonsOpenTheirScreens() {
        val main = startMain()
        click(main, R.id.nav_Chords)
        assertEquals(ChordActivity::class.java.name, nextStarted(main).component!!.className)
        click(main, R.id.btnNoteAdd)
        val draft = openStarted<NoteActivity>(main)
        // The new-note button sets noteEdited to a draft id and opens the note screen with its
        // edit layout visible.
        assertEquals(NOTE_NEW_TYPE.DRAFT.id, MainActivity.noteEdited.id)
        assertTrue(draft.findViewById<View>(R.id.editLayout).visibility == View.VISIBLE)
    }
}
