/*
 * Turns an observed position into a RecyclerView notice: kind 0 reports an insert, kind 1 a
 * removal, and any other kind throws.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class ItemChangeObserver(private val kind: Int, private val owner: NotificationsAdapter) : Observer<Int> {
    override fun onChanged(value: Int) {
        when (kind) {
            0 -> owner.notifyItemInserted(value)
            1 -> owner.notifyItemRemoved(value)
            else -> throw NullPointerException()
        }
    }
}
