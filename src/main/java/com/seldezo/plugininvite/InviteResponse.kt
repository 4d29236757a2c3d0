/*
 * Invite reply; only code is required, while status and username may be null.
 */
package com.seldezo.plugininvite

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InviteResponse(
    val status: String?,
    val code: Int,
    val username: String?
)
