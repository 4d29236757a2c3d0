/*
 * Exposes settings through a SettingsStorage, a snapshot view, JSON load, merge and export,
 * by-name typed getters and setters, and many typed SettingEntry accessors. The by-name calls take
 * only an entry name, while SettingsStorage's getters also need a default and a ValueSource. Each
 * accessor returns a SettingEntry whose value, localValue, serverValue and defaultValue share the
 * declared type and whose observers can be added or removed. Most accessors are get-prefixed
 * functions, and a few are declared as properties.
 */
package settings

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Catalog of setting entries, with access to stored values by entry name.
 */
interface SettingsCatalog {
    /**
     * The SettingsStorage this catalog exposes; unlike the catalog's by-name getters, its getters
     * take an explicit default and ValueSource.
     */
    val storage: SettingsStorage
    /**
     * Callers must null-check twice: the holder returned by getValue, and the holder's value,
     * since either may be null.
     */
    fun getSnapshot(): SettingsSnapshot
    /**
     * loadJson and mergeJson both take a JSONObject, the same type toJson returns.
     */
    fun loadJson(json: JSONObject)
    fun mergeJson(json: JSONObject)
    @Throws(JSONException::class)
    fun toJson(): JSONObject
    /**
     * Returns a String and, unlike toJson, declares no JSONException.
     */
    fun dump(): String
    /**
     * Looks up a String entry by a key chosen at run time, unlike the named accessors below, which
     * take no key.
     */
    fun getStringEntry(key: String): SettingEntry<String>
    fun clearEntry(entryName: String)
    /**
     * The by-name getters take no default or ValueSource, so which source they read and what they
     * return when nothing is stored is left to the implementation.
     */
    fun getBooleanValue(entryName: String): Boolean
    fun getIntValue(entryName: String): Int
    /**
     * getLongValue and getJsonArrayValue have no typed accessors below, which are all Boolean, Int
     * or String entries.
     */
    fun getLongValue(entryName: String): Long
    /**
     * Only the String and JSONArray getters are nullable; the Boolean, Int and Long getters always
     * return a value.
     */
    fun getStringValue(entryName: String): String?
    fun getJsonArrayValue(entryName: String): JSONArray?
    fun setBooleanValue(entryName: String, value: Boolean)
    fun setIntValue(entryName: String, value: Int)
    fun setLongValue(entryName: String, value: Long)
    /**
     * As with the getters, only the String and JSONArray setters accept null.
     */
    fun setStringValue(entryName: String, value: String?)
    fun setJsonArrayValue(entryName: String, value: JSONArray?)

    /** Tests whether a settings entry is set to anything. */
    fun isSet(entryName: String): Boolean
    /**
     * Each accessor from here returns a SettingEntry: read value for the current value, localValue
     * or serverValue for one source, and isLocal or isSynced to test which exist.
     */
    fun getNetworkUseSharing(): SettingEntry<Boolean>
    fun getWebClientBanAccount(): SettingEntry<Boolean>
    fun getComplianceHotline(): SettingEntry<String>
    fun getWebClientIdleTimeout(): SettingEntry<Int>
    fun getNetworkCertValidation(): SettingEntry<Boolean>
    /**
     * Typed String rather than Boolean, so its value is text.
     */
    fun getResetOnWifiConnect(): SettingEntry<String>
    fun getSyncIdleEnabled(): SettingEntry<Boolean>
    fun getSmsMonitorVoiceVolumePercent(): SettingEntry<Int>
    fun getDisplayHelp(): SettingEntry<Boolean>
    fun getLastTextChannelNames(): SettingEntry<String>
    /**
     * Typed Boolean, like getLastTextUserAccount, getLastTextChannelAccount and
     * getLastChannelAccount; numeric account IDs are separate Int entries such as
     * getLastAccountId.
     */
    fun getLastUserAccount(): SettingEntry<Boolean>
    fun getWebClientShowCallAlert(): SettingEntry<Boolean>
    /**
     * Typed String, while getWebClientHighlightHotkey and getWebClientHighlightMine are Boolean.
     */
    fun getWebClientHighlightSpeaking(): SettingEntry<String>
    fun getSmsMonitorTxtEnabled(): SettingEntry<Boolean>
    fun getHotwordWindowTime(): SettingEntry<Int>
    fun getWebClientEnabled(): SettingEntry<Boolean>
    fun getSmsMonitorEnabled(): SettingEntry<Boolean>
    fun getEnableVehicleDock(): SettingEntry<Boolean>
    fun getLanguage(): SettingEntry<String>
    fun getSharedChannelsToken(): SettingEntry<String>
    fun getLastChannels(): SettingEntry<String>
    fun getAutoSignOnFlag(): SettingEntry<Boolean>
    fun getAccountName(): SettingEntry<String>
    fun getSpeakRecent(): SettingEntry<Boolean>
    fun getLastUserChannels(): SettingEntry<String>
    fun getLastTextUserNames(): SettingEntry<String>
    fun getRoutingModelsCheckIntervalMinutes(): SettingEntry<Int>
    fun getVehicleSupportOnlyWhenCharging(): SettingEntry<Boolean>
    /**
     * The VehicleSupportAce entries mix types: headlight intensity is Int, default channel name
     * and notification sound are String, and the rest are Boolean.
     */
    fun getVehicleSupportAceAutoPttEnabled(): SettingEntry<Boolean>
    fun getVehicleSupportAceHeadlightIntensity(): SettingEntry<Int>
    fun getVehicleSupportAceSkipDefaultAppEnabled(): SettingEntry<Boolean>
    fun getVehicleSupportAceAutoAcceptNotifications(): SettingEntry<Boolean>
    fun getVehicleSupportAceOpenAppOnPttPress(): SettingEntry<Boolean>
    fun getVehicleSupportAceDefaultChannelName(): SettingEntry<String>
    fun getMigrateAccountsOnUpgrade(): SettingEntry<Boolean>
    fun getWebClientHighlightHotkey(): SettingEntry<Boolean>
    fun getUseGoogleServicesLocation(): SettingEntry<Boolean>
    fun getVehicleDockPrimaryApp(): SettingEntry<String>
    fun getLastTextUserAccount(): SettingEntry<Boolean>
    fun getLastTextChannelAccount(): SettingEntry<Boolean>
    /**
     * getDefaultStatus is a Boolean flag; the status text is the separate String entry
     * getDefaultStatusValue.
     */
    fun getDefaultStatus(): SettingEntry<Boolean>
    fun getDefaultStatusValue(): SettingEntry<String>
    /**
     * getAutoGainControlEnabled, getEnableAgc and getDisableAgc are three separate Boolean
     * entries; this interface does not relate their values.
     */
    fun getAutoGainControlEnabled(): SettingEntry<Boolean>
    fun getNetworkLoginRedirect(): SettingEntry<Int>
    fun getLocalAudioOutput(): SettingEntry<String>
    fun getHeadsetAudioOutput(): SettingEntry<String>
    fun getAppUpdaterErrorFields(): SettingEntry<String>
    fun getAutoLocation(): SettingEntry<Boolean>
    fun getLocalAudioInput(): SettingEntry<String>
    fun getCompliancePageUrl(): SettingEntry<String>
    /**
     * The Hotword entries are Int, except getHotwordEnabled and getHotwordCalibrationSamples,
     * which are Boolean.
     */
    fun getHotwordConfidence(): SettingEntry<Int>
    fun getLastAccountId(): SettingEntry<Int>
    fun getClearPriority(): SettingEntry<Boolean>
    fun getNetworkBandwidthTriggers(): SettingEntry<String>
    fun getSmsMonitorVoiceAlert(): SettingEntry<Boolean>
    fun getCopyMessages(): SettingEntry<Boolean>
    fun getWebClientShowTextAlert(): SettingEntry<Boolean>
    fun getLastTextInput(): SettingEntry<String>
    fun getActiveEntitlements(): SettingEntry<String>
    fun getExposeSpeakerButton(): SettingEntry<Boolean>
    fun getLastRadioTab(): SettingEntry<String>
    fun getConnectAutoReset(): SettingEntry<Boolean>
    fun getLegacyVoiceQuality(): SettingEntry<Int>
    fun getBuiltInAudioInput(): SettingEntry<String>
    fun getEnabledMicConfirmationDialog(): SettingEntry<Boolean>
    fun getShiftReminderInterval(): SettingEntry<Int>
    fun getUseSecretLocationRecipient(): SettingEntry<Boolean>
    fun getLocationEngine(): SettingEntry<Int>
    fun getAppUpdaterSkippedVersionName(): SettingEntry<String>
    /**
     * Typed String, so the level is stored as text rather than as a number.
     */
    fun getLogLevel(): SettingEntry<String>
    fun getImeiToken(): SettingEntry<String>
    /**
     * getLastTextUserId and getLastTextChannelId are Int, while the matching Names entries are
     * String.
     */
    fun getLastTextUserId(): SettingEntry<Int>
    fun getLastTextChannelId(): SettingEntry<Int>
    fun getPttKeyCode(): SettingEntry<Int>
    fun getLoggedAbsOutput(): SettingEntry<Boolean>
    fun getLastMessage(): SettingEntry<String>
    fun getDisableShowMapOnDisconnect(): SettingEntry<Boolean>
    fun getVehicleSupportAceNotificationSound(): SettingEntry<String>
    /**
     * The accept, output, alert and tone volumes are Int; only getSmsMonitorVoiceVolumePercent
     * names its unit.
     */
    fun getAcceptVolume(): SettingEntry<Int>
    fun getDisplayPttQuickPactButton(): SettingEntry<Boolean>
    fun getDisableAgc(): SettingEntry<Boolean>
    fun getAutoConnect(): SettingEntry<Boolean>
    fun getNetworkInitialRefresh(): SettingEntry<Int>
    fun getRoutingGroupCacheDurationMinutes(): SettingEntry<Int>
    fun getLoggedConnectionTimeout(): SettingEntry<Boolean>
    fun getEnableShiftReminders(): SettingEntry<Boolean>
    fun getLastUserAccountId(): SettingEntry<Int>
    fun getWebClientColorScheme(): SettingEntry<String>
    fun getRoutingGroupAuthTokenEnabled(): SettingEntry<Boolean>
    fun getAudioEffectsDisabled(): SettingEntry<Boolean>
    fun getDisplayName(): SettingEntry<String>
    fun getKeepScreenOn(): SettingEntry<Boolean>
    fun getTransportCellToWifiDurationMs(): SettingEntry<Int>
    fun getInstantMessageTtl(): SettingEntry<Int>
    fun getBootstrapMinimizeMobileData(): SettingEntry<Boolean>
    fun getRefreshAccount(): SettingEntry<Boolean>
    fun getLastChannelAccount(): SettingEntry<Boolean>
    fun getEnableTones(): SettingEntry<Boolean>
    fun getDiagSettingsRevNo(): SettingEntry<Int>
    fun getWebClientHighlightMine(): SettingEntry<Boolean>
    fun getLoggedP2p(): SettingEntry<Boolean>
    fun getRoutingGroup(): SettingEntry<String>
    fun getEnableImportPhoneContacts(): SettingEntry<Boolean>
    fun getWebClientAlertEnabled(): SettingEntry<Boolean>
    fun getCompliancePageEnable(): SettingEntry<Boolean>
    fun getAudioOutput(): SettingEntry<String>
    fun getAllowCellTransportCall(): SettingEntry<Boolean>
    fun getUseSecretLocationSender(): SettingEntry<Boolean>
    fun getUseOpenTelemetry(): SettingEntry<Boolean>
    fun getWebClientAdminActions(): SettingEntry<Boolean>
    fun getAccountSettings(): SettingEntry<String>
    fun getEnableAgc(): SettingEntry<Boolean>
    fun getDisplayMessageInputScreen(): SettingEntry<Boolean>
    fun getLastUser(): SettingEntry<Boolean>
    fun getShowScanBackgroundAccess(): SettingEntry<Boolean>
    fun getPercentOfAudioToLog(): SettingEntry<Int>
    fun getShowNotificationInBackground(): SettingEntry<Boolean>
    fun getHasEntitlementsToken(): SettingEntry<Boolean>
    fun getPlaySystemActivationSound(): SettingEntry<Boolean>
    fun getBluetoothSco(): SettingEntry<Boolean>
    fun getTransportWifiLongerTimeoutMs(): SettingEntry<Int>
    fun getNeedsMarshmallowPermissionWarning(): SettingEntry<Boolean>
    fun getAutoSignOnEnabled(): SettingEntry<Boolean>
    fun getOutputVolume(): SettingEntry<Int>
    fun getNetworkWifiPeriodicPings(): SettingEntry<Int>
    fun getSmsMonitorTextToSpeech(): SettingEntry<Boolean>
    fun getSaveLogsToFiles(): SettingEntry<Boolean>
    fun getTranslate(): SettingEntry<Boolean>
    fun getHotwordDuration(): SettingEntry<Int>
    fun getHotwordCalibrationSamples(): SettingEntry<Boolean>
    fun getUseLiveLocationDuration(): SettingEntry<Int>
    fun getHotwordCalibrationIndex(): SettingEntry<Int>
    fun getDisplaySwitchChannel(): SettingEntry<Boolean>
    fun getGpsLocation(): SettingEntry<Boolean>
    fun getSpeakRegions(): SettingEntry<Boolean>
    fun getAccountHasDispatchTemplates(): SettingEntry<Boolean>
    fun getNightModePlanDays(): SettingEntry<Int>
    fun getVehicleSupportCarModeAutomaticallyEnabled(): SettingEntry<Boolean>
    fun getAsideMessages(): SettingEntry<Boolean>
    fun getQuiet(): SettingEntry<Boolean>
    fun getShowConnectionStatusToast(): SettingEntry<Boolean>
    fun getShowCarModeNotifications(): SettingEntry<Boolean>
    fun getEnableDebugTopActivity(): SettingEntry<Boolean>
    /**
     * Typed Int rather than Boolean, so it can hold more than two states; getNightModePlanDays is
     * a separate Int entry.
     */
    fun getNightMode(): SettingEntry<Int>
    fun getSpeakDelayInGroups(): SettingEntry<Boolean>
    fun getAutonomousReconnect(): SettingEntry<Boolean>
    fun getNetworkAutoCloseInactiveSessions(): SettingEntry<Boolean>
    fun getHotwordEnabled(): SettingEntry<Boolean>
    fun getWebClientMaxHistory(): SettingEntry<Int>
    fun getVibrateAlways(): SettingEntry<Boolean>
    fun getShowCapitalRole(): SettingEntry<Boolean>
    fun getAllowVerboseLogging(): SettingEntry<Boolean>
    fun getKeepLockedUntilUnlocked(): SettingEntry<Boolean>
    fun getDomainAdmin(): SettingEntry<Boolean>
    fun getLoggedAbsInput(): SettingEntry<Boolean>
    fun getSmsMonitorShowVoAlert(): SettingEntry<Boolean>
    fun getExitDontAsk(): SettingEntry<Boolean>
    fun getUseVoiceTransmission(): SettingEntry<Boolean>
    /**
     * Typed Int rather than Boolean, so it can hold more than two states.
     */
    fun getHideOfflineContacts(): SettingEntry<Int>
    fun getLastDurationBeforeCellFallback(): SettingEntry<Int>
    fun getShowLocationIndicators(): SettingEntry<Boolean>
    fun getAutoInputLevel(): SettingEntry<Boolean>
    fun getNetworkKeepAlive(): SettingEntry<Int>
    fun getSmsMonitorTextAlert(): SettingEntry<Boolean>
    fun getEnableSendLogsByEmail(): SettingEntry<Boolean>
    fun getActivationShowInputLevel(): SettingEntry<Boolean>
    fun getVoiceActivation(): SettingEntry<Boolean>
    fun getAudioMode(): SettingEntry<Int>
    fun getAlertVolume(): SettingEntry<Int>
    fun getToneVolume(): SettingEntry<Int>
    fun getReconnectDelay(): SettingEntry<Int>
    fun getMessageHistoryDays(): SettingEntry<Int>
    fun getLocationUpdateInterval(): SettingEntry<Int>
    /**
     * A separate Int entry from the Seconds-suffixed timeout properties at the end; no unit is
     * given for it here.
     */
    fun getNetworkTimeout(): SettingEntry<Int>
    fun getAudioBufferSize(): SettingEntry<Int>
    fun getPlaybackDelay(): SettingEntry<Int>
    fun getMaxRecordingDuration(): SettingEntry<Int>
    fun getDispatchEnabled(): SettingEntry<Boolean>
    /**
     * Declared as a property, so Kotlin reads restoreShiftName and Java calls
     * getRestoreShiftName(); the SettingEntry contract is the same as for the get functions.
     */
    val restoreShiftName: SettingEntry<Boolean>
    fun getRecipientDisplayEnabled(): SettingEntry<Boolean>
    fun getRecipientGroupingEnabled(): SettingEntry<Boolean>
    fun getCameraSetting(): SettingEntry<Boolean>
    /**
     * showAddressBook, showChannelInvites and showContactRequests are also properties, each a
     * Boolean entry.
     */
    val showAddressBook: SettingEntry<Boolean>
    val showChannelInvites: SettingEntry<Boolean>
    val showContactRequests: SettingEntry<Boolean>
    /**
     * Has no get prefix, yet still returns a Boolean SettingEntry rather than the flag itself, so
     * read its value.
     */
    fun inviteAnyone(): SettingEntry<Boolean>
    fun getFcmToken(): SettingEntry<String>
    /** Sign in to the last account when the app starts (or a shift resets). */
    fun getAutoSignIn(): SettingEntry<Boolean>
    /** Server-app flag: when local and true, a PTT broadcast brings the app to the foreground. */
    fun getPttButtonForegroundSetting(): SettingEntry<Boolean>
    /** Network timeouts, in seconds. */
    val connectTimeoutSeconds: SettingEntry<Int>
    /**
     * Same Int SettingEntry type as connectTimeoutSeconds; compare getTransportWifiLongerTimeoutMs
     * and getTransportCellToWifiDurationMs, whose names give milliseconds.
     */
    val readTimeoutSeconds: SettingEntry<Int>
    val pingIntervalSeconds: SettingEntry<Int>
    val pingTimeoutSeconds: SettingEntry<Int>
}
