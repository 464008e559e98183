package com.galvedex.amnote

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.text.TextPaint
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object Utils {

    object KeyboardUtils {
        /**
         * Shows the system keyboard for view, or hides it for the window that has the focus.
         */
        fun showKeyboard(activity: Activity, show: Boolean, view: View? = null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (show && view != null) {
                view.requestFocus()
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            } else if (!show) {
                val target = view ?: activity.currentFocus ?: activity.window.decorView
                imm.hideSoftInputFromWindow(target.windowToken, 0)
            }
        }
    }

    /**
     * The navigation bar comes back for a moment on a swipe from the edge.
     */
    fun hideNavigationBar(activity: Activity) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.navigationBars())
    }

    fun fullScreenActivate(activity: Activity, fullScreen: Boolean) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        if (fullScreen) {
            controller.hide(WindowInsetsCompat.Type.statusBars())
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars())
        }
    }

    fun getScreenSize(activity: Activity): ScreenSizeInfo {
        val metrics = activity.resources.displayMetrics
        return ScreenSizeInfo(
            metrics.widthPixels,
            metrics.heightPixels,
            metrics.widthPixels / metrics.density,
            metrics.heightPixels / metrics.density,
            activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        )
    }

    fun getTextWidth(text: String, paint: TextPaint): Float = paint.measureText(text)

    /**
     * Splits text into pieces no wider than maxWidth, breaking after a space where one fits. No
     * character is dropped, so the pieces' lengths add up to the text's length; an empty text gives
     * one empty piece.
     */
    fun breakTextByWidth(text: String, maxWidth: Int, paint: TextPaint): List<String> {
        val pieces = mutableListOf<String>()
        var start = 0
        while (start < text.length) {
            var end = start + maxOf(1, paint.breakText(text, start, text.length, true, maxWidth.toFloat(), null))
            if (end < text.length && text[end] != ' ') {
                val space = text.lastIndexOf(' ', end - 1)
                if (space >= start) end = space + 1
            }
            pieces.add(text.substring(start, end))
            start = end
        }
        return pieces.ifEmpty { listOf("") }
    }

    /**
     * Finds the bracketed chord at the cursor, the cursor standing inside it or just after its ']'.
     * Returns the range of the text between the brackets: "ab[Am]c" with the cursor at 4 gives
     * (3, 5). Returns null when there is none on the cursor's line.
     */
    fun findChordCodeInString(text: String, cursorPosition: Int): Pair<Int, Int>? {
        if (cursorPosition < 1 || cursorPosition > text.length) return null
        val open = text.lastIndexOf('[', cursorPosition - 1)
        if (open < 0) return null
        val close = text.indexOf(']', open)
        if (close < 0 || cursorPosition > close + 1) return null
        val inner = text.substring(open + 1, close)
        if (inner.contains('[') || inner.contains('\n')) return null
        return Pair(open + 1, close)
    }
}
