/*
 * Binds a volume row to an AlertsVolumeViewModel. bind installs a seek bar listener and sets the
 * bar's range, then observes four LiveData values. Each goes through its own observer, which
 * writes into the views exposed here, and unbind removes those observers.
 */
package com.seldezo.ui.settings.notifications

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.lanrinex.pocid.R

class VolumeItemHolder(
    private val lifecycleOwner: LifecycleOwner,
    inflater: LayoutInflater,
    parent: ViewGroup
) : SettingsViewHolder<AlertsVolumeViewModel>(
    inflater.inflate(R.layout.settings_notification_item_volume, parent, false)
) {

    val titleView = itemView.findViewById<TextView>(R.id.alertsVolumeTitle)
    val labelView = itemView.findViewById<TextView>(R.id.alertsVolumeLabel)
    val seekBar = itemView.findViewById<SeekBar>(R.id.alertsVolumeSeekBar)

    override fun bind(item: AlertsVolumeViewModel?) {
        // This replaces any listener left from an earlier bind; unbind leaves it in place.
        seekBar.setOnSeekBarChangeListener(SoundSeekBarListener(null, item))
        // Set before the progress observer is added, because LiveData may deliver the current
        // value at once and SeekBar clamps progress to max. With a null item, max is 0, so any
        // progress shows as 0.
        seekBar.max = item?.maxVolume ?: 0
        item?.titleText?.observe(
            lifecycleOwner,
            VolumeTitleObserver(
                holder = this,
                item = item
            )
        )
        item?.valueText?.observe(
            lifecycleOwner,
            VolumeLabelObserver(
                holder = this
            )
        )
        item?.progress?.observe(
            lifecycleOwner,
            VolumeProgressObserver(
                holder = this
            )
        )
        // Both this observer and the title observer rebuild the title, so the lock marker follows
        // whichever of title or flag changed last.
        item?.seekEnabled?.observe(
            lifecycleOwner,
            VolumeEnabledObserver(
                holder = this,
                item = item
            )
        )
    }

    override fun unbind(item: AlertsVolumeViewModel) {
        item.titleText.removeObservers(lifecycleOwner)
        item.valueText.removeObservers(lifecycleOwner)
        item.progress.removeObservers(lifecycleOwner)
        item.seekEnabled.removeObservers(lifecycleOwner)
    }
}
