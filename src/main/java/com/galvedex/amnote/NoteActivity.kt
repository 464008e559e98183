/*
 * Hosts one note in two modes: a read-only song view built from the parsed text in a RecyclerView,
 * and a raw-text editor with a chord toolbar and a custom keyboard. The note comes from
 * MainActivity.noteEdited and goes back there on exit. Nearly every edit ends in saveNote, which
 * compares the side-menu fields and the editor text against the note and writes it, plus a history
 * copy, through MainActivity.db. setNoteListView then re-parses note.content into rows. The
 * noteTextIsBlocked flag lets internal edits skip the editor's TextWatcher, and popupChordWindow
 * carries the tapped chord from the popup to the ChordActivity result.
 */
package com.galvedex.amnote

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import java.util.Date

/**
 * Also acts as the NoteInterface callback target for the list adapter: chord-span taps open a
 * popup and long item taps open the side drawer.
 */
class NoteActivity : AppCompatActivity(), NoteInterface {
    private lateinit var noteLayout: DrawerLayout
    private lateinit var listLayout: CoordinatorLayout
    private lateinit var editLayout: LinearLayout
    private lateinit var noteListView: RecyclerView
    private lateinit var noteText: EditText
    private lateinit var menu: View
    private lateinit var toolbarChordText: AutoCompleteTextView
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private lateinit var popupChordWindow: CustomPopupWindow
    private lateinit var note: Note
    private var isEditable = true
    /**
     * While true, the editor's afterTextChanged returns at once. Code that rewrites the Editable
     * itself (tone change, chord moves, the cursor highlighter) sets it so its edits are not
     * re-processed by the watcher.
     */
    private var noteTextIsBlocked: Boolean = false
    /**
     * Advanced only by onBtnMenuChordShow, cycling 0 → 1 → 2 → 0. It also decides row breaks in
     * the popup grid and disables pinch zoom while non-zero.
     */
    private var chordsTableState: Int = 0 // 0-hide 1-onecolumn 2-twocolumns
    /**
     * The initializer is replaced in setupEnvironments by the stored "noteFontSize" preference,
     * and exitNote writes it back under the same key.
     */
    var fontSize = MainActivity.fontSize
    /**
     * Holds two positions: listView is the first visible row index, restored after each list
     * rebuild; noteText is the editor's scrollY, restored after the watcher's edits.
     */
    private var topScreenPosition = TopScreenPosition(0, 0)
    private lateinit var customKeyboard: CustomKeyboard
    private lateinit var cursorHighlighter: NoteCursorHighlighter

    companion object {
        /**
         * Static hand-off to ChordActivity: set just before each launch, cleared in exitNote.
         */
        var chordEdited: String = ""
    }

    /**
     * Registered as a property initializer, so the launcher exists before the activity starts.
     * Both the toolbar and the popup launch it, and the returned "action" extra tells
     * onActivityChordEnd which one asked.
     */
    private val activityChord = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
    { result ->
        onActivityChordEnd(result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_note)
        // Any exception during setup is shown as a long toast; the activity stays open with
        // whatever parts were set up before the failure.
        try {
            // Must run first: every later setup step reads note (its id, name, content and
            // categories).
            note = MainActivity.noteEdited
            setupEnvironments()              //настройка окружения: кое-что и нашли...
            setNoteText()                    // записываем текст заметки
            setupSystemButtonBack()         //аппаратная кнопка назад закрывает заметку
            setupInterface()                //настройка видимости объектов интерфейса
            setNoteListView()               //настраиваем listview с заметкой
            // Draft notes get one switchView call, flipping from the layout's initial mode to the
            // other one.
            if (note.id == NOTE_NEW_TYPE.DRAFT.id) {
                switchView()
            }
        } catch (e: Exception) {
            Toast.makeText(this, e.message.toString(), Toast.LENGTH_LONG).show()
        }
    }

    private fun setupEnvironments() {
        val navigationView: NavigationView =
            findViewById(R.id.noteNavigationMenu)
        // Remote notes cannot open the side menu: the navigation view is hidden here and the
        // drawer is locked closed in setupInterface.
        navigationView.visibility =
            if (note.id != NOTE_NEW_TYPE.REMOTE.id) View.VISIBLE else View.INVISIBLE
        // Header view 0 is the side menu content. Note name, category checkboxes and the category
        // inputs are all looked up inside it, both here and in saveNote.
        menu = navigationView.getHeaderView(0)
        noteLayout = findViewById(R.id.mainNote)
        noteListView = noteLayout.findViewById(R.id.noteListView)
        val spaceToMiddleScreen = resources.getDimensionPixelSize(R.dimen.space_to_middle_screen)
        // Pads the end of the list with space_to_middle_screen so the last lines can scroll up to
        // mid-screen.
        noteListView.addItemDecoration(RecyclerViewBottomSpace(spaceToMiddleScreen))
        editLayout = findViewById(R.id.editLayout)
        listLayout = findViewById(R.id.listLayout)
        noteText = noteLayout.findViewById(R.id.noteText)
        toolbarChordText = noteLayout.findViewById(R.id.toolbarChordText)
        // cursorHighlighter is only created later, in setNoteText. This is fine because the
        // listener only fires after onCreate has finished.
        toolbarChordText.setOnFocusChangeListener { _, hasFocus ->
            toolbarChordTextFocus(hasFocus)
        }
        customKeyboard = findViewById(R.id.customKeyboard)
        // Chord names are typed with the in-app keyboard, which writes into the toolbar field
        // rather than the note text.
        customKeyboard.setTargetEditText(toolbarChordText)
        // Every touch reaches this detector through dispatchTouchEvent before normal dispatch.
        scaleGestureDetector = ScaleGestureDetector(this, ScaleListener())
        fontSize = MainActivity.sharedPreferences.getFloat("noteFontSize", 20f)
        menu.findViewById<TextView>(R.id.note_remote_update)
    }

    private fun toolbarChordTextFocus(hasFocus: Boolean) {
        // On focus, the editor's caret position is highlighted and the system keyboard is hidden
        // so the custom keyboard is used. On blur, the highlight is removed, the system keyboard
        // returns to noteText and the toolbar is refilled from the chord under the caret.
        if (hasFocus) {
            cursorHighlighter.showHighlight()
            // Posted so the keyboard change runs after the focus change has been fully handled.
            toolbarChordText.post {
                Utils.KeyboardUtils.showKeyboard(this, false)
            }
        } else {
            cursorHighlighter.removeHighlight()
            noteText.post {
                Utils.KeyboardUtils.showKeyboard(this@NoteActivity, true, noteText)
                selectToolbarChordText(noteText.selectionStart)
            }
        }
    }

    private fun setNoteText() {
        val noteName = menu.findViewById<EditText>(R.id.note_name)
        noteName.setText(note.name)
        noteText.textSize = fontSize
        noteText.setText(note.content)
        noteText.setOnClickListener {
            //надо получить текущий аккорд в тексте и переместить кариту в toolbarChordText
            selectToolbarChordText(noteText.selectionStart)
        }
        // The callback lets the highlighter raise and lower noteTextIsBlocked around its own span
        // changes to the editor text.
        cursorHighlighter = NoteCursorHighlighter(noteText) {
            noteTextIsBlocked = it
        }
        noteText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (noteTextIsBlocked) {
                    //для изменения текста внутренними функциями
                    return
                }
                //сохраняем позицию курсора, еще неизмененную
                var cursorPosition: Int = noteText.selectionStart
                // Saved before any replacement so the posted block below can scroll back to where
                // the user was.
                topScreenPosition.noteText = noteText.scrollY
                /* слушатель теперь можно юзать для любых реактивных замен, например
                       для пересокращения отображения аккорда, если он становится длиннее
                       типа заменили [Am(0 0 0 0 0 0)] на [G], а на экране 2 строки
                       Ну или для автоматической расстановки с допбуквами Тт+ДД
                       Или для замены спецсимволов, чтобы мышцы не напрягать лишний раз
                       */

                //двойные круглые скобки заменяем на квадратные
                if (-1 != (s?.indexOf("((") ?: -1)) {
                    // The watcher is detached and the flag raised so that replacing inside s does
                    // not re-enter afterTextChanged. Only the first "((" is handled per call.
                    noteTextIsBlocked = true
                    noteText.removeTextChangedListener(this)
                    val index = s!!.indexOf("((")
                    s.replace(index, index + 2, "[]")
                    // The length stays the same, but the caret moves back one so it sits between
                    // the brackets. Typing "Am((" leaves the caret at 4; the text becomes "Am[]"
                    // and the caret goes to 3, inside "[]".
                    cursorPosition--
                    noteText.addTextChangedListener(this)
                    noteTextIsBlocked = false
                }
                if (-1 != (s?.indexOf("))") ?: -1)) {
                    noteTextIsBlocked = true
                    noteText.removeTextChangedListener(this)
                    val index = s!!.indexOf("))")
                    s.replace(index, index + 2, "]")
                    // "))" becomes one character, so the caret moves back one to stay just after
                    // the new "]".
                    cursorPosition--
                    noteText.addTextChangedListener(this)
                    noteTextIsBlocked = false
                }
                // Every user keystroke that gets past the flag check is saved immediately,
                // including the two replacements above.
                saveNote()
                // Cursor, scroll and focus are restored in a post, so they apply after the
                // EditText has handled the edit.
                noteText.post {
                    noteText.setSelection(cursorPosition)
                    noteText.scrollTo(0, topScreenPosition.noteText)
                    selectToolbarChordText(cursorPosition)
                    // Focus is taken back only in edit mode, so the list view never gets the soft
                    // keyboard from a watcher pass.
                    if (editLayout.visibility == View.VISIBLE) {
                        noteText.requestFocus()
                    }
                }
            }
        })

    }

    private fun selectToolbarChordText(cursorPosition: Int) {
        // At position 0 there is nothing to the left to be inside a chord, so the toolbar keeps
        // its old text.
        if (cursorPosition < 1) {
            return
        }
        // Cleared first, so the toolbar ends empty when the caret is not inside a chord.
        toolbarChordText.setText("")
        // The pair appears to be the chord's inner bounds: first is just after "[" and second is
        // the index of "]". subSequence(first, second) is the text between the brackets, and other
        // callers widen it by one on each side to include them.
        val globalTextChord = Utils.findChordCodeInString(
            noteText.text.toString(),
            cursorPosition
        ) ?: return
        val globalTextChordToolBar =
            noteText.text.subSequence(globalTextChord.first, globalTextChord.second).toString()
        toolbarChordText.setText(globalTextChordToolBar)
    }

    //===============================================
    private fun setupInterface() {
        // Only REMOTE notes are read-only. The edit, menu and transpose buttons show for editable
        // notes, and the download button shows only for remote ones.
        isEditable = note.id != NOTE_NEW_TYPE.REMOTE.id //блокируем редактирование
        findViewById<ImageButton>(R.id.btnEdit).visibility =
            if (isEditable) View.VISIBLE else View.GONE
        findViewById<ImageButton>(R.id.btnMenu).visibility =
            if (isEditable) View.VISIBLE else View.GONE
        findViewById<ImageButton>(R.id.btnChordUp).visibility =
            if (isEditable) View.VISIBLE else View.GONE
        findViewById<ImageButton>(R.id.btnChordDown).visibility =
            if (isEditable) View.VISIBLE else View.GONE
        findViewById<ImageButton>(R.id.btnDownload).visibility =
            if (isEditable) View.GONE else View.VISIBLE
        // In list mode the soft keyboard and system navigation bar are hidden.
        if (listLayout.visibility == View.VISIBLE) {
            Utils.KeyboardUtils.showKeyboard(this, false, null)
            Utils.hideNavigationBar(this)
        }

        val drawerLayout =
            findViewById<DrawerLayout>(R.id.mainNote)
        // Closing the drawer can bring the keyboard back, so it is hidden again when the list is
        // showing.
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                //при закрытии меню возвращаем виртуальную клаву
                if (listLayout.visibility == View.VISIBLE) {
                    Utils.KeyboardUtils.showKeyboard(this@NoteActivity, false, null)
                }
                super.onDrawerClosed(drawerView)
            }
        })

        //категории заметок
        val menuCategory = menu.findViewById<LinearLayout>(R.id.category_group)
        // Cleared so calling setupInterface again (after download) does not duplicate the
        // checkboxes.
        menuCategory.removeAllViews()
        noteText.isEnabled = isEditable //блокируем редактирование
        val categoryMap = mapOf(
            1 to R.string.cat0,
            2 to R.string.cat1,
            3 to R.string.cat2,
            4 to R.string.cat3
        )
        // Ids 1–4 always get a checkbox from string resources, checked if the note has that
        // category. For example, a note with categories {2, 7} shows 1–4 with only 2 checked, then
        // a checked box for 7.
        for (id in 1..4) {
            val isChecked = note.categories?.find { it.id.toInt() == id } != null
            setupMenuItem(menuCategory, id, getString(categoryMap[id]!!), isChecked)
        }
        // Categories with ids above 4 are only shown when already attached, and always checked.
        note.categories?.forEach { category ->
            if (category.id > 4) {
                setupMenuItem(menuCategory, category.id.toInt(), category.name, true)
            }
        }

        if (isEditable) {
            noteLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else
            noteLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        //кнопка добавления аккорда из списка
        val chordAdapter = AdapterChordAdd(this, arrayListOf())
        toolbarChordText.setAdapter(chordAdapter)
        // Picking a suggestion fills the toolbar and presses the add button in code, so the chord
        // goes straight into the text.
        chordAdapter.setOnItemClickListener(object : AdapterChordAdd.OnItemClickListener {
            override fun onItemClick(position: Int, item: String) {
                toolbarChordText.setText(item)
                toolbarChordText.dismissDropDown()
                findViewById<ImageButton>(R.id.toolbarChordAdd).performClick()
            }
        })
        toolbarChordText.setOnClickListener {
            Utils.KeyboardUtils.showKeyboard(this, false)
        }
        toolbarChordText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val chordSrc = s.toString().lowercase()
                // Suggestions are the note's own chords whose name starts with the typed text,
                // ignoring case, one per chord name. chordsArray is filled by setNoteListView.
                // When the input is empty the adapter keeps its previous list.
                if (chordSrc.isNotEmpty()) {
                    val filteredList = note.chordsArray
                        .filter { it.chord.toString().lowercase().startsWith(chordSrc) }
                        .distinctBy { it.chord.toString() } // Удаляем дубликаты
                    chordAdapter.updateData(filteredList)
                }
            }
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        // Автодополнение категорий
        val newCategoryName = menu.findViewById<AutoCompleteTextView>(R.id.category_new)
        val adapterCategory = AdapterNoteCategoryAdd(this, arrayListOf())
        newCategoryName.setAdapter(adapterCategory)

        adapterCategory.setOnItemClickListener(object : AdapterNoteCategoryAdd.OnItemClickListener {
            override fun onItemClick(position: Int, item: NoteListView) {
                // Matched by id. A category already on the note is refused with a toast and no
                // checkbox is added.
                val neededCategory = note.categories?.find { it.id == item.id }
                if (neededCategory != null) {
                    Toast.makeText(
                        this@NoteActivity,
                        neededCategory.name + " уже в списке",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                setupMenuItem(menuCategory, item.id.toInt(), item.name, true)
                newCategoryName.setText("")
                newCategoryName.dismissDropDown()
            }
        })
        newCategoryName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The filter resets only when the change starts at position 3 or later.
                if (start !in listOf(0, 1, 2)) {
                    adapterCategory.resetFilter()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        //кнопка добавления категории
        menu.findViewById<ImageButton>(R.id.btnCategoryAdd).setOnClickListener {
            // Typed categories get tag -1. saveNote matches them by label text instead of id.
            val newCategory = newCategoryName.text.toString()
            if (newCategory != "") {
                setupMenuItem(menuCategory, -1, newCategory, true)
                newCategoryName.setText("")
            }
        }
    }

    /**
     * Every category row is a CheckBox whose tag is the category id. saveNote reads the checked
     * state and tag back from these views, so the tag must be an Int.
     */
    private fun setupMenuItem(
        layout: LinearLayout,
        tag: Int,
        displayName: String,
        isChecked: Boolean
    ) {
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        layout.addView(CheckBox(this).apply {
            text = displayName
            setTextColor(ContextCompat.getColor(context, R.color.text_color))
            textSize = 20f
            this.tag = tag
            this.isChecked = isChecked
            this.layoutParams = layoutParams
        })
    }

    /**
     * aug is a semitone step (+1 or -1 from the buttons). The text is changed in place with the
     * watcher blocked, so saving and rebuilding the list are done here explicitly. saveNote must
     * run before setNoteListView, because the list is parsed from note.content, which saveNote
     * updates.
     */
    private fun setTone(aug: Int) {
        saveTopScreenPosition()
        noteTextIsBlocked = true
        SongLine.innerToneChange(noteText.text, aug)
        noteTextIsBlocked = false
        saveNote()
        setNoteListView()
        noteListView.scrollToPosition(topScreenPosition.listView)
    }

    /**
     * Parses note.content into SongLine rows and expands chorus and verse references into the
     * final row list given to the adapter. It also rebuilds the two chord tables used elsewhere:
     * chordsArray (every chord shown, for toolbar suggestions) and chordsReplace (name → fingering
     * from definition lines).
     */
    private fun setNoteListView() {
        var songStrings = SongLine.parseText(note.content)
        var songStringsFull: ArrayList<SongLineData> = arrayListOf()
        // Both tables are rebuilt from scratch on every call, so entries from removed lines
        // disappear.
        note.chordsArray.clear()
        note.chordsReplace.clear()
        songStrings.forEach { line -> line.chordsProperties.forEach { note.chordsArray.add(it.chordPattern) } }
        // Only lines whose definition has a chord and a valid pattern enter chordsReplace. A later
        // line with the same chord name overwrites an earlier one.
        note.content.lines().forEach { line ->
            val definition = SongLine.innerChords(line)
            val pattern = definition?.pattern
            if (definition?.chord != null && pattern != null && pattern.isValid()) {
                note.chordsReplace[definition.chord.toString()] = pattern
            }
        }
        var verseStrings: MutableMap<String, MutableList<SongLineData>> = mutableMapOf()
        var chorusStrings: ArrayList<SongLineData> = arrayListOf()
        var verseString: String = "" // куплет-шаблон, аккорды которого подставляются в строки
        var verseName: String = ""   // куплет, строки которого запоминаются как шаблон
        var addChorus = false
        var verseNeedle: Int = 0
        var addVerse = false
        // Single pass with state. addChorus records the lines after a "припев" header. addVerse
        // records the lines after a "куплет" header under its lowercased text. verseString plus
        // verseNeedle name a recorded template whose chords are copied line by line onto the
        // following rows.
        songStrings.forEachIndexed { i, string ->
            if (string.isActivated == ACTIVATED_TYPE.TONE || string.isActivated == ACTIVATED_TYPE.CHORD_REPLACE) {
                return@forEachIndexed //skip it
            }
            // A VERSE-marked reference line selects the template whose key equals its lowercased
            // text, restarts the template index at 0, and is shown with a fixed label in place of
            // its text.
            if (string.isActivated == ACTIVATED_TYPE.VERSE) {
                verseString = string.text.lowercase()
                string.text = "Куплет (аккорды из шаблона)"
                addChorus = false
                verseNeedle = 0
                addVerse = false
            } else if (string.isActivated == ACTIVATED_TYPE.CHORUS) {
                // вместо ссылки на припев вставляем его строки
                chorusStrings.forEach {
                    songStringsFull.add(it)
                }
                verseString = ""
                addChorus = false
                verseNeedle = 0
                addVerse = false
                return@forEachIndexed
            } else if (string.text.startsWith("припев", true)) {
                // The header is marked CHORUS after the branch test. It is also added to
                // chorusStrings below (addChorus is now true), so a later reference replays the
                // header too.
                string.isActivated = ACTIVATED_TYPE.CHORUS
                chorusStrings.clear()
                verseString = ""
                addVerse = false
                addChorus = true
            } else if (string.text.startsWith("куплет", true)) {
                string.isActivated = ACTIVATED_TYPE.VERSE
                // A repeated header with the same name clears the old template and records it
                // again. The header row itself becomes the template's first entry.
                verseStrings[string.text.lowercase()]?.clear()
                verseName = string.text.lowercase()
                verseString = ""
                addVerse = true
                addChorus = false
            } else {
                // A chorus recording ends at the first line that is empty after removing
                // punctuation. That line itself is not recorded.
                if (addChorus && string.text.replace("[\\p{Punct}]".toRegex(), "").length == 0) {
                    addChorus = false
                }
                // When a template is active, each plain line takes the chord positions of the
                // template line at verseNeedle. Lines past the template's end keep their own
                // chords.
                if (verseString != "" && verseStrings[verseString] != null) {
                    val verseArray = verseStrings[verseString]
                    if (verseArray != null && verseArray.indices.contains(verseNeedle)) {
                        val chordsFromTemplate =
                            verseStrings[verseString]?.getOrNull(verseNeedle)?.songLine?.chordsProperties
                        if (chordsFromTemplate != null) {
                            string.chordsProperties = chordsFromTemplate
                        }
                        verseNeedle++
                    }
                }
            }
            // Each row keeps its index i in songStrings, not its position in the expanded list.
            val verseLine = SongLineData(i, string)
            songStringsFull.add(verseLine)
            if (addChorus) {
                chorusStrings.add(verseLine)
            }
            if (addVerse && verseName != "") {
                verseStrings.getOrPut(verseName) { mutableListOf() }.add(verseLine)
            }
        }


        // A new adapter is built on every call because it takes fontSize at construction. The
        // saved top row is restored after it is set.
        noteListView.layoutManager = LinearLayoutManager(this)
        val adapter = AdapterNoteListView(songStringsFull, this)
        adapter.fontSize = fontSize
        noteListView.adapter = adapter
        noteListView.layoutManager?.scrollToPosition(topScreenPosition.listView)
        noteListView.setItemViewCacheSize(2)
    }

    /**
     * Order matters: the note is saved before being handed back to MainActivity, and the font size
     * is stored so the next note opens with it.
     */
    private fun exitNote() {
        saveNote()
        MainActivity.noteEdited = note
        val editor = MainActivity.sharedPreferences.edit()
        editor.putFloat("noteFontSize", fontSize)
        editor.apply()
        chordEdited = ""
        finish()
    }

    /**
     * Writes the note only if something differs: category checkboxes, name or text. A changed text
     * also updates a separate history note in the HISTORY category and records its id in
     * historyNoteId.
     */
    private fun saveNote() {
        // An empty editor returns before anything is compared, so menu changes made while the text
        // is empty are not saved either.
        if (noteText.text.length == 0) {
            return
        }
        val menuCategory: LinearLayout =
            menu.findViewById(R.id.category_group)
        var changeNote: Boolean = false
        // Checked boxes add missing categories, unchecked boxes remove present ones. Each change
        // sets changeNote.
        for (i in 0 until menuCategory.childCount) {
            val categoryFromMenu = menuCategory.getChildAt(i)
            if (categoryFromMenu is CheckBox) {
                // Each checkbox tag is a category id. A tag of -1 marks a category typed into the
                // menu, which is found by its label and added with that id and its label.
                if (categoryFromMenu.tag is Int) {
                    val tagId: Long = (categoryFromMenu.tag as Int).toLong()
                    val exists = note.categories?.find {
                        if (tagId < 0) it.name == categoryFromMenu.text.toString() else it.id == tagId
                    }
                    if (categoryFromMenu.isChecked) {
                        if (exists == null) {
                            note.categories?.add(
                                NoteCategory(
                                    tagId,
                                    categoryFromMenu.text.toString()
                                )
                            )
                            changeNote = true
                        }
                    } else {
                        if (exists != null) {
                            note.categories?.remove(exists)
                            changeNote = true
                        }
                    }
                }
            }
        }
        if (note.categories == null) {
            note.categories = arrayListOf()
        }
        // A note is never stored without a category: when all are gone, the DRAFTS category from
        // the database is added.
        if (note.categories?.size == 0) {
            val category = MainActivity.db.getCategory(CATEGORY_TYPE.DRAFTS.id)!!
            note.categories?.add(category) // добавляем если все остальное уже удалено
            changeNote = true
        }
        val noteName = menu.findViewById<EditText>(R.id.note_name)
        val noteNameText = noteName.text.toString()
        if (noteNameText != note.name) {
            note.name = noteName.text.toString()
            changeNote = true
        }
        var historyNote: Note? = null
        // The history note is only touched when the text changed. An existing one (historyNoteId >
        // 0) is reused; otherwise one is made from the note before note.content is overwritten
        // below, named with the note name plus a timestamp.
        if (note.content != noteText.text.toString()) {
            if (note.historyNoteId > 0) {
                historyNote = MainActivity.db.getNote(note.historyNoteId)
            }
            if (historyNote == null) {
                historyNote = note.copy(
                    -1,
                    "${note.name}\n(${
                        DateFormat.format(
                            "dd.MM.yy HH:mm",
                            Date()
                        )
                    })"
                )
            }
            // Categories are set to HISTORY only, so the copy does not appear under the note's own
            // categories.
            val historyCategory = MainActivity.db.getCategory(CATEGORY_TYPE.HISTORY.id)
            historyNote.categories = mutableListOf(historyCategory!!)
            MainActivity.db.updateNote(historyNote)
            // Carriage returns are stripped, so text with "\r\n" is stored with "\n" only and
            // compares equal on the next save.
            note.content = noteText.text.toString().replace("\r", "")
            note.historyNoteId = historyNote.id
            changeNote = true
        }
        // A blank name is derived from the text: letters and whitespace only, newlines turned to
        // spaces, first 20 characters. For example "[Am]Hello\nworld" gives "AmHello world".
        if (note.name.trim() == "" && note.content != "") {
            val filteredText = note.content.filter { it.isLetter() || it.isWhitespace() }
                .replace("\n", " ")
                .ifEmpty { "черновик " + DateFormat.format("dd.MM.yy HH:mm", Date()) + ")" }
                .take(20)
            note.name = filteredText
            if (note.name.trim() == "") {
                note.name = "Заметка без названия"
            }
        }
        // One database write for all changes found above.
        if (changeNote) {
            MainActivity.db.updateNote(note)
        }
    }

    /**
     * The list is rebuilt so the new adapter gets the new fontSize, and the top row saved before
     * the rebuild is restored.
     */
    private fun changeFontSize() {
        saveTopScreenPosition()
        setNoteListView()
        noteListView.scrollToPosition(topScreenPosition.listView)
        noteText.textSize = fontSize
    }

    //************************************************************
    private fun setupSystemButtonBack() {
        // Back always saves and closes, the same as the exit button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                exitNote()
            }
        })
    }

    //================================================================
    fun onBtnDownloadClick(view: View) {
        // The first category's name is used, falling back to the NOTES category name when the note
        // has none.
        var category = note.categories?.getOrNull(0)?.name ?: ""
        if (category == "") {
            val categoryFull = MainActivity.db.getCategory(CATEGORY_TYPE.NOTES.id)
            category = categoryFull?.name.toString()
        }
        // The note is left with exactly that one category, and note is replaced by the object
        // updateNote returns.
        val newCategory = MainActivity.db.addCategory(category)
        note.categories = mutableListOf(newCategory)
        note = MainActivity.db.updateNote(note)
        Toast.makeText(this, note.name + " добавлена", Toast.LENGTH_LONG).show()
        // Run again so button visibility and editability follow the returned note's id.
        setupInterface()

    }

    //************************************************************
    fun onBtnMenuExportClick(view: View) {
        val fileManager = FileManager(this)
        val fileName = fileManager.writeTextFile(note.name, note.content)
        // Shows whatever writeTextFile's result yields through getOrNull, which reads "null" if it
        // gives nothing.
        Toast.makeText(
            this@NoteActivity,
            "Сохраненено в Download/" + fileName.getOrNull(),
            Toast.LENGTH_LONG
        ).show()
    }

    //***************************************************************
    fun onBtnMenuChordShow(view: View) {
        // Each call moves one step of chordsTableState. 0→1 hides the song list and shows the
        // vertical table. 1→2 shows the list again with the horizontal strip. 2→0 hides the strip
        // and returns without rebuilding.
        val layoutChords = findViewById<NestedScrollView>(R.id.chordsTable)
        val layoutChordsScroll = findViewById<HorizontalScrollView>(R.id.chordsTableScroll2)
        var layout: TableLayout
        val chords: MutableList<ChordPattern> = mutableListOf()
        var index = -1
        if (chordsTableState == 0) {//0-hide 1-onecolumn 2-twocolumns
            noteListView.visibility = View.GONE
            layoutChords.visibility = View.VISIBLE
            chordsTableState = 1
            layout = findViewById(R.id.chordsTable1)
        } else if (chordsTableState == 1) {
            noteListView.visibility = View.VISIBLE
            layoutChords.visibility = View.GONE
            layoutChordsScroll.visibility = View.VISIBLE
            chordsTableState = 2
            layout = findViewById(R.id.chordsTable2)
        } else {
            layoutChordsScroll.visibility = View.GONE
            chordsTableState = 0
            return
        }

        (noteListView.adapter as AdapterNoteListView).items().forEach { songLineData ->
            songLineData.songLine.chordsProperties.forEach {
                // A chord is kept once per name-plus-fingering pair. A null fingering compares as
                // the text "null", so "Am" without a fingering and "Am" with one are two entries.
                if (!chords.any { chord ->
                        chord.chord.toString() == it.chordPattern.chord.toString()
                                && (chord.pattern?.toString()
                            ?: "null") == (it.chordPattern.pattern?.toString() ?: "null")
                    }
                ) {
                    chords.add(it.chordPattern)
                }
            }
        }
        layout.removeAllViews()
        // createCellWithImage takes the current row (null to start one) and returns the row to
        // keep filling.
        var rowLayout: TableRow? = null
        chords.forEach {
            if (it.pattern == null || it.pattern!!.isValid()) {
                rowLayout = SongLine.createCellWithImage(this, rowLayout, it)
                // index starts at -1, and a row is closed when index % 3 == 1 before incrementing.
                // That happens on the 3rd, 6th, … kept chord, so state 1 gets rows of three. State
                // 2 never breaks, giving one long row.
                if (chordsTableState == 1 && index % 3 == 1) {
                    layout.addView(rowLayout)
                    rowLayout = null
                }
                index++
            }
        }
        // Adds the last, partly filled row.
        rowLayout?.let { layout.addView(it) }
    }

    fun onBtnMenuExit(view: View) {
        exitNote()
    }

    fun onBtnMenuMenu(view: View) {
        noteLayout.openDrawer(GravityCompat.END)
    }

    fun onBtnMenuTextEdit(view: View) {
        switchView()
    }

    fun onBtnMenuFontUp(view: View) {
        fontSize += 1f
        changeFontSize()
    }

    fun onBtnMenuFontDown(view: View) {
        fontSize -= 1f
        changeFontSize()
    }

    fun onBtnMenuChordUp(view: View) {
        setTone(1)
    }

    fun onBtnMenuChordDown(view: View) {
        setTone(-1)
    }

    fun onBtnMenuTextExit(view: View) {
        switchView()
    }

    /**
     * Inserts or replaces the chord at the caret with the toolbar text. Two special inputs run
     * text commands instead. A valid fingering is first turned into a chord name.
     */
    fun onBtnToolbarChordAdd(view: View) {
        var chordText = toolbarChordText.text
        if (chordText.isEmpty()) {
            return
        }
        // A command that rewrites every chord relative to the tone line.
        if (chordText.toString() == "settoneasroot") {
            cheatSetToneAsRoot()
            return
        }
        // Input such as "A///B" renames every "[A]" to "[B]".
        if (chordText.contains("///")) {
            cheatReplace(chordText.toString())
            return
        }
        noteText.requestFocus()
        val editable = noteText.text
        //если ввели палитурку в текстовое поле
        val fingering = Pattern(chordText.toString())
        // When the input parses as a fingering, a known chord gets its first name. An unknown one
        // gets the first free key Z1…Z100, a definition line "[fingering Zn]" is inserted at the
        // top of the text, and the key becomes the toolbar text. If all 100 keys are taken, the
        // fingering text is inserted unchanged.
        if (fingering.isValid()) {
            val chordName = Chord.getChordNameFromFingering(fingering)
            if (chordName.isEmpty()) {
                for (i in 1..100) {
                    val key = "Z${i}"
                    if (key !in note.chordsReplace) {
                        note.chordsReplace[key] = fingering
                        editable.insert(0, "[$chordText $key]\n")
                        chordText.clear()
                        chordText.append(key)
                        break
                    }
                }
            } else {
                chordText.clear()
                // chordText is the toolbar's own Editable, so clearing and appending change the
                // toolbar field itself.
                chordText.append(chordName.first())
            }
        }

        // Read after any insertion above, so it reflects the text as it is now.
        var curLinePos = noteText.selectionStart
        val globalTextChord = Utils.findChordCodeInString(
            noteText.text.toString(),
            curLinePos
        )
        // Outside a chord, a new "[chord]" is inserted at the caret. Inside one, only the text
        // between the brackets is replaced. Both edits go through the watcher and are saved.
        if (globalTextChord == null) {
            editable.insert(curLinePos, "[$chordText]")
        } else {
            editable.replace(globalTextChord.first, globalTextChord.second, chordText)
        }
    }

    private fun cheatSetToneAsRoot() {
        // Every chord is rewritten in the key the "[tone N]" line shows it in, and the line goes.
        val lines = noteText.text.toString().lines()
        val toneLine = lines.firstOrNull { it.contains(SongLine.innerTone) } ?: return
        val tone = SongLine.innerTone(toneLine)
        // Every "[...]" with no "]" or newline inside is parsed as a Chord and transposed by the
        // tone. The list minus removes only the first line equal to toneLine.
        val newText = (lines - toneLine).joinToString("\n").replace(Regex("\\[([^\\]\\n]+)]")) {
            "[" + Chord(it.groupValues[1]).apply { changeTone(tone) } + "]"
        }
        noteText.setText(newText)
        saveNote()
    }


    /**
     * Only the first two parts of the split are used; anything after a second "///" is ignored.
     * Replacement is exact text, brackets included.
     */
    private fun cheatReplace(command: String) {
        val patterns = command.split("///")
        // Both sides must be non-empty, so "///B" or "A///" does nothing.
        if (patterns[0] != "" && patterns[1] != "") {

            val newText = noteText.text.toString()
                .replace("[${patterns[0]}]", "[${patterns[1]}]")
            noteText.setText(newText)
            saveNote()
        }
    }

    /**
     * Deletes the chord under the caret including its brackets: first-1 is the "[" and second+1 is
     * just past the "]".
     */
    fun onBtnToolbarChordDel(view: View) {
        noteText.requestFocus()
        val curLinePos = noteText.selectionStart
        val chordCoordinate = Utils.findChordCodeInString(
            noteText.text.toString(),
            curLinePos
        )
        if (chordCoordinate != null) {
            noteText.text.replace(
                chordCoordinate.first - 1,
                chordCoordinate.second + 1,
                ""
            )
        }
    }

    /**
     * Moves the chord one character left. For "ab[C]d" the chord is removed, leaving "abd", then
     * "[C]" goes in before "b", giving "a[C]bd", and the caret moves back one.
     */
    fun onBtnToolbarChordLeft(view: View) {
        if (!noteText.hasFocus()) {
            return
        }
        val curLinePos = noteText.selectionStart
        val globalTextChord = Utils.findChordCodeInString(
            noteText.text.toString(),
            curLinePos
        ) ?: return
        val editable = noteText.text
        // No move at the start of the text or when the preceding character is "]", which keeps two
        // chords from merging.
        if (globalTextChord.first - 2 >= 0 && editable[globalTextChord.first - 2] != ']') {
            noteTextIsBlocked = true
            editable.replace(globalTextChord.first - 1, globalTextChord.second + 1, "")
            // Inserts the toolbar text, not the removed one, so the toolbar must hold the chord
            // under the caret (selectToolbarChordText keeps it in sync).
            editable.insert(globalTextChord.first - 2, "[${toolbarChordText.text}]")
            noteText.setSelection(curLinePos - 1)
            saveNote()
            noteTextIsBlocked = false
        }
    }

    /**
     * Moves the chord one character right. For "ab[C]de" the chord is removed, then "[C]" is
     * inserted at the old inner start, giving "abd[C]e".
     */
    fun onBtnToolbarChordRight(view: View) {
        if (noteText.hasFocus() == false) {
            return
        }
        val curLinePos = noteText.selectionStart
        val globalTextChord = Utils.findChordCodeInString(
            noteText.text.toString(),
            curLinePos
        ) ?: return
        val editable = noteText.text
        // No move when the chord ends the text or the next character is "[".
        if (globalTextChord.second + 1 < editable.length && editable[globalTextChord.second + 1] != '[') {
            noteTextIsBlocked = true
            editable.replace(globalTextChord.first - 1, globalTextChord.second + 1, "")
            editable.insert(globalTextChord.first, "[${toolbarChordText.text}]")
            noteText.setSelection(curLinePos + 1)
            saveNote()
            noteTextIsBlocked = false
        }
    }

    fun onBtnOKClick(view: View) {
        noteLayout.closeDrawer(GravityCompat.END)//уже по изменению save note
    }

    /**
     * Restores the editor from the history note. setText triggers the watcher, which saves the
     * restored text as a new change.
     */
    fun onBtnUndoClick(view: View) {
        noteLayout.closeDrawer(GravityCompat.END)
        if (note.historyNoteId != -1L) {
            MainActivity.db.getNote(note.historyNoteId)?.let {
                noteText.setText(it.content)
                if (listLayout.visibility == View.VISIBLE) {
                    setNoteListView()
                }
            }
        }
    }


    //**********************************************************
    private fun switchView() {
        // Toggles between editor and list. Leaving the editor with empty text closes the note
        // instead.
        if (editLayout.visibility == View.VISIBLE) {
            if (noteText.text.toString() == "") {
                exitNote()
                return

            }
            customKeyboard.visibility = View.GONE
            listLayout.visibility = View.VISIBLE
            editLayout.visibility = View.GONE
            Utils.KeyboardUtils.showKeyboard(this, false, null)
            Utils.hideNavigationBar(this)
            // The list is rebuilt from the saved note each time the editor closes, keeping the
            // last top row.
            saveTopScreenPosition()
            setNoteListView()
        } else {
            // Entering the editor shows both the custom keyboard and the system keyboard for
            // noteText.
            customKeyboard.visibility = View.VISIBLE
            Utils.KeyboardUtils.showKeyboard(this, true, noteText)
            Utils.hideNavigationBar(this)
            editLayout.visibility = View.VISIBLE
            listLayout.visibility = View.GONE
        }

    }

    /**
     * Builds a popup for a tapped chord and places it under the tapped text line, or above it when
     * there is not enough room below. Chords with no valid fingering get a text-only layout;
     * others get an image that can be tapped to list alternatives.
     */
    override fun onChordSpanClick(
        chordProperty: ChordProperty,
        textView: TextView,
        span: ClickableSpan
    ) {
        var popupView: View
        val popupTextView: TextView
        val popupImageView: View
        //Создаем и показываем всплывающее окно. Варианты Text или Image
        if (chordProperty.chordPattern.pattern == null || !chordProperty.chordPattern.pattern!!.isValid()) {
            // TextView для всплывающего окна не в кегель может
            popupView =
                LayoutInflater.from(this).inflate(R.layout.popup_text_view, null)
            // устанавливаем текст в TextView
            popupTextView = popupView.findViewById(R.id.textPopup)
            popupImageView = popupView.findViewById(R.id.imagePopup)
        } else {
            popupView = LayoutInflater.from(this).inflate(R.layout.popup_image_view, null)
            popupTextView = popupView.findViewById(R.id.chordNamePattern)
            popupView.findViewById<TextView>(R.id.chordName).text =
                chordProperty.chordPattern.chord.toString()

            popupImageView = popupView.findViewById(R.id.imageViewPopup)
            (popupImageView as ImageView).setImageBitmap(
                SongLine.createChordImage(
                    this,
                    chordProperty.chordPattern.pattern!!
                )
            )
            popupImageView.setOnClickListener {
                onPopupImageClick(chordProperty.chordPattern)
            }
        }

        // The text shows the fingering when there is one, else the chord name.
        popupTextView.text = if (chordProperty.chordPattern.pattern != null) {
            chordProperty.chordPattern.pattern.toString()
        } else {
            chordProperty.chordPattern.chord.toString()
        }

        popupTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            fontSize * MainActivity.chordImageScale
        )
        // Создаем PopupWindow

        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )

        popupWindow.setBackgroundDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.button_border
            )
        )
        // Измеряем высоту popupWindow
        popupWindow.contentView.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        // Measured before showing so the height can decide between below and above.
        val popupHeight = popupWindow.contentView.measuredHeight

        var screenSize = Utils.getScreenSize(this)
        val spannable = textView.text as? Spannable
        if (spannable == null) return
        val layout = textView.layout ?: return
        val startOffset = spannable.getSpanStart(span)
        val endOffset = spannable.getSpanEnd(span)
        if (startOffset == -1 || endOffset == -1) return
        // Получаем координаты начала спана
        val startLine = layout.getLineForOffset(startOffset)
        val startXY = IntArray(2)
        textView.getLocationOnScreen(startXY)

        // The span's line is turned into screen coordinates: the view's on-screen origin plus the
        // line's top/bottom. x is the span's start.
        val top = startXY[1] + layout.getLineTop(startLine) + textView.paddingTop
        val right =
            startXY[0] + layout.getPrimaryHorizontal(startOffset).toInt()
        val bottom = startXY[1] + layout.getLineBottom(startLine)

        // под спаном, а если снизу не хватает места - над ним
        var placeToShow = if ((screenSize.heightPx - bottom) < popupHeight) {
            top - popupHeight
        } else {
            bottom
        }
        // Clamped to the top of the screen when the popup does not fit above either.
        if (placeToShow < 0) {
            placeToShow = 0
        }
        popupWindow.showAtLocation(
            this.window.decorView,
            Gravity.NO_GRAVITY,
            right,
            placeToShow
        )
        // Закрываем окно при клике за пределами
        popupWindow.setOnDismissListener {
            (popupImageView as ImageView).setImageDrawable(null) // Устанавливаем пустой Drawable
            // Рекомендуется также освободить ресурсы
            popupWindow.dismiss()
        }
        // Kept for onPopupImageClick and replaceChordInListView. It is only updated when the popup
        // was actually shown, since the early returns above skip this line.
        popupChordWindow = CustomPopupWindow(popupWindow, chordProperty)
    }

    /**
     * Replaces the popup content with every known fingering of the tapped chord, plus a final "?"
     * cell that opens ChordActivity with the current fingering.
     */
    fun onPopupImageClick(chordPattern: ChordPattern) {
        if (chordPattern.chord == null) {
            return
        }
        val linearPopup = popupChordWindow.popupWindow.contentView
            .findViewById<LinearLayout>(R.id.popupLinearLayout) ?: return
        val layoutScroll = HorizontalScrollView(this)
        val layout = TableLayout(this)
        var rowLayout: TableRow? = null
        var index = -1
        // Tapping one of these cells calls onPopupImageClickAgain, which writes that fingering
        // into the note as a definition.
        chordPattern.chord!!.getAllPatterns().forEach { pattern ->
            val chordItem =
                ChordPattern(chordPattern.chord, pattern)

            rowLayout = SongLine.createCellWithImage(
                this,
                rowLayout,
                chordItem,
                ::onPopupImageClickAgain
            )
            // Rows break every three cells only while chordsTableState is 1; otherwise all cells
            // sit in one row.
            if (chordsTableState == 1 && index % 3 == 1) {
                layout.addView(rowLayout)
                rowLayout = null
            }
            index++
        }
        // The "?" cell is added to the last row and opens the chord editor through
        // onPopupActivityChord.
        val chordItem =
            ChordPattern(Chord("?"), chordPattern.pattern)
        rowLayout = SongLine.createCellWithImage(
            this,
            rowLayout,
            chordItem,
            ::onPopupActivityChord
        )
        layout.addView(rowLayout)
        layoutScroll.addView(layout)
        linearPopup.removeAllViews()
        linearPopup.addView(layoutScroll)
    }

    /**
     * Hands the toolbar text to ChordActivity through chordEdited. The "toolbar" action sends the
     * result back into the toolbar field.
     */
    fun onBtnMenuActivityChord(view: View) {
        chordEdited = toolbarChordText.text.toString()
        val intent = Intent(this, ChordActivity::class.java)
        intent.putExtra("waitReturn", true)
        intent.putExtra("action", "toolbar")
        activityChord.launch(intent)

    }

    /**
     * Hands the popup chord's fingering to ChordActivity. The result replaces the tapped chord in
     * the text.
     */
    fun onPopupActivityChord(chordPattern: ChordPattern) {
        chordEdited = chordPattern.pattern.toString()
        val intent = Intent(this, ChordActivity::class.java)
        intent.putExtra("waitReturn", true)
        intent.putExtra("action", "popup")
        activityChord.launch(intent)
    }

    /**
     * Ignored unless RESULT_OK with both "chord" and "pattern" extras. Any action other than
     * "toolbar" is treated as a popup result.
     */
    private fun onActivityChordEnd(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val intent: Intent? = result.data
            if (intent != null) {
                val action = intent.getStringExtra("action")
                val chord = intent.getStringExtra("chord")
                val pattern = intent.getStringExtra("pattern")
                if (chord != null && pattern != null) {
                    if (action == "toolbar") {
                        toolbarChordText.setText(pattern + " " + chord)
                    } else {
                        replaceChordInListView(ChordPattern.Create(chord, pattern))
                    }
                }

            }
        }

    }

    /**
     * Sets the given fingering as the chord's definition. Every definition line for the same chord
     * that has a pattern is replaced by "[chordPattern]"; if there is none, the definition is
     * added at the top.
     */
    fun onPopupImageClickAgain(chordPattern: ChordPattern) {
        var textBody = note.content
        var replace: Boolean = false
        textBody.split("\n").forEach { str ->
            val definition = SongLine.innerChords(str)
            if (definition == null || chordPattern.chord.toString() != definition.chord.toString()
                || definition.pattern == null
            ) {
                return@forEach
            }
            // String.replace changes every occurrence of that line's text anywhere in the body,
            // not just the line itself.
            textBody = textBody.replace(str, "[$chordPattern]")
            replace = true
        }
        if (!replace) {
            textBody = "[$chordPattern]\n" + textBody
        }
        // setText goes through the watcher, so the change is saved before the list is rebuilt.
        noteText.setText(textBody)
        saveTopScreenPosition()
        setNoteListView()
        Toast.makeText(this, "$chordPattern добавлен", Toast.LENGTH_LONG).show()
    }

    fun onBtnMenuRemoteUpdateClick(view: View) {
        MainActivity.db.RemoteUpdate(note)
    }

    override fun onLongItemClick(chordName: String, x: Int, y: Int) {
        noteLayout.openDrawer(GravityCompat.END)//уже по изменению save note
    }

    /**
     * Cuts note.content from globalPositionStart through globalPositionEnd inclusive and puts
     * "[chord]" there. The positions come from the chord tapped when the popup opened.
     */
    fun replaceChordInListView(chordPattern: ChordPattern) {
        val chordProperty = popupChordWindow.chordProperty

        val start = note.content.substring(0, chordProperty.globalPositionStart)
        val middle = chordPattern.chord
        val end = note.content.substring(chordProperty.globalPositionEnd + 1)
        val newNote = start + "[" + middle + "]" + end
        popupChordWindow.popupWindow.dismiss()
        noteText.setText(newNote)
        saveTopScreenPosition()
        setNoteListView()

    }

    private fun saveTopScreenPosition() {
        // Запоминаем позицию верхней строки на экране
        val layoutManager = noteListView.layoutManager as LinearLayoutManager
        // Index of the first visible row, which later rebuilds scroll back to.
        topScreenPosition.listView = layoutManager.findFirstVisibleItemPosition()
    }

    /**
     * Every touch goes to the scale detector first, so a pinch works over any child view, then is
     * dispatched normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Обрабатываем событие масштабирования
        if (ev != null) {
            scaleGestureDetector.onTouchEvent(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Pinch zoom for the note font. The top row is stored when a pinch starts so each rebuild can
     * keep it on screen.
     */
    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            //запоминаем текущую позицию, чтобы вернуться к ней после
            saveTopScreenPosition()

            return true // Возвращаем true, чтобы подтвердить обработку события
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Zoom is ignored while a chord table is showing.
            if (chordsTableState != 0) {
                return true
            }
            // Получаем изменение расстояния между пальцами
            val spanChange = detector.currentSpan - detector.previousSpan
            // Меняем размер шрифта
            if (spanChange < -10f) {
                // Each step changes the size by 0.5 when the finger span changed by more than 10
                // px since the last event. For example, a change of -12 makes 20.0 become 19.5,
                // then the list is rebuilt.
                fontSize -= 0.5f
                changeFontSize()
            } else if (spanChange > 10f) {
                fontSize += 0.5f
                changeFontSize()
            }
            return true
        }
    }
}
