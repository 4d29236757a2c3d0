/*
 * Updates the details button of a notification row to match each new sound state.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class DetailsObserver(private val holder: NotificationItemHolder, private val viewModel: SoundSettingViewModel) : Observer<Any?> {

    override fun onChanged(t: Any?) {
        val state = t as SoundSettingViewModel.SoundState
        NotificationItemHolder.applyButton(holder, NotificationItemHolder.getDetailsButton(holder), state)

        // The row is clickable only in OnState while enabledLiveData is true; EnabledObserver
        // checks the same condition when the enabled flag changes.
        holder.itemView.isEnabled = state is SoundSettingViewModel.SoundState.OnState && viewModel.enabledLiveData.value == true
    }
}
