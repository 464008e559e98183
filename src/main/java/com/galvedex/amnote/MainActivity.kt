/*
 * Runs the main screen of a notes app: a drawer layout with a main list, a side column of first
 * letters, a search field and popup menus, backed by a local database helper that can also query a
 * remote server through callbacks. Startup builds the environment, wires the views and loads the
 * favorites category. From then on every navigation swaps adapters on the same RecyclerView: a
 * CATEGORY adapter for search results and a NOTE adapter for one category's notes, with the first
 * one's scroll position saved for going back. The flag isRemoteDB picks local or remote queries.
 * Notes open in NoteActivity through a static noteEdited, and the result is merged back into the
 * visible list.
 */
package com.galvedex.amnote

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.edit
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements MainInterface so adapters can call back for item clicks and reach the database and
 * the note being edited.
 */
class MainActivity : AppCompatActivity(), MainInterface {

    /**
     * Root drawer; the menu drawer opens from the END side.
     */
    private lateinit var mainLayout: DrawerLayout
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    /**
     * First visible list row captured when a pinch starts, so the list can scroll back there after
     * it rebinds at the new font size.
     */
    private var topScreenPosition: Int = 0

    private lateinit var mainListView: RecyclerView
    private lateinit var headerText: TextView
    /**
     * Whether the letters column stays visible outside search mode; persisted under "lettersPin".
     */
    private var isPinLetters: Boolean = false
    private lateinit var lettersLayout: LinearLayout
    private lateinit var lettersView: RecyclerView
    /**
     * The CATEGORY adapter built by setFirstAdapter; NOTE adapters are created per call and are
     * not kept here, so returnFirstAdapter can always restore this one.
     */
    private lateinit var adapterMainListView: AdapterMainListView
    private lateinit var adapterLetters: AdapterLetters
    private lateinit var filePickerLauncher: ActivityResultLauncher<String>

    /**
     * True while the lists show server data; setRemoteDB is the only place it changes.
     */
    private var isRemoteDB = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // Order matters: setupEnvironment creates db and sharedPreferences, which setupInterface
        // and firstLoadFromDB read, and firstLoadFromDB needs the views found by setupInterface.
        try {
            setupEnvironment()
            PermissionManager(this).setupPermissionReadWrite()
            setupInterface()
            setupMainListTitle()
            setupSystemButtonBack()
            setupSearchTextInput()
            setupToolbar()
            firstLoadFromDB()
        } catch (e: Throwable) {
            // Any failure during setup is shown to the user as the exception text rather than
            // closing the activity.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            Thread.sleep(2000)
        }
    }

    /**
     * Registered as a property initializer so it exists before the activity is started, which
     * activity result registration requires; every return from NoteActivity goes to
     * activityNoteEnd whatever the result code.
     */
    private val editNoteLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult())
            { result: ActivityResult -> activityNoteEnd(result) }

    private fun setupEnvironment() {
        // Must come first: the other setup steps and the companion accessors all go through db.
        db = DbHelper(this, null, this)
        // Touching readableDatabase opens the database, so isDatabaseNew is set before it is
        // checked on the next line.
        db.readableDatabase // this force call onCreate and create new DB
        if (db.isDatabaseNew) {
            // Built-in categories are created only on the first run, when the database file did
            // not exist yet.
            db.createNewCategories(this)
        }

        sharedPreferences = getSharedPreferences("AmNote", Context.MODE_PRIVATE)

        // Registered during onCreate, as activity result registration requires; a cancelled picker
        // gives a null uri and nothing is imported.
        filePickerLauncher = registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri: Uri? ->
            if (uri != null) {
                val fileManager = FileManager(this)
                fileManager.import(this, uri)
            }
        }

        // Applies the saved night mode; with no saved value the app stays in light mode.
        AppCompatDelegate.setDefaultNightMode(sharedPreferences.getInt("ThemeType", AppCompatDelegate.MODE_NIGHT_NO))

        chordImageScale = sharedPreferences.getFloat("ChordImageScale", 1f)
    }

    override fun getDB(): DbHelper {
        return db
    }

    override fun noteEdited(): Note {
        return noteEdited
    }

    private fun setupSearchTextInput() {
        val searchText: TextInputEditText = findViewById(R.id.searchText)
        // DONE and NEXT both start a search with the untrimmed text and consume the event; other
        // IME actions fall through to default handling.
        searchText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                val searchTextString = searchText.text.toString()
                fillMainListView(searchTextString)
                true
            } else {
                false
            }
        }
    }

    private fun setupMainListTitle() {
        val title: TextView = findViewById(R.id.mainListViewTitleText)
        title.textSize = 20f
        title.setTypeface(null, Typeface.ITALIC)
    }

    /**
     * Rebuilds the title bar from the current main adapter's parent. Defaults first: close button
     * shown, delete hidden, category icon shown, local or remote icon. A named parent category
     * shows its name, and ids up to HISTORY.id are treated as built-in: each gets its own icon and
     * no close button, and only HISTORY shows the delete button. With no category name the
     * adapter's plain parent name is used, handling the search-letter marker, and in remote mode
     * an empty title is replaced by a connected message.
     */
    private fun setMainListTitleText() {
        val title: LinearLayout = findViewById(R.id.mainListViewTitleLayout)
        val close: ImageButton = findViewById(R.id.mainListViewTitleClose)
        close.visibility = View.VISIBLE
        val delete: View = findViewById(R.id.mainListViewTitleDelete)
        delete.visibility = View.GONE
        val ico: ImageView = findViewById(R.id.icoCategoryName)
        ico.visibility = View.VISIBLE
        if (isRemoteDB) {
            ico.setImageResource(R.drawable.ic_rcategory)
        } else {
            ico.setImageResource(R.drawable.ic_category)
        }

        val adapter = mainListView.adapter as AdapterMainListView
        val parentCategory = adapter.parentCategory
        if (parentCategory.name != "") {
            headerText.text = parentCategory.name
            // Relies on the built-in category ids all being at or below HISTORY.id; any other id
            // is a user category and keeps the default icon and close button.
            if (parentCategory.id <= CATEGORY_TYPE.HISTORY.id) {
                if (parentCategory.id == CATEGORY_TYPE.FAVORITES.id) {
                    ico.setImageResource(R.drawable.ic_favorites)
                } else if (parentCategory.id == CATEGORY_TYPE.PERSONAL.id) {
                    ico.setImageResource(R.drawable.ic_personal)
                } else if (parentCategory.id == CATEGORY_TYPE.NOTES.id) {
                    ico.setImageResource(R.drawable.ic_mynotes)
                } else if (parentCategory.id == CATEGORY_TYPE.TODO.id) {
                    ico.setImageResource(R.drawable.ic_todo)
                } else if (parentCategory.id == CATEGORY_TYPE.DRAFTS.id) {
                    ico.setImageResource(R.drawable.ic_draft)
                } else if (parentCategory.id == CATEGORY_TYPE.HISTORY.id) {
                    ico.setImageResource(R.drawable.ic_garbage)
                    delete.visibility = View.VISIBLE
                }
                close.visibility = View.GONE
            }
        } else {
            // Set title from adapter
            var titleText = adapter.parentCategoryName
            // fillMainListView prefixes a one-letter search with this marker: searching "A" gives
            // the title marker + "A", shown here as "A..." with no close button and a hidden but
            // space-keeping icon.
            if (titleText.isNotEmpty() && titleText.first() == '\u1d5b') {
                close.visibility = View.GONE
                ico.visibility = View.INVISIBLE
                val subtitle = titleText.substring(1)
                titleText = "${subtitle}..."
            }
            headerText.text = titleText
            if (headerText.text.isEmpty() && isRemoteDB) {
                headerText.text = "Подключено к серверу"
            }
        }

        // INVISIBLE rather than GONE keeps the bar's height when there is no title.
        if (headerText.text.isNotEmpty()) {
            title.visibility = View.VISIBLE
        } else {
            title.visibility = View.INVISIBLE
        }
    }

    private fun setupInterface() {
        // Pinch gestures are fed to this detector from dispatchTouchEvent.
        scaleGestureDetector = ScaleGestureDetector(this, ScaleListener())
        // fontSize lives in the companion; this restores the last pinch-adjusted size, 20 if none
        // was saved.
        fontSize = sharedPreferences.getFloat("mainFontSize", 20f)

        mainLayout = findViewById(R.id.amnote)
        // Transparent scrim leaves the list fully visible behind the open drawer.
        mainLayout.setScrimColor(Color.TRANSPARENT)
        mainLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        mainLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerOpened(drawerView: View) {
                mainLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }

            override fun onDrawerClosed(drawerView: View) {
                mainLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        })

        mainListView = findViewById(R.id.mainListView)
        val spaceBottom = resources.getDimensionPixelSize(R.dimen.space_to_middle_screen)
        // Extra bottom spacing lets the last rows scroll up toward the middle of the screen; the
        // letters column gets the same spacing.
        mainListView.addItemDecoration(RecyclerViewBottomSpace(spaceBottom))

        lettersLayout = findViewById(R.id.lettersLayout)
        lettersView = findViewById(R.id.lettersView)
        lettersView.addItemDecoration(RecyclerViewBottomSpace(spaceBottom))
        lettersView.layoutManager = LinearLayoutManager(this)

        val imagePinLetters:ImageButton = findViewById(R.id.imagePinLetters)
        // Stored inverted on purpose: the performClick below flips it back, and in doing so sets
        // the matching icon, shows or hides the letters and writes the value again. Stored true
        // becomes false here, then true after the click, with the close icon and letters visible.
        isPinLetters = !sharedPreferences.getBoolean("lettersPin", true)
        imagePinLetters.setOnClickListener {
            isPinLetters = !isPinLetters
            sharedPreferences.edit { putBoolean("lettersPin", isPinLetters) }
            if (isPinLetters) {
                imagePinLetters.setImageResource(R.drawable.ic_close)
            } else {
                imagePinLetters.setImageResource(R.drawable.ic_pin_open)
            }
            lettersShow(isPinLetters)
        }
        imagePinLetters.performClick()

        // headerText is assigned last, so nothing above may touch it.
        headerText = findViewById(R.id.mainListViewTitleText)
    }

    private fun setupSystemButtonBack() {
        // Back is handled in priority order, each branch consuming the press: pop a fragment,
        // close the menu drawer, leave a built-in category (PERSONAL through HISTORY) for
        // favorites, leave a user category's note list for the saved search list, leave remote
        // mode. Only when none applies does the default back action run.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val adapterMainList = (mainListView.adapter as? AdapterMainListView)
                // With no main adapter yet, -1 matches no category branch.
                val currentCategoryId: Long = adapterMainList?.parentCategory?.id ?: -1

                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                    return
                } else if (mainLayout.isDrawerOpen(GravityCompat.END)) {
                    mainLayout.closeDrawer(GravityCompat.END)
                    return
                } else if (currentCategoryId >= CATEGORY_TYPE.PERSONAL.id &&
                           currentCategoryId <= CATEGORY_TYPE.HISTORY.id) {
                    loadCategory(CATEGORY_TYPE.FAVORITES.id)
                    return
                } else if (adapterMainList?.adapterType == AdapterTypes.NOTE &&
                           currentCategoryId != CATEGORY_TYPE.FAVORITES.id) {
                    // Favorites is excluded, so back from favorites falls through to the remote
                    // check and then to the default action.
                    returnFirstAdapter()
                    return
                } else if (isRemoteDB) {
                    setRemoteDB(false)
                    loadCategory(CATEGORY_TYPE.FAVORITES.id)
                    return
                } else {
                    // disable this callback so the dispatcher falls back to the default back handling
                    this.remove()

                    @Suppress("DEPRECATION")
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * Restores the saved CATEGORY adapter with the current font size and its saved scroll
     * position. If it is already showing, or was never built, back goes to favorites instead;
     * without a first adapter this does nothing.
     */
    private fun returnFirstAdapter() {
        if (this::adapterMainListView.isInitialized) {
            val currentAdapter = mainListView.adapter
            if (currentAdapter != adapterMainListView) {
                adapterMainListView.fontSize = fontSize
                mainListView.adapter = adapterMainListView
                mainListView.scrollToPosition(adapterMainListView.savedPosition)
                setMainListTitleText()
            } else {
                loadCategory(CATEGORY_TYPE.FAVORITES.id)
            }
        }
    }

    private fun firstLoadFromDB() {
        mainListView.layoutManager = LinearLayoutManager(this)

        // Rows only scroll vertically.
        mainListView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollHorizontally(): Boolean {
                return false // Disable horizontal scrolling
            }
        }

        // Loading favorites also switches remote mode off, so the letters are built from local
        // data on the next line.
        loadCategory(CATEGORY_TYPE.FAVORITES.id)

        fillLettersViewUpdate()
    }

    /**
     * Switching mode drops both adapters so stale rows from the other source are never shown, then
     * rebuilds the letters from the new source. Calling it with the current mode does nothing,
     * which keeps loadCategory from clearing the list on every call.
     */
    private fun setRemoteDB(setStatus: Boolean) {
        if (isRemoteDB == setStatus) {
            return
        }

        isRemoteDB = setStatus
        mainListView.adapter = null
        lettersView.adapter = null

        fillLettersViewUpdate()
    }

    private fun fillLettersViewUpdate() {
        if (isRemoteDB) {
            // In remote mode the letters come back asynchronously from a "!" query; locally they
            // are the first letters of category names, read directly.
            db.searchInRemoteDBString("!") { notes ->
                fillLettersViewUpdateSetAdapter(notes)
            }
        } else {
            val lettersList: List<String> = db.getCategoriesFirstLetters()
            fillLettersViewUpdateSetAdapter(lettersList)
        }
    }

    /**
     * A new adapter is built each time so the current font size applies to every row.
     */
    private fun fillLettersViewUpdateSetAdapter(lettersList: List<String>) {
        adapterLetters = AdapterLetters(lettersList, this)
        adapterLetters.fontSize = fontSize
        lettersView.adapter = adapterLetters
    }

    /**
     * Runs a search and shows the results as the first (CATEGORY) adapter. A single character is
     * treated as a letter click and its title gets the marker prefix that setMainListTitleText
     * turns into "A...".
     */
    private fun fillMainListView(find: String) {
        val titleText = if (find.length == 1) {
            "\u1d5b$find"
        } else {
            find
        }

        // Remote: an empty list titled with a connecting message is shown at once, then replaced
        // when the callback delivers results. An empty query is titled with the last_update
        // string; otherwise it uses the same title as a local search.
        if (isRemoteDB) {
            val listView: List<NoteListView> = ArrayList()
            setFirstAdapter("Подключение...", listView)
            val titleTextUpdate = if (find == "") getString(R.string.last_update) else titleText
            db.getInRemoteDBCategoryContent(find) { notes ->
                setFirstAdapter(titleTextUpdate, notes)
            }
        } else {
            val listView: MutableList<NoteListView> = db.searchInDB(find)
            setFirstAdapter(titleText, listView)
        }
    }

    /**
     * Replaces the stored first adapter; the previous one's saved position is lost.
     */
    private fun setFirstAdapter(categoryName: String, listView: List<NoteListView>) {
        adapterMainListView = AdapterMainListView(listView, AdapterTypes.CATEGORY, this)
        adapterMainListView.setParent(categoryName)
        adapterMainListView.fontSize = fontSize
        mainListView.adapter = adapterMainListView
        setMainListTitleText()
    }

    /**
     * Shows one category's notes as a NOTE adapter. The first adapter's scroll position is saved
     * before the swap so returnFirstAdapter can restore it.
     */
    private fun setSecondAdapter(listView: List<NoteListView>, categoryEdited: NoteCategory) {
        val adapterNewMainListView = AdapterMainListView(listView, AdapterTypes.NOTE, this)
        adapterNewMainListView.setParent(categoryEdited)
        adapterNewMainListView.fontSize = fontSize

        adapterMainListViewSavePosition()

        mainListView.adapter = adapterNewMainListView
        setMainListTitleText()
    }

    /**
     * Same as the NoteCategory overload, but the parent is only a name, as for remote categories,
     * so the title has no category id.
     */
    private fun setSecondAdapter(listView: List<NoteListView>, categoryEdited: String) {
        val adapterNewMainListView = AdapterMainListView(listView, AdapterTypes.NOTE, this)
        adapterNewMainListView.setParent(categoryEdited)
        adapterNewMainListView.fontSize = fontSize

        adapterMainListViewSavePosition()

        mainListView.adapter = adapterNewMainListView
        setMainListTitleText()
    }

    /**
     * Assigning the same adapter again forces every row to rebind with the new font size, and the
     * list then returns to the row captured in onScaleBegin.
     */
    private fun refreshMainListViewAdapter() {
        val adapter = (mainListView.adapter as AdapterMainListView)
        adapter.fontSize = fontSize
        mainListView.adapter = adapter
        mainListView.scrollToPosition(topScreenPosition)
    }

    /**
     * Captures the top letter before reassigning, since rebinding would otherwise reset the
     * scroll.
     */
    private fun refreshLettersAdapter() {
        adapterLetters.fontSize = fontSize
        val layoutManagerLetters = lettersView.layoutManager as LinearLayoutManager
        val topScreenLetter = layoutManagerLetters.findFirstVisibleItemPosition()
        lettersView.adapter = adapterLetters
        lettersView.scrollToPosition(topScreenLetter)
    }

    // font size scaling
    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        /**
         * Runs once per pinch, so the anchor row is taken before any font change moves the rows.
         */
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            val layoutManager = mainListView.layoutManager as LinearLayoutManager
            topScreenPosition = layoutManager.findFirstVisibleItemPosition()
            return true
        }

        /**
         * Fires on every gesture frame; only span changes over 10 px between frames count, each
         * changing the size by 0.5. A frame going from 300 to 315 px raises 20 to 20.5, while 300
         * to 305 leaves it unchanged.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val spanChange = (detector.currentSpan - detector.previousSpan)
            if (spanChange < -10f) {
                fontSize -= 0.5f
                changeFontSize()
            } else if (spanChange > 10f) {
                fontSize += 0.5f
                changeFontSize()
            }
            return true
        }
    }

    /**
     * The new size is saved at once and pushed to the header and both lists.
     */
    private fun changeFontSize() {
        sharedPreferences.edit { putFloat("mainFontSize", fontSize) }
        headerText.textSize = fontSize
        refreshMainListViewAdapter()
        refreshLettersAdapter()
    }

    /**
     * Every touch goes to the scale detector before normal dispatch, so pinching works over the
     * lists and other child views that would otherwise consume the events.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null) {
            scaleGestureDetector.onTouchEvent(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun setupToolbar() {
        val menuButton = findViewById<ImageButton>(R.id.btn_menu)
        menuButton.setOnClickListener {
            mainLayout.openDrawer(GravityCompat.END)
        }
    }

    /**
     * Opens a local category: remote mode is switched off first, and an id with no category does
     * nothing. For built-in categories (ids up to HISTORY.id) each row's subname lists the note's
     * other categories, one per line, so a favorite also in "Rock" and "Jazz" gets "Rock\nJazz".
     * This costs one getNote call per row.
     */
    private fun loadCategory(categoryId: Long) {
        setRemoteDB(false)
        val categoryEdited = db.getCategory(categoryId)
        if (categoryEdited != null) {
            val listView: MutableList<NoteListView> = db.searchInDB(categoryId)

            if (categoryId <= CATEGORY_TYPE.HISTORY.id) {
                for (nlv in listView) {
                    var notesInCategory = ""
                    val note = db.getNote(nlv.id)
                    note?.categories?.forEach { category ->
                        if (category.id != categoryId) {
                            if (notesInCategory != "") {
                                notesInCategory += "\n"
                            }
                            notesInCategory += category.name
                        }
                    }
                    // A note in no other category keeps whatever subname searchInDB gave it.
                    if (notesInCategory.isNotEmpty()) {
                        nlv.subname = notesInCategory
                    }
                }
            }
            setSecondAdapter(listView, categoryEdited)
        }
    }

    private fun loadRemoteCategory(remoteCategoryId: Long) {
        db.getRemoteDBCategory(remoteCategoryId) { notesRd ->
            loadRemoteCategoryResult(notesRd)
        }
    }

    /**
     * Saves each downloaded note locally as a new draft under a category named after its remote
     * category, which addCategory provides, then rebinds the visible list.
     */
    private fun loadRemoteCategoryResult(notesRd: List<NoteRemote>) {
        notesRd.forEach { noteRd ->
            val categoryEdited = db.addCategory(noteRd.cname)
            db.updateNote(
                Note(
                    NOTE_NEW_TYPE.DRAFT.id,
                    noteRd.name,
                    noteRd.content,
                    mutableListOf(categoryEdited)
                )
            )
        }
        refreshMainListViewAdapter()
        Toast.makeText(this, "Добавлено", Toast.LENGTH_SHORT).show()
    }

    /**
     * Records the first adapter's top row; a no-op before any first adapter exists.
     */
    private fun adapterMainListViewSavePosition() {
        if (this::adapterMainListView.isInitialized) {
            val layoutManager = mainListView.layoutManager as LinearLayoutManager
            adapterMainListView.savedPosition = layoutManager.findFirstVisibleItemPosition()
        }
    }

    /**
     * Remote notes are fetched asynchronously before opening. Local notes are read at once and
     * must exist in the database, since the result is asserted non-null.
     */
    private fun activityNote(item: NoteListView) {
        if (isRemoteDB) {
            db.getRemoteDBNote(item.id) { notesRd ->
                activityRemoteNote(notesRd)
            }
        } else {
            noteEdited = db.getNote(item.id)!!
            activityNoteStart()
        }
    }

    /**
     * An empty remote result opens nothing and only shows a toast.
     */
    private fun activityRemoteNote(notesRd: List<NoteRemote>) {
        if (notesRd.isEmpty()) {
            Toast.makeText(this, "Не удалось загрузить", Toast.LENGTH_SHORT).show()
            return
        }

        // The remote note is wrapped as a REMOTE-type Note whose only category has id -1 and the
        // remote category's name.
        val categoriesListView = mutableListOf(NoteCategory(-1L,
                                                            notesRd[0].cname))
        noteEdited = Note(NOTE_NEW_TYPE.REMOTE.id,
                          notesRd[0].name,
                          notesRd[0].content,
                          categoriesListView)
        activityNoteStart()
    }

    /**
     * NoteActivity gets no extras; it reads the note through the static noteEdited, so noteEdited
     * must be set before this call.
     */
    private fun activityNoteStart() {
        val intent = Intent(this, NoteActivity::class.java)
        editNoteLauncher.launch(intent)
    }

    /**
     * Merges the edit back into the visible list. Locally, the matching row takes the edited name,
     * and inside a real category (id > 0) the row is removed if the note no longer lists that
     * category. Remote lists are only rebound. Reassigning the adapter and scrolling back keeps
     * the view on the same rows.
     */
    private fun activityNoteEnd(result: ActivityResult) {
        val adapterTemp = mainListView.adapter as AdapterMainListView
        if (!isRemoteDB) {
            adapterTemp.items.find { it.id == noteEdited.id }?.name = noteEdited.name
            val currentCategoryId = adapterTemp.parentCategory.id
            // remove the note from the list if it no longer belongs to the current category
            if (currentCategoryId > 0) {
                val notInCategory =
                    noteEdited.categories?.find { it.id == currentCategoryId } == null
                if (notInCategory) {
                    val noteForRemove = adapterTemp.items.find { it.id == noteEdited.id }
                    (adapterTemp.items as MutableCollection<NoteListView?>).remove(noteForRemove)
                }
            }
        }
        val layoutManager = mainListView.layoutManager as LinearLayoutManager
        val topItemIndex = layoutManager.findFirstVisibleItemPosition()
        mainListView.adapter = adapterTemp
        mainListView.scrollToPosition(topItemIndex)
    }

    /**
     * Toggles between the menu buttons and the search field. Opening search focuses the field,
     * raises the keyboard and always shows letters; closing hides the keyboard and returns the
     * letters to the pinned state.
     */
    fun onBtnSearchClick(view: View) {
        val searchLayout: TextInputLayout = findViewById(R.id.searchLayout)
        val searchText: TextInputEditText = findViewById(R.id.searchText)
        val onSearchStart: ImageButton = findViewById(R.id.startSearch)
        val menuLayout: LinearLayout = findViewById(R.id.menuButtons)

        if (searchLayout.visibility == View.VISIBLE) {
            menuLayout.visibility = View.VISIBLE
            searchLayout.visibility = View.GONE
            onSearchStart.visibility = View.GONE
            Utils.KeyboardUtils.showKeyboard(this, false, null)
            lettersShow(isPinLetters)
        } else {
            menuLayout.visibility = View.GONE
            searchLayout.visibility = View.VISIBLE
            onSearchStart.visibility = View.VISIBLE
            searchText.requestFocus()
            // force show keyboard
            Utils.KeyboardUtils.showKeyboard(this, true, searchText)
            lettersShow(true)
        }
    }

    /**
     * Uses the trimmed text and ignores empty or blank input.
     */
    fun onBtnSearchStartClick(view: View) {
        val searchText: TextInputEditText = findViewById(R.id.searchText)
        val find = searchText.text?.trim().toString()
        if (find != "") {
            fillMainListView(find)
        }
    }

    fun onBtnCloseMenuClick(view: View) {
        mainLayout.closeDrawer(GravityCompat.END)
    }

    fun onBtnFavoritesClick(view: View) {
        loadCategory(CATEGORY_TYPE.FAVORITES.id)
    }

    fun onBtnPersonalClick(view: View) {
        loadCategory(CATEGORY_TYPE.PERSONAL.id)
    }

    fun onBtnMyNotesClick(view: View) {
        loadCategory(CATEGORY_TYPE.NOTES.id)
    }

    fun onBtnTODOClick(view: View) {
        loadCategory(CATEGORY_TYPE.TODO.id)
    }

    fun onBtnDraftClick(view: View) {
        loadCategory(CATEGORY_TYPE.DRAFTS.id)
    }

    fun lettersShow(showLetters: Boolean) {
        if (showLetters) {
            lettersLayout.visibility = View.VISIBLE
        } else {
            lettersLayout.visibility = View.GONE
        }
    }

    /**
     * Enters remote mode, then an empty query loads the server's category list under the
     * last_update title.
     */
    fun btnMenuDownloadClick(view: View) {
        setRemoteDB(true)
        fillMainListView("")
        mainLayout.closeDrawer(GravityCompat.END)
    }

    /**
     * Loads HISTORY, the one category whose title shows the delete button.
     */
    fun btnMenuHistoryClick(view: View) {
        loadCategory(CATEGORY_TYPE.HISTORY.id)
        mainLayout.closeDrawer(GravityCompat.END)
    }

    fun btnMenuSiteClick() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Update.siteUrl))
        startActivity(intent)
    }

    fun btnMenuImportClick() {
        // Only text/plain files are offered; the picked uri goes to FileManager in the launcher
        // callback.
        filePickerLauncher.launch("text/plain")
    }

    fun btnMenuSaveBaseClick() {
        // backupDatabase returns the location that the toast reports.
        val path = db.backupDatabase()
        Toast.makeText(this, "Сохранено в $path", Toast.LENGTH_SHORT).show()
    }

    /**
     * Checks for an update in a coroutine and reports into the menu text view.
     * getFileLastModifiedDate's result either starts with "OK" followed by the server file date,
     * or is a message shown unchanged. When compareDates says the server file is newer, the text
     * becomes tappable once: the first tap detaches the listener, checks the server certificate on
     * the IO dispatcher, and downloads only if that check passes.
     */
    fun btnMenuUpdateClick() {
        val textView: TextView = findViewById(R.id.menuUpdateText)

        // UI
        lifecycleScope.launch {
            val update = Update(this@MainActivity)

            val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

            val currentDate = update.getLastUpdateDate()
            val fileDate = update.getFileLastModifiedDate()

            // The two-character prefix separates a successful date from a message.
            val fileDateOk = fileDate.substring(0, 2)
            if (fileDateOk == "OK") {
                val fileDateValue = fileDate.substring(2)
                val newUpdateNeeded = update.compareDates(fileDateValue, currentDate)
                if (!newUpdateNeeded) {
                    textView.text = "Текущая версия от $currentDate\nОбновление не требуется"
                } else {
                    textView.text = "Найдено обновление от\n$fileDateValue\nнажмите, чтобы скачать"
                    textView.setOnClickListener {
                        lifecycleScope.launch {
                            try {
                                // The certificate check is blocking work, so it runs off the main
                                // thread, while the UI updates after it stay on the main thread.
                                val isFileAvailable = withContext(Dispatchers.IO) {
                                    PermissionManager(this@MainActivity).verifyCertificate(Update.fileUrl)
                                }
                                if (isFileAvailable) {
                                    update.downloadApk(textView)
                                } else {
                                    textView.text = "Ошибка: проблема с сертификатом сервера"
                                }
                            } catch (e: Exception) {
                                textView.text = "Ошибка проверки сертификата: ${e.message}"
                            }
                        }
                        // Removed at once so repeated taps cannot start several downloads.
                        textView.setOnClickListener(null)
                    }
                }
            } else {
                textView.text = fileDate
            }
        }
    }

    fun btnMenuChordsClick(view: View) {
        val intent = Intent(this, ChordActivity::class.java)
        startActivity(intent)
    }

    fun btnMenuOptionsClick() {
        val intent = Intent(this, OptionsActivity::class.java)
        startActivity(intent)
    }

    /**
     * A new empty draft with no categories is opened as the note to edit.
     */
    fun onBtnAddNoteClick(view: View) {
        noteEdited = Note(NOTE_NEW_TYPE.DRAFT.id, "", "", ArrayList<NoteCategory>())
        activityNoteStart()
    }

    fun onBtnMenuFileClick(view: View) {
        val popupMenu = PopupMenu(this, view)
        popupMenu.inflate(R.menu.popup_menu_file)

        popupMenu.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.nav_import -> {
                    btnMenuImportClick()
                    true
                }
                R.id.nav_saveBase -> {
                    btnMenuSaveBaseClick()
                    true
                }
                else -> false
            }
        }
        popupMenu.show()
    }

    fun onBtnMenuAppClick(view: View) {
        val popupMenu = PopupMenu(this, view)
        popupMenu.inflate(R.menu.popup_menu_app)

        // check_chords is always hidden
        val menu = popupMenu.menu
        val item = menu.findItem(R.id.nav_check_chords)
        item?.isVisible = false

        popupMenu.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.nav_check_chords -> {
                    btnMenuCheckChordsClick()
                    true
                }
                R.id.nav_site -> {
                    btnMenuSiteClick()
                    true
                }
                R.id.nav_update -> {
                    btnMenuUpdateClick()
                    true
                }
                R.id.nav_help -> {
                    btnMenuHelpClick()
                    true
                }
                R.id.nav_options -> {
                    btnMenuOptionsClick()
                    true
                }
                else -> false
            }
        }
        popupMenu.show()
    }

    private fun btnMenuHelpClick() {
        // Help text is opened as an ordinary note through the same launcher.
        noteEdited = Note.helpNote(this)
        activityNoteStart()
    }

    /**
     * Scans every note's parsed chords. The four malformed forms, such as "[Fm#]", are rewritten
     * in the text (here to "[F#m]") and the note is saved. Any other chord with no known pattern
     * adds a row named chord + note name, so one note can appear several times. The rows are shown
     * as a first adapter with an empty title.
     */
    private fun btnMenuCheckChordsClick() {
        mainLayout.closeDrawer(GravityCompat.END)
        val listView: MutableList<NoteListView> = ArrayList()

        // debug in main listview
        val listChordsIncorrect: MutableList<ChordPattern> = mutableListOf()
        val listAllNotes = db.getAllNotes()
        for (note in listAllNotes) {
            val lines = SongLine.parseText(note.content)
            for (line in lines) {
                for (chord in line.chordsProperties) {
                    var update = false
                    if (chord.chordPattern.chord.toString() == "Fm#") {
                        note.content = note.content.replace("[Fm#]", "[F#m]")
                        update = true
                    }
                    if (chord.chordPattern.chord.toString() == "Cm#") {
                        note.content = note.content.replace("[Cm#]", "[C#m]")
                        update = true
                    }
                    if (chord.chordPattern.chord.toString() == "Gm#") {
                        note.content = note.content.replace("[Gm#]", "[G#m]")
                        update = true
                    }
                    if (chord.chordPattern.chord.toString() == "D7#") {
                        note.content = note.content.replace("[D7#]", "[D#7]")
                        update = true
                    }
                    // A rewritten chord is saved but not listed, even if its pattern is missing.
                    if (update) {
                        db.updateNote(note)
                    } else
                    if (chord.chordPattern.pattern == null &&
                        !(listChordsIncorrect.contains(chord.chordPattern))) {
                        listView.add(NoteListView(NOTE_LISTVIEW_TYPE.NOTE,
                                                  note.id,
                                                  "${chord.chordPattern.chord.toString()} ${note.name}"))
                    }
                }
            }
        }

        setFirstAdapter("", listView)
    }

    /**
     * Held statically so they live with the class rather than one activity instance: db, the note
     * passed to NoteActivity, preferences, and display scales.
     */
    companion object {
        @Volatile
        lateinit var db: DbHelper
        lateinit var noteEdited: Note
        lateinit var sharedPreferences: SharedPreferences
        var chordImageScale: Float = 1f
        var fontSize : Float = 20f
    }

    /**
     * Routes adapter clicks: notes open, remote categories load their notes as a second adapter
     * (rows with empty names are ignored), letters run a one-letter search, error rows only
     * refresh the title, and anything else is treated as a local category id.
     */
    override fun onListViewItemClick(item: NoteListView) {
        when (item.type) {
            NOTE_LISTVIEW_TYPE.NOTE -> activityNote(item)
            NOTE_LISTVIEW_TYPE.REMOTE_NOTE -> activityNote(item)
            NOTE_LISTVIEW_TYPE.REMOTE_CATEGORY -> {
                if (item.name.isNotEmpty()) {
                    db.getInRemoteDBCategoryContent(item.id) { notesRd ->
                        setSecondAdapter(notesRd, item.name)
                    }
                }
            }
            NOTE_LISTVIEW_TYPE.LETTERS -> fillMainListView(item.name)
            NOTE_LISTVIEW_TYPE.ERROR -> setMainListTitleText()
            else -> loadCategory(item.id)
        }
    }

    /**
     * Opens the row's context menu anchored on its on-screen view. An item no longer in the
     * adapter is ignored. Delete is offered only locally and download only in remote mode.
     */
    override fun onLongItemClick(item: NoteListView) {
        val adapter = (mainListView.adapter as AdapterMainListView)
        val found = adapter.items.indexOf(item)
        if (found == -1) {
            return
        }
        val layoutManager = mainListView.layoutManager as LinearLayoutManager
        val view = layoutManager.findViewByPosition(found)
        // Long-pressed rows are on screen, so findViewByPosition is expected to return their view
        // here.
        val contextMenu: PopupMenu = PopupMenu(this, view!!)

        // remote
        contextMenu.menuInflater.inflate(R.menu.main_popup_menu, contextMenu.menu)
        contextMenu.menu.findItem(R.id.action_delete).isVisible = !isRemoteDB
        contextMenu.menu.findItem(R.id.action_download).isVisible = isRemoteDB

        contextMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_delete -> {
                    // Only notes and categories can be deleted; a false result, including any
                    // other row type, shows the "not empty" toast and keeps the row.
                    val success = when (item.type) {
                        NOTE_LISTVIEW_TYPE.NOTE -> db.deleteNote(item.id)
                        NOTE_LISTVIEW_TYPE.CATEGORY -> db.deleteCategory(item.id)
                        else -> false
                    }
                    if (success) {
                        adapter.delete(found)
                        Toast.makeText(this, "Удалено", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Категория не пуста", Toast.LENGTH_SHORT).show()
                    }

                    true
                }

                // Downloading a remote note opens it for editing; downloading a remote category
                // saves all its notes locally as drafts.
                R.id.action_download -> {
                    when (item.type) {
                        NOTE_LISTVIEW_TYPE.REMOTE_NOTE -> {
                            activityNote(item)
                        }
                        NOTE_LISTVIEW_TYPE.REMOTE_CATEGORY -> {
                            loadRemoteCategory(item.id)
                        }
                        else -> {}
                    }
                    true
                }

                else -> false
            }
        }

        // Clears the long-press highlight whether an action was chosen or the menu was dismissed.
        contextMenu.setOnDismissListener {
            adapter.deselectItem()
        }

        contextMenu.show()
    }

    /**
     * Empties HISTORY and reloads it so the list shows the empty result.
     */
    fun onBtnTitleDeleteClick(view: View) {
        db.deleteNotesInCategory(CATEGORY_TYPE.HISTORY.id)
        loadCategory(CATEGORY_TYPE.HISTORY.id)
    }

    /**
     * In remote mode the top-level list closes remote mode and goes to favorites; everywhere else
     * close behaves like back from a category's note list.
     */
    fun onBtnTitleCloseClick(view: View) {
        if (isRemoteDB) {
            val adapter = (mainListView.adapter as AdapterMainListView)
            if (adapter.adapterType != AdapterTypes.NOTE) {
                setRemoteDB(false)
                loadCategory(CATEGORY_TYPE.FAVORITES.id)
                return
            }
        }
        returnFirstAdapter()
    }
}
