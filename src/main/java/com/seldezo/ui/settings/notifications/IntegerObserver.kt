/*
 * Forwards each selection index, which may be null, to the owner spinner holder's bindSelection.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class IntegerObserver(private val owner: SoundSpinnerViewHolder) : Observer<Int?> {
    override fun onChanged(value: Int?) {
        SoundSpinnerViewHolder.bindSelection(owner, value)
    }
}
