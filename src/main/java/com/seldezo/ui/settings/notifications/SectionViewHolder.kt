package com.seldezo.ui.settings.notifications

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lanrinex.pocid.R

/**
 * Shows a HeaderViewModel's title as a section header.
 */
class SectionViewHolder(
    private val lifecycleOwner: LifecycleOwner,
    inflater: LayoutInflater,
    parent: ViewGroup
) : SettingsViewHolder<HeaderViewModel>(
    inflater.inflate(R.layout.settings_section_item, parent, false)
) {
    private val title: TextView = itemView.findViewById(R.id.title)

    override fun bind(item: HeaderViewModel?) {
        item?.title?.observe(lifecycleOwner, Observer<String?> { title.text = it })
    }

    override fun unbind(item: HeaderViewModel) {
        item.title.removeObservers(lifecycleOwner)
    }
}
