/*
 * Full-screen countdown shown over the lock screen. It displays a ten-second timer in a dialog and
 * posts event 168 when the timer runs out. onCreate registers a receiver for
 * ACTION_POWER_DISCONNECTED, inflates the dialog view, starts the countdown coroutine and shows
 * the dialog. Unplugging the charger or pressing cancel stops the coroutine and dismisses the
 * dialog. The coroutine's finally block also dismisses the dialog, and the dialog handler's
 * onDismissed then finishes the activity. onDestroy cancels the scope, drops the dialog and
 * unregisters the receiver that onCreate registered.
 */
package com.seldezo.ui.shareddevicesplugin

import android.widget.ImageView
import android.widget.TextView
import com.lanrinex.pocid.shared.ViewIds
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import com.lanrinex.pocid.R
import com.seldezo.client.core.Analytics
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.App
import com.seldezo.ui.DialogCallback
import com.seldezo.ui.DialogHandler
import com.seldezo.ui.ListViews
import com.seldezo.ui.SeldezoActivityBase
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.events.EventBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import app.events.Event
import app.analytics.trackScreen
import app.session.ThemedViewFactory
import app.session.LocalizedViewFactory

class ShiftCountdownActivity : SeldezoActivityBase(), DialogCallback {
    private var dialogView: View? = null
    private var countdownJob: Job? = null
    private var scope: CoroutineScope? = null

    /**
     * Cancelling the job before dismissing skips the event 168 post; the dialog then closes
     * through the handler, which finishes the activity.
     */
    private fun dismissCountdown() {
        countdownJob?.cancel()
        currentDialog2?.dismiss()
    }

    /**
     * Registered only in onCreate and unregistered in onDestroy, so those two calls must stay
     * paired.
     */
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            dismissCountdown()
        }
    }

    @SuppressLint("InflateParams")
    private fun showDialog() {
        if (isFinishing) return
        // Builds a dialog only when none exists, so a second call does not show a second dialog.
        if (currentDialog2 == null) {
            currentDialog2?.dismiss()
            currentDialog2 = null
            // When the dialog is dismissed, onDismissed clears the reference and finishes the
            // activity, so closing the dialog always closes the screen.
            with(object : DialogHandler(false, true, true) {
                override fun onDismissed() {
                    currentDialog2 = null
                    finish()
                }
            }) {
                currentDialog2 = createDialog(this@ShiftCountdownActivity, "", dialogView, true)
                setSecure()
                // If createDialog returned null, there is nothing to show, and the activity
                // finishes immediately.
                currentDialog2?.apply {
                    show()
                } ?: finish()
            }
        }
    }

    override fun onCallback() {
        finish()
    }

    override fun onStartupComplete() {
        LocalizedViewFactory.instance.localize(dialogView, App.getNetworkFactory())
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        setLightTheme(App.getConfig().getLightTheme().value)

        // Pick the invisible theme matching the light/dark setting
        setTheme(if (isLightTheme()) R.style.Invisible_White else R.style.Invisible_Black)

        super.onCreate(savedInstanceState)

        SeldezoBaseApplication.getInstance().markActive()

        setShowOverLockScreen(true, true, true, true)

        // Cancel the countdown when the charger is disconnected
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        registerReceiver(disconnectReceiver, intentFilter)

        dialogView = ThemedViewFactory.inflate(this, App.getNetworkFactory(),
            R.layout.dialog_end_shift, null, false)
        val gridSize = ListViews.getDimensionPixelSize(R.dimen.grid9)
        val logo = IconHelper.IconFactory.loadBitmap("ic_logo_icon", IconStyle.ORANGE, gridSize)
        dialogView?.findViewById<ImageView>(ViewIds.logo)?.setImageBitmap(logo)
        // Shows the starting value before the coroutine's first tick, so the dialog never appears
        // with an empty timer.
        var countdown = App.getNetworkFactory().formatSeconds(10, "%02d")
        val txtCountdown = dialogView?.findViewById<TextView>(ViewIds.countdown)
        txtCountdown?.text = countdown
        // Any earlier scope is cancelled before a fresh one replaces it, so at most one countdown
        // runs per scope.
        scope?.cancel()
        scope = MainScope()
        dialogView?.findViewById<View>(ViewIds.cancel)?.setOnClickListener {
            dismissCountdown()
        }
        countdownJob?.cancel()
        countdownJob = scope?.launch {
            try {
                // The range 0..10 gives eleven ticks, displaying 10 down to 0. Each tick waits one
                // second, so event 168 fires about eleven seconds after the start.
                for (i in 0..10) {
                    // Stops early once the job has been cancelled, for example by a disconnect or
                    // the cancel button, before the timer text is overwritten.
                    if (countdownJob?.isActive != true) {
                        break
                    }

                    // prepare next tick
                    countdown = App.getNetworkFactory().formatSeconds(10 - i, "%02d")

                    // show remaining seconds
                    txtCountdown?.text = countdown

                    // The yields around the delay give cancellation a point to take effect. A
                    // cancelled delay throws, so the loop exits and the event post below is
                    // skipped.
                    yield()
                    delay(1_000)
                    yield()
                }

                // notify that the countdown is over
                EventBus.post(Event(168))
            } finally {
                // Runs on completion and on cancellation alike, so the dialog always closes once
                // the countdown ends.
                currentDialog2?.dismiss()
            }
        }
        ListViews.unlockScreen("emergency")
        showDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope?.cancel()
        dismissDialogs()
        dialogView = null
        currentDialog2 = null
        // Balances the registerReceiver call in onCreate; without it, the receiver would leak once
        // the activity is gone.
        unregisterReceiver(disconnectReceiver)
    }

    override fun onResume() {
        super.onResume()
        Analytics.getInstance().trackScreen("/ShiftCountdownUI")
    }

    override fun onStop() {
        super.onStop()
        SeldezoBaseApplication.getInstance().markInactive()
    }

    override fun onDialogDismissed() {
        currentDialog2?.dismiss()
        currentDialog2 = null
    }
}
