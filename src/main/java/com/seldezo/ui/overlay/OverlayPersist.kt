/*
 * Saved state of an overlay: its id, its last position (default 100, 100) and its creation time.
 */
package com.seldezo.ui.overlay

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class OverlayPersist(val id: String, val lastX: Int = 100, val lastY: Int = 100, val created: Date = Date())
