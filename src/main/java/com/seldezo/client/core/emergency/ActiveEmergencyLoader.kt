/*
 * Replays the server's list of active emergencies into EmergencyManager once the emergencies
 * request has loaded. Each entry is routed by its command, and its emergency_id is collected. The
 * collected ids are then passed to removeStaleEmergencies.
 */
package com.seldezo.client.core.emergency

import app.roster.ChannelUser
import com.seldezo.client.core.EmergenciesRequest
import com.seldezo.platform.App

internal class ActiveEmergencyLoader(
    private val response: EmergenciesRequest,
    private val currentChannel: String,
    private val owner: EmergencyManager
) : Runnable {

    override fun run() {
        // Results for a channel the client has since left are ignored, and in that case
        // removeStaleEmergencies is not called.
        if (!response.isEmergenciesLoaded || !currentChannel.equals(owner.client.channelName)) {
            return
        }
        val emergencies = response.emergencies
        val ids = ArrayList<String?>()
        if (emergencies != null) {
            val count = emergencies.length()
            for (i in 0 until count) {
                // getString throws when "command" is missing; a failure anywhere in an entry is
                // logged, skips only that entry and leaves its id uncollected.
                try {
                    val emergency = emergencies.getJSONObject(i)
                    val command = emergency.getString("command")
                    val author = ChannelUser.createDetailed(
                        emergency.optString("author"),
                        emergency.optString("author_full_name"),
                        0,
                        0,
                        null,
                        null
                    )
                    val channel = owner.getConnectedContact()
                    if (command.equals("send_location", ignoreCase = true)) {
                        owner.client.sendJsonMessage(emergency, channel, author, true)
                    } else if (command.equals("emergency_start", ignoreCase = true)) {
                        owner.handleRemoteStart(emergency, channel, author)
                    }
                    // Ids are collected for every parsed entry, including commands that match
                    // neither branch.
                    ids.add(emergency.optString("emergency_id"))
                } catch (t: Throwable) {
                    App.coreSettings.error("(EMERGENCY) Error parsing active emergency", t)
                }
            }
        }
        // When the array is null, this passes an empty list.
        owner.removeStaleEmergencies(ids)
    }
}
