/*
 * Holds one data-bound settings row and binds a SettingsItem into it.
 */
package com.seldezo.ui.settings.root

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

class SettingsItemViewHolder(private val binding: ViewDataBinding) :
    RecyclerView.ViewHolder(binding.root) {
    fun bind(item: SettingsItem) {
        this.binding.setVariable(1, item)
        // Flushing at once keeps a recycled row from briefly showing its previous item.
        this.binding.executePendingBindings()
    }
}
