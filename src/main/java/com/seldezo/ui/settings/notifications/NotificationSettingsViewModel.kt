/*
 * Builds the fixed list of child view models for the alerts settings screen and forwards lifecycle
 * and analytics calls to them. The constructor reads every setting entry from the environment's
 * client, assembles headers, sound rows, toggles and choices in order, and publishes the list
 * through items once. The new-conversation section is added only when the plugin recorded from
 * UnattendedPlugin is enabled at that moment. registerAnalytics, unregisterAnalytics and onCleared
 * walk that same list, and the title is filled from a string key.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.gallafen.GallaFenPlugin
import app.gallafen.UnattendedPlugin
import settings.SettingEntry
import com.seldezo.core.ActionSink
import com.seldezo.ui.settingsmodel.SettingsEnvironment
import com.seldezo.ui.settingsmodel.SettingsEnvironmentImpl
import com.seldezo.ui.settingsmodel.SettingsViewModel

class NotificationSettingsViewModel(
    environment: SettingsEnvironment,
    launchDetailView: (String, String) -> Unit
) : SettingsViewModel<SettingsEnvironment>(environment, true) {

    /**
     * Null until the attach callback runs; it is read only once, by the check that adds the
     * new-conversation section.
     */
    private var settings: GallaFenPlugin? = null

    /**
     * The cast smart-casts environment to SettingsEnvironmentImpl for the later initializers and
     * the init block that use client, so this initializer must stay first; any other
     * SettingsEnvironment throws ClassCastException here.
     */
    private val ctsAlertEnabled: SettingEntry<Boolean> = (environment as SettingsEnvironmentImpl).client.getAudioCTS()
    private val ctsAlertOption: SettingEntry<Boolean> = environment.client.getVibrateCTS()
    private val pttUpAlertEnabled: SettingEntry<Boolean> = environment.client.getAudioPttUp()
    private val pttUpOfflineAlertEnabled: SettingEntry<Boolean> = environment.client.getAudioPttUpOffline()
    private val incomingAlertEnabled: SettingEntry<Boolean> = environment.client.getAudioIncomingMessage()
    private val incomingAlertOption: SettingEntry<Boolean> = environment.client.getVibrateIncoming()
    private val incomingOverAlertEnabled: SettingEntry<Boolean> = environment.client.getAudioIncomingOver()
    private val chatMessageAlertEnabled: SettingEntry<Boolean> = environment.client.getIncomingChatMessage()
    private val alertMessageEnabled: SettingEntry<Boolean> = environment.client.getIncomingAlertMessage()
    private val chatMessageOption: SettingEntry<Boolean> = environment.client.getIncomingChatMessageVibrate()
    private val defaultContactAlertEnabled: SettingEntry<Boolean> = environment.client.getAudioDefaultContactSelected()
    private val errorAlertEnabled: SettingEntry<Boolean> = environment.client.getAudioError()
    private val connectionLostAlertEnabled: SettingEntry<Boolean> = environment.client.getAudioConnectionLost()
    private val connectionRestoredAlertEnabled: SettingEntry<Boolean> = environment.client.getAudioConnectionRestored()
    private val newConversationsAlertEnabled: SettingEntry<Boolean> = environment.client.getNewConversationAlertSound()
    private val visualAlertsInBackground: SettingEntry<Boolean> = environment.client.getShowNotificationInBackground()
    private val systemNotificationsSetting: SettingEntry<String> = environment.client.getSystemNotifications()

    /**
     * Written only inside this class; outside code sees the read-only title.
     */
    private val titleData: MutableLiveData<String> = MutableLiveData()

    val title: LiveData<String> = titleData

    /**
     * Filled once at the end of init; lifecycle and analytics forwarding read it back.
     */
    val items: MutableLiveData<List<SettingsViewModel<SettingsEnvironment>>> = MutableLiveData()

    override fun registerAnalytics() {
        super.registerAnalytics()
        // Each child registers its own analytics and then runs getClient, so children refresh
        // their state whenever the screen registers.
        items.value?.forEach {
            it.registerAnalytics()
            it.getClient()
        }
    }

    override fun loadData() {
        titleData.value = getString(SETTINGS_TITLE)
    }

    /**
     * Does the same work as loadData: both set the title from its string key.
     */
    override fun getClient() {
        titleData.value = getString(SETTINGS_TITLE)
    }

    override fun onCleared() {
        super.onCleared()
        items.value
            ?.forEach {
                // Children are paused before the two entries handed to the visual-alerts rows are
                // reset; no other entry is reset.
                it.onPause()
            }
        visualAlertsInBackground.reset()
        systemNotificationsSetting.reset()
    }

    override fun unregisterAnalytics() {
        super.unregisterAnalytics()
        items.value?.forEach{ it.unregisterAnalytics() }
    }

    init {
        // Remember the plugin once it becomes available; it decides whether the new conversations section is shown
        UnattendedPlugin.runWhenAttached { property ->
            settings = property
        }
        // This local list shadows the items property, hence this.items when it is published below.
        val items = mutableListOf<SettingsViewModel<SettingsEnvironment>>()
        items.add(AlertsVolumeViewModel(environment))

        // Headers take a string key; each section is a header followed by its rows.
        items.add(HeaderViewModel(environment, OTPTIONS_PTT_ALERTS_TITLE))
        // Each SoundSettingsItem takes a key, the enabled entry, a second entry or null, the file
        // entry and a preview lambda that calls the client's file getter again when run and plays
        // nothing if there is no alert player.
        items.add(SoundSettingViewModel(environment, SoundSettingsItem("alert_cts", ctsAlertEnabled, ctsAlertOption, environment.client.getFileCTS(), { environment.getAlertPlayer()?.playAlertFile(environment.client.getFileCTS()) }), launchDetailView, false))
        items.add(SoundSettingViewModel(environment, SoundSettingsItem("alert_pttup", pttUpAlertEnabled, null, environment.client.getFilePttUp(), { environment.getAlertPlayer()?.playAlertFile(environment.client.getFilePttUp()) }), launchDetailView, false))
        items.add(SoundSettingViewModel(environment, SoundSettingsItem("alert_incoming", incomingAlertEnabled, incomingAlertOption, environment.client.getFileIncoming(), { environment.getAlertPlayer()?.playAlertFile(environment.client.getFileIncoming()) }), launchDetailView, false))
        items.add(SoundSettingViewModel(environment, SoundSettingsItem("alert_incoming_over", incomingOverAlertEnabled, null, environment.client.getFileIncomingOver(), { environment.getAlertPlayer()?.playAlertFile(environment.client.getFileIncomingOver()) }), launchDetailView, false))
        // The final flag is true only for the last sound row of each section: this one, the
        // alert-message row and the connection-restored row.
        items.add(SoundSettingViewModel(environment, SoundSettingsItem("alert_pttup_offline", pttUpOfflineAlertEnabled, null, environment.client.getFilePttUpOffline(), { environment.getAlertPlayer()?.playAlertFile(environment.client.getFilePttUpOffline()) }), launchDetailView, true))

        items.add(HeaderViewModel(environment, OTPTIONS_CHAT_ALERTS_TITLE))
        items.add(SoundSettingViewModel(environment, SoundSettingsItem("options_chat_message", chatMessageAlertEnabled, chatMessageOption, environment.client.getFileUserTextMessage(), { environment.getAlertPlayer()?.playAlertFile(environment.client.getFileUserTextMessage()) }), launchDetailView, false))
        items.add(SoundSettingViewModel(environment, SoundSettingsItem("options_alert_message", alertMessageEnabled, null, environment.client.getFileCallAlert(), { environment.getAlertPlayer()?.playAlertFile(environment.client.getFileCallAlert()) }), launchDetailView, true))

        items.add(HeaderViewModel(environment, OTPTIONS_OTHER_ALERTS_TITLE))
        items.add(SoundSettingViewModel(environment, SoundSettingsItem("alert_default_contact", defaultContactAlertEnabled, null, environment.client.getFileDefaultContactSelected(), { environment.getAlertPlayer()?.playAlertFile(environment.client.getFileDefaultContactSelected()) }), launchDetailView, false))
        items.add(SoundSettingViewModel(environment, SoundSettingsItem("alert_error", errorAlertEnabled, null, environment.client.getFileError(), { environment.getAlertPlayer()?.playAlertFile(environment.client.getFileError()) }), launchDetailView, false))
        items.add(SoundSettingViewModel(environment, SoundSettingsItem("alert_connection_lost", connectionLostAlertEnabled, null, environment.client.getFileConnectionLost(), { environment.getAlertPlayer()?.playAlertFile(environment.client.getFileConnectionLost()) }), launchDetailView, false))
        items.add(SoundSettingViewModel(environment, SoundSettingsItem("alert_connection_restored", connectionRestoredAlertEnabled, null, environment.client.getFileConnectionRestored(), { environment.getAlertPlayer()?.playAlertFile(environment.client.getFileConnectionRestored()) }), launchDetailView, true))

        // Checked once during construction: if settings is still null or not enabled here, the
        // whole new-conversation section is left out and is not added later.
        if (settings?.isEnabled == true) {
            items.add(HeaderViewModel(environment, NEW_CONVERSATIONS_ALERT_TITLE))
            // This toggle edits the same enable entry that the sound row and vibration choice
            // below are bound to.
            items.add(NotificationToggleViewModel(environment, environment.client.getEnableNewConversationNotifications(), NEW_CONVERSATION_ENABLE_STRING))

            val itemViewModel = SoundSettingViewModel(environment, SoundSettingsItem("alert_new_conversations", newConversationsAlertEnabled, null, environment.client.getFileNewConversationAlert(), { environment.getAlertPlayer()?.playAlertFile(environment.client.getFileNewConversationAlert()) }), launchDetailView, false)
            itemViewModel.bindEnabledEntry(environment.client.getEnableNewConversationNotifications())
            items.add(itemViewModel)

            // The callback converts its argument with AlertType.fromValue before applying the
            // alert mode through the alert player, and is skipped when there is no player.
            val choiceViewModel = ChoiceSettingViewModel(environment, VIBRATION_OPTIONS, environment.client.getNewConversationVibration(), NEW_CONVERSATION_VIBRATION) {
                environment.getAlertPlayer()?.applyAlertMode(ActionSink.AlertType.fromValue(it))
            }
            choiceViewModel.bindEnabledEntry(environment.client.getEnableNewConversationNotifications())
            items.add(choiceViewModel)
        }

        // The visual-alerts section always comes last, after the optional new-conversation
        // section, and ends with a choice that has no callback.
        items.addAll(listOf(
            HeaderViewModel(environment, VISUAL_ALERTS_TITLE),
            NotificationToggleViewModel(environment, visualAlertsInBackground, VISUAL_ALERTS_IN_BACKGROUND_STRING),
            ChoiceSettingViewModel(environment, SYSTEM_NOTIFICATION_OPTIONS, systemNotificationsSetting, SYSTEM_NOTIFICATION_TITLE, null)
        ))
        // Published only after the list is complete, so observers never see a partial screen.
        this.items.value = items
        // Sets the title; loadData is not called here.
        getClient()
    }

    companion object {
        private const val SETTINGS_TITLE = "options_alerts"
        private const val OTPTIONS_PTT_ALERTS_TITLE = "options_ptt_alerts_title"
        private const val OTPTIONS_CHAT_ALERTS_TITLE = "options_chat_alerts_title"
        private const val OTPTIONS_OTHER_ALERTS_TITLE = "options_other_alerts_title"
        private const val VISUAL_ALERTS_TITLE = "visual_alerts_title"
        private const val VISUAL_ALERTS_IN_BACKGROUND_STRING = "visual_alerts_in_background"
        private const val SYSTEM_NOTIFICATION_TITLE = "system_notifications_title"
        /**
         * Each pair maps a stored string value to its label's string key.
         */
        private val SYSTEM_NOTIFICATION_OPTIONS = arrayOf("all" to "system_notifications_all", "users" to "system_notifications_users", "none" to "system_notifications_none")
        private const val NEW_CONVERSATIONS_ALERT_TITLE = "new_conversations_alerts_title"
        private const val NEW_CONVERSATION_ENABLE_STRING = "new_conversations_enable_setting"
        private const val NEW_CONVERSATION_VIBRATION = "new_conversations_vibration"
        /**
         * Same shape as above but with integer values; -1 pairs with the none label.
         */
        private val VIBRATION_OPTIONS = arrayOf(1 to "new_conversations_vibration_short", 2 to "new_conversations_vibration_rapid", 3 to "new_conversations_vibration_staccato", -1 to "new_conversations_vibration_none")
    }
}
