/*
 * Reasons an emergency screen was dismissed, each with a short label.
 */
package com.seldezo.client.core.emergency

enum class DismissReason: EmergencyLabel {
    BACK { override fun label() = "back" },
    EXIT { override fun label() = "exit" },
    HARDWARE { override fun label() = "hardware" },
    OTHER { override fun label() = "other" }
}
