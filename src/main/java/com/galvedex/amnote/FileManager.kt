/*
 * Moves text between the app and files. import reads a content Uri into a new note in Drafts, and
 * writeTextFile saves a string into the public Downloads folder. Failures are caught in both:
 * import shows a toast with the exception message, and writeTextFile returns a failed Result.
 */
package com.galvedex.amnote

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.widget.Toast
import java.io.File

class FileManager(private val context: Context) {

    /**
     * Stores the text file as a note in Drafts, named after the file without its extension.
     */
    fun import(mainActivity: MainActivity, uri: Uri) {
        try {
            val text = context.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
            // The display name comes from the provider's cursor. If the query returns null or
            // lacks that column, the Uri's last path segment is used, and an empty string if there
            // is none.
            val fileName = context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            } ?: uri.lastPathSegment ?: ""
            val db = mainActivity.getDB()
            // Only the last extension is dropped, so "song.v2.txt" gives "song.v2". Carriage
            // returns are removed, so "a\r\nb" is stored as "a\nb".
            val note = db.updateNote(
                Note(
                    NOTE_NEW_TYPE.DRAFT.id,
                    fileName.substringBeforeLast("."),
                    text.replace("\r", ""),
                    mutableListOf(db.getCategory(CATEGORY_TYPE.DRAFTS.id)!!)
                )
            )
            Toast.makeText(context, "Импортировано: ${note.name}", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка импорта: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Writes text to Download/<name>.txt and gives back the file's name.
     */
    fun writeTextFile(name: String, text: String): Result<String> = runCatching {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        val file = File(dir, "$name.txt")
        file.writeText(text)
        file.name
    }
}
