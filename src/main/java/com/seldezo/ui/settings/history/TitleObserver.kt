/*
 * Copies each observed string into the activity's title, and this includes null values.
 */
package com.seldezo.ui.settings.history

import androidx.lifecycle.Observer

internal class TitleObserver(
    private val activity: SettingsHistoryActivity
) : Observer<String?> {
    override fun onChanged(value: String?) {
        activity.title = value
    }
}
