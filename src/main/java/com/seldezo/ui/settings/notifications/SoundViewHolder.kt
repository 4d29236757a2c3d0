/*
 * A radio-style row for one sound choice. bind applies the item's current checked state and title,
 * then observes both. A tap calls selectSound, and the divider is shown only when the item asks
 * for it. unbind removes those observers so a reused row stops following the old item.
 */
package com.seldezo.ui.settings.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.lanrinex.pocid.R

class SoundViewHolder(private val lifecycleOwner: LifecycleOwner, inflater: LayoutInflater, parent: ViewGroup) :
        SettingsViewHolder<SoundItemViewModel>(inflater.inflate(R.layout.settings_notification_sound_item, parent, false)) {

    private val title: TextView = itemView.findViewById(R.id.text)
    private val radioButton: RadioButton = itemView.findViewById(R.id.radio)

    /**
     * Removes every observer registered with this lifecycle owner on both values.
     */
    override fun unbind(item: SoundItemViewModel) {
        item.title.removeObservers(lifecycleOwner)
        item.enabled.removeObservers(lifecycleOwner)
    }

    override fun bind(item: SoundItemViewModel?) {
        applyChecked(item?.enabled?.value)
        item?.enabled?.observe(lifecycleOwner, CheckedObserver(this))

        applyTitle(item?.title?.value)
        item?.title?.observe(lifecycleOwner, SoundNameObserver(this))

        itemView.setOnClickListener(ResetClickListener(item))

        // A null item or a false showDivider hides the divider.
        setDividerVisible(item?.showDivider == true)
    }

    fun applyTitle(title: String?) {
        this.title.text = title
    }

    /**
     * A null value counts as unchecked. An unchecked radio is made INVISIBLE rather than GONE, so
     * the row keeps its layout.
     */
    fun applyChecked(enabled: Boolean?) {
        radioButton.isChecked = enabled == true
        radioButton.visibility = if (radioButton.isChecked) View.VISIBLE else View.INVISIBLE
    }
}
