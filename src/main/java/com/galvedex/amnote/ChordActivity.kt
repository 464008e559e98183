/*
 * Lets the user look up guitar chords either by name or by fingering, and shows the matching chord
 * diagrams, with an optional way to pick one and return it to the caller. A fretboard grid of 6
 * strings by frets 0–12 is built from ImageViews, and each cell is registered in guitarFingers so
 * later code can find it by (string, fret). Tapping a cell rewrites one character of the
 * six-character pattern in searchText, and every text change runs searchChords. That method sends
 * input that looks like a fingering to addPatternToTable, which marks the grid and names the
 * chord, and sends anything else to addImagesToTable, which lists every known fingering of the
 * named chord. When launched with waitReturn, chord names become links that end the activity with
 * the chosen chord as its result.
 */
package com.galvedex.amnote

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText

class ChordActivity : AppCompatActivity() {

    /**
     * True when the caller expects a result, and then chord names in the pattern view are built as
     * clickable links rather than plain text.
     */
    private var waitReturn = false
    private lateinit var searchText: TextInputEditText
    private lateinit var searchString : String
    private lateinit var customKeyboard: CustomKeyboard

    private lateinit var screenSize: ScreenSizeInfo
    private lateinit var tableChords: TableLayout
    private lateinit var tableGuitar: TableLayout
    private lateinit var layoutGuitar: LinearLayout
    private lateinit var tableGuitarHeader: LinearLayout
    /**
     * Keyed by (string index 0–5, fret); the value holds the cell's view id and whether it
     * currently shows a marker, which guitarChordClear uses to reset only the marked cells.
     */
    private val guitarFingers: MutableMap<Pair<Int, Int>, Pair<Int, Boolean>> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_chord)
        Utils.fullScreenActivate(this, true)
        Utils.hideNavigationBar(this)

        waitReturn = intent.getBooleanExtra("waitReturn", false)

        tableChords = findViewById(R.id.tableChords)
        tableGuitar = findViewById(R.id.tableGuitar)
        layoutGuitar = findViewById(R.id.layoutGuitar)
        tableGuitarHeader = findViewById(R.id.tableGuitarHeader)

        screenSize = Utils.getScreenSize(this)
        // The grid must exist before setTextSearch, because setTextSearch's initial setText fires
        // the watcher, which can reach guitarChordSet and layoutGuitar.
        if (screenSize.isLandscape) setTableGuitarHorizontal() else setTableGuitarVertical()

        setTextSearch()

        customKeyboard = findViewById(R.id.customKeyboard)
        // This runs after setTextSearch because searchText is only assigned there.
        customKeyboard.setTargetEditText(searchText)
    }

    // guitar table

    private fun setTableGuitarVertical() {
        // Fret 0 goes in the separate header, so open-string cells stay apart from the table that
        // holds frets 1–12.
        tableGuitarHeader.addView(setTableGuitarRow(0))
        for (fret in 1..< 13) {
            tableGuitar.addView(setTableGuitarRow(fret))
        }
    }

    private fun setTableGuitarHorizontal() {
        tableGuitarHeader.addView(setTableGuitarCell(0))
        val tableRow = TableRow(this)
        for (fret in 1 ..< 13) {
            tableRow.addView(setTableGuitarCell(fret))
        }
        tableGuitar.addView(tableRow)
    }

    /**
     * Builds one fret as a horizontal row of six string cells, each tagged with its string index
     * followed by the fret, so string 2 at fret 10 gets tag "210".
     */
    fun setTableGuitarRow(row: Int): TableRow {
        val tableRow = TableRow(this)
        tableRow.layoutParams = TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
        tableRow.gravity = Gravity.CENTER
        when (row) {
            0    -> tableRow.setBackgroundResource(R.drawable.ic_grif_0)
            5, 7 -> tableRow.setBackgroundResource(R.drawable.ic_grif_2)
            9    -> tableRow.setBackgroundResource(R.drawable.ic_grif_2)
            else -> tableRow.setBackgroundResource(R.drawable.ic_grif_1)
        }
        for (col in 0..< 6) {
            val imageButton = ImageView(this)
            imageButton.id = View.generateViewId()
            imageButton.tag = "$col$row"
            // Fixed sizes in pixels; the horizontal cell swaps them to 230 by 80.
            imageButton.layoutParams = TableRow.LayoutParams(80, 230, 0f)
            imageButton.scaleType = ImageView.ScaleType.FIT_CENTER
            imageButton.setImageResource(R.drawable.ic_finger_empty)
            imageButton.setOnClickListener { onFingerClick(imageButton.id) }
            imageButton.setPadding(0, 0, 0, 0)
            guitarFingers[Pair(col, row)] = Pair(imageButton.id, false)
            tableRow.addView(imageButton)
        }
        return tableRow
    }

    /**
     * Builds one fret as a vertical column for landscape, adding string 5 first so it is at the
     * top and string 0 at the bottom.
     */
    fun setTableGuitarCell(cell: Int): LinearLayout {
        val linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.VERTICAL
        when (cell) {
            0    -> linearLayout.setBackgroundResource(R.drawable.ic_grif_90_0)
            5, 7 -> linearLayout.setBackgroundResource(R.drawable.ic_grif_90_2)
            9    -> linearLayout.setBackgroundResource(R.drawable.ic_grif_90_2)
            else -> linearLayout.setBackgroundResource(R.drawable.ic_grif_90_1)
        }
        for (col in 5 downTo 0) {
            val imageButton = ImageView(this)
            imageButton.id = View.generateViewId()
            imageButton.tag = "$col$cell"
            imageButton.layoutParams = TableRow.LayoutParams(230, 80, 0f)
            imageButton.scaleType = ImageView.ScaleType.FIT_CENTER
            imageButton.setImageResource(R.drawable.ic_finger_empty)
            imageButton.setOnClickListener { onFingerClick(imageButton.id) }
            imageButton.setPadding(0, 0, 0, 0)
            guitarFingers[Pair(col, cell)] = Pair(imageButton.id, false)
            linearLayout.addView(imageButton)
        }
        return linearLayout
    }

    private fun onFingerClick(viewId: Int) {
        val tag = findViewById<ImageView>(viewId).tag.toString()
        // Column indexes are single digits, so the first tag character is always the string and
        // the rest is the fret.
        val stringNumber = Pattern.convertSymbolToFret(tag.first().toString())
        val fretNumber = Pattern.convertSymbolToFret(tag.substring(1))

        var pattern = searchText.text.toString()
        // A short pattern is filled with muted strings, so "02" becomes "02xxxx" and the empty
        // field becomes "xxxxxx" before one position is replaced; a longer text is left as it is.
        if (pattern.length < 6) {
            val pad = "xxxxxx".substring(pattern.length)
            pattern += pad
        }

        // tapping an already open string mutes it
        val replace = Pattern.convertFretToSymbol(fretNumber).first().toString()
        val value   =  if (fretNumber == 0 && pattern[stringNumber] == '0') "x" else replace
        var newPattern = pattern.substring(0, stringNumber) + value + pattern.substring(stringNumber + 1)

        searchText.setText(newPattern)
        // Keeps the cursor at the end so the custom keyboard goes on appending.
        searchText.setSelection(searchText.length())
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Search text
    //
    //////////////////////////////////////////////////////////////////////
    private fun setTextSearch() {
        searchText = findViewById(R.id.searchText)

        searchText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                searchChord(searchText.text.toString())
                true
            } else {
                false
            }
        }

        // On lift, the field takes focus and the system keyboard is hidden; returning true
        // consumes the event, so input comes only from customKeyboard.
        searchText.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                v.requestFocus()
                val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                true

            } else {
                false
            }
        }

        searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // searchString is lateinit and is first assigned here, so searchChords must not
                // run before this watcher fires.
                searchString = s.toString()
                searchChords()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Starts from the chord being edited in NoteActivity, which fires the watcher and shows
        // results at once.
        searchText.setText(NoteActivity.chordEdited)
        searchText.requestFocus()
    }

    /**
     * The editor action always searches by chord name, even when the text looks like a fingering.
     */
    private fun searchChord(value: String) {
        searchString = value
        addImagesToTable()
    }

    fun searchChords() {
        if (searchString.isEmpty()) {
            layoutGuitar.visibility = ViewGroup.VISIBLE
            tableChords.removeAllViews()
            guitarChordClear()

        } else {
            searchString = searchText.text.toString()
            // a fingering pattern does not start with a note name
            if (!"CDEFGAB".contains(searchString.first()) && searchString.matches("^[0-9xabcde]*$".toRegex())) {
                addPatternToTable()

            } else {
                // In the chord-name view the fretboard is hidden, since the fingerings are shown
                // as diagrams instead.
                layoutGuitar.visibility = ViewGroup.GONE
                addImagesToTable()
            }
        }
    }

    /**
     * Shows one diagram for the typed fingering, marks it on the fretboard and lists the chord
     * names it could be.
     */
    private fun addPatternToTable() {
        guitarChordClear()
        tableChords.removeAllViews()

        // construct pattern from string
        val chordPattern = Pattern(searchString).validate()
        guitarChordSet(chordPattern)

        // image button
        var tableRow: TableRow = SongLine.createCellWithImage(this@ChordActivity, chordPattern = ChordPattern(Chord("-"), chordPattern), existRow = null)

        // get chord names
        val chordNames = mutableSetOf<String>()
        // A set is used so that a name found by both lookups is listed only once.
        chordPattern.getChord()?.let { chordNames.add(it) }
        chordNames.addAll(Chord.getChordNameFromFingering(chordPattern))

        // text with chord names
        val spannableStringBuilder = SpannableStringBuilder()
        for (chordName in chordNames) {
            if (waitReturn) spannableStringBuilder.append(createSpan(ChordPattern.Create(chordName, chordPattern)))
            else spannableStringBuilder.append(chordName)
            spannableStringBuilder.append("\n")
        }

        // layout with name and pattern
        val layoutChord = LinearLayout(this)
        layoutChord.orientation = LinearLayout.VERTICAL
        layoutChord.layoutParams = TableRow.LayoutParams(300, TableRow.LayoutParams.WRAP_CONTENT, 0f)
        layoutChord.gravity = Gravity.START

        // text view with all chord names
        val textChordName = TextView(this)
        textChordName.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        textChordName.text = spannableStringBuilder
        textChordName.movementMethod = LinkMovementMethod.getInstance()
        textChordName.textSize = MainActivity.fontSize
        textChordName.gravity = Gravity.START
        textChordName.setLineSpacing(0f, 1.2f)
        textChordName.setTypeface(null, Typeface.BOLD)
        textChordName.setPadding(100, 0, 0, 0)
        layoutChord.addView(textChordName)

        // In portrait the diagram and the names go on separate rows; in landscape the names sit
        // beside the diagram in the same row.
        if (!screenSize.isLandscape) {
            tableChords.addView(tableRow)
            tableRow = TableRow(this)
            tableRow.layoutParams = TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
        }

        tableRow.addView(layoutChord)
        tableChords.addView(tableRow)
    }

    fun createSpan(chordPattern: ChordPattern) : SpannableString {
        // Falls back to the pattern text when the chord is null or its name is empty, so every
        // link has a visible label.
        var chordName = chordPattern.chord?.toString() ?: ""
        if (chordName == "") {
            chordName = chordPattern.pattern.toString()
        }

        val linkColor = ContextCompat.getColor(this, R.color.link)

        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                returnChordPattern(chordPattern)
            }

            override fun updateDrawState(ds: android.text.TextPaint) {
                super.updateDrawState(ds)
                ds.color = linkColor
                ds.isUnderlineText = false
            }
        }

        val spannableString = SpannableString(chordName)
        // The span covers the whole name; LinkMovementMethod on the TextView is what makes it
        // react to taps.
        spannableString.setSpan(clickableSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannableString
    }

    private fun guitarChordClear() {
        // Only the images are reset; the flags are left as they are.
        guitarFingers.forEach { (_, pair) ->
            if (pair.second) {
                val imageView = findViewById<ImageView>(pair.first)
                imageView.setImageResource(R.drawable.ic_finger_empty)
            }
        }
    }

    private fun guitarChordSet(pattern: Pattern) {
        var idx = 0
        pattern.text.forEach { char ->
            var fret = pattern.convertSymbolToFret(idx)
            // a muted string is marked on the open-string cell
            guitarFingers[Pair(idx++, if (fret == -1) 0 else fret)]?.let { pair ->
                val imageView = findViewById<ImageView>(pair.first)
                if (fret == -1) imageView.setImageResource(R.drawable.ic_finger_x)
                else imageView.setImageResource(R.drawable.ic_finger)
                guitarFingers[Pair(idx - 1, fret)] = Pair(pair.first, true)
            }
        }
    }

    private fun addImagesToTable() {
        tableChords.removeAllViews()
        // Sets how many diagrams go in a row: with 5 patterns in portrait, rows are added after
        // index 1 and index 3, and the fifth is added alone after the loop.
        val rowItemCount = if (screenSize.isLandscape) 4 else 2

        val chord = Chord(searchString)
        val patterns = chord.getAllPatterns()

        if (patterns.isNotEmpty()) {
            var tableRow: TableRow? = null
            patterns.forEachIndexed { index, pattern ->
                tableRow = SongLine.createCellWithImage(context = this@ChordActivity, existRow = tableRow, chordPattern = ChordPattern(chord, pattern))
                if ((index + 1) % rowItemCount == 0) {
                    tableChords.addView(tableRow)
                    tableRow = null
                }
            }
            if (tableRow != null) {
                tableChords.addView(tableRow)
            }
        }
    }

    fun onBtnExitClick(view : View) {
        finish()
    }

    fun returnChordPattern(chordPattern : ChordPattern) {
        val resultIntent = Intent()
        resultIntent.putExtra("chord", chordPattern.chord.toString())
        resultIntent.putExtra("pattern", chordPattern.pattern.toString())
        // The caller's action extra is sent back unchanged, or an empty string when none was
        // given.
        resultIntent.putExtra("action", intent.getStringExtra("action") ?: "")
        setResult(RESULT_OK, resultIntent)
        finish()
    }
}
