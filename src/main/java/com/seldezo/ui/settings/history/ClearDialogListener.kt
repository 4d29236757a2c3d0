/*
 * Routes every button click of a dialog to its action's dismissAndClear, whichever button was
 * pressed.
 */
package com.seldezo.ui.settings.history

import android.content.DialogInterface

internal class ClearDialogListener(private val action: VoiceSizeSyncAction) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        action.dismissAndClear()
    }
}
