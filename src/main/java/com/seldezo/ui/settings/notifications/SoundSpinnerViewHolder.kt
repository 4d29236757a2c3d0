/*
 * Binds a ChoiceSettingViewModel to a row with a title and a spinner. bind observes the item's
 * options, selected index, enabled, locked and title LiveData under the lifecycle owner, and
 * unbind removes the observers from those same five. The static helpers write these values into
 * the views, and the title is rebuilt with a lock marker.
 */
package com.seldezo.ui.settings.notifications

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.lanrinex.pocid.R
import com.seldezo.ui.LockedTextFormatter
import com.seldezo.ui.SpinnerEx
import com.seldezo.ui.settingsmodel.SettingsSpinnerAdapter

class SoundSpinnerViewHolder(
    private val lifecycle: LifecycleOwner,
    inflater: LayoutInflater,
    parent: ViewGroup
) : SettingsViewHolder<ChoiceSettingViewModel<*>>(
    inflater.inflate(R.layout.settings_spinner_item, parent, false)
) {
    private val title = itemView.findViewById<TextView>(R.id.title)
    private val spinner = itemView.findViewById<SpinnerEx>(R.id.spinner)
    private val adapter = SettingsSpinnerAdapter(itemView.context)

    init {
        spinner.setAdapter(adapter)
    }

    /**
     * A null item binds nothing. Each call registers new observer instances, so rebinding without
     * unbind adds duplicates.
     */
    override fun bind(item: ChoiceSettingViewModel<*>?) {
        if (item != null) {
            item.optionTitles.observe(lifecycle, SectionListObserver(this, item))
            item.selectedIndex.observe(lifecycle, IntegerObserver(this))
            item.enabledLiveData.observe(lifecycle, ComboObserver(this, item, item))
            item.disabledLiveData.observe(lifecycle, CombinedStateObserver(this, item, item))
            item.title.observe(lifecycle, TitleObserver(this, item))
        }
    }

    /**
     * removeObservers(lifecycle) drops every observer tied to that owner on these LiveData,
     * including any that this holder did not add.
     */
    override fun unbind(item: ChoiceSettingViewModel<*>) {
        item.selectedIndex.removeObservers(lifecycle)
        item.optionTitles.removeObservers(lifecycle)
        item.enabledLiveData.removeObservers(lifecycle)
        item.disabledLiveData.removeObservers(lifecycle)
        item.title.removeObservers(lifecycle)
    }

    companion object {
        @JvmStatic
        fun bindTitle(holder: SoundSpinnerViewHolder, item: ChoiceSettingViewModel<*>, title: String?) {
            val titleView = holder.title
            // The lock marker follows the current locked value, where null counts as unlocked.
            holder.title.text = LockedTextFormatter.buildDescribedText(titleView, title ?: "", item.disabledLiveData.value ?: false, null)
        }

        @JvmStatic
        fun bindSelection(holder: SoundSpinnerViewHolder, index: Int?) {
            val value = index ?: 0
            // A null index becomes 0, and an empty adapter always gets 0.
            holder.spinner.setSelection(if (holder.adapter.count > 0) value else 0, false)
        }

        @JvmStatic
        fun bindOptions(
            holder: SoundSpinnerViewHolder,
            item: ChoiceSettingViewModel<*>,
            options: List<String>?
        ) {
            // The listener is detached first, so the adapter and selection updates below run
            // without one. It is attached again only when the options list is not empty.
            holder.spinner.setOnItemSelectedListener(null)
            val list = options ?: listOf("")
            // Null options become [""], which counts as non-empty, so the item's index is used and
            // the listener is attached. An empty list also shows one blank row, but it takes index
            // 0 and gets no listener.
            val sourceList = list.ifEmpty { listOf("") }
            holder.adapter.setItems(sourceList)
            val index = if (list.isNotEmpty()) item.selectedIndex.value ?: Int.MIN_VALUE else 0
            holder.spinner.setSelection(index, false)
            if (list.isNotEmpty()) {
                holder.spinner.setOnItemSelectedListener(SpinnerItemSelectedListener(item))
            }
        }

        @JvmStatic
        fun bindEnabled(
            holder: SoundSpinnerViewHolder,
            item: ChoiceSettingViewModel<*>,
            enabled: Boolean?,
            locked: Boolean?
        ) {
            // Null enabled or locked values count as false. The spinner is enabled only when on is
            // true and the adapter holds rows.
            val on = enabled ?: false
            val lockedValue = locked ?: false
            holder.spinner.isEnabled = on && !holder.adapter.isEmpty()
            holder.title.isEnabled = on
            val titleView = holder.title
            holder.title.text = LockedTextFormatter.buildDescribedText(titleView, item.title.value ?: "", lockedValue, null)
        }
    }
}
