/*
 * Account state Moshi builds from JSON. The two feature masks and the packet-size cap have
 * non-null defaults, while the lists and maps stay null when absent.
 */
package com.seldezo.client.accounts

import com.squareup.moshi.Json

internal data class AccountState(
    val config: Map<String, Any> = hashMapOf(),
    @Json(name = "f") val enabledFeatures: Long = 0L,
    @Json(name = "foff") val disabledFeatures: Long = 0L,
    @Json(name = "mps") val maxPacketSize: Int = 256 * 1024,
    val contacts: List<AccountContact>? = null,
    val offlineMessages: List<AccountOfflineMessage>? = null,
    val channels: List<AccountChannel>? = null,
    val adhocs: List<Any>? = null,
    val defaultContact: String? = null,
    val muted: List<AccountMute>? = null,
    val mutedUsers: List<String>? = null,
    val gains: Map<String, Any>? = null,
    val recentChannelSearches: List<String>? = null,
    val loginServers: List<String>? = null
)
