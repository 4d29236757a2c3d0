/*
 * Forwards a click on the row's view to select() on the item view model, doing nothing when none
 * was given.
 */
package com.seldezo.ui.settings.notifications

import android.view.View

internal class ItemClickListener(private val target: FileItemViewModel?) : View.OnClickListener {
    override fun onClick(view: View) {
        target?.select()
    }
}
