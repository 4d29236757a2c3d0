package com.seldezo.ui.settings.history

import android.content.DialogInterface

/**
 * type 0 applies the selected retention, 1 reverts it; other values do nothing
 * and leave the dialog open.
 */
class HistoryDeleteClickListener(val type: Int, val activity: SettingsHistoryActivity, val dialog: RetentionSyncAction): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (type) {
            0 -> {
                SettingsHistoryActivity.getModel(activity).syncRetentionFromIndex()
                this.dialog.dismissAndClear()
            }
            1 -> {
                SettingsHistoryActivity.getModel(activity).syncRetentionIndex()
                this.dialog.dismissAndClear()
            }
        }
    }
}
