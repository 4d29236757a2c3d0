package com.seldezo.platform

import app.history.HistoryPlayer
import settings.SettingValue
import settings.SettingsSnapshot
import com.seldezo.client.core.ValueHolder
import com.seldezo.core.bluetooth.Transport
import org.json.JSONArray

/**
 * Built-in default for every known setting, served through SettingsSnapshot. All instances read
 * the same companion map, so every instance returns identical values and the very same holder
 * objects.
 */
class SettingsDefaults : SettingsSnapshot {
    /**
     * Builds a fresh HashSet on each read, so callers may add or remove names without touching the
     * defaults. Its iteration order is not the order of the entries below.
     */
    override fun getNames(): Iterable<String> = HashSet(values.keys)

    /**
     * Lookup is exact and case-sensitive ("theme" matches, "Theme" does not). Any unlisted key
     * gives null rather than a fallback. The stored holder itself is returned, not a copy.
     */
    override fun getValue(key: String): SettingValue<*>? = values[key]

    /**
     * Built once, when the companion is first used. That first use also loads Transport and
     * HistoryPlayer, because two defaults are computed from them.
     */
    companion object {
        /**
         * Each key maps to one default whose runtime type comes from its literal: SettingValue(2)
         * holds an Int and SettingValue("background") holds a String, so readers must ask for that
         * type. hashMapOf keeps the last pair for a repeated key, so re-adding an existing name
         * silently replaces the earlier default instead of failing. ValueHolder entries compile
         * only because ValueHolder is assignable to SettingValue<*>, and getValue returns both
         * kinds the same way. Some entries hold null, so a present key does not guarantee a
         * non-null value. The JSONArray for "pttButtons" is one instance created here and handed
         * out by every getValue call, so changing it changes the default for all readers. Several
         * sound keys point to the same file path, so replacing that file changes every sound that
         * uses it.
         */
        private val values: HashMap<String, SettingValue<*>> = hashMapOf<String, SettingValue<*>>(
            "enableNoiseSuppression" to SettingValue(false),
            "playbackAutomaticGainEnabled" to SettingValue(false),
            "recordingAutomaticGainEnabled" to SettingValue(false),
            "PresetupEnabled" to SettingValue(true),
            "AsynchronousEnabled" to SettingValue(true),
            "autoBusy" to SettingValue(true),
            "autoAvailable" to SettingValue(true),
            "useOnlyTcpWiFi" to SettingValue(false),
            "useOnlyTcp" to SettingValue(false),
            "alwaysOn" to SettingValue(true),
            "enableTls" to SettingValue(true),
            "notificationIncoming" to SettingValue(false),
            "systemNotifications" to SettingValue(""),
            "audioCTS" to SettingValue(true),
            "audioPttUp" to SettingValue(false),
            "audioPttUpOffline" to SettingValue(true),
            "audioEmergencyOutgoingCountdown" to SettingValue(true),
            "audioIncomingMessage" to SettingValue(false),
            "audioIncomingOver" to SettingValue(false),
            "audioCallAlert" to SettingValue(true),
            "audioChannelAlert" to SettingValue(true),
            "audioEmergencyIncoming" to SettingValue(true),
            "newConversationAlertSound" to SettingValue(true),
            "audioDefaultContactSelected" to SettingValue(true),
            "audioConnectionLost" to SettingValue(false),
            "audioConnectionRestored" to SettingValue(false),
            "audioError" to SettingValue(true),
            "autostart" to SettingValue(true),
            "showOnIncoming" to SettingValue(false),
            "showOnIncomingDisplayOn" to SettingValue(false),
            "saveCameraPhotos" to SettingValue(false),
            "useSystemCamera" to SettingValue(false),
            "enablePush" to SettingValue(true),
            "startOnAudioPush" to SettingValue(true),
            "setVoiceVolume" to SettingValue(false),
            "backgroundRemoteControl" to SettingValue(true),
            "disableAnalytics" to SettingValue(false),
            "onDemandAudioMode" to SettingValue(false),
            "pttScreenKeyToggle" to SettingValue(false),
            "pttKeyToggle" to SettingValue(false),
            "voxEnabled" to SettingValue(false),
            "enableIPQoS" to ValueHolder(false),
            "disablePerUserVolume" to ValueHolder(false),
            "disableContactMute" to ValueHolder(false),
            "notifyAboutUnansweredMessages" to ValueHolder(false),
            "offline" to ValueHolder(false),
            "firstRun" to ValueHolder(true),
            "alwaysShowContacts" to ValueHolder(false),
            "autoConnectChannels" to ValueHolder(true),
            "userWantsBluetooth" to ValueHolder(false),
            "historyAutoAdvance" to ValueHolder(true),
            "serverHistory" to ValueHolder(false),
            "profileImagesEnabled" to ValueHolder(false),
            "autoRunNoteDisplayed" to ValueHolder(false),
            "batteryOptimizationShown" to ValueHolder(false),
            "drawOverlaysShown" to ValueHolder(false),
            "ignoreSonimPttButton" to ValueHolder(false),
            "StatusLockdown" to SettingValue(false),
            "sortChannelsByStatus" to SettingValue(false),
            "allowMessagesPlaybackDuringPhoneCall" to ValueHolder(false),
            "geotracking" to ValueHolder(false),
            "geotrackingRequirePower" to ValueHolder(false),
            "geotrackingReduceAccuracy" to ValueHolder(false),
            "geotrackingKeepAliveOnly" to ValueHolder(false),
            "adHocConversations" to ValueHolder(false),
            "forceComplexPasswords" to ValueHolder(false),
            "passwordsNonAlphaNumeric" to ValueHolder(false),
            "passwordsNumber" to ValueHolder(false),
            "passwordsUpperAndLowerCaseLetters" to ValueHolder(false),
            "incomingChatMessage" to SettingValue(true),
            "incomingAlertMessage" to SettingValue(true),
            "incomingChatMessageVibrate" to SettingValue(true),
            "vibrateCTS" to SettingValue(true),
            "vibrateIncoming" to SettingValue(false),
            "audioLevelMeters" to ValueHolder(true),
            "expandedNotification" to ValueHolder(true),
            "recordHighQualityBluetooth" to ValueHolder(true),
            "recordWorkaround" to ValueHolder(false),
            "disableLockScreen" to ValueHolder(true),
            "allowImageMessage" to ValueHolder(true),
            "allowTextMessage" to ValueHolder(true),
            "allowCallAlertMessage" to ValueHolder(true),
            "enableSendLocation" to ValueHolder(true),
            "restrictCreateAccounts" to ValueHolder(false),
            "restrictContactRequests" to ValueHolder(false),
            "restrictAddChannels" to ValueHolder(false),
            "restrictAddContacts" to ValueHolder(false),
            "contactImages" to ValueHolder(true),
            "channelUsersImages" to ValueHolder(true),
            "ProtectHistory" to ValueHolder(false),
            "emergencyButtonRequireConfirmation" to ValueHolder(false),
            "foregroundOnPtt" to ValueHolder(true),
            "removeAccountOnExit" to ValueHolder(false),
            "mdmMessageRestrictionActive" to ValueHolder(false),
            "ainaPttSpp" to SettingValue(true),
            "enableSharedDeviceAccounts" to ValueHolder(false),
            "requirePhotoToStartShift" to ValueHolder(false),
            "groupContactsByPosition" to ValueHolder(false),
            "requireNameToStartShift" to ValueHolder(true),
            "endShiftOnAppExit" to ValueHolder(false),
            "endShiftOnDeviceCharging" to ValueHolder(false),
            "enableNewConversationNotifications" to SettingValue(true),
            "allowNonDispatchUsersToEndDispatchCall" to SettingValue(false),
            "language" to SettingValue(""),
            "activateIncoming" to SettingValue("background"),
            "did" to ValueHolder(null),
            "masterApp" to ValueHolder(null),
            "masterPackage" to ValueHolder(null),
            "userWantsWearable" to ValueHolder(""),
            "installDay" to ValueHolder(""),
            "fcmToken" to ValueHolder(""),
            "gcmId" to ValueHolder(null),
            "fileEmergencyIncoming" to ValueHolder("snd/emergency_incoming.wav"),
            "fileEmergencyOutgoingCountdownStart" to ValueHolder("snd/emergency_outgoing_start.wav"),
            "fileEmergencyOutgoingCountdownMiddle" to ValueHolder("snd/emergency_outgoing_middle.wav"),
            "fileEmergencyOutgoingCountdownEnd" to ValueHolder("snd/emergency_outgoing_end.wav"),
            "fileDispatchCallAcceptedAlert" to ValueHolder("snd/call_received.wav"),
            "fileDispatchCallEndedAlert" to ValueHolder("snd/call_ended.wav"),
            "fileDispatchCallReceivedAlert" to ValueHolder("snd/call_accepted.wav"),
            "fileDispatchBroadcastAlert" to ValueHolder("snd/channel_alert.wav"),
            "fileCTS" to ValueHolder("snd/outgoing.wav"),
            "filePttUp" to ValueHolder("snd/pttup.wav"),
            "filePttUpOffline" to ValueHolder("snd/pttup_offline.wav"),
            "fileIncoming" to ValueHolder("snd/incoming.wav"),
            "fileIncomingOver" to ValueHolder("snd/over.wav"),
            "fileIncomingBusy" to ValueHolder("snd/image.wav"),
            "fileCallAlert" to ValueHolder("snd/alert.wav"),
            "fileChannelAlert" to ValueHolder("snd/alert.wav"),
            "fileUserTextMessage" to ValueHolder("snd/image.wav"),
            "fileChannelTextMessage" to ValueHolder("snd/image.wav"),
            "fileImage" to ValueHolder("snd/image.wav"),
            "fileLocation" to ValueHolder("snd/image.wav"),
            "fileNewConversationAlert" to ValueHolder("snd/incoming.wav"),
            "fileAdhoc" to ValueHolder("snd/image.wav"),
            "fileDefaultContactSelected" to ValueHolder("snd/default_contact_selected.wav"),
            "fileConnectionLost" to ValueHolder("snd/connection_lost.wav"),
            "fileConnectionRestored" to ValueHolder("snd/connection_found.wav"),
            "fileError" to ValueHolder("snd/error.wav"),
            "newConversationVibration" to SettingValue(2),
            "PlaybackAmplifierGain" to SettingValue(0),
            "legacyBt" to SettingValue(Transport.Mode.toCode(Transport.Mode.AUTO)),
            "snkaInterval" to SettingValue(230),
            "snkaIntervalWiFi" to SettingValue(230),
            "rlkaInterval" to SettingValue(30),
            "rlkaIntervalWiFi" to SettingValue(30),
            "alertsVolume" to SettingValue(50),
            "RecordAmplifierGain" to SettingValue(0),
            "historyRetention" to SettingValue(-2),
            "historyVoiceSize" to SettingValue(256),
            "historyImageSize" to SettingValue(1000),
            "historyAlertSize" to SettingValue(10000),
            "historyAdminSize" to SettingValue(5000),
            "historyLocationSize" to SettingValue(10000),
            "historyTextMessageSize" to SettingValue(10000),
            "historyEmergencySize" to SettingValue(1000),
            "theme" to SettingValue(0),
            "fixed_orientation" to SettingValue(-1),
            "fontBoost" to SettingValue(0),
            "enableFavorites" to SettingValue(true),
            "enableOverlays" to SettingValue(false),
            "voiceVolume" to SettingValue(100),
            "voxSensitivity" to SettingValue(1),
            "voxActivationTime" to SettingValue(100),
            "voxDectivationTime" to SettingValue(100),
            "voxVoiceTailoring" to SettingValue(2),
            "pttKey" to ValueHolder(-1),
            "headsetMode" to ValueHolder(-1),
            "historyPlaybackSpeed" to SettingValue(HistoryPlayer.PlaybackSpeed.SPEED_1.index),
            "MaxAlertRepeats" to ValueHolder(0),
            "callAlertRepeatInterval" to ValueHolder(60),
            "MaxChannelAlertRepeats" to ValueHolder(1),
            "channelAlertRepeatInterval" to ValueHolder(60),
            "clientListeningPort" to ValueHolder(0),
            "offlineUserImages" to ValueHolder(100),
            "offlineUserVoices" to ValueHolder(100),
            "offlineUserAlerts" to ValueHolder(100),
            "offlineUserTexts" to ValueHolder(100),
            "offlineChannelImages" to ValueHolder(0),
            "offlineChannelTexts" to ValueHolder(100),
            "offlineLocations" to ValueHolder(100),
            "jitterBufferSize" to ValueHolder(800),
            "BufferThreshold" to ValueHolder(96),
            "amrBitrate" to ValueHolder(12200),
            "amrFramesPerPacket" to ValueHolder(10),
            "opusBitrate" to ValueHolder(-1),
            "opusFrameSize" to ValueHolder(60),
            "opusFramesPerPacket" to ValueHolder(0),
            "opusSampleRate" to ValueHolder(0),
            "HideOnInactivity" to ValueHolder(0),
            "geotrackingMinBatteryLevel" to ValueHolder(0),
            "geotrackingReportInterval" to ValueHolder(10),
            "debugLevel" to ValueHolder(0),
            "passwordsMinLength" to ValueHolder(8),
            "maxVoiceMessageDuration" to ValueHolder(0),
            "reselectDefaultContact" to ValueHolder(20000),
            "timeoutBetweenConversations" to ValueHolder(2),
            "shiftTimeoutSeconds" to ValueHolder(1800),
            "allowUsersToInviteCoworkers" to ValueHolder(false),
            "pttButtons" to ValueHolder(JSONArray())
        )
    }
}
