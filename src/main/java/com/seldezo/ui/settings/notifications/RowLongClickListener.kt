/*
 * A long press starts deletion of the file item and consumes the event; without an item it returns
 * false.
 */
package com.seldezo.ui.settings.notifications

import android.view.View

class RowLongClickListener(private val owner: FileItemViewModel?) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        val owner = this.owner ?: return false
        owner.beginDelete()
        return true
    }
}
