package com.seldezo.ui.settingsmodel

import android.content.Context
import android.widget.ArrayAdapter
import com.lanrinex.pocid.R

open class SettingsSpinnerAdapter(context: Context) : ArrayAdapter<CharSequence>(context, R.layout.spinner_view_item) {

    init {
        setDropDownViewResource(R.layout.spinner_drop_item)
    }

    /**
     * Replaces all items. An empty list leaves the spinner empty.
     */
    fun setItems(items: List<CharSequence>) {
        clear()
        for (item in items) {
            add(item)
        }
        notifyDataSetChanged()
    }
}
