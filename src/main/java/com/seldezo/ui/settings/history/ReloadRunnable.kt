/*
 * A runnable that, when run, sends the given activity back through SettingsHistoryActivity.goBack.
 */
package com.seldezo.ui.settings.history

internal class ReloadRunnable(private val activity: SettingsHistoryActivity) : Runnable {
    override fun run() {
        SettingsHistoryActivity.goBack(activity)
    }
}
