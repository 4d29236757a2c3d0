package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class SettingsNotificationsTitleObserver(private val activity: SettingsNotificationsActivity) : Observer<Any?> {

    override fun onChanged(t: Any?) {
        // A null value clears the title; any other type fails the cast.
        activity.title = t as String?
    }
}
