/*
 * Forwards each enabled-value change to the spinner holder, together with the other setting's
 * current disabled value, so both states are applied at once.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

internal class CombinedStateObserver(
    private val owner: SoundSpinnerViewHolder,
    private val source: ChoiceSettingViewModel<*>,
    private val other: ChoiceSettingViewModel<*>)
    : Observer<Any?> {
    override fun onChanged(item: Any?)
    {
        SoundSpinnerViewHolder.bindEnabled(owner, source, item as Boolean?, other.disabledLiveData.value)
    }
}
