/*
 * Binds a switch row to a NotificationToggleViewModel. bind attaches observers, tied to the given
 * lifecycle owner, for the title, checked state and enabled state, and unbind detaches them. A
 * null item in bind registers nothing.
 */
package com.seldezo.ui.settings.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.lifecycle.LifecycleOwner
import com.lanrinex.pocid.R

class SwitchItemHolder(
    private val lifecycle: LifecycleOwner,
    inflater: LayoutInflater,
    parent: ViewGroup
) : SettingsViewHolder<NotificationToggleViewModel>(
    inflater.inflate(R.layout.settings_switch_item, parent, false)
) {

    /**
     * The cast throws ClassCastException if the layout's switch_control view is not a
     * CompoundButton.
     */
    val switchControl = itemView.findViewById<View>(R.id.switch_control) as CompoundButton

    override fun bind(item: NotificationToggleViewModel?) {
        item?.titleText?.observe(
            lifecycle,
            SwitchTitleObserver(holder = this, item = item)
        )
        item?.checkedState?.observe(
            lifecycle,
            ToggleObserver(0, this, item)
        )
        item?.enabledState?.observe(
            lifecycle,
            ToggleObserver(1, this, item)
        )
    }

    /**
     * removeObservers(lifecycle) drops every observer on each LiveData that is tied to this owner,
     * not just the ones this holder added.
     */
    override fun unbind(item: NotificationToggleViewModel) {
        item.titleText.removeObservers(lifecycle)
        item.checkedState.removeObservers(lifecycle)
        item.enabledState.removeObservers(lifecycle)
    }
}
