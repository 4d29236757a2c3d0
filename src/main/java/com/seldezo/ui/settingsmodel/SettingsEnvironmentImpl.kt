/*
 * Supplies settings view models with services mostly taken from App. addEventListener wraps each
 * ScreenListener in an EventForwarder, registers it with SeldezoBaseApplication and remembers it,
 * so unregisterListeners can remove every wrapper registered through this instance and empty the
 * list. EventForwarder turns incoming events into ScreenListener callbacks chosen by their type2
 * code.
 */
package com.seldezo.ui.settingsmodel

import app.device.TaskExecutor
import app.events.Event
import com.seldezo.client.accounts.AccountList
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.core.ActionSink
import com.seldezo.platform.App
import com.seldezo.platform.DeviceInfo
import com.seldezo.ui.ItemActions
import com.seldezo.ui.ItemActionsHelper
import com.seldezo.ui.ListViews
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.settings.notifications.DefaultSoundFileStore
import com.seldezo.ui.settings.notifications.SoundFileStore
import com.seldezo.ui.viewmodel.ViewModelImpl

class SettingsEnvironmentImpl : ViewModelImpl(), SettingsEnvironment {

    private class EventForwarder(private val events: ScreenListener) : ItemActions {

        override fun setData(event: Event) {
			// Codes other than the five listed are ignored; e.g. an event with type2 41 calls
			// onBackgroundColorChanged.
			val t = event.type2
			when {
				t == 127 -> events.onFileAttachmentConfigChanged()
				t == 41 -> events.onBackgroundColorChanged()
				t == 100 -> events.onConeChanged()
				t == 24 -> events.onContactsChanged()
				t == 43 -> events.onThemePreferencesChanged()
			}
        }

        /**
         * The remaining ItemActions members delegate to ItemActionsHelper, passing this forwarder.
         */
        override fun close2() = ItemActionsHelper.clickItem(this)

        override fun reset() = ItemActionsHelper.selectItem(this)

        override fun setActive2(value: Boolean) = ItemActionsHelper.setItemFlag(this, value)

        override fun setText2(text: String?) = ItemActionsHelper.setItemText(this, text)

        override fun refresh() = ItemActionsHelper.refreshItem(this)

        override fun onShown() = ItemActionsHelper.resetItem(this)
    }

    /**
     * Every forwarder registered by this instance, kept so unregisterListeners can remove them
     * later.
     */
    private val listeners = ArrayList<ItemActions>()

    override val notificationSettings: SoundFileStore = DefaultSoundFileStore

    override val client: ConfigStore = App.getConfig()

    override val packageName: String

    override fun unregisterListeners() {
        listeners.forEach(SeldezoBaseApplication::removeListener)
        listeners.clear()
    }

    override fun getUiRunner(): TaskExecutor = App.getUiRunner()

    override fun addCallback(callback: ListViews.FilePickCallback) {
        ListViews.pickFile(App.getAppContext(), callback)
    }

    /**
     * analytics and account are looked up on every access. client and notificationSettings are
     * captured once at construction.
     */
    override val analytics: Analytics
        get() = com.seldezo.client.core.Analytics.getAnalytics()

    /**
     * Throws NullPointerException if App has no settings object at call time.
     */
    override fun getAlertPlayer(): ActionSink = App.getSettings()!!

    override val account: AccountList?
        get() = App.getClient()?.accounts

    override fun addEventListener(events: ScreenListener) {
        val listener = EventForwarder(events)
        SeldezoBaseApplication.addListener(listener)
        listeners.add(listener)
    }

    init {
        // packageName is also read only once, at construction.
        packageName = DeviceInfo.getPackageName2()
    }
}
