package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer
import com.seldezo.ui.LockedTextFormatter

internal class SwitchTitleObserver(
    private val holder: SwitchItemHolder,
    private val item: NotificationToggleViewModel
) : Observer<Any?> {

    /**
     * Rebuilds the switch text through LockedTextFormatter. An unset enabledState counts as false,
     * and a non-String value throws.
     */
    override fun onChanged(changed: Any?) {
        holder.switchControl.text = LockedTextFormatter.buildDescribedText(
            context = holder.switchControl,
            text = changed as String,
            enabled = item.enabledState.value ?: false,
            null
        )
    }
}
