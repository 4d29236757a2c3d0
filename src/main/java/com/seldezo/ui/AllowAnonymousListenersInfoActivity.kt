/*
 * Shows a dialog about anonymous channel listeners over an invisible, themed activity, and
 * finishes when the dialog goes away. onCreate chooses the light or dark invisible style before
 * super.onCreate and clears the window backgrounds. It finishes at once when there is no client or
 * the user is an admin; otherwise it marks the app active, which onStop reverses. onResume and
 * onStartupComplete both show the dialog after dismissing older ones. Closing the dialog, or
 * showDialog returning null, finishes the activity.
 */
package com.seldezo.ui

import app.analytics.trackScreen
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import com.lanrinex.pocid.R
import com.seldezo.client.core.getAnalytics
import com.seldezo.platform.App

internal class AllowAnonymousListenersInfoActivity : SeldezoActivityBase(), DialogCallback {

    override fun onCallback() {
        finish()
    }

    override fun onStartupComplete() {
        dismissDialogs()
        showInfoDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setLightTheme(App.getConfig().getLightTheme().value)
        // The theme is set before super.onCreate so it applies when the window is created.
        setTheme(if (isLightTheme()) R.style.Invisible_White else R.style.Invisible_Black)

        super.onCreate(savedInstanceState)

        // Both backgrounds are cleared so only the dialog is drawn over what lies beneath.
        window.setBackgroundDrawable(null)
        window.decorView.setBackgroundDrawable(null)

        val client = App.getClient()
        // Returning right after finish keeps markActive from running for users who skip the info.
        if (client == null || client.isCurrentUserAdmin) {
            finish()
            return
        }

        SeldezoBaseApplication.getInstance().markActive()
    }

    @SuppressLint("InflateParams")
    private fun showInfoDialog() {
        // Both callers can fire when the activity is not resumed or is already finishing; nothing
        // is shown then.
        if (!isResumed || isFinishing) {
            return
        }

        dismissDialogs()
        val lang = App.getStrings()
        val dialog = AnonymousInfoDialog()
        val message = lang.getString("channel_anonymous_listener_info")!!
            .replace("%link%", "ptt.example", false)
        dialog.message = message
        // The message is stored on the dialog, and it is also set on alertDialog when that already
        // exists.
        dialog.alertDialog?.setMessage(message)
        currentDialog2 = dialog.createDialogWithView(
            this,
            lang.getString("channel_anonymous_listener_title"),
            null,
            false
            )
        dialog.setPositiveButton(lang.getString("button_close"), DismissListener(dialog))

        // A null result means nothing is on screen, so the activity finishes instead of staying
        // open and invisible.
        if (null == dialog.showDialog()) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // Tracked on every resume, including returns from the background.
        getAnalytics().trackScreen("/AllowAnonymousListenersInfo")
        showInfoDialog()
    }

    override fun onStop() {
        super.onStop()
        SeldezoBaseApplication.getInstance().markInactive()
        // Dialogs are dropped when the activity stops, and onResume builds a fresh one.
        dismissDialogs()
    }

    inner class AnonymousInfoDialog : BaseDialog(true,true, false) {

        /** Called when the dialog has been dismissed. */
        override fun onDismissed() {
            // Any dismissal of the dialog also finishes the activity.
            finish()
        }
    }

    /** Dismisses an alert when a button is pressed. */
    private class DismissListener(private val dialog: AnonymousInfoDialog) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Uses the captured AnonymousInfoDialog, not the DialogInterface argument of the same
            // name, so dismissAndClear runs on the wrapper.
            this.dialog.dismissAndClear()
        }
    }
}
