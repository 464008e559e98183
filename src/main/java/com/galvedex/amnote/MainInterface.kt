package com.galvedex.amnote

/**
 * Callbacks from the main screen's lists to the activity that shows them.
 */
interface MainInterface {
    fun getDB(): DbHelper
    fun noteEdited(): Note
    fun onListViewItemClick(item: NoteListView)
    fun onLongItemClick(item: NoteListView)
}
