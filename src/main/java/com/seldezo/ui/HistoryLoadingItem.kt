/*
 * A disabled placeholder row of view type 4 that inflates the history_loading layout. Any two
 * loading items count as the same item.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanrinex.pocid.R
import com.seldezo.ui.contacts.HistoryActions

class HistoryLoadingItem(private val callback: HistoryActions?) : HistoryListItem() {
    override fun getViewType(): Int = 4

    override fun isSameItem(other: HistoryListItem): Boolean {
        return other is HistoryLoadingItem
    }

    override fun isEnabled(): Boolean = false

    @SuppressLint("InflateParams")
    override fun createView(view: View?, parent: ViewGroup?): View? {
        val context: Context? = if (parent == null) view?.context else parent.context
        var res: View? = view
        if (res == null && context != null) {
            res = LayoutInflater.from(context).inflate(R.layout.history_loading, null)
        }
        // The callback's onDismiss runs on every createView call, including when an existing view
        // is reused and even when no view could be made.
        callback?.onDismiss()
        return res
    }
}
