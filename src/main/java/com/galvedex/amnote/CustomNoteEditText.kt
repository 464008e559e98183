/*
 * Turns a pasted web address into note text. When the field is empty and the clipboard holds a
 * URL, paste is intercepted and a confirmation dialog is shown. On consent, the page is fetched on
 * an IO coroutine and its <pre> block is rewritten into lyrics with bracketed chords. remoteURL is
 * the shared state: it is set during paste, read by the download, and returned as fallback text
 * when parsing fails.
 */
package com.galvedex.amnote

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.lifecycleScope
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomNoteEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatEditText(context, attrs, defStyleAttr) {
    /**
     * Last URL accepted from a paste; stays null until one arrives.
     */
    private var remoteURL: URL? = null
    /**
     * Returning false after starting conversion leaves the field empty until the download
     * finishes.
     */
    override fun onTextContextMenuItem(id: Int): Boolean {
        if (id == android.R.id.paste) {

            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val item = clipboard.primaryClip?.getItemAt(0)
            // A missing clip or item pastes an empty string; CRLF and lone CR both become LF.
            val pastedText = (item?.text?.toString() ?: "").replace("\r\n", "\n").replace("\r", "\n")
            val editable = text
            // URL detection runs only on an empty field, so an address pasted into existing text
            // is inserted literally.
            if (editable != null && editable.length == 0 && isValidUri(pastedText)) {
                // Relative URIs pass isValidUri but are not URLs; paste them as plain text
                val url = try { URL(pastedText) } catch (e: MalformedURLException) { null }
                if (url != null) {
                    remoteURL = url
                    convertURI()
                    return false
                }
            }
            val start = selectionStart
            val end = selectionEnd
            editable?.replace(start, end, pastedText)
            return true
        }
        return super.onTextContextMenuItem(id)
    }

    /**
     * Blocking network call, run from the IO dispatcher in convertURI. A non-200 status or any
     * exception shows a toast and yields null, and the connection is disconnected on every path.
     */
    fun downloadPage(): String? {
        var connection: HttpURLConnection? = null
        try {
            connection = remoteURL?.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) MyApp/1.0")
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                showToast("HTTP error: $responseCode - ${connection.responseMessage}")
                return null
            }
            connection.inputStream.bufferedReader().use { return it.readText() }
        } catch (e: Exception) {
            showToast(e.message.toString())
            return null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * May be called off the main thread, so the toast is posted to the UI thread, through the
     * activity when there is one, otherwise through the main looper.
     */
    fun showToast(message: String) {
        val activity = context as? AppCompatActivity
        if (activity != null) activity.runOnUiThread {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
        else Handler(context.mainLooper).post {
            Toast.makeText(
                context, message, Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * True for anything java.net.URI can parse, which includes plain words as relative references.
     */
    fun isValidUri(string: String): Boolean {
        return try {
            URI(string)
            true
        } catch (e: URISyntaxException) {
            false
        }
    }

    fun convertURI() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Подтверждение")
        builder.setMessage("Конвертировать страницу сайта?")
        builder.setPositiveButton("Да") { dialog, _ ->
            dialog.dismiss()
            val activity = context as? AppCompatActivity
            if (activity != null) {
                // lifecycleScope cancels the download if the activity is destroyed; the result is
                // applied on Main because setText must run on the UI thread.
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    val content = downloadPage()
                    withContext(Dispatchers.Main) {
                        if (content != null) {
                            setText(parseContent(content))
                        } else showToast("Ошибка загрузки")
                    }
                }
            }
        }
        builder.setNegativeButton("Нет") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * A line containing <span> is a chord line: after tags are removed, each run of non-space
     * characters is stored under its starting column. The next plain line gets those chords
     * inserted as [chord] at their columns, e.g. {0:"Am",5:"C"} over "Hello world" gives
     * "[Am]Hello[C] world". Any format failure returns the URL text instead.
     */
    fun parseContent(content: String): String {
        val start = content.indexOf("<pre")
        if (start < 0) {
            showToast("Неизвестный формат")
            return remoteURL.toString()
        }
        val end = content.indexOf("</pre>")
        if (end < 0) {
            showToast("Неизвестный формат")
            return remoteURL.toString()
        }
        if (start >= end) {
            showToast("Ошибка парсинга")
            return remoteURL.toString()
        }
        val chords = mutableMapOf<Int, String>()
        var result = ""
        content.substring(start, end).split("\n").forEach { line ->
            if (line.contains("<span>")) {
                // With two chord lines in a row, the earlier chords get a line of their own.
                if (chords.isNotEmpty()) {
                    chords.forEach { result += "[${it.value}]" }
                    result += "\n"
                    chords.clear()
                }
                var index = 0
                var chordStart = -1
                line.replace(Regex("<[^>]*>"),"").forEach { symbol ->
                    index++
                    if (symbol == ' ') chordStart = -1 else {
                        if (chordStart == -1) chordStart = index - 1
                        chords[chordStart] = (chords[chordStart] ?: "") + symbol
                    }
                }
            } else line.replace(Regex("<[^>]*>"),"").let { strippedLine ->
                var line = strippedLine
                var index = 0
                if (chords.isNotEmpty()) {
                    // The map keeps insertion order, so columns ascend; index shifts later offsets
                    // by each inserted chord plus its two brackets, and a chord past the line end
                    // is appended.
                    chords.forEach { (offset, value) ->
                        if (line.length < offset + index) line += "[$value]" else line =
                            line.substring(0, offset + index) + "[$value]" + line.substring(offset + index)
                        index += value.length + 2
                    }
                    chords.clear()
                }
                result += "$line\n"
            }
        }
        // Chords left after the last line are emitted on their own line.
        if (chords.isNotEmpty()) result += chords.values.joinToString("") { "[$it]" } + "\n"
        return result
    }
}
