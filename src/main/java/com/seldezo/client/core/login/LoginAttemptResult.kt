/*
 * Groups the values produced by one login attempt into one immutable record; the last three fields
 * may be null.
 */
package com.seldezo.client.core.login

import com.seldezo.client.accounts.BaseAccount
import com.seldezo.client.core.packet.FeaturesEvent
import com.seldezo.core.ServerAddress

data class LoginAttemptResult(
	val account: BaseAccount,
	val address: ServerAddress,
	val backupServer: Boolean,
	val contactListEvent: FeaturesEvent,
	val alternateServers: Array<ServerAddress>?,
	val profileServer: String?,
	val loginResponse: LoginResponse?
)
