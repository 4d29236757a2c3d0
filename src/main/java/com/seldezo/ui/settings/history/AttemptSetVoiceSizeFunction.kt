/*
 * Turns a chosen voice size into a call that shows the activity's reduce-voice confirmation.
 */
package com.seldezo.ui.settings.history

internal class AttemptSetVoiceSizeFunction(private val activity: SettingsHistoryActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        SettingsHistoryActivity.showConfirmReduceVoice(activity, value)
    }
}
