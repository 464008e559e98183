/*
 * Calling deliver passes the held note-view list straight to the callback.
 */
package com.galvedex.amnote

class InRemoteCategoryContentLoaded(private val callback: (List<NoteListView>) -> Unit, private val resultList: List<NoteListView>) {
    fun deliver() {
        callback.invoke(resultList)
    }
}
