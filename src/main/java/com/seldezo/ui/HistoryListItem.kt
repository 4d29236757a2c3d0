/*
 * Base for history list rows. It stores the current ActionMode, which starts as NONE, in a private
 * field. Subclasses may override setMode to also apply the mode to a view, and must implement
 * isSameItem.
 */
package com.seldezo.ui

import android.view.View
import com.seldezo.ui.DetailsHistoryController.ActionMode
import com.seldezo.ui.ItemListAdapter.ListItem

abstract class HistoryListItem : ContactNames(), ListItem {
    protected val mode: ActionMode
        get() = _mode

    open fun setMode(mode: ActionMode, view: View?, force: Boolean) {
        _mode = mode
    }

    abstract fun isSameItem(other: HistoryListItem): Boolean

    private var _mode = ActionMode.NONE
}
