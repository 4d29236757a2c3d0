package com.seldezo.ui.settings.history

import android.widget.TextView

private class LinkClickHandler(private val activity: SettingsHistoryActivity) : (TextView, String?) -> Unit {
    /**
     * The link can be null and is forwarded unchanged for the activity to handle.
     */
    override fun invoke(view: TextView, link: String?) {
        activity.onLinkClicked(view, link)
    }
}
