/*
 * Passes every click to the activity's requestClearAll, whatever the view, even null.
 */
package com.seldezo.ui.settings.history

import android.view.View

internal class ClickListener(private val activity: SettingsHistoryActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        SettingsHistoryActivity.requestClearAll(activity)
    }
}
