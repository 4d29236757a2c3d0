/*
 * Backs the history settings screen by turning four account setting entries and the environment's
 * storage state into LiveData fields for labels, option lists, selected indices and enabled flags.
 * refreshState recomputes the state-dependent fields, and it runs on resume, on stop, on every
 * entry change and on settings changes; loadData fills the localized texts. The select methods
 * record the chosen index and either commit the value or return false so the caller can ask for
 * confirmation. The pending index is then committed by a sync…FromIndex call, or reverted by the
 * matching sync…Index call when the dialog is dismissed.
 */
package com.seldezo.ui.settings.history

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import settings.SettingEntry
import settings.SettingEntryLogger
import com.seldezo.client.core.FixedValue
import com.seldezo.ui.settingsmodel.ScreenListener
import com.seldezo.ui.settingsmodel.SettingsViewModel
import java.text.NumberFormat

/**
 * The true argument passed to SettingsViewModel is forwarded as is.
 */
class SettingsHistoryModel(environment: HistoryEnvironment) : SettingsViewModel<HistoryEnvironment>(environment, true) {
    /**
     * While this entry is true, refreshState disables the retention, voice size, image count and
     * clear controls and sets historyDisabled to false.
     */
    private val historyEnabled: SettingEntry<Boolean>
    private val retentionDays: SettingEntry<Int>
    private val voiceSizeLimit: SettingEntry<Int>
    private val imageCountLimit: SettingEntry<Int>

    private val title = MutableLiveData<String>()
    private val state = MutableLiveData<StorageState>()
    private val available = MutableLiveData<Boolean>()
    private val unavailableMessage = MutableLiveData<String>()
    private val hasUnavailableMessage = MutableLiveData<Boolean>()
    private val permissionMessage = MutableLiveData<String>()
    private val hasPermissionMessage = MutableLiveData<Boolean>()
    private val permissionLink = MutableLiveData<String>()
    private val hasPermissionLink = MutableLiveData<Boolean>()
    private val autoDeleteLabel = MutableLiveData<String>()
    private val retentionDescription = MutableLiveData<String>()
    private val retentionOptions = MutableLiveData<List<String>>()
    private val retentionIndex = MutableLiveData<Int>()
    private val retentionVisible = MutableLiveData<Boolean>()
    private val retentionEnabled = MutableLiveData<Boolean>()
    private val retentionLabel = MutableLiveData<String>()
    private val retentionDetail = MutableLiveData<String>()
    private val voiceSizeTitle = MutableLiveData<String>()
    private val voiceSizeOptions = MutableLiveData<List<String>>()
    private val voiceSizeIndex = MutableLiveData<Int>()
    private val voiceSizeVisible = MutableLiveData<Boolean>()
    private val voiceSizeEnabled = MutableLiveData<Boolean>()
    private val imageCountTitle = MutableLiveData<String>()
    private val imageCountOptions = MutableLiveData<List<String>>()
    private val imageCountIndex = MutableLiveData<Int>()
    private val imageCountVisible = MutableLiveData<Boolean>()
    private val imageCountEnabled = MutableLiveData<Boolean>()
    private val clearTitle = MutableLiveData<String>()
    private val clearEnabled = MutableLiveData<Boolean>()
    private val historyDisabled = MutableLiveData<Boolean>()

    // Properties

    val titleLive: LiveData<String> = title
    val stateLive: LiveData<StorageState> = state
    val availableLive: LiveData<Boolean> = available
    val unavailableMessageLive: LiveData<String> = unavailableMessage
    val permissionMessageLive: LiveData<String> = permissionMessage
    val permissionLinkLive: LiveData<String> = permissionLink
    val autoDeleteLabelLive: LiveData<String> = autoDeleteLabel
    val retentionDescriptionLive: LiveData<String> = retentionDescription
    val retentionOptionsLive: LiveData<List<String>> = retentionOptions
    val retentionIndexLive: LiveData<Int> = retentionIndex
    val retentionVisibleLive: LiveData<Boolean> = retentionVisible
    val retentionEnabledLive: LiveData<Boolean> = retentionEnabled
    val retentionLabelLive: LiveData<String> = retentionLabel
    val retentionDetailLive: LiveData<String> = retentionDetail
    val voiceSizeTitleLive: LiveData<String> = voiceSizeTitle
    val voiceSizeOptionsLive: LiveData<List<String>> = voiceSizeOptions
    val voiceSizeIndexLive: LiveData<Int> = voiceSizeIndex
    val voiceSizeVisibleLive: LiveData<Boolean> = voiceSizeVisible
    val voiceSizeEnabledLive: LiveData<Boolean> = voiceSizeEnabled
    val imageCountTitleLive: LiveData<String> = imageCountTitle
    val imageCountOptionsLive: LiveData<List<String>> = imageCountOptions
    val imageCountIndexLive: LiveData<Int> = imageCountIndex
    val imageCountVisibleLive: LiveData<Boolean> = imageCountVisible
    val imageCountEnabledLive: LiveData<Boolean> = imageCountEnabled
    val clearTitleLive: LiveData<String> = clearTitle
    val clearEnabledLive: LiveData<Boolean> = clearEnabled
    val historyDisabledLive: LiveData<Boolean> = historyDisabled

    /**
     * The entries must be assigned before the first refreshState and loadData calls, because both
     * read them. Observers are attached only after that first pass.
     */
    init {
        // Initialization

        historyEnabled = environment.account?.protectHistorySetting() ?: FixedValue(false)
        retentionDays = environment.account?.statusSetting() ?: FixedValue(-2)
        voiceSizeLimit = environment.account?.historyVoiceSetting() ?: FixedValue(0)
        imageCountLimit = environment.account?.historyImageSetting() ?: FixedValue(0)

        // Storage state and permission messages are recomputed when the screen resumes and when it
        // stops. The other lifecycle events are ignored.
        environment.addEventListener(object : ScreenListener {
            override fun onCreate() {}
            override fun onStart() {}
            override fun onShown() {}
            override fun onResume() {
                refreshState()
            }
            override fun onHidden() {}
            override fun onStop() {
                refreshState()
            }
        })

        // The enforcer argument is ignored. Any settings change re-runs refreshState and loadData
        // through getClient.
        environment.addSettingsListener {
            getClient()
        }

        refreshState()
        loadData()

        // Bindings

        historyEnabled.addObserver(createObserver { refreshState() })
        // Each limit entry gets an analytics logger followed by a refresh observer. historyEnabled
        // only refreshes and is not logged.
        retentionDays.addObserver(SettingEntryLogger(environment.analytics, retentionDays))
        retentionDays.addObserver(createObserver { refreshState() })
        voiceSizeLimit.addObserver(SettingEntryLogger(environment.analytics, voiceSizeLimit))
        voiceSizeLimit.addObserver(createObserver { refreshState() })
        imageCountLimit.addObserver(SettingEntryLogger(environment.analytics, imageCountLimit))
        imageCountLimit.addObserver(createObserver { refreshState() })

        // Any change of the retention index, whether from the UI or from a sync call, is passed to
        // IntegerChangeHandler.
        observeLiveData(retentionIndexLive, IntegerChangeHandler(this))
    }

    // Internal state

    private fun refreshState() {
        val enabled = historyEnabled.value

        val state = environment.storageState
        val available = state == StorageState.AVAILABLE

        // A retention value of 0 disables the voice size, image count and clear controls. It does
        // not disable the retention control itself, whose enabled flag ignores showSettings.
        var showSettings = retentionDays.value != 0
        setIfChanged(this.state, state)
        setIfChanged(this.available, !available)

        // The when expressions are exhaustive over StorageState, so adding a state forces every
        // message mapping here to be extended.
        val unavailableMessage = when (state) {
            StorageState.AVAILABLE -> ""
            StorageState.NO_STORAGE_PERMISSION,
            StorageState.NO_STORAGE_PERMISSION_SILENT -> getString("details_history_error")
            StorageState.UNKNOWN_ERROR -> getString("details_history_unavailable")
        }
        setIfChanged(this.unavailableMessage, unavailableMessage)
        // The flag is computed from the LiveData's current value, not from the local string, so an
        // empty message yields false.
        val hasUnavailableMessage = !this.unavailableMessage.value.isNullOrEmpty()
        setIfChanged(this.hasUnavailableMessage, hasUnavailableMessage)

        val permissionMessage = when (state) {
            StorageState.NO_STORAGE_PERMISSION_SILENT,
            StorageState.NO_STORAGE_PERMISSION -> getString("details_history_unavailable_permission_description")
            StorageState.AVAILABLE,
            StorageState.UNKNOWN_ERROR -> ""
        }
        setIfChanged(this.permissionMessage, permissionMessage)
        val hasPermissionMessage = !this.permissionMessage.value.isNullOrEmpty()
        setIfChanged(this.hasPermissionMessage, hasPermissionMessage)

        val permissionLink = when (state) {
            StorageState.AVAILABLE -> ""
            StorageState.NO_STORAGE_PERMISSION -> getString("details_history_grant_permission_link")
            StorageState.NO_STORAGE_PERMISSION_SILENT -> getString("details_history_unavailable_permission_link")
            // For UNKNOWN_ERROR the link text reuses the same string key as the unavailable
            // message.
            StorageState.UNKNOWN_ERROR -> getString("details_history_unavailable")
        }
        setIfChanged(this.permissionLink, permissionLink)
        val hasPermissionLink = !this.permissionLink.value.isNullOrEmpty()
        setIfChanged(this.hasPermissionLink, hasPermissionLink)

        // The converter maps the stored retention value to its position in retentionChoices. A
        // value missing from the list gives -1.
        bindConfigWithConverter(retentionIndex, retentionVisible, retentionDays) { entry -> findRetentionIndex(entry.value) }
        // From here on, the dependent controls need both available storage and a nonzero
        // retention. For example, with NO_STORAGE_PERMISSION every control below is disabled.
        showSettings = showSettings && available
        // The retention control is enabled only with available storage, a non-local entry and
        // historyEnabled false.
        setIfChanged(retentionEnabled, available && !retentionDays.isLocal && !enabled)

        bindConfigWithConverter(voiceSizeIndex, voiceSizeVisible, voiceSizeLimit) { entry -> findVoiceSizeIndex(entry.value) }
        setIfChanged(voiceSizeEnabled, showSettings && !voiceSizeLimit.isLocal && !enabled)

        bindConfigWithConverter(imageCountIndex, imageCountVisible, imageCountLimit) { entry -> findImageCountIndex(entry.value) }
        setIfChanged(imageCountEnabled, showSettings && !imageCountLimit.isLocal && !enabled)

        // Clearing also requires environment.isHistoryAllowed. It does not look at any entry's
        // isLocal flag.
        setIfChanged(clearEnabled, showSettings && environment.isHistoryAllowed && !enabled)
        setIfChanged(historyDisabled, !enabled)
    }

    /**
     * A null or out-of-range index, such as the -1 that an unmatched value produces, or missing
     * strings, gives an empty description.
     */
    fun refreshRetentionDescription() {
        val index = retentionIndexLive.value
        val locale = environment.getStrings()
        val description = if (locale != null && index != null && index >= 0 && index < retentionChoices.size) {
            retentionChoices[index].getDescription(locale)
        } else {
            ""
        }
        setIfChanged(retentionDescription, description)
    }

    // Commands

    override fun registerAnalytics() {
        // After the base registration, state and texts are rebuilt just as in getClient.
        super.registerAnalytics()
        refreshState()
        loadData()
    }

    override fun getClient() {
        refreshState()
        loadData()
    }

    override fun loadData() {
        setIfChanged(title, getString("options_history"))

        setIfChanged(autoDeleteLabel, getString("history_automatically_delete"))
        // Labels keep the order of retentionChoices, so list positions match retentionIndex. A
        // missing Strings gives empty labels but keeps the list length.
        setIfChanged(retentionOptions, retentionChoices.map { environment.getStrings()?.let { l -> it.getLabel(l) } ?: "" })
        refreshRetentionDescription()

        setIfChanged(voiceSizeTitle, getString("options_history_voice_size_max"))
        val voiceSizeData = Array(voiceSizeChoices.size) {
            // Choices are stored in megabytes and turned into bytes for formatFileSize. For
            // example, 512 becomes 536870912.
            val v = voiceSizeChoices[it] * 1024L * 1024L
            getString("options_history_voice_size_item")
                .replace("%size%", environment.getStrings()?.formatFileSize(v, 0) ?: "", false)
        }
        setIfChanged(voiceSizeOptions, voiceSizeData.asList())

        setIfChanged(imageCountTitle, getString("options_history_image_count_max"))
        val imageCountData = Array(imageCountChoices.size) {
            // This uses the JVM default locale rather than the environment's Strings. For example,
            // 10000 prints as "10,000" under a US locale.
            val v = NumberFormat.getIntegerInstance().format(imageCountChoices[it])
            getString("options_history_image_count_item")
                .replace("%count%", v, false)
        }
        setIfChanged(imageCountOptions, imageCountData.asList())

        setIfChanged(clearTitle, getString("options_history_total_clear"))
    }

    override fun onCleared() {
        super.onCleared()
        // The environment is released first, then every setting entry is reset.
        environment.release()
        historyEnabled.reset()
        retentionDays.reset()
        voiceSizeLimit.reset()
        imageCountLimit.reset()
    }

    /**
     * The index is stored before the check, so the UI shows the choice even when this returns
     * false. False means the new count is below the stored image count (for example limit 500 with
     * 800 images) and leaves the limit unchanged. Without storageInfo the value is committed
     * directly. An out-of-range index commits the entry's default.
     */
    fun selectImageCount(index: Int): Boolean {
        val count = imageCountAt(index)
        imageCountIndex.value = index
        val info = environment.storageInfo
        if (info != null) {
            if (count < info.imageCount) {
                return false
            }
        }
        imageCountLimit.value = count
        return true
    }

    /**
     * An out-of-range index is treated as the Never option. Picking the current value returns true
     * and writes nothing.
     */
    fun selectRetention(index: Int): Boolean {
        retentionIndex.value = index
        val value = if (index >= 0 && index <= retentionChoices.lastIndex) retentionChoices[index] else NeverRetentionOption()

        if (value.value == retentionDays.value) {
            return true
        }

        if (value.value == -2 || value.value == -1) {
            retentionDays.value = value.value
            return true
        }

        // Immediate deletion, or a period that would remove existing history, needs confirmation
        if (value.value != 0 && environment.getRetentionEnforcer()?.isOlderThan(value.value) != true) {
            retentionDays.value = value.value
            return true
        }

        // A missing Strings or a null summary or detail gives an empty text.
        retentionLabel.value = environment.getStrings()?.let { value.getSummary(it) } ?: ""
        retentionDetail.value = environment.getStrings()?.let { value.getDetail(it) } ?: ""
        return false
    }

    /**
     * An out-of-range index falls back to the entry's default value. Unlike the image path, that
     * default is compared in megabytes too.
     */
    fun selectVoiceSize(index: Int): Boolean {
        val newValue = if (index >= 0 && index < voiceSizeChoices.size) {
            voiceSizeChoices[index]
        } else {
            voiceSizeLimit.defaultValue
        }

        voiceSizeIndex.value = index

        val info = environment.storageInfo
        if (info != null) {
            val bytesToMb = 1024L * 1024L
            // The megabyte choice is compared in bytes against the current store size. For
            // example, 64 MB is 67108864 bytes, so with 100000000 bytes already stored this
            // returns false and the limit stays unchanged.
            val newStorage = newValue.toLong() * bytesToMb
            if (newStorage < info.storeSize) {
                return false
            }
        }

        voiceSizeLimit.value = newValue
        return true
    }

    /**
     * Used when a confirmation dialog is dismissed. A stored value not among the choices yields
     * index -1.
     */
    fun syncImageCountIndex() {
        imageCountIndex.value = findImageCountIndex(imageCountLimit.value)
    }

    fun syncRetentionIndex() {
        retentionIndex.value = findRetentionIndex(retentionDays.value)
    }

    fun syncVoiceSizeIndex() {
        voiceSizeIndex.value = findVoiceSizeIndex(voiceSizeLimit.value)
    }

    fun clearHistory(onComplete: () -> Unit) {
        environment.clearAllHistory(onComplete)
    }

    /**
     * Commits the pending index after confirmation. If no index was ever set, the index is rebuilt
     * from the stored value instead.
     */
    fun syncImageCountFromIndex() {
        val index = imageCountIndex.value
        if (index == null) {
            syncImageCountIndex()
            return
        }

        imageCountLimit.value = imageCountAt(index)
    }

    fun syncRetentionFromIndex() {
        val index = retentionIndex.value
        if (index == null) {
            syncRetentionIndex()
            return
        }

        // An out-of-range index here commits the entry default. selectRetention uses the Never
        // option in that case instead.
        val value = if (index >= 0 && index < retentionChoices.size) retentionChoices[index].value else retentionDays.defaultValue
        retentionDays.value = value
    }

    // Helpers

    private fun imageCountAt(index: Int) =
        if (index >= 0 && index < imageCountChoices.size) imageCountChoices[index] else imageCountLimit.defaultValue

    private fun findImageCountIndex(count: Int?): Int {
        for (i in imageCountChoices.indices) {
            val c = imageCountChoices[i]
            if (count != null && c == count) {
                return i
            }
        }
        return -1
    }

    /**
     * Matches on each option's value and returns -1 when none matches.
     */
    private fun findRetentionIndex(days: Int) = retentionChoices.indexOfFirst { it.value == days }
    private fun findVoiceSizeIndex(size: Int?): Int {
        for (i in voiceSizeChoices.indices) {
            if (size != null && size == voiceSizeChoices[i]) {
                return i
            }
        }
        return -1
    }

    companion object {
        /**
         * List order defines retention indices and the order of the displayed labels. Reordering
         * it changes which index the UI stores for each value.
         */
        private val retentionChoices = listOf<HistoryOption>(
            NeverRetentionOption(),
            SignOutRetentionOption(),
            DaysRetentionOption(30),
            DaysRetentionOption(21),
            DaysRetentionOption(14),
            DaysRetentionOption(7),
            DaysRetentionOption(1),
            HoursRetentionOption(8),
            ImmediateRetentionOption()
        )

        /**
         * Sizes are in megabytes, largest first. Their positions match voiceSizeOptions.
         */
        private val voiceSizeChoices = arrayOf(1024, 512, 256, 128, 64, 32, 16)
        /**
         * Image counts, largest first. Their positions match imageCountOptions and the index used
         * by imageCountAt.
         */
        private val imageCountChoices = arrayOf(10000, 5000, 2000, 1000, 500, 100)
    }
}
