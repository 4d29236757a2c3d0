/*
 * Turns a chosen retention value into a call that shows the activity's delete confirmation.
 */
package com.seldezo.ui.settings.history

internal class AttemptSetRetentionFunction(private val activity: SettingsHistoryActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        SettingsHistoryActivity.showConfirmDelete(activity, value)
    }
}
