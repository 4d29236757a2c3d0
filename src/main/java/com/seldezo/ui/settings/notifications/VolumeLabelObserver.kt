/*
 * Shows each volume value text in the label; a null value clears it.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

internal class VolumeLabelObserver(
    val holder: VolumeItemHolder
) : Observer<Any?> {

    override fun onChanged(changed: Any?) {
        holder.labelView.text = changed as String?
    }
}
