/*
 * Callbacks for a tapped chord span and for a long press on a chord name at x, y.
 */
package com.galvedex.amnote

import android.text.style.ClickableSpan
import android.widget.TextView

interface NoteInterface {
    fun onChordSpanClick(chordProperty: ChordProperty, textView: TextView, span: ClickableSpan)
    fun onLongItemClick(chordName: String, x: Int, y: Int)
}
