/*
 * Handles a Firebase token request made by FcmTokenManager. An incomplete or failed result is
 * logged and dropped, and a token that differs from the saved server value is written to the token
 * setting.
 */
package com.seldezo.platform

import app.session.CrashReporter
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class TokenRefreshListener(private val owner: FcmTokenManager): OnCompleteListener<String> {
    override fun onComplete(result: Task<String>) {
        if (!result.isComplete) {
            App.getCoreSettings().logDebug("(PUSH) Failed to read the current token (incomplete result)")
            return
        }
        val token: String?
        try {
            // Task.getResult throws when the task failed, which the catch turns into a logged
            // error.
            token = result.result
        }
        catch (t: Throwable) {
            App.getCoreSettings().logError("(PUSH) Failed to read the current token", t)
            CrashReporter.log2("error checking fcm token")
            return
        }
        // A token equal to the saved one needs no write, so the setting is left untouched.
        if (token == owner.fcmTokenSetting.serverValue)
            return
        App.getCoreSettings().logDebug("(PUSH) Saved token is outdated, updating it")
        CrashReporter.log2("outdated fcm token")
        owner.fcmTokenSetting.value = token
    }
}
