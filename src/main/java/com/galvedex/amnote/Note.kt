/*
 * Note record with id, name, text and optional categories; the body properties hold chord state
 * and are left out of equals, hashCode, copy and toString.
 */
package com.galvedex.amnote

import android.content.Context

data class Note(var id: Long, var name: String, var content: String, var categories: MutableList<NoteCategory>?) {
    companion object {
        /**
         * Loads the stored help note by its fixed id, or builds one under a newly added category,
         * then always resets its name and content from resources.
         */
        fun helpNote(context: Context) = (MainActivity.db.getNote(NOTE_TYPE.HELP.value) ?: MainActivity.db.let { Note(
            NOTE_TYPE.HELP.value,
            "",
            "",
            mutableListOf(
                it.addCategory(context.getString(R.string.cat0))
            )
        )
        }).apply {
            name = context.getString(R.string.help)
            content = context.getString(R.string.hepContent)
        }
    }

    var globalTone = 0
    var chordsReplace = mutableMapOf<String, Pattern>()
    var historyNoteId = -1L
    var chordsArray = mutableSetOf<ChordPattern>()
}
