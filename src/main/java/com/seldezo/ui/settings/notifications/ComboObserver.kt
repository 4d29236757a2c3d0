/*
 * On each Boolean change, calls bindEnabled with that value and the other section's enabled value
 * as read at that moment.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class ComboObserver(private val owner: SoundSpinnerViewHolder,
                    private val section: ChoiceSettingViewModel<*>,
                    private val otherSection: ChoiceSettingViewModel<*>) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        SoundSpinnerViewHolder.bindEnabled(owner, section, otherSection.enabledLiveData.value, value)
    }
}
