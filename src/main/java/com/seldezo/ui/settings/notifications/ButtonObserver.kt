/*
 * Relays each sound-state change to NotificationItemHolder.applyButton for one button of the owner
 * holder, chosen by kind.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class ButtonObserver(private val kind: Int, private val owner: NotificationItemHolder) : Observer<SoundSettingViewModel.SoundState?> {
    override fun onChanged(value: SoundSettingViewModel.SoundState?) {
        // Kind 0 targets the vibrate button and 1 the sound button; any other kind throws on the
        // first change.
        when (kind) {
            0 -> {
                val button = NotificationItemHolder.getVibrateButton(owner)
                NotificationItemHolder.applyButton(owner, button, value)
            }
            1 -> {
                val button = NotificationItemHolder.getSoundButton(owner)
                NotificationItemHolder.applyButton(owner, button, value)
            }
            else -> throw NullPointerException()
        }
    }
}
