package com.galvedex.amnote

/**
 * Ids of notes not stored yet. None is above 0, so updateNote inserts them as new rows.
 */
enum class NOTE_NEW_TYPE(val id: Long) {
    DRAFT(0),
    REMOTE(-2)
}
