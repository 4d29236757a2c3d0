package com.seldezo.ui

import android.view.View
import android.widget.AdapterView

internal class HistoryItemClickListener(private val owner: DetailsHistoryController) : AdapterView.OnItemClickListener {
    /**
     * The row id is narrowed to Int; bits above 32 are dropped.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, pos: Int, id: Long) =
        DetailsHistoryController.setTextingActive(owner, id.toInt(), view)
}
