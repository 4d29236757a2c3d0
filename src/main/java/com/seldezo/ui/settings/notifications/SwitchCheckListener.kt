/*
 * Copies switch changes into the item's checked property only while enabledState is false or
 * unset. When enabledState is true, the change is ignored.
 */
package com.seldezo.ui.settings.notifications

import android.widget.CompoundButton

internal class SwitchCheckListener(
    private val item: NotificationToggleViewModel
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        if (!(item.enabledState.value ?: false)) {
            item.checked = isChecked
        }
    }
}
