/*
 * A mutable event grouping info and settings objects, a channel array, three flags and two long
 * values, all as plain JVM fields.
 */
package com.seldezo.client.core.packet

import app.events.Event
import org.json.JSONArray
import org.json.JSONObject

class FeaturesEvent(
        @JvmField var info: JSONObject?,
        @JvmField var settings: JSONObject?,
        @JvmField var channels: JSONArray?,
        @JvmField var audioEnabled: Boolean,
        @JvmField var secure: Boolean,
        @JvmField var timeA: Long,
        @JvmField var timeB: Long,
        @JvmField var ready: Boolean) : Event(6) {

    /**
     * Read once at construction, so later changes to info do not update it; a missing key or a
     * null info gives 0.
     */
    @JvmField
    val features = info?.optLong("features") ?: 0L
}
