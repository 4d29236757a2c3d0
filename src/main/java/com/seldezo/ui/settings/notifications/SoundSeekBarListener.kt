/*
 * Forwards every progress change, whether or not it comes from the user, first to the volume
 * model's setPosition and then to the optional callback; touch tracking only toggles a flag.
 */
package com.seldezo.ui.settings.notifications

import android.widget.SeekBar

class SoundSeekBarListener(
    private val onProgress: ((progress: Int) -> Unit)?,
    private val listener: AlertsVolumeViewModel?
) : SeekBar.OnSeekBarChangeListener {

    private var touching = false

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        listener?.setPosition(progress)
        onProgress?.invoke(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        touching = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        touching = false
    }
}
