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
 * Forwards every SettingsEnvironment member to a single SettingsEnvironmentImpl. Only fontBoost is
 * answered here.
 */
class AppearanceSettingsDelegate : AppearanceSettings {
    private val delegate = SettingsEnvironmentImpl()

    /**
     * Reads screenRotation from the application on every access. Nothing is cached here.
     */
    override val fontBoost: Int
        get() = SeldezoBaseApplication.getInstance().screenRotation

    override fun unregisterListeners() = delegate.unregisterListeners()
    
    override fun addListener(events: EnvironmentListener) = delegate.addListener(events)
    
    /**
     * createLiveData and getLiveData both go to the same delegate instance, so ids are looked up
     * where they were created.
     */
    override fun <T> createLiveData(id: String, value: T): MutableLiveData<T> = delegate.createLiveData(id, value)

    /**
     * Disposes the delegate, which every other member here forwards to.
     */
    override fun dispose() = delegate.dispose()

    override fun getNotificationSettings(): SoundFileStore? = delegate.getNotificationSettings()

    override fun <T> getLiveData(id: String): MutableLiveData<T>? = delegate.getLiveData(id)
    
    override fun getTaskExecutor(): TaskExecutor = delegate.getTaskExecutor()

    override fun getClient(): ConfigStore? = delegate.getClient()

    override fun addCallback(callback: ListViews.FilePickCallback) = delegate.addCallback(callback)

    override fun getAnalytics(): Analytics? = delegate.getAnalytics()

    override fun getStrings(): Strings? = delegate.getStrings()

    override fun onShown(): ActionSink = delegate.onShown()

    override fun getAccount(): AccountList? = delegate.getAccount()

    override fun getSettings(): LogWriter? = delegate.getSettings()

    override fun getPackageName(): String? = delegate.getPackageName()

    override fun addEventListener(events: ScreenListener) = delegate.addEventListener(events)
}
