/*
 * Forwards each checked state, which may be null, to CustomSoundHolder.applyChecked for the owner
 * holder.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class SwitchObserver(private val owner: CustomSoundHolder) : Observer<Boolean?> {
    override fun onChanged(checked: Boolean?) {
        CustomSoundHolder.applyChecked(owner, checked)
    }
}
