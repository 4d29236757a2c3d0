/*
 * Ways an emergency is entered or cancelled, each with a short text label.
 */
package com.seldezo.client.core.emergency

enum class EnterReason : EmergencyLabel {
    CANCEL { override fun label() = "cancel dialog" },
    AUTOMATIC { override fun label() = "automatic enter" },
    AUTOMATIC_CANCEL { override fun label() = "automatic cancel" },
    SEND { override fun label() = "enter by button" }
}
