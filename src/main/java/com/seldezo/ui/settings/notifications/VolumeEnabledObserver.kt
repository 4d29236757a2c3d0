/*
 * Reacts to the lock flag. True disables the title, label and seek bar and rebuilds the title as
 * locked, using the current title or an empty string. A null value fails the Boolean cast.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer
import com.seldezo.ui.LockedTextFormatter

internal class VolumeEnabledObserver(
    val holder: VolumeItemHolder,
    val item: AlertsVolumeViewModel
) : Observer<Any?> {

    override fun onChanged(changed: Any?) {
        val flag = changed as Boolean
        holder.titleView.setEnabled(!flag)
        holder.labelView.setEnabled(!flag)
        holder.seekBar.setEnabled(!flag)
        holder.titleView.text = LockedTextFormatter.buildDescribedText(
            view = holder.titleView,
            text = item.titleText.value ?: "",
            isLocked = flag,
            description = null
        )
    }
}
