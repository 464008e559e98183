/*
 * Displays the exception's message as a long Toast on the helper's context.
 */
package com.galvedex.amnote

import android.widget.Toast

class RemoteCategoryErrorToast(private val helper: DbHelper, private val e: Exception) {
    fun show() {
        Toast.makeText(helper.context, e.message, Toast.LENGTH_LONG).show()
    }
}
