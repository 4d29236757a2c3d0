/*
 * Supplies the history settings screen with its environment. Every generic settings member passes
 * straight to one SettingsEnvironmentImpl. The history members read the global App.client or
 * PowerEventHandler at the moment they are called. If no client exists, clearing history still
 * runs its callback, the item check reports false, and storage info is null. The retention
 * enforcer listener lives in PowerEventHandler's single shared slot, so addSettingsListener
 * replaces whatever listener was there before and release empties the slot.
 */
package com.seldezo.ui.settings.history

import androidx.lifecycle.MutableLiveData
import app.history.RetentionEnforcer
import app.device.TaskExecutor
import app.text2.Strings
import com.seldezo.client.accounts.AccountList
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.core.ActionSink
import com.seldezo.core.LogWriter
import com.seldezo.core.Permissions
import com.seldezo.platform.App
import com.seldezo.platform.StringUtils
import com.seldezo.platform.history.PowerEventHandler
import com.seldezo.ui.ListViews
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.settings.notifications.SoundFileStore
import com.seldezo.ui.settingsmodel.ScreenListener
import com.seldezo.ui.settingsmodel.SettingsEnvironment
import com.seldezo.ui.settingsmodel.SettingsEnvironmentImpl
import com.seldezo.ui.viewmodel.EnvironmentListener

public class HistoryHost : HistoryEnvironment, SettingsEnvironment  {
    override fun dispose() {
        mediator.dispose()
    }

    override fun unregisterListeners() {
        mediator.unregisterListeners()
    }

    override fun addListener(events: EnvironmentListener) {
        mediator.addListener(events)
    }

    override fun getAlertPlayer(): ActionSink {
        return mediator.getAlertPlayer()
    }

    override fun addCallback(callback: ListViews.FilePickCallback) {
        mediator.addCallback(callback)
    }

    override fun <T : Any?> createLiveData(id: String, value: T): MutableLiveData<T> {
        return mediator.createLiveData(id, value)
    }

    override fun <T : Any?> getLiveData(id: String): MutableLiveData<T> {
        return mediator.getLiveData(id)
    }

    override fun getUiRunner(): TaskExecutor {
        return mediator.getUiRunner()
    }

    override val client: ConfigStore
        get() = mediator.client

    override val analytics: Analytics
        get() = mediator.analytics

    override fun getStrings(): Strings? {
        return mediator.getStrings()
    }

    override val account: AccountList?
        get() = mediator.account

    override fun getSettings(): LogWriter? {
        return mediator.getSettings()
    }

    override val packageName: String
        get() = mediator.packageName

    override fun addEventListener(events: ScreenListener) {
        mediator.addEventListener(events)
    }

    override val notificationSettings: SoundFileStore
        get() = mediator.notificationSettings

    /**
     * With no client or message database, the callback runs at once. Otherwise deleteByType(-1,
     * false, …) gets the callback wrapped as a Runnable, and it runs only when that call invokes
     * it.
     */
    override fun clearAllHistory(callback: () -> Unit) {
        val history = App.client?.messageDatabase
        if (history == null) {
            callback?.invoke()
            return
        }
        history.deleteByType(-1, false, CallbackRunnable(callback))
    }

    /**
     * True only when the database reports at least one item; a missing client or database counts
     * as zero.
     */
    override val isHistoryAllowed: Boolean
        get() = (App.client?.messageDatabase?.getItemCount() ?: 0) > 0

    /**
     * Created when the host is built and never replaced; every forwarding member above depends on
     * it.
     */
    private val mediator = SettingsEnvironmentImpl()

    override fun getRetentionEnforcer() = PowerEventHandler.task

    override fun release() {
        // The slot is shared, so this clears a listener even if another host set it.
        PowerEventHandler.taskListener = null
    }

    override fun addSettingsListener(listener: (RetentionEnforcer?) -> Unit) {
        PowerEventHandler.taskListener = listener
    }

    override val storageState: StorageState
        get() {
        // This stays null when there is no client, and that case falls through to the permission
        // checks.
        val storageAvailable = App.client?.let { StringUtils.isExternalStorageAvailable() }
        if (storageAvailable == true) {
            return StorageState.AVAILABLE
        }
        // If storage is unavailable but permission is held, the cause is unknown. Without
        // permission, the rationale check against the active activity picks the silent or the
        // plain missing-permission state.
        return if (Permissions.hasStoragePermission()) {
            StorageState.UNKNOWN_ERROR
        }
        else if (Permissions.shouldShowStorageRationale(SeldezoActivity.getActive())) {
            StorageState.NO_STORAGE_PERMISSION_SILENT
        }
        else {
            StorageState.NO_STORAGE_PERMISSION
        }
        }

    override val storageInfo
        get() = App.client?.history

    /**
     * Adapts the Kotlin callback to the Runnable that deleteByType takes.
     */
    private class CallbackRunnable(private val callback: () -> Unit) : Runnable {
        override fun run() {
            callback()
        }
    }
}
