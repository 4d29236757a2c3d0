/*
 * Progress dialog that passes its dialog to the owner's outer onDialogClosed when dismissed.
 */
package com.seldezo.ui

class ConfirmClearDialog(private val owner: DetailsHistoryController) : ProgressDialogController() {
    override fun onDismissed() {
        owner.outer.onDialogClosed(dialog)
    }
}
