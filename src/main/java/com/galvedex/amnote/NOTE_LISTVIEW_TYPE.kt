package com.galvedex.amnote

/**
 * Kinds of row in the main and letters lists.
 */
enum class NOTE_LISTVIEW_TYPE {
    CATEGORY,
    NOTE,
    REMOTE_CATEGORY,
    REMOTE_NOTE,
    LETTERS,
    ERROR
}
