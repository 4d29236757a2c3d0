/*
 * Casts each new value to a non-null String and passes it to the spinner holder's bindTitle. A
 * null value fails the cast.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

internal class TitleObserver(private val owner: SoundSpinnerViewHolder, private val source: ChoiceSettingViewModel<*>) : Observer<Any?> {
    override fun onChanged(item: Any?) {
        val text = item as String

        SoundSpinnerViewHolder.bindTitle(owner, source, text)
    }
}
