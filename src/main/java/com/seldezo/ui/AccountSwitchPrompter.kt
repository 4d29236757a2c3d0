/*
 * Shows a dialog asking whether to switch to a given account, and on confirmation starts the
 * switch through the app client with an account-switch sign-in context. The pending set, keyed by
 * the account's host, stops a second dialog for the same host while one is being built or shown.
 * The host is added before showDialog and again in onShown, and it is removed by either button or
 * by dismissal. No dialog appears when no activity is visible.
 */
package com.seldezo.ui

import android.content.DialogInterface
import com.seldezo.client.accounts.BaseAccount
import com.lanrinex.pocid.R
import com.seldezo.core.signin.SignInContext
import com.seldezo.core.signin.SignInMethod
import com.seldezo.platform.AppGlobals

class AccountSwitchPrompter {

    /**
     * Hosts whose prompt is being set up or shown; a repeat request for one of them is dropped.
     */
    private val pendingAccountNames = HashSet<String>()

    fun showSwitchAccountPrompt(account: BaseAccount) {
        if (pendingAccountNames.contains(account.host)) return
        val activity = SeldezoActivity.getVisibleActivity() ?: return
        val globals = AppGlobals
        val s = globals.strings
        // The account's text replaces the %accountname% placeholder and is styled as a link, with
        // the white link style when the light theme setting is on and the black one otherwise.
        val message = ListViews.highlightSubstring(s.getString("switch_accounts_event_message"),
            "%accountname%", account.toString(), if (globals.config.getLightTheme().value) R.style.TextStyle_White_Link else R.style.TextStyle_Black_Link)
        val dialog = object : BaseDialog(true, true, true) {
            override fun onShown() {
                // The host stays recorded while the dialog is visible, so the duplicate guard
                // holds until the dialog is dismissed.
                pendingAccountNames.add(account.host ?: "")
            }
            override fun onDismissed() {
                pendingAccountNames.remove(account.host)
            }
        }
        dialog.setMessage(message)
        dialog.createDialog(activity, s.getString("switch_accounts_event_title"), null)
        dialog.setPositiveButton(s.getString("switch_accounts_confirm_button"), DialogInterface.OnClickListener { _, _ ->
            dialog.dismissAndClear()
            pendingAccountNames.remove(account.host)
            val signInCtx = SignInContext(SignInMethod.ACCOUNT_SWITCH)
            AppGlobals.client?.switchAccount(account, signInCtx)
        })
        dialog.setNegativeButton(s.getString("button_cancel"), DialogInterface.OnClickListener { _, _ ->
            dialog.dismissAndClear()
            pendingAccountNames.remove(account.host)
        })
        pendingAccountNames.add(account.host ?: "")
        dialog.showDialog()
    }

}
