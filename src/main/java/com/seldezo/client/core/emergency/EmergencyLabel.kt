package com.seldezo.client.core.emergency

/**
 * Short text labels for enum values.
 */
interface EmergencyLabel {
    /** Returns the label of the value. */
    fun label(): String
}
