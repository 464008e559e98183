/*
 * Shows the OkHttp response's status message in a long Toast, taking the context from the helper.
 */
package com.galvedex.amnote

import android.widget.Toast
import okhttp3.Response

class RemoteUpdateResponseToast(private val helper: DbHelper, private val response: Response) {
    fun show() {
        Toast.makeText(helper.context, response.message, Toast.LENGTH_LONG).show()
    }
}
