/*
 * Dialog that passes its dialog to the owner's outer onDialogClosed when dismissed.
 */
package com.seldezo.ui

class ConfirmDeleteDialog(private val owner: DetailsHistoryController) : BaseDialog(true, true, true) {
    override fun onDismissed() {
        owner.outer.onDialogClosed(dialog)
    }
}
