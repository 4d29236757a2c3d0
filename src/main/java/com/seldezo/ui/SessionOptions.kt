package com.seldezo.ui

import settings.SettingObserver

/**
 * Recreates the activity, on the UI thread, when the theme setting changes to another theme.
 */
class SessionOptions(private val activity: SeldezoActivityBase) : SettingObserver {
    override fun onChanged() {
        activity.runOnUiThread { activity.recreateOnThemeChange() }
    }
}
