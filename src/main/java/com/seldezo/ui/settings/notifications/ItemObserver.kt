package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

/**
 * Kind 0 shows the sound summary under the row, kind 1 the row's title. Other kinds throw.
 */
class ItemObserver(private val kind: Int, private val owner: NotificationItemHolder) : Observer<String?> {
    override fun onChanged(value: String?) {
        when (kind) {
            0 -> NotificationItemHolder.applyCustomText(owner, value)
            1 -> NotificationItemHolder.getLabelText(owner).text = value
            else -> throw NullPointerException()
        }
    }
}
