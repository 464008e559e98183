/*
 * Shows the exception's message as a long Toast using the helper's context.
 */
package com.galvedex.amnote

import android.widget.Toast

class InRemoteCategoryContentErrorToast(private val helper: DbHelper, private val e: Exception) {
    fun show() {
        Toast.makeText(helper.context, e.message, Toast.LENGTH_LONG).show()
    }
}
