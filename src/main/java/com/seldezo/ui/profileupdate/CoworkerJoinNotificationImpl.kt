/*
 * Implements TextDisplay by sending the given text in a NetworkSendJoin request on the global
 * client. The request logs success when the result status is "success" and logs an error with the
 * status otherwise.
 */
package com.seldezo.ui.profileupdate

import app.ui.TextDisplay
import com.seldezo.client.core.NetworkSendJoin
import com.seldezo.platform.AppGlobals

object CoworkerJoinNotificationImpl : TextDisplay {
    override fun show(text: String?) {
        // Both the global client and the text are asserted non-null, so a null in either throws
        // before any request is built.
        NetworkSendJoin(
            AppGlobals.getClient()!!,
            text!!, { result ->
                if (result.status == "success") {
                    AppGlobals.getCoreSettings().log("(CoworkerJoinNotificationImpl) sendjoin notification success")
                } else {
                    AppGlobals.getCoreSettings().logError("(CoworkerJoinNotificationImpl) sendjoin failure " + result.status)
                }
            }
        ).execute(null, null)
    }
}
