/*
 * Shows the given exception's message in a long Toast, drawing the context from the helper.
 */
package com.galvedex.amnote

import android.widget.Toast

class InRemoteCategoryContentFailedToast(private val helper: DbHelper, private val e: Exception) {
    fun show() {
        Toast.makeText(helper.context, e.message, Toast.LENGTH_LONG).show()
    }
}
