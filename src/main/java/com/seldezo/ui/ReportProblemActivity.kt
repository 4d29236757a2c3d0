/*
 * Screen where the user types a problem report and sends it through the client. onCreate inflates
 * the layout and hands off to onStartupComplete, which sets the title and caption, shows the
 * sending message again if a dialog is already up, and rebuilds the menu. The send item gives the
 * text to client.startAsync together with two ReportResultTask callbacks, kind 0 for success and
 * kind 1 for failure. markActive in onCreate is paired with markInactive in onDestroy, which still
 * runs when onCreate finishes early.
 */
package com.seldezo.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.logError
import com.seldezo.platform.AppGlobals
import app.analytics.trackScreen

class ReportProblemActivity : SeldezoActivity() {

    override fun onStartupComplete() {
        val s = AppGlobals.getStrings()
        title = s.getString("report_a_problem")
        findViewById<TextView>(ViewIds.reportProblemCaption).text = s.getString("feedback_caption")
        // Keeps the sending message on screen when the screen is rebuilt while a dialog is still
        // showing.
        if (isDialogShowing) {
            showMessage(AppGlobals.getStrings().getString("feedback_sending").orEmpty())
        }
        invalidateOptionsMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SeldezoBaseApplication.getInstance().markActive()
        // If the layout can't be inflated, the error is logged and the activity closes before
        // onStartupComplete looks up any of its views.
        try {
            setContentView(R.layout.activity_report_problem)
        } catch (t: Throwable) {
            logError("Can't start report problem activity", t)
            finish()
            return
        }
        onStartupComplete()
    }

    override fun onDestroy() {
        super.onDestroy()
        SeldezoBaseApplication.getInstance().markInactive()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_send -> {
                val text = findViewById<EditText>(ViewIds.reportProblemEditText).text.toString()
                val client = AppGlobals.getClient()
                // With no client the item still counts as handled, but nothing is sent and no
                // message is shown.
                if (client == null) return true
                KeyboardUtils.hideKeyboard(this)
                showMessage(AppGlobals.getStrings().getString("feedback_sending").orEmpty())
                // Both callbacks keep this activity as their target: kind 0 leads to the success
                // task and kind 1 to the failure task.
                client.startAsync(text, ReportResultTask(0, this), ReportResultTask(1, this))
                return true
            }
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        KeyboardUtils.hideKeyboard(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The menu is rebuilt from scratch on each prepare, which stops the send item from being
        // added twice and lets onCreateOptionsMenu simply return true.
        menu.clear()
        val item = menu.add(0, R.id.menu_send, 0, AppGlobals.getStrings().getString("feedback_submit"))
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        addActionBarItem(item, true, true, "ic_send")
        return true
    }

    override fun onResume() {
        super.onResume()
        Analytics.getAnalytics().trackScreen("/Feedback")
        val editText = findViewById<EditText>(ViewIds.reportProblemEditText)
        editText.requestFocus()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    companion object {
        /**
         * Only calls dismissDialog on the activity; it does not call finish.
         */
        @JvmStatic
        fun closeActivity(activity: ReportProblemActivity) {
            activity.dismissDialog()
        }
    }
}
