/*
 * Maps a type code to a refresh call on the owner, which must be an AudioSettingsViewModel: 0 and
 * 1 refresh playback, 2 and 3 recording, 4 noise suppression, 5 smart, and 6 legacy Bluetooth.
 * Other codes throw NullPointerException.
 */
package com.seldezo.ui.settings.audio

class ViewModelActionRunner(val type: Int, val owner: Any) : () -> Unit {
    override fun invoke() {
        when (type) {
            0 -> (owner as AudioSettingsViewModel).refreshPlayback()
            1 -> (owner as AudioSettingsViewModel).refreshPlayback()
            2 -> (owner as AudioSettingsViewModel).refreshRecord()
            3 -> (owner as AudioSettingsViewModel).refreshRecord()
            4 -> (owner as AudioSettingsViewModel).refreshNoiseSuppression()
            5 -> (owner as AudioSettingsViewModel).refreshSmart()
            6 -> (owner as AudioSettingsViewModel).refreshLegacyBluetooth()
            else -> throw NullPointerException()
        }
    }
}
