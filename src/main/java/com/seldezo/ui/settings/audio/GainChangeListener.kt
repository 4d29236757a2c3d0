/*
 * Routes a value into the owner, which must be an AudioSettingsViewModel, by type: 0 and 2 store
 * it as the playback or recording gain index, while 1 and 3 turn it into a label; other types
 * throw NullPointerException.
 */
package com.seldezo.ui.settings.audio

class GainChangeListener(val type: Int, val owner: Any) : (Int?) -> Unit {
    override fun invoke(int: Int?) {
        when (type) {
            0 -> (owner as AudioSettingsViewModel).playbackGainIndex.value = int
            // A null value throws here. A value of 25 becomes a gain of 5, which is labelled
            // together with the current playback AGC source.
            1 -> (owner as AudioSettingsViewModel).playbackGainText.value =
                (owner as AudioSettingsViewModel).buildGainLabel(int!! - 20,
                        (owner as AudioSettingsViewModel).playbackAgcSource.value
                )
            2 -> (owner as AudioSettingsViewModel).recordGainIndex.value = int
            3 -> (owner as AudioSettingsViewModel).recordGainText.value =
                (owner as AudioSettingsViewModel).buildGainLabel(int!! - 20,
                        (owner as AudioSettingsViewModel).recordAgcSource.value
                )
            else -> throw NullPointerException()
        }
    }
}
