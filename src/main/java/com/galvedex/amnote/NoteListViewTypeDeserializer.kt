/*
 * Gson deserializer that maps stored integer codes 0 to 3 to NOTE_LISTVIEW_TYPE values by explicit
 * number, not by enum ordinal.
 */
package com.galvedex.amnote

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import java.lang.reflect.Type

class NoteListViewTypeDeserializer : JsonDeserializer<NOTE_LISTVIEW_TYPE> {
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): NOTE_LISTVIEW_TYPE {
        // Any other number raises JsonParseException; a non-numeric element fails in asInt before
        // the match is reached.
        return when (json.asInt) {
            0 -> NOTE_LISTVIEW_TYPE.CATEGORY
            1 -> NOTE_LISTVIEW_TYPE.NOTE
            2 -> NOTE_LISTVIEW_TYPE.REMOTE_CATEGORY
            3 -> NOTE_LISTVIEW_TYPE.REMOTE_NOTE
            else -> throw JsonParseException("Unknown NoteListViewType code: ${json.asInt}")
        }
    }
}
