/*
 * Holds one set of alert choices for sound, vibration and audio handling; toString lists all six
 * fields but labels them Alert, not AlertSettings.
 */
package com.seldezo.core

import settings.SettingEntry

data class AlertSettings(
    val soundEntry: SettingEntry<Boolean>?,
    val vibrate: Boolean,
    val soundFile: SettingEntry<String>,
    val vibrateStyle: ActionSink.AlertType,
    val manageAudio: Boolean,
    val checkOutgoingMessage: Boolean) {

    override fun toString(): String =
        "Alert(soundEntry=$soundEntry, vibrate=$vibrate, soundFile=$soundFile, vibrateStyle=$vibrateStyle, manageAudio=$manageAudio, checkOutgoingMessage=$checkOutgoingMessage)"
}
