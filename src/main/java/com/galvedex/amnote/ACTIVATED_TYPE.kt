package com.galvedex.amnote

/**
 * What a song line stands for besides plain text: a section tag, a tone or a chord definition.
 */
enum class ACTIVATED_TYPE {
    NONE,
    CHORUS,
    VERSE,
    BRIDGE,
    TONE,
    CHORD_REPLACE
}
