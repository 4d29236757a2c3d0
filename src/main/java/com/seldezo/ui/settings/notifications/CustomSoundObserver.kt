/*
 * Sends each summary update to the info row, which redraws the text with the path underlined.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class CustomSoundObserver(private val holder: CustomSoundInfoViewHolder, private val item: CustomSoundItem) : Observer<Any?> {

    override fun onChanged(t: Any?) {
        holder.updateText(t as String?, item)
    }
}
