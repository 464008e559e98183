/*
 * Shows a song's lines in a RecyclerView, rendering each line into one TextView with its chords
 * drawn as tappable text above the words. onCreateViewHolder inflates the row and fixes
 * availableWidth once, and onBindViewHolder reloads the link colors from resources before calling
 * SimpleViewHolder.bind. bind picks a rendering from the line's text and chords. For ordinary
 * lines it wraps the text with textPaint, assigns each chord to a wrapped piece and pads it with
 * spaces so it sits over its character. createSpan turns each chord into a ClickableSpan that
 * reports taps to noteInterface, and fontSize feeds both the TextView size and, through its
 * setter, the measuring paint.
 */
package com.galvedex.amnote

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.floor
import kotlin.math.min

/**
 * Uses one holder type for every row, and items can be replaced from outside because the list is a
 * public var.
 */
class AdapterNoteListView(
    var items: List<SongLineData>,
    private val noteInterface: NoteInterface
) : RecyclerView.Adapter<AdapterNoteListView.BaseViewHolder>() {

    /**
     * Reloaded from resources on every bind and read by createSpan, so chords get the color that
     * is current when they are bound.
     */
    var linkColor = 0
    var linkColorChanged = 0
    var linkNoChord = 0


    /**
     * Wrapping width for lines and chord rows; 0 means not yet computed, and onCreateViewHolder
     * then sets it to the screen width in dp minus 20.
     */
    var availableWidth = 0

    private var spaceWidth = 0f
    /**
     * The default is 60; the setter keeps textPaint's size and spaceWidth in step, so measurements
     * match the chosen size.
     */
    var fontSize = (100f * 0.6).toFloat()
        set(value) {
            field = value
            textPaint.textSize = value
            spaceWidth = Utils.getTextWidth(" ", textPaint)
        }

    /**
     * A separate paint used only to measure and wrap text; it never draws, so its size comes from
     * fontSize rather than from the TextView.
     */
    private var textPaint = TextPaint().apply {
        textSize = fontSize
        textScaleX = 1.0f
        textSkewX = 0f
        isAntiAlias = true
        typeface = Typeface.DEFAULT
        isSubpixelText = true
        isLinearText = true
    }

    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: SongLineData, position: Int)

    }

    inner class SimpleViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val lineText: TextView = itemView.findViewById(R.id.lineText)

        /**
         * Holders are recycled, so typeface, size, activation and height are reset first;
         * otherwise a row would keep the styling of the line it showed before.
         */
        override fun bind(item: SongLineData, position: Int) {
            with(lineText) {
                setHorizontallyScrolling(true)
                textSize = fontSize
                typeface = Typeface.DEFAULT
                isActivated = false
            }

            simpleViewHolderHeight(ViewGroup.LayoutParams.WRAP_CONTENT)

            val text = items[position].songLine.text
            val chordsProperties = items[position].songLine.chordsProperties

            // The branches are tested in order, so a line with "--" takes this branch even if it
            // is activated or holds a URL, and its hyphens are shown as underscores in a smaller
            // monospace font.
            if (text.contains("--")) {
                val textOneSpace = SpannableStringBuilder(text.replace("-", "_"))
                with(lineText) {
                    typeface = Typeface.MONOSPACE
                    textSize = fontSize - 6
                }
                simpleViewHolderEnd(textOneSpace)
            } else if (text == "-" && chordsProperties.isEmpty()) {
                simpleViewHolderHeight((fontSize * 1.8).toInt())
                simpleViewHolderEnd(SpannableStringBuilder())
                lineText.isActivated = true
            } else if (text == "" && chordsProperties.isEmpty()) {
                simpleViewHolderHeight(fontSize.toInt())
                simpleViewHolderEnd(SpannableStringBuilder())
            } else if (item.songLine.isActivated != ACTIVATED_TYPE.NONE) {
                with(lineText) {
                    typeface = Typeface.MONOSPACE
                    textSize = fontSize - 2
                    setTypeface(typeface, Typeface.BOLD)
                }
                lineText.isActivated = true
                simpleViewHolderEnd(SpannableStringBuilder(text))
            } else if (text.contains("http")) {
                val httpIndex = text.indexOf("http")
                val beforeHttp = text.substring(0, httpIndex)
                val resultText = SpannableStringBuilder(beforeHttp)
                resultText.append("Перейти")
                val url = text.substring(httpIndex)
                resultText.setSpan(URLSpan(url), httpIndex, resultText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                lineText.movementMethod = LinkMovementMethod.getInstance()
                simpleViewHolderEnd(resultText)
            } else {

                val textBreak = Utils.breakTextByWidth(text, availableWidth, textPaint)

                // Pairs of (wrapped line index, chord index); chords past the end go to the last line
                val positionSet = mutableListOf<Pair<Int, Int>>()
                for ((j, chordProperty) in chordsProperties.withIndex()) {
                    var globalCharsCount = 0
                    for (i in textBreak.indices) {
                        val t = textBreak[i]
                        globalCharsCount += t.length
                        if (chordProperty.linePosition <= globalCharsCount) {
                            positionSet.add(Pair(i, j))
                            break
                        } else if (i == (textBreak.size - 1)) {
                            // This writes back into the shared ChordProperty, so the clamped
                            // position is kept after this bind.
                            chordProperty.linePosition = globalCharsCount
                            positionSet.add(Pair(i, j))
                        }
                    }
                }

                var resultText = SpannableStringBuilder()
                var chordText = SpannableStringBuilder()
                var overChordText = SpannableStringBuilder()

                // Character offset of the current piece within the whole line, used to turn a
                // chord's line position into an offset within the piece.
                var curPosition = 0
                for ((index, t) in textBreak.withIndex()) {
                    chordText.clear()
                    val lineSelected = positionSet.filter { it.first == index }
                    for (position in lineSelected) {
                        val chordProperty = chordsProperties[position.second]
                        // For curPosition 6 and a chord at 8, textBefore is the first 2 characters
                        // of the piece.
                        if ((chordProperty.linePosition >= curPosition) && (chordProperty.linePosition <= (t.length + curPosition))) {
                            val textBefore = t.substring(
                                0, min(t.length, chordProperty.linePosition - curPosition)
                            )

                            // wt counts one extra space because a separating space is appended
                            // before the chord when the row is not empty.
                            val w = textPaint.measureText(textBefore)
                            val wt = textPaint.measureText(chordText.toString()) + spaceWidth

                            // Pad with spaces so the chord sits above its position in the line
                            if ((t.trim().isNotEmpty()) && (wt < w)) {
                                // Example: with w 50, wt 12 and a space 5 wide, this appends
                                // floor(38 / 5) = 7 spaces.
                                val c = floor((w - wt) / spaceWidth).toInt()
                                for (cc in 0 until c) chordText.append(" ")
                            }

                            if (chordText.isNotEmpty()) chordText.append(" ")

                            val span = createSpan(chordProperty)
                            chordText.append(span)
                        }
                    }
                    curPosition += t.length

                    // If the chord row is wider than availableWidth, only its first two wrapped
                    // pieces are used: the first stays above the text and the second goes to
                    // overChordText.
                    if (chordText.isNotEmpty()) {
                        if (t.trim().isNotEmpty()) {
                            val chordPieces = Utils.breakTextByWidth(
                                chordText.toString(), availableWidth, textPaint
                            )
                            if (chordPieces.size > 1) {
                                val start = chordPieces[0].length
                                val end = chordPieces[0].length + chordPieces[1].length
                                overChordText = SpannableStringBuilder(chordText, start, end)
                                chordText = SpannableStringBuilder(chordText, 0, chordPieces[0].length)
                            }
                        }
                        resultText.append(chordText)
                        // No newline is added when the text is blank, so chords on a blank piece
                        // occupy that row on their own.
                        if (t.trim().isNotEmpty()) resultText.append("\n")
                    }

                    resultText.append(t)

                    // Pieces are joined with newlines, and none is added after the last one.
                    if (index != (textBreak.size - 1)) resultText.append("\n")

                    // The overflow chord row goes below its text with a "..." marker line, and a
                    // newline comes first on the last piece because none was added after it.
                    if (overChordText.isNotEmpty()) {
                        if (index != (textBreak.size - 1)) {
                            resultText.append(overChordText)
                            resultText.append("\n...\n")
                        } else {
                            resultText.append("\n")
                            resultText.append(overChordText)
                            resultText.append("\n...")
                        }
                        overChordText.clear()
                    }
                }

                simpleViewHolderEnd(resultText)
            }
        }

        /**
         * Layout params are reassigned only when the height really changes, which avoids a
         * needless layout pass.
         */
        private fun simpleViewHolderHeight(targetHeight: Int) {
            if (lineText.layoutParams.height != targetHeight) {
                val params = lineText.layoutParams
                params.height = targetHeight
                lineText.layoutParams = params
            }
        }

        /**
         * The movement method is needed for both the chord ClickableSpans and the URLSpan to react
         * to taps, and requestLayout applies any height change made earlier in bind.
         */
        private fun simpleViewHolderEnd(resultText: SpannableStringBuilder) {
            lineText.text = resultText
            lineText.movementMethod = LinkMovementMethod.getInstance()
            lineText.requestLayout()
            lineText.invalidate()
        }
    }

    fun createSpan(
        chordProperty: ChordProperty
    ): SpannableString {
        // Falls back to the pattern's text when the chord name is empty or missing, and to the
        // literal "null" when both are missing.
        var textChord = chordProperty.chordPattern.chord?.toString() ?: ""
        // Without a chord name the pattern is shown instead
        if (textChord == "") textChord = chordProperty.chordPattern.pattern?.toString() ?: "null"
        // Copied when the span is made, so a later change to linkColor doesn't recolor spans that
        // already exist.
        val textColor = linkColor
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Passes the chord, the TextView that was tapped and this span, so the listener
                // can tell which chord was hit.
                noteInterface.onChordSpanClick(chordProperty, widget as TextView, this)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = textColor
                ds.isUnderlineText = false
            }
        }
        // Slashes in chord names are shown as the division slash U+2215.
        val sb = SpannableString(textChord.replace("/", "\u2215"))
        sb.setSpan(clickableSpan, 0, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }

    fun getItem(position: Int): SongLineData {
        return items[position]
    }


    fun items(): List<SongLineData> {
        return items
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_note, parent, false)
        val holder = SimpleViewHolder(view)
        with(holder) {
            lineText.background = ContextCompat.getDrawable(parent.context, R.drawable.item_background)
        }
        // The parent's context must be a NoteActivity, or this cast throws; the width is computed
        // only once per adapter.
        if (availableWidth == 0) availableWidth = (Utils.getScreenSize(parent.context as NoteActivity).widthDp - 20).toInt()
        return holder
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val context = holder.itemView.context
        linkColor = ContextCompat.getColor(context, R.color.link)
        linkColorChanged = ContextCompat.getColor(context, R.color.link_changed)
        linkNoChord = ContextCompat.getColor(context, R.color.link_no_chord)

        if (holder is SimpleViewHolder)
            with(holder.lineText) {
                // Resets the height to wrap content before bind, since a recycled row may still
                // carry a fixed height.
                this.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                requestLayout()
            }

        holder.bind(items[position], position)
    }
}
