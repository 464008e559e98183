package com.galvedex.amnote

/**
 * Fixed note ids. The help note is the first note a new database stores, so it gets id 1.
 */
enum class NOTE_TYPE(val value: Long) {
    HELP(1)
}
