/*
 * Displays the given request string verbatim in a long Toast on the helper's context.
 */
package com.galvedex.amnote

import android.widget.Toast

class RemoteUpdateRequestToast(private val helper: DbHelper, private val request: String) {
    fun show() {
        Toast.makeText(helper.context, request, Toast.LENGTH_LONG).show()
    }
}
