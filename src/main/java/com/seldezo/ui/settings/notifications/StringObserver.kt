/*
 * Passes each error text change, which may be null, to CustomSoundHolder.applyErrorText.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class StringObserver(private val owner: CustomSoundHolder) : Observer<String?> {
    override fun onChanged(value: String?) {
        CustomSoundHolder.applyErrorText(owner, value)
    }
}
