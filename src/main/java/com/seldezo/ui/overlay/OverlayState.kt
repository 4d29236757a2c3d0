/*
 * Saved overlay list, stored as JSON by OverlayService under "key_overlay".
 */
package com.seldezo.ui.overlay

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OverlayState(
        val overlays: List<OverlayPersist>? = null
)
