/*
 * Parses song text with bracketed chord and tag markup into SongLine records, and draws chord
 * fingering diagrams for display. parseText walks the text one character at a time and splits it
 * at newlines. It keeps visible characters as line text and turns each bracketed tag into a
 * section header, a tone shift, a chord replacement, or a chord with its positions and a resolved
 * fingering pattern. The tone shift and the replacement map carry over to later lines within one
 * call. innerTone and innerToneChange read and rewrite "[tone N]" markers in raw text.
 * createChordImage draws a Pattern as a bitmap scaled by MainActivity.chordImageScale and rotated
 * by the "ChordRotateType" preference, and createCellWithImage puts that bitmap and its labels
 * into a TableRow cell.
 */
package com.galvedex.amnote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.text.Editable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.math.min

/**
 * One display line of a parsed song: its visible text, the chords placed in it and its kind.
 * parseText fills every field, and sets tone only on lines marked TONE.
 */
@Suppress("unused")
class SongLine {
    /**
     * Chords in source order, each with its column in text and the source offsets of its brackets.
     */
    var chordsProperties: MutableList<ChordProperty> = mutableListOf()

    var tone = 0

    /**
     * Visible characters of the line with the bracket tags removed; for a section header it holds
     * the tag's inner text instead.
     */
    var text: String = ""

    /**
     * Kind of line; stays NONE for ordinary lyric lines and is set only from a tag that comes
     * before any visible text.
     */
    var isActivated: ACTIVATED_TYPE = ACTIVATED_TYPE.NONE

    companion object {
        /**
         * Marker prefix; innerTone matches it case-sensitively, while innerToneChange ignores
         * case.
         */
        val innerTone = "[tone"
        /**
         * Returns the shift after "[tone" reduced by 12, so "[tone 14]" gives 2, or -1 when there
         * is no marker or no "]" after it. All non-digits are dropped first, so a minus sign is
         * lost, and a marker with no digits gives 0.
         */
        fun innerTone(parseString : String): Int {
            val toneChange = parseString.indexOf(innerTone)
            if (toneChange >= 0) {
                // The first ']' anywhere in the string is taken, so one that comes before the
                // marker also yields -1.
                val toneChangeEnd = parseString.indexOf("]")
                if (toneChangeEnd > toneChange) {
                    val toneNumberString =
                        parseString.substring(toneChange + innerTone.length, toneChangeEnd)
                    return (toneNumberString.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 0) % 12
                }
            }
            return -1
        }
        /**
         * Accepts only a string that is wholly one bracketed tag, so "[Am]" gives the parse of
         * "Am"; empty input or missing outer brackets give null.
         */
        fun innerChords(parseString: String): ChordPattern? {
            if (parseString.isEmpty() || parseString.first() != '[' || parseString.last() != ']') return null
            val innerText = parseString.substring(1, parseString.length - 1)
            if (innerText.contains("[")) return null  // nested brackets are not supported
            return Chord(innerText).parseChordPattern()
        }

        /**
         * Shifts every "[tone N]" marker in the Editable in place by value, or prepends a new
         * marker line when there is none. In that case a negative value is added to 12, so -2 on
         * text without a marker inserts "[tone 10]" and a newline.
         */
        fun innerToneChange(parseString: Editable, value : Int){
            var toneChange = parseString.indexOf(innerTone, 0, true)
            if (toneChange < 0) {  // add
                parseString.insert(0, "$innerTone ${if (value < 0) value + 12 else value}]\n")
                return
            }
            while ((toneChange != -1)) {
                // The closing bracket is searched from the marker start; a marker without one
                // stops the loop and leaves later markers as they are.
                var toneChangeEnd = parseString.indexOf(
                    "]",
                    toneChange,
                    false
                )
                if (toneChangeEnd < 0) return
                val toneNumberString =
                    parseString.subSequence(
                        toneChange + innerTone.length,
                        toneChangeEnd
                    ).toString()
                var toneNumber = ((toneNumberString.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 0) + value)
                // Wrapping is not modular: any sum above 11 becomes 0 and any sum below 0 becomes
                // 11, so 10 shifted by 3 gives 0, while 3 shifted by 2 gives 5.
                if (toneNumber > 11) toneNumber = 0
                if (toneNumber < 0) toneNumber = 11
                // Stepping past the ']' makes the replacement cover the whole marker, including
                // its bracket.
                toneChangeEnd++
                parseString.replace(
                    toneChange,
                    toneChangeEnd,
                    "$innerTone $toneNumber]"
                )
                // The search resumes from the old end offset, ignoring case, so each later marker
                // is rewritten in turn.
                toneChange = parseString.indexOf(innerTone, toneChangeEnd, true)
            }
        }

        /**
         * Draws a fret diagram on a bitmap of 260 by 280 pixels times
         * MainActivity.chordImageScale, then rotates it by ChordRotateType times 90 degrees;
         * returns null when the pattern is not valid.
         */
        fun createChordImage(context: Context, fretPattern: Pattern): Bitmap? {
            val chordRotate = MainActivity.sharedPreferences.getInt("ChordRotateType", 0)
            val scaleSize = MainActivity.chordImageScale
            val chordsImageSize = 260
            val chordsImageHeight = 280
            val imageWidth = (chordsImageSize * scaleSize).toInt()
            val bitmap = Bitmap.createBitmap(
                imageWidth,
                (chordsImageHeight * scaleSize).toInt(),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)

            val backgroundColor = ContextCompat.getColor(context, R.color.background)
            canvas.drawColor(backgroundColor)

            if (!fretPattern.isValid()) return null

            // Geometry, all scaled: stringStep is the horizontal gap between the five vertical
            // lines, and fretStep is the vertical gap between the six horizontal lines.
            val margin = 30f * scaleSize
            val topMargin = 60f * scaleSize
            val stringStep = 55f * scaleSize
            val fretStep = 40f * scaleSize

            // Stroke width 5 here is not multiplied by scaleSize, unlike the other paints.
            val stringPaint = getPaint(ContextCompat.getColor(context, R.color.text_color), 5f)
            stringPaint.isAntiAlias = false
            val fretPaint = getPaint(Color.GRAY, 5f * scaleSize)
            fretPaint.isAntiAlias = false
            val fingerPaint = getPaint(Color.RED, 1f * scaleSize)
            fingerPaint.isAntiAlias = false

            val textPaint = getPaint(ContextCompat.getColor(context, R.color.text_color), 5f * scaleSize)
            textPaint.isAntiAlias = true
            textPaint.textSize = 50f * scaleSize
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.isFakeBoldText = true

            val markPaint = getPaint(Color.BLUE, 12f * scaleSize)
            markPaint.isAntiAlias = false

            // Lowest fret from 1 up and highest fret across the pattern; minFret stays 13 when no
            // symbol gives a fret from 1 to 12.
            var minFret = 13
            var maxFret = 0
            var i = 0

            for(v in fretPattern){
                val fretNum = fretPattern.convertSymbolToFret(i++)
                if (fretNum in 1..<minFret) minFret = fretNum
                if (fretNum > maxFret) maxFret = fretNum
            }
            // Chords low on the neck are drawn from fret 1: frets 2 and 3 give minFret 2 and
            // maxFret 3, which resets minFret to 1, while frets 3 and 5 keep minFret at 3.
            if (minFret < 3 && maxFret < 5) minFret = 1

            for(i in 0 until 6){ // draw 6 horizontal lines
                canvas.drawLine(
                    imageWidth - margin,
                    i * fretStep + topMargin,
                    imageWidth - margin - 4 * stringStep,
                    i * fretStep + topMargin,
                    stringPaint
                )
            }
            for(i in 0 until 5) { // draw 5 vertical lines, the first one is thick when the chord starts at the first fret
                fretPaint.strokeWidth = if (minFret == 1 && i == 0) 15f * scaleSize else 5f * scaleSize
                canvas.drawLine(
                    imageWidth - margin - i * stringStep,
                    topMargin,
                    imageWidth - margin - i * stringStep,
                    topMargin + 5 * fretStep,
                    fretPaint
                )
            }
            // first fret of chord
            var firstFret = imageWidth - margin - stringStep
            // The fret number label sits one step left of the first vertical line and above the
            // grid.
            var firstFretTop = topMargin - 10f * scaleSize
            // With a rotation set, the label is drawn on a canvas turned the opposite way about a
            // point near the label, with an offset for each rotation type. The rotation of the
            // whole bitmap at the end then leaves the digits upright.
            if (chordRotate > 0) {
                if (chordRotate == 1) firstFret = firstFret + 30 * scaleSize
                if (chordRotate == 2) firstFretTop += 40 * scaleSize
                if (chordRotate == 3) firstFret = firstFret - 30 * scaleSize
                val rotation = chordRotate * -90f // Угол поворота в градусах
                val saveCount = canvas.save() // Сохраняем состояние canvas для последующего восстановления
                canvas.rotate(rotation, imageWidth - margin - stringStep, topMargin - 10f*scaleSize)
                // try/finally restores the canvas, so the string marks drawn later are not
                // rotated.
                try {
                    canvas.drawText(minFret.toString(), firstFret, firstFretTop, textPaint)
                } finally {
                    canvas.restoreToCount(saveCount) // Восстанавливаем состояние canvas
                }
            } else {
                canvas.drawText(minFret.toString(),
                    firstFret,
                    firstFretTop,
                    textPaint
                )
            }
            i = 0
            for(v in fretPattern){ // draw strings
                // Symbols are decoded here apart from convertSymbolToFret: a digit is its value,
                // 'x' means muted (-1), and any other character maps from its lowercase code, so
                // 'a' (97) gives 10 and 'b' gives 11.
                val fretNum = if (v.isDigit()) v.toString().toIntOrNull() ?: -1 else if (v == 'x') -1 else v.lowercaseChar().code - 87
                // A muted string gets an X centred on the rightmost vertical line, at that
                // string's row.
                if (fretNum == -1){ // draw xx
                    val halfSize = 18f
                    val xCenter = imageWidth - margin
                    val yCenter = topMargin + i * fretStep
                    canvas.drawLine(
                        xCenter - halfSize * scaleSize, yCenter-halfSize*scaleSize, xCenter + halfSize * scaleSize, yCenter+halfSize*scaleSize,
                        markPaint
                    )
                    canvas.drawLine(
                        xCenter - halfSize * scaleSize, yCenter+halfSize*scaleSize, xCenter + halfSize * scaleSize, yCenter-halfSize*scaleSize,
                        markPaint
                    )
                } else if (fretNum != 0) {
                    // Fret 0 draws nothing. Frets are counted from minFret, so minFret 3 and fret
                    // 5 give 3, and the dot is centred between vertical lines relativeFret-1 and
                    // relativeFret.
                    val relativeFret = fretNum-(minFret-1)
                    // only four frets fit into the image
                    if (relativeFret <= 4) {
                        // At scale 1 this is 40 / 2.6, about 15.4 pixels.
                        val radius = min(stringStep, fretStep) / 2.6f
                        canvas.drawCircle(imageWidth - margin - relativeFret*stringStep+stringStep/2, topMargin + i*fretStep, radius, fingerPaint)
                    }
                }
                i++
            }

            // post draw rotation
            val rotation = chordRotate * 90f // Угол поворота в градусах
            // The positive angle here cancels the negative canvas rotation used for the label.
            return rotateBitmap(bitmap, rotation)
        }

        /**
         * Rotates about the origin with bilinear filtering; createBitmap sizes the result to the
         * rotated bounds, so 90 and 270 degrees swap width and height.
         */
        fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(angle)
            return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        }

        /**
         * The parameter sets the paint colour, not a background; callers switch off anti-aliasing
         * where they do not want it.
         */
        private fun getPaint(backgroundColor: Int, strokeWidth: Float): Paint {
            val paint = Paint()
            paint.color = backgroundColor
            paint.style = Paint.Style.FILL
            paint.isAntiAlias = true
            paint.strokeWidth = strokeWidth
            return paint
        }

        /**
         * Adds one cell to existRow, or to a new full-width TableRow with bottom gravity when
         * existRow is null. It returns the row, so callers can pass it back to add more cells.
         */
        fun createCellWithImage (
            context: Context,
            existRow: TableRow?,
            chordPattern: ChordPattern,
            callback: ((ChordPattern) -> Unit)? = null,
        ) : TableRow {

            // Inflated without a parent because the view is attached to the fresh LinearLayout
            // below.
            val view = LayoutInflater.from(context).inflate(R.layout.popup_image_view, null, false)

            val row: TableRow = existRow ?: TableRow(context).apply {
                    layoutParams = TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    gravity = Gravity.BOTTOM
                }

            val linearLayout = LinearLayout(context).apply {
                layoutParams = TableRow.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f)
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
            }
            val imageView = view.findViewById<ImageView>(R.id.imageViewPopup)

            // A chord shown as "?" gets no image. Any other chord needs a non-null pattern, and an
            // invalid pattern leaves the image empty because createChordImage returns null.
            if (chordPattern.chord.toString() != "?") {
                imageView.setImageBitmap(createChordImage(context, chordPattern.pattern!!))
            }
            // The click listener hands back the same ChordPattern this cell was built from.
            callback?.let {
                imageView.setOnClickListener { callback(chordPattern) }
            }
            val chordName = view.findViewById<TextView>(R.id.chordNamePattern)
            chordName.text = chordPattern.pattern?.toString() ?: "null"
            // Both labels scale their sp size by the same factor as the image.
            chordName.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize * MainActivity.chordImageScale)
            val chordLabel = view.findViewById<TextView>(R.id.chordName)
            chordLabel.text = chordPattern.chord.toString()
            chordLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize * MainActivity.chordImageScale)
            chordLabel.visibility = View.VISIBLE
            linearLayout.addView(view)
            row.addView(linearLayout)

            return row
        }
        /**
         * Splits text at '\n' into SongLines in one pass. '[' opens a tag whose characters collect
         * in innerPattern until ']', and every other character outside a tag is appended to the
         * current line's text.
         */
        fun parseText(text: String): List<SongLine> {
            val parsedText = mutableListOf<SongLine>()
            var songLine = SongLine()
            // Maps a chord name to an explicit Pattern; replacement tags fill it, and it is kept
            // for the rest of the text, not only the current line.
            val chordsReplace = mutableMapOf<String, Pattern>()
            // Count of visible characters in the current line, which is the column a chord is
            // attached to; it resets at each newline.
            var posInPrintLine = 0
            // Current transposition, carried across lines until the next tone tag.
            var tone = 0
            var startChordPos = 0
            var innerPattern = ""

            var isPatternWithBrackets = false
            text.forEachIndexed { index, symbol ->
                when (symbol) {
                    '[' -> {
                        startChordPos = index
                        isPatternWithBrackets = true
                    }

                    ']' ->
                        if (isPatternWithBrackets) {
                            // Empty brackets "[]" record nothing and only close the tag; a ']'
                            // outside a tag is kept as plain text.
                            if (innerPattern.isNotEmpty()) {
                                run parse@{
                                    // Tags count as line directives only while the line has no
                                    // visible text yet; later in the line every tag is a chord.
                                    if (songLine.text == "") {
                                        songLine.isActivated = when {
                                            // Matching is a case-insensitive prefix test on the
                                            // tag text, so "Припев 2" is also a chorus.
                                            innerPattern.startsWith("припев", true) -> ACTIVATED_TYPE.CHORUS
                                            innerPattern.startsWith("куплет", true) -> ACTIVATED_TYPE.VERSE
                                            innerPattern.startsWith("проигрыш", true) -> ACTIVATED_TYPE.BRIDGE
                                            else -> ACTIVATED_TYPE.NONE
                                        }
                                        if (songLine.isActivated != ACTIVATED_TYPE.NONE) {
                                            // A header becomes its own SongLine and a fresh line
                                            // starts, so a newline right after the tag then adds
                                            // an empty SongLine.
                                            songLine.text = innerPattern
                                            parsedText.add(songLine)
                                            songLine = SongLine()
                                            return@parse
                                        } else {
                                            // The brackets are put back so innerTone can find its
                                            // marker and closing bracket; "[tone 3]" sets the
                                            // shift to 3.
                                            val lineTone = innerTone("[$innerPattern]")
                                            if (lineTone != -1) {
                                                // The shift holds for every chord after it, up to
                                                // the next tone tag.
                                                tone = lineTone
                                                songLine.tone = tone
                                                songLine.isActivated = ACTIVATED_TYPE.TONE
                                                return@parse
                                            } else {
                                                // At line start, a tag whose parse already carries a
                                                // pattern defines a replacement instead of a chord,
                                                // and nothing is added to chordsProperties.
                                                val chordParsed = Chord(innerPattern).parseChordPattern()
                                                if (chordParsed.pattern != null) {
                                                    chordsReplace[chordParsed.chord.toString()] = chordParsed.pattern!!
                                                    songLine.isActivated = ACTIVATED_TYPE.CHORD_REPLACE
                                                    return@parse
                                                }
                                            }
                                        }
                                    }
                                    // Inline chords, and line-start tags that matched none of the
                                    // cases above, end up here.
                                    val chordParsed = Chord(innerPattern).parseChordPattern()
                                    // Transposition happens before lookup, so the replacement and
                                    // cache keys are the shifted chord name.
                                    chordParsed.chord?.changeTone(tone)
                                    if (chordParsed.pattern == null) {
                                        // 1. replays in this print line
                                        chordsReplace[chordParsed.chord.toString()]?.let {
                                            patternInner ->
                                            chordParsed.pattern = patternInner
                                        } ?:
                                        // 2. calculate first in cachePattern
                                        run lookup@{
                                            // The cache and dictionary are tried only for a chord
                                            // that reports itself valid, after its dots are
                                            // removed; otherwise the pattern stays null.
                                            if (chordParsed.chord?.isValid() != true)
                                                return@lookup
                                            chordParsed.chord!!.removeDots()
                                            Pattern.getChordCacheFirst(chordParsed.chord.toString())
                                                ?.let { patternInner ->
                                                    chordParsed.pattern = patternInner
                                                } ?:
                                            // 3. get in dictionary first pattern
                                            run {
                                                // If the dictionary has no first pattern either, the
                                                // chord is still added, with a null pattern.
                                                chordParsed.chord?.getAllPatterns()?.getOrNull(0)?.let { patternInner ->
                                                    chordParsed.pattern = patternInner
                                                }
                                            }
                                        }
                                    }
                                    // In "ab[Am]c" the chord gets column 2 and bracket offsets 2
                                    // and 5.
                                    songLine.chordsProperties.add(ChordProperty(posInPrintLine, startChordPos, index, chordParsed))
                                }
                                innerPattern = ""
                            }
                            isPatternWithBrackets = false
                        } else {
                            posInPrintLine++
                            songLine.text = songLine.text + symbol
                        }

                    '\u2028' -> {  if (isPatternWithBrackets) innerPattern += '['
                        else {
                            // U+2028 and U+2029 are read as literal '[' and ']': inside a tag they
                            // join the tag text, and outside a tag they print as brackets and
                            // count as one column each.
                            posInPrintLine++
                            songLine.text = songLine.text + '['
                        } }
                    '\u2029' -> {  if (isPatternWithBrackets) innerPattern += ']'
                              else {
                                    posInPrintLine++
                                    songLine.text = songLine.text + ']'
                              } }
                    '\n' -> {
                        // A newline closes the line but does not reset isPatternWithBrackets or
                        // innerPattern, so an unclosed tag carries on into the next line.
                        parsedText.add(songLine)
                        songLine = SongLine()
                        posInPrintLine = 0
                    }

                    else ->
                        if (isPatternWithBrackets) innerPattern += symbol
                        else  {
                            posInPrintLine++
                            songLine.text = songLine.text + symbol
                        }
                }
            }
            // The final line is always added, so empty text gives one empty SongLine and a
            // trailing newline gives an empty last line.
            parsedText.add(songLine)
            return parsedText
        }
    }
}
