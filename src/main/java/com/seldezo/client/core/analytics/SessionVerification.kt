/*
 * Exposes two account-verification flags as masked "1"/"0" analytics properties for a session.
 * verifyAccount runs a UserInfoCommand whose callback copies the phone and email flags into this
 * object and then calls onReady. Until that callback runs with loaded info, getProperties reports
 * both flags as "0".
 */
package com.seldezo.client.core.analytics

import com.seldezo.client.core.analytics.MaskedValue
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.UserInfoCommand

class SessionVerification(
    val session: String,
    private val onReady: (SessionVerification) -> Unit
) : PropertyProvider {
    /**
     * Each flag is turned into "1" or "0" and wrapped in a MaskedValue, so a verified email with
     * an unverified phone gives "1" and "0".
     */
    override fun getProperties(): Map<String, Any> {
        val verifiedEmailStr = if (verifiedEmail) "1" else "0"
        val verifiedPhoneStr = if (verifiedPhone) "1" else "0"
        return mapOf(
            "verified_email" to MaskedValue(2, verifiedEmailStr),
            "verified_phone" to MaskedValue(2, verifiedPhoneStr)
        )
    }

    private var verifiedPhone: Boolean = false
    private var verifiedEmail: Boolean = false

    /**
     * Results arrive only through the callback; this method returns before the flags change.
     */
    fun verifyAccount(client: ClientCore, username: String) {
        val userInfoCommand = UserInfoCommand(client, username)
        userInfoCommand.execute(null, VerificationCallback(userInfoCommand, this))
    }

    private class VerificationCallback(
        private val command: UserInfoCommand,
        private val owner: SessionVerification
        ) : Runnable {
        override fun run() {
            // When the info is not loaded, the flags keep their current values and onReady is not
            // called.
            if (command.isInfoLoaded()) {
                owner.verifiedPhone = command.isPhoneVerified()
                owner.verifiedEmail = command.isEmailVerified()
                // onReady fires only after both flags are written, so it sees the fresh values.
                owner.onReady.invoke(owner)
            }
        }
    }
}
