/*
 * Forwards a tapped link and its text view to the activity's storage handler, turning a null link
 * into an empty string.
 */
package com.seldezo.ui.settings.history

import android.widget.TextView

internal class LinkClickHandler(private val activity: SettingsHistoryActivity) : (TextView, String?) -> Unit {
    override fun invoke(view: TextView, link: String?) {
        SettingsHistoryActivity.handleStorageAction(activity, view, link.orEmpty())
    }
}
