package com.seldezo.ui.settings.notifications

import settings.SettingEntry
import com.seldezo.core.ActionSink

/**
 * A single sound option, representing one of the selectable
 * sounds in the list view.
 *
 * It also tells whether it is the currently selected sound.
 */
class SoundOption(val soundLocalizationKey: String,
                  private val soundFileName: String,
                  private val liveValue: SettingEntry<String>?) {
    fun select(actionSink: ActionSink?) {
        // Set the new value, then pass the entry on to the action sink.
        val real = liveValue ?: return
        real.value = soundFileName
        actionSink?.entryChanged(real)
    }

    val isSelected: Boolean get() {
        // This is always false when there is no live value.
        return soundFileName == liveValue?.value
    }
}
