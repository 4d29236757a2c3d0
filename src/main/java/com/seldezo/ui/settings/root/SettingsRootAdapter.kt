/*
 * Adapts a list of SettingsItem into rows. Highlighted items get a separate layout, and every
 * holder is a SettingsItemViewHolder.
 */
package com.seldezo.ui.settings.root

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.lanrinex.pocid.R

class SettingsRootAdapter : RecyclerView.Adapter<ViewHolder>() {
    private var items: List<SettingsItem> = listOf()

    fun setItems(items: List<SettingsItem>) {
        this.items = items
        // The whole list is replaced, so every visible row is rebound without per-item diffing.
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    /**
     * Type 1 marks highlighted items and 0 the rest, and onCreateViewHolder maps these back to
     * layouts, so both places must change together.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            this.items[position].isHighlighted -> 1
            else -> 0
        }
    }

    /**
     * The cast holds because onCreateViewHolder creates nothing else.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder as SettingsItemViewHolder).bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return SettingsItemViewHolder(
            DataBindingUtil.inflate(
                LayoutInflater.from(parent.context),
                when (viewType) {
                    1 -> R.layout.settings_item_highlighted
                    else -> R.layout.settings_item
                },
                parent,
                false
            )
        )
    }
}
