package com.seldezo.core

import com.seldezo.client.accounts.BaseAccount
import com.seldezo.core.signin.SignInContext

/**
 * Signs in on behalf of a plug-in: with credentials that an MDM holds, or with an account and the
 * code of a second factor. The client implements it; plug-ins reach it through their environment.
 */
interface AccountSigner {
	fun signInWithPasswordHash(network: String, username: String, password: String, savePassword: Boolean, auto: Boolean, showErrors: Boolean)

	fun signInWithTwoFactor(account: BaseAccount, twoFactorCode: String?, type: SignInType, context: SignInContext)
}
