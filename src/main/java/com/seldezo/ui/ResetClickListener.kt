/*
 * Confirms history deletion. The dialog is always dismissed first. If the client is signed in or
 * has pending work, both optional items are reset, the position view is set to ActionMode.NONE and
 * the history is deleted; otherwise only the dialog closes.
 */
package com.seldezo.ui

import android.content.DialogInterface

class ResetClickListener(private val dialog : ConfirmDeleteDialog, private val screen: DetailsHistoryController) : DialogInterface.OnClickListener{
    override fun onClick(di: DialogInterface, i: Int) {
        dialog.dismissAndClear()
        if (screen.client.isSignedIn || screen.client.hasPendingWork()) {
            val moreItem = screen.canShareMore()
            moreItem?.reset()
            val blowItem = screen.hasBottomItem()
            blowItem?.reset()
            screen.getPositionView(DetailsHistoryController.ActionMode.NONE, true)
            screen.deleteHistory()
        }
    }
}
