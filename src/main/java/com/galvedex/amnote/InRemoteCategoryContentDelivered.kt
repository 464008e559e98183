/*
 * Hands the stored note-view list to the stored callback each time deliver runs.
 */
package com.galvedex.amnote

class InRemoteCategoryContentDelivered(private val callback: (List<NoteListView>) -> Unit, private val resultList: List<NoteListView>) {
    fun deliver() {
        callback.invoke(resultList)
    }
}
