/*
 * Deliver passes the stored mutable list of remote notes to the callback.
 */
package com.galvedex.amnote

class RemoteCategoryLoaded(private val callback: (List<NoteRemote>) -> Unit, private val resultList: MutableList<NoteRemote>) {
    fun deliver() {
        callback.invoke(resultList)
    }
}
