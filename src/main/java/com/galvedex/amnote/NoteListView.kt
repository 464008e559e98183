/*
 * List row entry: its kind, id, title and optional subtitle.
 */
package com.galvedex.amnote

data class NoteListView(val type: NOTE_LISTVIEW_TYPE, val id: Long, var name:String, var subname:String? = null)
