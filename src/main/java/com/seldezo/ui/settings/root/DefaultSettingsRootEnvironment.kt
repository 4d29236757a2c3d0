/*
 * Supplies the root settings screen with its environment. Shared settings services come from a
 * wrapped SettingsEnvironmentImpl, while visibility flags, destination Intents and plugin entries
 * come from the global Environment. Some values are fixed when the object is built: the history
 * flag, the extra options service and most Intents. isProfileVisible, profileIntent and
 * pluginItems instead query Environment on every read. SettingsRootViewModel reads these members
 * while rebuilding its item list, so only the per-read values can change between rebuilds.
 */
package com.seldezo.ui.settings.root

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import app.device.TaskExecutor
import app.text2.Strings
import com.seldezo.client.accounts.AccountList
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.core.ActionSink
import com.seldezo.core.LogWriter
import com.seldezo.platform.Environment
import com.seldezo.platform.PlatformService
import com.seldezo.ui.AboutActivity
import com.seldezo.ui.AccountsActivity
import com.seldezo.ui.ListViews
import com.seldezo.ui.MeshUserProfileActivity
import com.seldezo.ui.ProfileActivity
import com.seldezo.ui.PttButtonsActivity
import com.seldezo.ui.addons.AddOn
import com.seldezo.ui.addons.AddOnType
import com.seldezo.ui.settings.appearance.SettingsAppearanceActivity
import com.seldezo.ui.settings.audio.SettingsAudioActivity
import com.seldezo.ui.settings.behavior.SettingsBehaviorActivity
import com.seldezo.ui.settings.history.SettingsHistoryActivity
import com.seldezo.ui.settings.notifications.SettingsNotificationsActivity
import com.seldezo.ui.settings.notifications.SoundFileStore
import com.seldezo.ui.settingsmodel.ScreenListener
import com.seldezo.ui.settingsmodel.SettingsEnvironmentImpl
import com.seldezo.ui.viewmodel.EnvironmentListener

class DefaultSettingsRootEnvironment : SettingsRootEnvironment {
    /**
     * Every SettingsEnvironment member from dispose through addCallback forwards unchanged to this
     * helper, so listeners, live data, strings and services all come from it.
     */
    private val helper = SettingsEnvironmentImpl()

    override fun dispose() {
        helper.dispose()
    }

    override fun addListener(events: EnvironmentListener) {
        helper.addListener(events)
    }

    override fun unregisterListeners() {
        helper.unregisterListeners()
    }

    override fun <T : Any?> createLiveData(key: String, initialValue: T): MutableLiveData<T> {
        return helper.createLiveData(key, initialValue)
    }

    override fun <T : Any?> getLiveData(key: String): MutableLiveData<T>? {
        return helper.getLiveData(key)
    }

    override val account: AccountList?
        get() = helper.account

    override val analytics: Analytics
        get() = helper.analytics

    override val client: ConfigStore
        get() = helper.client

    override fun getStrings(): Strings? {
        return helper.getStrings()
    }

    override val packageName: String
        get() = helper.packageName

    override val notificationSettings: SoundFileStore
        get() = helper.notificationSettings

    override fun getUiRunner(): TaskExecutor {
        return helper.getUiRunner()
    }

    override fun addEventListener(events: ScreenListener) {
        helper.addEventListener(events)
    }

    override fun getAlertPlayer(): ActionSink {
        return helper.getAlertPlayer()
    }

    override fun getSettings(): LogWriter? {
        return helper.getSettings()
    }

    override fun addCallback(callback: ListViews.FilePickCallback) {
        helper.addCallback(callback)
    }

    override val isAccountsVisible = true

    /**
     * Captured once at construction by calling the isProfileVisible getter, which has no backing
     * field and so works before the declarations below. isHistoryVisible returns this snapshot, so
     * History does not follow later sign-in changes.
     */
    private val profileVisible: Boolean = isProfileVisible

    /**
     * Looked up once at construction; when it is null, the view model leaves the extra options row
     * out.
     */
    override val extraOptions: PlatformService? = Environment.getContactView()

    /**
     * Each of these Intents is built once at construction from Environment.appContext, so every
     * read returns the same instance.
     */
    override val accountsIntent = Intent(Environment.appContext, AccountsActivity::class.java)

    override val appearanceIntent =
        Intent(Environment.appContext, SettingsAppearanceActivity::class.java)

    override val audioIntent = Intent(Environment.appContext, SettingsAudioActivity::class.java)

    override val pttIntent = Intent(Environment.appContext, PttButtonsActivity::class.java)

    override val behaviorIntent = Intent(Environment.appContext, SettingsBehaviorActivity::class.java)

    override val alertsIntent =
        Intent(Environment.appContext, SettingsNotificationsActivity::class.java)

    override val historyIntent = Intent(Environment.appContext, SettingsHistoryActivity::class.java)

    override val aboutIntent = Intent(Environment.appContext, AboutActivity::class.java)

    override val isProfileVisible: Boolean
        get() {
            // True while signed in or signing in; a null client counts as neither, so the result
            // is false.
            val client: ClientCore? = Environment.getClient()
            return when {
                client?.isSignedIn() == true -> true
                client?.isSigningIn() == true -> true
                else -> false
            }
        }

    override val isHistoryVisible: Boolean
        get() = this.profileVisible

    override val profileIntent: Intent
        get() {
            // Admins get MeshUserProfileActivity. Everyone else, including the case of a null
            // client, gets ProfileActivity with the ACCOUNT type and a ga_path extra. A new Intent
            // is built on each read.
            val client: ClientCore? = Environment.getClient()
            val intent: Intent =
                if (client?.isCurrentUserAdmin() == true) {
                    Intent(Environment.appContext, MeshUserProfileActivity::class.java)
                } else {
                    Intent(Environment.appContext, ProfileActivity::class.java)
                        .putExtra(
                            "type",
                            ProfileActivity.ProfileType.ACCOUNT.toString()
                        )
                        .putExtra("ga_path", "/ViewProfile")
                }
            return intent
        }

    /**
     * Queried from the add-on registry on each read.
     */
    override val pluginItems: List<AddOn>
        get() = Environment.getAddOnRegistry().getAddOnsOfType(AddOnType.SettingsItem)
}
