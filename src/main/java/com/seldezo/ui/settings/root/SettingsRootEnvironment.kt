package com.seldezo.ui.settings.root

import android.content.Intent
import com.seldezo.platform.PlatformService
import com.seldezo.ui.addons.AddOn
import com.seldezo.ui.settingsmodel.SettingsEnvironment

/**
 * The root view model reads every flag and intent again on each rebuild, so implementations may
 * compute them per read. pluginItems is read only once, when the view model is created, and
 * add-ons missing at that point are never listed.
 */
interface SettingsRootEnvironment : SettingsEnvironment {

    /**
     * Whether or not the user should be allowed to view or edit the accounts.
     */
    val isAccountsVisible: Boolean

    /**
     * Whether or not the user should be allowed to view or edit the history entries.
     */
    val isHistoryVisible: Boolean

    /**
     * Whether or not the "profile" option should appear in the list.
     */
    val isProfileVisible: Boolean

    /**
     * A [PlatformService] that will be available for additional options.
     */
    val extraOptions: PlatformService?

    /**
     * An [Intent] that should be used to launch the accounts UI.
     */
    val accountsIntent: Intent

    /**
     * An [Intent] that should be used to launch the profile UI.
     */
    val profileIntent: Intent

    /**
     * An [Intent] that should be used to launch the appearance UI.
     */
    val appearanceIntent: Intent

    /**
     * An [Intent] that should be used to launch the audio UI.
     */
    val audioIntent: Intent

    /**
     * An [Intent] that should be used to launch the PTT UI.
     */
    val pttIntent: Intent

    /**
     * An [Intent] that should be used to launch the behavior UI.
     */
    val behaviorIntent: Intent

    /**
     * An [Intent] that should be used to launch the notifications UI.
     */
    val alertsIntent: Intent

    /**
     * An [Intent] that should be used to launch the history UI.
     */
    val historyIntent: Intent

    /**
     * An [Intent] that should be used to launch the about UI.
     */
    val aboutIntent: Intent

    /**
     * Returns a list of add-ons with type `SettingsItem`.
     */
    val pluginItems: List<AddOn>
}
