/*
 * Applies an enabled flag to a notification row's label and whole row.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class EnabledObserver(private val holder: NotificationItemHolder, private val viewModel: SoundSettingViewModel) : Observer<Any?> {


    override fun onChanged(t: Any?) {
        val enabled = t as Boolean

        NotificationItemHolder.getLabelText(holder).isEnabled = enabled
        // The label follows the flag alone, but the row also requires customState to be in
        // OnState, the same condition DetailsObserver uses.
        holder.itemView.isEnabled = enabled && viewModel.customState.value is SoundSettingViewModel.SoundState.OnState
    }
}
