/*
 * Pairs an initial JSON response with its server address, backup flag and an optional transport.
 */
package com.seldezo.client.core.login

import app.expiry.Transport
import com.seldezo.core.ServerAddress
import org.json.JSONObject

data class LoginInitResult (
	val response: JSONObject,
	val socket: Transport?,
	val address: ServerAddress,
	val backupServer: Boolean
)
