/*
 * On dismissal, passes this dialog back to the owning controller's dismissProgress.
 */
package com.seldezo.ui

class DismissDialogHandler internal constructor(internal val owner: DetailsHistoryController): ProgressDialogController() {

    override fun onDismissed() {
        owner.dismissProgress(alertDialog)
    }
}
