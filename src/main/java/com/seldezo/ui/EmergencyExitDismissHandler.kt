/*
 * On dismissal, drops the dialog reference and then finishes the owning activity.
 */
package com.seldezo.ui

class EmergencyExitDismissHandler internal constructor(
    val activity: ConfirmEmergencyExitActivity
) : BaseDialog(false, true, true) {

    override fun onDismissed() {
        alertDialog = null
        activity.finish()
    }
}
