package com.galvedex.amnote

import java.nio.file.Path
import stubs.AmNoteServer

/**
 * The song base and update server stand-in (stubs/AmNoteServer.java), started once per test JVM on
 * a free port; the app's two base-URL settings point at it.
 */
object StandIn {
    val server: AmNoteServer by lazy {
        AmNoteServer(Path.of("stubs", "songs.txt"), 0).also {
            System.setProperty("amnote.remote", it.url())
            System.setProperty("amnote.site", it.url())
        }
    }
}
