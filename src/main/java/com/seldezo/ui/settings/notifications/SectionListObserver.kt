/*
 * Hands each new option list, which may be null, together with its section to the spinner holder's
 * bindOptions.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class SectionListObserver(private val owner: SoundSpinnerViewHolder, private val section: ChoiceSettingViewModel<*>) : Observer<List<String>?> {
    override fun onChanged(options: List<String>?) {
        SoundSpinnerViewHolder.bindOptions(owner, section, options)
    }
}
