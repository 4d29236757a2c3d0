/*
 * Answers the current orientation from the application's screen rotation and passes every other
 * settings member straight through to one private SettingsEnvironmentImpl. Listener registration,
 * live data and disposal therefore all act on that one instance.
 */
package com.seldezo.ui.settings.appearance

import androidx.lifecycle.MutableLiveData
import app.device.TaskExecutor
import app.text2.Strings
import com.seldezo.client.accounts.AccountList
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.core.ActionSink
import com.seldezo.core.LogWriter
import com.seldezo.ui.ListViews
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.settingsmodel.ScreenListener
import com.seldezo.ui.settingsmodel.SettingsEnvironmentImpl
import com.seldezo.ui.settings.notifications.SoundFileStore
import com.seldezo.ui.viewmodel.EnvironmentListener

/**
 * Forwards every SettingsEnvironment member to a single SettingsEnvironmentImpl. Only the current
 * orientation is answered here.
 */
class AppearanceSettingsDelegate : AppearanceSettings {
    /**
     * Created with each delegate and never replaced, so the listeners and live data it holds live
     * exactly as long as this object.
     */
    private val delegate = SettingsEnvironmentImpl()

    /**
     * Read from the application singleton on each call, so it follows rotation changes without
     * caching.
     */
    override fun getCurrentOrientation(): Int = SeldezoBaseApplication.getInstance().getScreenRotation()

    override fun unregisterListeners() = delegate.unregisterListeners()
    
    override fun addListener(events: EnvironmentListener) = delegate.addListener(events)
    
    /**
     * createLiveData and getLiveData both reach the same delegate, so their ids stay within that
     * one instance.
     */
    override fun <T> createLiveData(id: String, value: T): MutableLiveData<T> = delegate.createLiveData(id, value)

    override fun dispose() = delegate.dispose()

    /**
     * Each property getter reads the delegate on every access rather than copying a value at
     * construction.
     */
    override val notificationSettings: SoundFileStore get() = delegate.notificationSettings

    override fun <T> getLiveData(id: String): MutableLiveData<T>? = delegate.getLiveData(id)
    
    override fun getUiRunner(): TaskExecutor = delegate.getUiRunner()

    override val client: ConfigStore get() = delegate.client

    override fun addCallback(callback: ListViews.FilePickCallback) = delegate.addCallback(callback)

    override val analytics: Analytics get() = delegate.analytics

    override fun getStrings(): Strings? = delegate.getStrings()

    override fun getAlertPlayer(): ActionSink = delegate.getAlertPlayer()

    override val account: AccountList? get() = delegate.account

    override fun getSettings(): LogWriter? = delegate.getSettings()

    override val packageName: String get() = delegate.packageName

    override fun addEventListener(events: ScreenListener) = delegate.addEventListener(events)
}
