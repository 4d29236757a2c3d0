/*
 * Applies a toggle model's Boolean to its switch: kind 0 sets the checked state, kind 1 locks the
 * switch and rewrites its label, and any other kind throws.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer
import com.seldezo.ui.LockedTextFormatter

class ToggleObserver(private val kind: Int, private val owner: SwitchItemHolder, private val viewModel: NotificationToggleViewModel) : Observer<Boolean> {
    override fun onChanged(pressed: Boolean) {
        when (kind) {
            0 -> {
                // The listener is detached while isChecked is set so that the programmatic change
                // is not reported back to the view model.
                owner.switchControl.setOnCheckedChangeListener(null)
                owner.switchControl.isChecked = pressed
                owner.switchControl.setOnCheckedChangeListener(SwitchCheckListener(viewModel))
            }
            1 -> {
                owner.switchControl.isEnabled = !pressed
                owner.switchControl.text = LockedTextFormatter.buildDescribedText(owner.switchControl, viewModel.titleText.value ?: "", pressed, null)
            }
            else -> throw NullPointerException()
        }
    }
}
