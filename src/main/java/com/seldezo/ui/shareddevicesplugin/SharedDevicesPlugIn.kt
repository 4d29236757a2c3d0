/*
 * Runs shared-device shift handling inside the plug-in host: start3 wires up the profile watcher,
 * the shift canceler and ShiftManagerImpl, and decides when to open the start-shift screen. Host
 * link events, event-bus code 168 and the UI becoming active all route into startShiftIfNeeded.
 * That method opens the screen only while shifts are enabled and uiActive is true, and it saves
 * the device uptime that reboot detection compares against on the next start. The menu handler
 * swaps the sign-out entry for an end-shift entry and asks for confirmation before ending or
 * exiting while a shift is pending. stop tears down what start3 set up.
 */
package com.seldezo.ui.shareddevicesplugin

import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import com.lanrinex.pocid.R
import com.seldezo.client.core.analytics.AppEvent
import com.seldezo.platform.AppGlobals
import com.seldezo.plugins.PlugIn
import com.seldezo.plugins.PlugInActivityRequest
import com.seldezo.plugins.PlugInBackAction
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInMenuHandler
import com.seldezo.ui.BaseDialog
import com.seldezo.ui.ListViews
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.events.EventBus
import com.seldezo.ui.shifts.ProfileChangeWatcher
import com.seldezo.ui.shifts.ShiftManagerImpl
import app.events.Event
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo

class SharedDevicesPlugIn : PlugIn, PlugInMenuHandler {
    /**
     * Set in start3 and null before it, so every use goes through safe calls; a missing
     * environment just yields null strings or skips the launch.
     */
    private var environment: PlugInEnvironment? = null
    private var shiftDetector: ProfileChangeWatcher? = null
    private var shiftCanceler: ShiftCanceler? = null
    /**
     * Written only by the state subscriber in start3 and read by startShiftIfNeeded, which refuses
     * to launch while it is false.
     */
    private var uiActive = false

    /**
     * Collects the link, event-bus and state subscriptions so stop can end them in one call.
     */
    private val disposables = CompositeDisposable()

    override fun start3(environment: PlugInEnvironment, onComplete: () -> Unit) {
        environment.logger.write("(SharedDevicesPlugIn) Starting")
        this.environment = environment
        // Makes this instance reachable through SharedDevicesPlugInHandler before any watcher or
        // subscription starts.
        SharedDevicesPlugInHandler.attach(this, environment)

        val detector = ProfileChangeWatcher(ShiftManagerImpl, environment.config)
        detector.start()
        shiftDetector = detector

        val canceler = ShiftCanceler(environment)
        canceler.start()
        shiftCanceler = canceler

        // Reboot detection
        if (AppGlobals.getConfig().getEndShiftOnAppExit().value == true) {
            val now = SystemClock.elapsedRealtime()
            // elapsedRealtime counts from boot, so an uptime at or below the one saved when the
            // shift screen last opened means the device restarted: saved 500000 ms, now 30000 ms,
            // so the shift state is reset.
            val reboot = now <= environment.config.getLongValue("shiftStartDeviceUpTime")
            if (reboot) {
                environment.logger.write("(SharedDevicesPlugIn) Detected device restart")
                ShiftManagerImpl.reset()
            }
        }

        // Show the start shift screen on these events unless a shift is pending
        environment.links.subscribe(
            setOf(54, 142),
            {
                if (!ShiftManagerImpl.isPending()) {
                    startShiftIfNeeded(this)
                }
            }
        )
        .addTo(disposables)

        // Reported with the CHARGE trigger
        EventBus.subscribeWithCode(168) {
            ShiftManagerImpl.trackAnalytics(AppEvent.ActivationTrigger.CHARGE) { startShiftIfNeeded(this) }
        }
        .addTo(disposables)

        // Show the start shift screen when the UI becomes active
        environment.network.stateChanges().subscribe { state ->
            // Only a change from inactive to state 1 starts a shift. uiActive is updated first,
            // since startShiftIfNeeded requires an active UI.
            val wasActive = uiActive
            // Trace: states 0 then 1 launch the screen; states 0, 2, 1 do not, because the 2
            // already set uiActive, so wasActive is true when the 1 arrives.
            uiActive = state > 0
            // UI was not visible and no shift is pending, start the shift
            if (state == 1 && !wasActive && !ShiftManagerImpl.isPending()) {
                startShiftIfNeeded(this)
            }
        }
        .addTo(disposables)

        // A shift on ends by itself when its time runs out.
        ShiftManagerImpl.start()
        // Called synchronously, only after every watcher and subscription is in place.
        onComplete()
    }

    override fun createIntent(): Intent? = super.createIntent()

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_end_shift -> {
                // With a pending shift, the BUTTON-tracked launch waits for the confirmation
                // dialog; without one, it runs at once.
                if (ShiftManagerImpl.isPending()) {
                    showEndShiftConfirm {
                        ShiftManagerImpl.trackAnalytics(AppEvent.ActivationTrigger.BUTTON) { startShiftIfNeeded(this) }
                    }
                }
                else {
                    ShiftManagerImpl.trackAnalytics(AppEvent.ActivationTrigger.BUTTON) { startShiftIfNeeded(this) }
                }
                return true
            }
            
            R.id.menu_cancel_shift -> {
                // Only posts code 167 on the event bus; the cancelling is done by whichever
                // subscriber handles that code.
                EventBus.post(Event(167))
                return true
            }

            R.id.menu_exit -> {
                val pending = ShiftManagerImpl.isPending()
                // Only a pending shift intercepts exit; with none, execution falls through to
                // return false so the host's own exit handling runs.
                if (pending) {
                    showEndShiftConfirm { AppGlobals.uiManager.exit() }
                    return true
                }
                // otherwise leave the exit to the default handling
            }
        }
        return false
    }

    override fun onCreateMenu(menu: Menu) {
        // Leaves the menu unchanged when it is empty or shifts are not enabled.
        if (menu == null || menu.size() <= 0 || ShiftManagerImpl.enabledFlag.value != true) {
            return
        }
        // Only shown in dev builds
        if ("release" == "dev") {
            menu.add(0, R.id.menu_cancel_shift, 0, "Cancel shift")
        }
        // Places an end-shift item at the sign-out item's position, labelled for ending when a
        // shift is pending and with the sign-out text otherwise.
        for (pos in 0 until menu.size()) {
            val item = menu.getItem(pos)
            if (item.itemId == R.id.menu_sign_out) {
                val pending = ShiftManagerImpl.isPending()
                val label =
                    if (pending)
                        environment?.fileSystem?.getString("start_shift_end_shift")
                    else
                        environment?.fileSystem?.getString("menu_sign_out")
                menu.add(0, R.id.menu_end_shift, pos, label)
            }
        }
        // Removed after the loop so the positions read inside it stay valid.
        menu.removeItem(R.id.menu_sign_out)
    }

    /**
     * Stop the plug-in.
     */
    override fun stop() {
        shiftDetector?.stop()
        shiftCanceler?.stop()
        ShiftManagerImpl.stop()
        // A disposed CompositeDisposable disposes anything added to it later, so calling start3
        // again on this instance would drop its new subscriptions at once.
        disposables.dispose()
    }

    private fun showEndShiftConfirm(onConfirm: () -> Unit) {
        val title = environment?.fileSystem?.getString("confirm_end_shift_title")
        val text = environment?.fileSystem?.getString("confirm_end_shift_message")
        val buttonConfirm = environment?.fileSystem?.getString("confirm_end_shift_now")
        val buttonCancel = environment?.fileSystem?.getString("button_cancel")
        val activity = SeldezoActivity.getVisibleActivity()
        // With no visible activity no dialog appears and onConfirm is never called.
        if (activity == null)
            return
        val dialog = BaseDialog(true, true, true)
        dialog.setMessage(text)
        dialog.createDialogWithView(activity, title, null, false)
        dialog.setPositiveButton(buttonConfirm, ConfirmClickListener(onConfirm))
        dialog.setNegativeButton(buttonCancel, CancelClickListener(dialog))
        dialog.showDialog()
        // Tags the shown dialog's view through ListViews after the dialog is displayed.
        ListViews.tagDialogView(dialog.dialog, true)
    }

    private class CancelClickListener(private val dialog: BaseDialog) : DialogInterface.OnClickListener {
        /**
         * Dismisses and clears the dialog without running the confirm action.
         */
        override fun onClick(di: DialogInterface?, i: Int) {
            dialog.dismissAndClear()
        }
    }

    private class ConfirmClickListener(private val onConfirm: () -> Unit) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            onConfirm()
        }
    }

    companion object {
        /**
         * Shows the start shift screen if shifts are enabled and the UI is active.
         */
        internal fun startShiftIfNeeded(plugIn: SharedDevicesPlugIn) {
            // Both conditions must hold; a disabled flag or a UI that has not reported a state
            // above zero makes this a no-op.
            if (ShiftManagerImpl.enabledFlag.value == true && plugIn.uiActive) {
                val now = SystemClock.elapsedRealtime()
                // Saved before launching so the next start3 can compare the current uptime against
                // it.
                plugIn.environment?.config?.setLongValue("shiftStartDeviceUpTime", now)
                val request = PlugInActivityRequest(
                    StartShiftViewModel::class.java,
                    flags = 0x30000000
                )
                request.layout = R.layout.activity_start_shift
                // Pressing back on the launched screen uses the exit action, not a plain return.
                request.backAction = PlugInBackAction.exit
                plugIn.environment?.activityLauncher?.startActivity2(request)
            }
        }
    }
}
