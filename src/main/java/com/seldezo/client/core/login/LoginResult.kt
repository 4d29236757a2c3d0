package com.seldezo.client.core.login

import com.seldezo.client.accounts.BaseAccount
import com.seldezo.core.ServerAddress

/**
 * Keeps neither the contact-list event nor the alternate servers of LoginAttemptResult.
 * loginResponse may be null.
 */
data class LoginResult(
	val account: BaseAccount,
	val address: ServerAddress,
	val backupServer: Boolean,
	val serverTypeChanged: Boolean,
	val loginResponse: LoginResponse?
)
