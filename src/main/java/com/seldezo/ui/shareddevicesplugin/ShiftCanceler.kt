/*
 * Reacts to the device being plugged in or unplugged while a shift is active, but only while the
 * end-shift-on-charging setting is on. start() creates a main-thread scope, watches that setting,
 * registers or unregisters a power broadcast receiver to match it, and subscribes to event code
 * 167. A power-connected broadcast or that event runs checkOverlayPermission. That opens
 * ShiftCountdownActivity, or on API 23+ launches NonvisualCueCoroutine as countdownJob when a
 * logged-in user lacks the overlay permission. Unplugging cancels that job, and stop() undoes what
 * start() set up.
 */
package com.seldezo.ui.shareddevicesplugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.ui.events.EventBus
import com.seldezo.ui.shifts.ShiftManagerImpl
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import settings.SettingEntry
import settings.SettingObserver

internal class ShiftCanceler(val environment: PlugInEnvironment) {

    /**
     * Stays null until start(), so the coroutine branch of checkOverlayPermission launches nothing
     * before then.
     */
    private var scope: CoroutineScope? = null
    private val disposables = CompositeDisposable()
    /**
     * Holds at most one running cue coroutine; each new launch cancels the previous one first.
     */
    internal var countdownJob: Job? = null
    /**
     * Guarded by the powerReceiver lock so the receiver is registered at most once and
     * unregistered only when registered.
     */
    private var receiverRegistered = false
    private var chargingSetting: SettingEntry<Boolean>? = null
    private var settingObserver: SettingObserver? = null

    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_POWER_CONNECTED -> {
                    environment.logger.log("(ShiftCanceler) ACTION_POWER_CONNECTED")
                    checkOverlayPermission()
                }
                Intent.ACTION_POWER_DISCONNECTED -> {
                    environment.logger.log("(ShiftCanceler) ACTION_POWER_DISCONNECTED")
                    cancelCountdown()
                }
            }
        }
    }

    fun start() {
        environment.logger.log("(ShiftCanceler) oncreate")
        scope = MainScope()
        // The observer captures this setting, and stop() later detaches the same observer from it
        // through chargingSetting.
        val setting = com.seldezo.platform.AppGlobals.getConfig().getEndShiftOnDeviceCharging()
        settingObserver = object : SettingObserver {
            override fun onChanged() {
                updateReceiver(setting)
            }
        }.also { setting.addObserver(it) }
        chargingSetting = setting
        // Applies the current value at once, because the observer only fires on later changes.
        updateReceiver(setting)
        // Event code 167 triggers the same check as plugging in the charger.
        EventBus.subscribeWithCode(167) {
            checkOverlayPermission()
        }.addTo(disposables)
    }

    fun stop() {
        scope?.cancel()
        countdownJob?.cancel()
        disposables.clear()
        settingObserver?.let { chargingSetting?.removeObserver(it) }
        // The same lock as updateReceiver, so a setting change and stop() cannot both unregister
        // the receiver.
        synchronized(powerReceiver) {
            if (receiverRegistered) {
                receiverRegistered = false
                environment.context.unregisterReceiver(powerReceiver)
            }
        }
    }

    private fun updateReceiver(setting: SettingEntry<Boolean>) {
        synchronized(powerReceiver) {
            val desired = setting.value
            // Returns early when the state already matches, so a repeated true or false value
            // neither registers twice nor unregisters an unregistered receiver.
            if (desired == receiverRegistered) {
                return
            }
            if (desired) {
                receiverRegistered = true
                val intentFilter = IntentFilter()
                intentFilter.addAction(Intent.ACTION_POWER_CONNECTED)
                intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED)
                environment.context.registerReceiver(powerReceiver, intentFilter)
            } else {
                receiverRegistered = false
                environment.context.unregisterReceiver(powerReceiver)
            }
        }
    }

    private fun cancelCountdown() {
        countdownJob?.cancel()
    }

    internal fun checkOverlayPermission() {
        if (ShiftManagerImpl.isActive()) {
            // Before API 23 no overlay permission exists, so the activity is always started there;
            // a logged-out user also gets the activity.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(environment.context) || !environment.isLoggedIn) {
                val intent = Intent(environment.context, ShiftCountdownActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                environment.context.startActivity(intent)
            } else {
                countdownJob?.cancel()
                countdownJob = scope?.launch {
                    NonvisualCueCoroutine(this@ShiftCanceler)
                }
            }
        }
    }

}
