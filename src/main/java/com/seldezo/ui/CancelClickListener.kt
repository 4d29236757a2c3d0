/*
 * Handles any dialog button by dismissing the given ConfirmDeleteDialog through dismissAndClear,
 * whichever button was pressed.
 */
package com.seldezo.ui

import android.content.DialogInterface

class CancelClickListener(private val dialog: ConfirmDeleteDialog) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        dialog.dismissAndClear()
    }

}
