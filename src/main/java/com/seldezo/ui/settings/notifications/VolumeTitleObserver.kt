package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer
import com.seldezo.ui.LockedTextFormatter

internal class VolumeTitleObserver(
    val holder: VolumeItemHolder,
    val item: AlertsVolumeViewModel
) : Observer<Any?> {

    /**
     * Rebuilds the title through LockedTextFormatter. An unset seekEnabled counts as false, and a
     * non-String value throws.
     */
    override fun onChanged(changed: Any?) {
        holder.titleView.text = LockedTextFormatter.buildDescribedText(
            context = holder.titleView,
            text = changed as String,
            enabled = item.seekEnabled.value ?: false,
            null
        )
    }
}
