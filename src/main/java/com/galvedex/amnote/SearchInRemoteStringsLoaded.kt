/*
 * Deliver passes the held list of strings to the stored callback.
 */
package com.galvedex.amnote

class SearchInRemoteStringsLoaded(private val callback: (List<String>) -> Unit, private val resultList: List<String>) {
    fun deliver() {
        callback.invoke(resultList)
    }
}
