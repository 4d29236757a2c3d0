package com.seldezo.ui.settings.notifications

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

class NotificationSettingsAdapter(
        private val lifecycleOwner: LifecycleOwner,
        private val viewModel: NotificationSettingsViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Any change to the list rebinds every row, because no finer change events are sent.
        viewModel.items.observe(lifecycleOwner, object : Observer<Any?> {
            override fun onChanged(t: Any?) {
                notifyDataSetChanged()
            }
        })
    }

    /**
     * These numbers must match the branches in onCreateViewHolder. Any other item type gives -1,
     * which makes onCreateViewHolder throw.
     */
    override fun getItemViewType(position: Int): Int {
        return when (viewModel.items.value?.getOrNull(position)) {
            is HeaderViewModel -> 0
            is SoundSettingViewModel -> 2
            is AlertsVolumeViewModel -> 1
            is NotificationToggleViewModel -> 3
            is ChoiceSettingViewModel<*> -> 4
            else -> -1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SettingsViewHolder<Any>).setItem(viewModel.items.value?.getOrNull(position))
    }

    /**
     * A view type outside 0 to 4 is an error, not an empty row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> SectionViewHolder(lifecycleOwner, inflater, parent)
            1 -> VolumeItemHolder(lifecycleOwner, inflater, parent)
            2 -> NotificationItemHolder(lifecycleOwner, inflater, parent)
            3 -> SwitchItemHolder(lifecycleOwner, inflater, parent)
            4 -> SoundSpinnerViewHolder(lifecycleOwner, inflater, parent)
            else -> throw IllegalArgumentException("Got invalid item type for view")
        }

    }

    override fun getItemCount(): Int {
        // A list that is not loaded yet counts as empty.
        return viewModel.items.value?.size ?: 0
    }
}
