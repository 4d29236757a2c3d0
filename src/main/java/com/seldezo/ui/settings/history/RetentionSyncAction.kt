/*
 * A dialog that, when dismissed, resets the activity model's retention selection to match the
 * stored retention value.
 */
package com.seldezo.ui.settings.history

import com.seldezo.ui.BaseDialog

class RetentionSyncAction internal constructor(private val activity: SettingsHistoryActivity) : BaseDialog(true, true, true) {
    override fun onDismissed() {
        SettingsHistoryActivity.getModel(activity).syncRetentionIndex()
    }
}
