/*
 * Turns a chosen image size into a call that shows the activity's reduce-image confirmation.
 */
package com.seldezo.ui.settings.history

internal class AttemptSetImageSizeFunction(private val activity: SettingsHistoryActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        SettingsHistoryActivity.showConfirmReduceImage(activity, value)
    }
}
