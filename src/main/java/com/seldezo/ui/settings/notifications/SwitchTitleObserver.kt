/*
 * Rebuilds the switch text on each title change, marked locked when enabledState is true. A null
 * title fails the String cast.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer
import com.seldezo.ui.LockedTextFormatter

internal class SwitchTitleObserver(
    private val holder: SwitchItemHolder,
    private val item: NotificationToggleViewModel
) : Observer<Any?> {

    override fun onChanged(changed: Any?) {
        holder.switchControl.text = LockedTextFormatter.buildDescribedText(
            view = holder.switchControl,
            text = changed as String,
            isLocked = item.enabledState.value ?: false,
            description = null
        )
    }
}
