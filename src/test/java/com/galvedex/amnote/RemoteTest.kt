/*
 * Exercises the remote song base and the update check from MainActivity, with StandIn.server
 * touched by startMain before each launch. Tests open the Download menu and browse letters and
 * categories, then search, download notes into the local database, upload a note and compare the
 * server's app file time. Results arrive on the main looper after background work, so each step
 * waits with waitFor instead of asserting straight away. Server-side state such as apkModified or
 * the amnote.remote property is set before the screen reads it.
 */
package com.galvedex.amnote

import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvedex.amnote.Screens.click
import com.galvedex.amnote.Screens.clickPopupItem
import com.galvedex.amnote.Screens.clickRow
import com.galvedex.amnote.Screens.mainAdapter
import com.galvedex.amnote.Screens.openStarted
import com.galvedex.amnote.Screens.popupItemIds
import com.galvedex.amnote.Screens.row
import com.galvedex.amnote.Screens.rowNames
import com.galvedex.amnote.Screens.startMain
import com.galvedex.amnote.Screens.waitFor
import com.google.android.material.textfield.TextInputEditText
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The remote song base and the update check, against the server stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    /**
     * Destroys every screen launched in the test.
     */
    @After
    fun closeScreens() = Screens.closeAll()

    private val db get() = MainActivity.db
    private fun title(main: MainActivity) = main.findViewById<TextView>(R.id.mainListViewTitleText).text.toString()
    private fun letters(main: MainActivity) = main.findViewById<RecyclerView>(R.id.lettersView)

    /** Opens the Download menu's remote list, then the remote categories of a letter. */
    private fun remoteLetter(letter: String): MainActivity {
        val main = startMain()
        click(main, R.id.nav_download)
        // The letter list fills only once the server answers; row() then fails unless the letter's
        // row is on screen.
        waitFor { (letters(main).adapter?.itemCount ?: 0) > 0 }
        row(letters(main), letter).performClick()
        // The title becomes the letter followed by three dots once its categories are shown.
        waitFor { title(main) == "$letter..." }
        return main
    }

    @Test
    fun downloadMenuShowsTheLatestSongsAndTheServersLettersAndCloseLeavesIt() {
        val main = startMain()
        click(main, R.id.nav_download)
        // The latest songs load first, under the last_update title.
        waitFor { title(main) == main.getString(R.string.last_update) }
        // Only the last four rows are compared.
        assertEquals(listOf("Twelve bar", "Вечер", "Изгиб гитары", "Милая моя"), rowNames(main).takeLast(4))
        waitFor { (letters(main).adapter?.itemCount ?: 0) > 0 }
        // Only presence is checked: row() throws when no row carries the name.
        row(letters(main), "B")
        row(letters(main), "Б")
        click(main, R.id.mainListViewTitleClose)
        // Closing the remote list returns to the local one.
        assertEquals(listOf("Справка"), rowNames(main))
    }

    @Test
    fun aRemoteCategoryListsItsNotesAndARemoteNoteOpensReadOnlyAndDownloads() {
        val main = remoteLetter("Б")
        assertEquals(listOf("Бардовские", "Баллады"), rowNames(main))
        clickRow(main, "Бардовские")
        waitFor { rowNames(main) == listOf("Милая моя", "Изгиб гитары") }
        clickRow(main, "Милая моя")
        waitFor { shadowOf(main).peekNextStartedActivityForResult().intent.component != null }
        val note = openStarted<NoteActivity>(main)
        // A remote note opens read-only, with no edit button and no drawer menu.
        assertEquals(View.GONE, note.findViewById<View>(R.id.btnEdit).visibility)
        assertEquals(View.INVISIBLE, note.findViewById<View>(R.id.noteNavigationMenu).visibility)
        click(note, R.id.btnDownload)
        assertEquals("Милая моя добавлена", ShadowToast.getTextOfLatestToast())
        // The download is filed under a local category named like the remote one.
        val stored = db.searchInDB(db.getCategory("Бардовские")!!.id).single()
        assertTrue(db.getNote(stored.id)!!.content.startsWith("[Am]Милая моя"))
    }

    @Test
    fun aSearchTypedInTheDownloadListFindsTheSongAndItsRowOpensIt() {
        val main = startMain()
        click(main, R.id.nav_download)
        click(main, R.id.menu_search)
        main.findViewById<TextInputEditText>(R.id.searchText).setText("мил")
        click(main, R.id.startSearch)
        waitFor { rowNames(main) == listOf("Милая моя") }
        clickRow(main, "Милая моя")
        waitFor { shadowOf(main).peekNextStartedActivityForResult().intent.component != null }
        assertEquals(View.GONE, openStarted<NoteActivity>(main).findViewById<View>(R.id.btnEdit).visibility)
    }

    @Test
    fun longPressDownloadsEveryNoteOfARemoteCategory() {
        val main = remoteLetter("B")
        row(main.findViewById(R.id.mainListView), "Blues").performLongClick()
        // A long press on a remote category offers download as its only action.
        assertEquals(listOf(R.id.action_download), popupItemIds())
        clickPopupItem(R.id.action_download)
        waitFor { ShadowToast.getTextOfLatestToast() == "Добавлено" }
        // Every note of the remote category is stored; Blues holds one.
        assertEquals(listOf("Twelve bar"), db.searchInDB(db.getCategory("Blues")!!.id).map { it.name })
    }

    @Test
    fun sendingANoteStoresItOnTheServer() {
        startMain()
        db.updateNote(Note(NOTE_NEW_TYPE.DRAFT.id, "Отправленная", "[C]До", mutableListOf(db.getCategory(CATEGORY_TYPE.PERSONAL.id)!!)))
        val main = startMain()
        click(main, R.id.menu_personal)
        clickRow(main, "Отправленная")
        click(openStarted<NoteActivity>(main), R.id.note_remote_update)
        waitFor { ShadowToast.getTextOfLatestToast() == "Сохранено: Отправленная" }
        // The server now lists the song under the name of the personal category.
        assertTrue("Отправленная" in StandIn.server.songNames(db.getCategory(CATEGORY_TYPE.PERSONAL.id)!!.name))
        click(main, R.id.btnNoteAdd)
        click(openStarted<NoteActivity>(main), R.id.note_remote_update)
    }

    @Test
    fun anUnreachableServerGivesAnErrorRow() {
        startMain()
        // Opening and closing a ServerSocket on port 0 yields a port that nothing listens on, so
        // connections to it are refused.
        val closed = ServerSocket(0).use { it.localPort }
        // The app reads its server base from this property. It is restored in finally so that
        // later tests reach StandIn.server again.
        System.setProperty("amnote.remote", "http://127.0.0.1:$closed/amnote/")
        try {
            val main = startMain()
            click(main, R.id.nav_download)
            waitFor { mainAdapter(main).items.isNotEmpty() }
            // A failed load shows as exactly one row of type ERROR.
            assertEquals(NOTE_LISTVIEW_TYPE.ERROR, mainAdapter(main).items.single().type)
            assertTrue(mainAdapter(main).items.single().name.startsWith("Ошибка загрузки"))
        } finally {
            System.setProperty("amnote.remote", StandIn.server.url())
        }
    }

    @Test
    fun updateCheckComparesTheServersFileAndATapDownloadsANewerOne() {
        val main = startMain()
        val status = main.findViewById<TextView>(R.id.menuUpdateText)
        // An apkModified of 0 makes the check report no update; the current time makes it report
        // one.
        StandIn.server.apkModified = 0
        click(main, R.id.btnAppFile)
        clickPopupItem(R.id.nav_update)
        waitFor { status.text.endsWith("Обновление не требуется") }
        StandIn.server.apkModified = System.currentTimeMillis()
        click(main, R.id.btnAppFile)
        clickPopupItem(R.id.nav_update)
        waitFor { status.text.startsWith("Найдено обновление") }
        status.performClick()
        val downloads = shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Tapping the status enqueues exactly one DownloadManager request, for Update.fileUrl.
        waitFor { downloads.requestCount == 1 }
        assertEquals(Update.fileUrl, shadowOf(downloads.getRequest(0)).uri.toString())
        shadowOf(downloads.getRequest(0)).status = DownloadManager.STATUS_SUCCESSFUL
        // Once the request reports success, the status shows where the file went.
        waitFor { status.text.startsWith("Загружено в") }
        shadowOf(downloads.getRequest(0)).status = DownloadManager.STATUS_RUNNING
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // A later RUNNING status and three seconds on the main looper leave that text unchanged.
        assertTrue(status.text.startsWith("Загружено в"))
    }
}
