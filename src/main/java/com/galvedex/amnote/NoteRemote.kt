/*
 * Immutable note record carrying id, name, content and cname as plain values.
 */
package com.galvedex.amnote

data class NoteRemote(val id: Long, val name: String, val content: String, val cname: String)
