/*
 * Drives a RecyclerView from the sound list view model: the items list supplies the count, the
 * view types and the model bound to each row, while observers on that list and on two index
 * streams tell the adapter what changed. View types map model classes to holders in one direction
 * and back again in onCreateViewHolder, so getItemViewType and onCreateViewHolder must stay in
 * step when a type is added.
 */
package com.seldezo.ui.settings.notifications

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.seldezo.ui.settingsmodel.SettingsViewModel

class NotificationsAdapter(private val lifecycleOwner: LifecycleOwner,
                           private val viewModel: SoundListViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    init {
        // Any new item list redraws every row, since no diff is computed.
        viewModel.items.observe(lifecycleOwner, Observer {
            notifyDataSetChanged()
        })
        // selectedIndex is reported as an insertion at that position and removedIndex as a
        // removal.
        viewModel.selectedIndex.observe(lifecycleOwner, ItemChangeObserver(0, this))
        viewModel.removedIndex.observe(lifecycleOwner, ItemChangeObserver(1, this))
    }

    override fun getItemCount() : Int {
        return (viewModel.items.value ?: emptyList<SettingsViewModel<*>>()).size
    }

    /**
     * A missing index or an unrecognised model class yields -1, which onCreateViewHolder rejects
     * with IllegalArgumentException; type 1 is never produced.
     */
    override fun getItemViewType(index: Int) : Int {
        val item : SettingsViewModel<*>? =
            (viewModel.items.value ?: emptyList<SettingsViewModel<*>>()).getOrNull(index)
        if (item == null) return -1
        return when (item) {
            is HeaderViewModel -> 0
            is SoundItemViewModel -> 2
            is CustomSoundItem -> 3
            is FileItemViewModel -> 4
            is ResetToDefaultItem -> 5
            else -> -1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
        val viewHolder = holder as SettingsViewHolder<SettingsViewModel<*>>
        val item =
            (viewModel.items.value ?: emptyList<SettingsViewModel<*>>()).getOrNull(index)
        viewHolder.setItem(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> return SectionViewHolder(lifecycleOwner, inflater, parent)
            2 -> return SoundViewHolder(lifecycleOwner, inflater, parent)
            3 -> return CustomSoundInfoViewHolder(lifecycleOwner, inflater, parent)
            4 -> return CustomSoundHolder(lifecycleOwner, inflater, parent)
            5 -> return RoundButtonViewHolder(lifecycleOwner, inflater, parent)
            else -> throw IllegalArgumentException("Got invalid item type for view")
        }
    }
}
