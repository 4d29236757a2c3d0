/*
 * Rebuilds the volume title on each text change, marked locked when seekEnabled is true. A null
 * title fails the String cast.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer
import com.seldezo.ui.LockedTextFormatter

internal class VolumeTitleObserver(
    val holder: VolumeItemHolder,
    val item: AlertsVolumeViewModel
) : Observer<Any?> {

    override fun onChanged(changed: Any?) {
        holder.titleView.text = LockedTextFormatter.buildDescribedText(
            view = holder.titleView,
            text = changed as String,
            isLocked = item.seekEnabled.value ?: false,
            description = null
        )
    }
}
