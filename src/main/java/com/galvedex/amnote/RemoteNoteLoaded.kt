/*
 * Calling deliver hands the held remote-note list to the stored callback.
 */
package com.galvedex.amnote

class RemoteNoteLoaded(private val callback: (List<NoteRemote>) -> Unit, private val resultList: MutableList<NoteRemote>) {
    fun deliver() {
        callback.invoke(resultList)
    }
}
