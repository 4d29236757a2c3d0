/*
 * Invite data with three required strings and optional phone and email.
 */
package com.seldezo.plugininvite

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InvitePayload(
    val username: String,
    val network: String,
    val fullName: String,
    val phone: String?,
    val email: String?
)
