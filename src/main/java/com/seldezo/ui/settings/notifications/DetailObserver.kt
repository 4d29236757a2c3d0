/*
 * Feeds string changes to the detail activity: kind 0 sets the title, kind 1 shows a toast, and
 * any other kind throws on the first change.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class DetailObserver(private val kind: Int, private val owner: SettingsNotificationsDetailActivity) : Observer<String?> {
    override fun onChanged(value: String?) {
        when (kind) {
            0 -> {
                owner.setTitle(value)
            }
            1 -> {
                owner.showToast(value)
            }
            else -> throw NullPointerException()
        }
    }
}
