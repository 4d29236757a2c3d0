/*
 * Login flags read from JSON by Moshi; each flag falls back to false when its key is absent.
 */
package com.seldezo.client.core.login

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginResponse(
	@Json(name = "trial_network")
	val trialNetwork: Boolean = false,
	@Json(name = "invitation_accepted")
	val invitationAccepted: Boolean = false
)
