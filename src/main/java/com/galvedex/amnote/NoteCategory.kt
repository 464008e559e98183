/*
 * Pairs a category's mutable id with its fixed display name.
 */
package com.galvedex.amnote

data class NoteCategory(var id: Long, val name: String)
