/*
 * Two modes for the note editor: formatted or unformatted display.
 */
package com.galvedex.amnote

enum class NoteEditorState {
    FORMAT,
    UNFORMAT
}
