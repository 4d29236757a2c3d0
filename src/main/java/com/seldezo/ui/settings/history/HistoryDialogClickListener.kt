/*
 * Handles a button press in the image-count confirmation dialog. Type 0 calls
 * syncImageCountFromIndex and type 1 calls syncImageCountIndex, and both then dismiss the wrapped
 * dialog.
 */
package com.seldezo.ui.settings.history

import android.content.DialogInterface

class HistoryDialogClickListener(val type: Int, val activity: SettingsHistoryActivity, val dialog: ImageCountSyncAction): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Any other type does nothing, and the dialog stays open.
        when (type) {
            0 -> {
                SettingsHistoryActivity.getModel(activity).syncImageCountFromIndex()
                this.dialog.dismissAndClear()
            }
            1 -> {
                SettingsHistoryActivity.getModel(activity).syncImageCountIndex()
                this.dialog.dismissAndClear()
            }
        }
    }
}
