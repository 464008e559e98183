/*
 * Shows the caught exception's message in a long Toast via the helper's context.
 */
package com.galvedex.amnote

import android.widget.Toast

class RemoteUpdateErrorToast(private val helper: DbHelper, private val e: Exception) {
    fun show() {
        Toast.makeText(helper.context, e.message, Toast.LENGTH_LONG).show()
    }
}
