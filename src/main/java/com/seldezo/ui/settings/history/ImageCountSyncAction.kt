/*
 * A dialog that, when dismissed, resets the activity model's image count selection to match the
 * stored limit.
 */
package com.seldezo.ui.settings.history

import com.seldezo.ui.BaseDialog

class ImageCountSyncAction internal constructor(private val activity: SettingsHistoryActivity) : BaseDialog(true, true, true) {
    override fun onDismissed() {
        SettingsHistoryActivity.getModel(activity).syncImageCountIndex()
    }
}
