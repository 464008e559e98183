/*
 * Shows the caret position in an EditText by inserting a red marker character there, and removes
 * it again on request. Both methods wrap their edits in onBlockStateChange(true) and (false) so
 * the owner can ignore the change events these edits fire. isHighlightActive makes removal act
 * only after a successful show.
 */
package com.galvedex.amnote

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.TextView

class NoteCursorHighlighter(
    private val editText: EditText,
    private val onBlockStateChange: (Boolean) -> Unit
) {

    private var isHighlightActive = false

    fun showHighlight() {
        onBlockStateChange(true)

        val startPos = editText.selectionStart
        val originalText = editText.text.toString()

        // A selection of -1, meaning no cursor, aborts here but still releases the block.
        if (startPos < 0 || startPos > originalText.length) {
            onBlockStateChange(false)
            return
        }

        val marker = "\u1D5B" // modifier letter small v, marks the cursor position
        val textWithMarker = StringBuilder(originalText)
            .insert(startPos, marker)
            .toString()

        val spannable = SpannableString(textWithMarker).apply {
            setSpan(
                ForegroundColorSpan(Color.RED),
                startPos,
                startPos + marker.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        editText.setText(spannable, TextView.BufferType.SPANNABLE)
        // The caret goes after the marker; a cursor at 5 with the one-character marker leaves the
        // selection at 6.
        editText.setSelection(startPos + marker.length)

        isHighlightActive = true
        onBlockStateChange(false)
    }

    fun removeHighlight() {
        if (!isHighlightActive) return

        onBlockStateChange(true)

        val editable = editText.text.takeIf { it is Spannable } ?: run {
            onBlockStateChange(false)
            return
        }

        // The marker is found as the first ForegroundColorSpan in the text.
        val spans = editable.getSpans(0, editable.length, ForegroundColorSpan::class.java)
        if (spans.isEmpty()) {
            onBlockStateChange(false)
            return
        }

        val spanStart = editable.getSpanStart(spans[0])
        val spanEnd = editable.getSpanEnd(spans[0])

        editable.removeSpan(spans[0])

        if (spanStart >= 0 && spanEnd <= editable.length) {
            editable.delete(spanStart, spanEnd)
        }

        editText.setText(editable, TextView.BufferType.SPANNABLE)
        // The caret returns to where the marker started, clamped to the shortened text.
        editText.setSelection(spanStart.coerceAtMost(editable.length))

        isHighlightActive = false
        onBlockStateChange(false)
    }
}
