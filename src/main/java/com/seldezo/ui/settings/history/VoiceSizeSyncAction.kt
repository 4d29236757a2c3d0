package com.seldezo.ui.settings.history

import com.seldezo.ui.BaseDialog

class VoiceSizeSyncAction internal constructor(private val activity: SettingsHistoryActivity) : BaseDialog(true, true, true) {
    /**
     * Dismissing resets the selected index to the stored size, undoing a rejected pick.
     */
    override fun onDismissed() {
        SettingsHistoryActivity.getModel(activity).syncVoiceSizeIndex()
    }
}
