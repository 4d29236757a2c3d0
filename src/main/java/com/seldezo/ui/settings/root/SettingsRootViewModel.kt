/*
 * Builds the screen title and the ordered list of root settings entries from a
 * SettingsRootEnvironment, publishing both through read-only LiveData over private mutable
 * holders. The constructor subscribes to environment and add-on change events. Each event calls
 * rebuildItems, which recreates and republishes the whole list. Add-on listeners are kept in
 * observers so onCleared can detach them, and that same list is where rebuildItems finds the
 * add-ons to show.
 */
package com.seldezo.ui.settings.root

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seldezo.client.core.analytics.AppEvent
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.platform.SignInSource
import com.seldezo.ui.addons.AddOn
import com.seldezo.ui.addons.AddOnListener
import com.seldezo.ui.settingsmodel.ScreenListener
import com.seldezo.ui.settingsmodel.SettingsViewModel

class SettingsRootViewModel(environment: SettingsRootEnvironment) : SettingsViewModel<SettingsRootEnvironment>(environment, false) {
    private val titleData = MutableLiveData<String>()
    private val itemsData = MutableLiveData<List<SettingsItem>>()
    val title: LiveData<String> = this.titleData
    val items: LiveData<List<SettingsItem>> = this.itemsData
    /**
     * Filled only in the constructor from pluginItems, so add-ons that the environment offers
     * later never appear in the list.
     */
    private val observers = mutableListOf<Pair<AddOn, AddOnListener>>()

    init {
        // Overwritten by the rebuildItems call below before the constructor returns.
        itemsData.value = listOf()

        // Rebuild the items when the environment reports a change.
        environment.addEventListener(object : ScreenListener {
            override fun onEnvironmentChanged() {
                rebuildItems()
            }

            override fun onStatusChanged() {
                rebuildItems()
            }
        })

        // Listen for changes to any listed plugins and allow the view model to rebuild the
        // items when any of them change.
        environment.pluginItems.forEach { addOn ->
            val listener = object : AddOnListener {
                override fun onChanged() {
                    rebuildItems()
                }
            }
            addOn.addListener(listener)
            observers.add(Pair(addOn, listener))
        }

        // Marks the extra options service inactive each time this model is created; with no
        // service, nothing happens.
        environment.extraOptions?.isActive = false

        // Must follow the listener loop, because rebuildItems reads add-ons from observers, and
        // building earlier would leave them out.
        rebuildItems()
        loadData()

        // Logged once per view model, not on each resume.
        environment.analytics.logEvent(AppEvent(InternalEvent("options_view")))
    }

    /**
     * The title becomes null when the environment returns no strings.
     */
    override fun loadData() {
        this.titleData.value = this.environment.getStrings()?.getString("options_title")
    }

    override fun getClient() {
        rebuildItems()
        loadData()
    }

    /**
     * Detaches every add-on listener so add-ons no longer trigger rebuilds on a cleared model.
     */
    override fun onCleared() {
        super.onCleared()
        observers.forEach { pair -> pair.first.removeListener(pair.second) }
        observers.clear()
    }

    /**
     * Re-reads title and entries on return to the foreground, picking up per-read flags such as
     * isProfileVisible.
     */
    override fun onForeground() {
        loadData()
        rebuildItems()
    }

    /**
     * If the environment shows profile, accounts and history, with one active add-on and no extra
     * options, the list has ten entries: the add-on, Profile, Accounts, Appearance, Audio, PTT,
     * Behavior, Alerts, History and About.
     */
    private fun rebuildItems() {
        val items = mutableListOf<SettingsItem>()

        // Active add-ons come first.
        this.observers.forEach { pair ->
            val addOn = pair.first
            // Inactive add-ons are skipped but stay observed, so they appear once a later change
            // event arrives after they become active.
            if (addOn.isActive) {
                // The add-on's isAvailable becomes the highlight flag, which picks the highlighted
                // row layout in the adapter.
                items.add(
                    SettingsItem(
                        addOn.title,
                        addOn.subtitle,
                        addOn.createIntent()!!,
                        addOn.isAvailable
                    )
                )
            }
        }

        // "Profile" comes next.
        if (this.environment.isProfileVisible) {
            items.add(
                SettingsItem(
                    this.getString("options_profile"),
                    this.getString("options_profile_desc"),
                    this.environment.profileIntent,
                    false
                )
            )
        }

        // "Accounts" comes next.
        if (this.environment.isAccountsVisible) {
            items.add(
                SettingsItem(
                    getString("options_accounts"),
                    getString("options_accounts_desc"),
                    environment.accountsIntent,
                    false
                )
            )
        }

        items.add(
            SettingsItem(
                getString("options_appearance"),
                getString("options_appearance_desc"),
                this.environment.appearanceIntent,
                false
            )
        )
        items.add(
            SettingsItem(
                getString("options_audio"),
                getString("options_audio_desc"),
                this.environment.audioIntent,
                false
            )
        )
        items.add(
            SettingsItem(
                getString("options_ptt"),
                getString("options_ptt_desc"),
                this.environment.pttIntent,
                false
            )
        )
        items.add(
            SettingsItem(
                getString("options_behavior"),
                getString("options_behavior_desc"),
                this.environment.behaviorIntent,
                false
            )
        )
        items.add(
            SettingsItem(
                getString("options_alerts"),
                getString("options_alerts_desc"),
                this.environment.alertsIntent,
                false
            )
        )
        // With DefaultSettingsRootEnvironment this flag is the sign-in state captured at
        // construction, not the current one.
        if (this.environment.isHistoryVisible) {
            items.add(
                SettingsItem(
                    getString("options_history"),
                    getString("options_history_desc"),
                    this.environment.historyIntent,
                    false
                )
            )
        }

        // Extra options, if any, come right before "About".
        this.environment.extraOptions?.let {
            // A null options title or description shows as an empty string.
            items.add(
                SettingsItem(
                    it.getOptionsTitle() ?: "",
                    it.getOptionsDescription() ?: "",
                    it.createSignInIntent(SignInSource.FROM_OPTIONS),
                    false
                )
            )
        }
        items.add(
            SettingsItem(
                getString("options_about"),
                getString("options_about_desc"),
                this.environment.aboutIntent,
                false
            )
        )
        // LiveData.setValue must run on the main thread, so every event that triggers a rebuild
        // has to arrive there.
        this.itemsData.value = items
    }
}
