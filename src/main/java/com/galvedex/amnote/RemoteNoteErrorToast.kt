/*
 * Puts the exception's message in a long Toast using the helper's context.
 */
package com.galvedex.amnote

import android.widget.Toast

class RemoteNoteErrorToast(private val helper: DbHelper, private val e: Exception) {
    fun show() {
        Toast.makeText(helper.context, e.message, Toast.LENGTH_LONG).show()
    }
}
