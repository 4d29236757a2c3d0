/*
 * Builds the list of alert sound choices for one string setting: an optional reset row, a header
 * with the sound files held by the file store plus a description row, then a header with the
 * catalog's standard sounds sorted by localized name. getClient rebuilds the whole list into
 * items. updateCustomEntry only inserts or removes the reset row at index 0 and reports that index
 * through selectedIndex or removedIndex. The setting's observer, the file store's change callback,
 * registerAnalytics and reloadSounds all lead back to one of these two paths, while a picked file
 * is handed to the file store for import.
 */
package com.seldezo.ui.settings.notifications

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import settings.SettingEntry
import settings.SettingRule
import settings.SettingsChangeLogger
import com.seldezo.ui.ListViews
import com.seldezo.ui.settingsmodel.SettingsEnvironment
import com.seldezo.ui.settingsmodel.SettingsEnvironmentImpl
import com.seldezo.ui.settingsmodel.SettingsViewModel

class SoundListViewModel(
    environment: SettingsEnvironment,
    localizationKey: String?,
    configEntryKey: String
) :
    SettingsViewModel<SettingsEnvironment>(environment, true),
    ListViews.FilePickCallback, SoundFileStore.FilesChangedListener
{
    val description = MutableLiveData<String?>()
    val items = MutableLiveData<MutableList<SettingsViewModel<out SettingsEnvironment>>>()
    val selectedIndex = MutableLiveData<Int>()
    val removedIndex = MutableLiveData<Int>()
    val errorText = MutableLiveData<String?>()

    // A null key falls back to an empty string, which is still passed to getString for the
    // description.
    private val localizationKey = localizationKey ?: ""
    // This is null when the client has no string entry for the key. Every use goes through safe
    // calls, so value and defaultValue then compare as null == null and no reset row is ever
    // shown.
    private val configEntry :SettingEntry<String>?
    private val customItems = arrayListOf<FileItemViewModel>()
    private val descriptionItem: CustomSoundItem
    private val entries: SettingsChangeLogger

    // The order here matters: configEntry, descriptionItem and customItems must all be set before
    // getClient builds the first list, because getClient reads all three.
    init {
        val e = (environment as SettingsEnvironmentImpl)
        configEntry = e.client.getStringEntry(configEntryKey)
        descriptionItem = CustomSoundItem(environment, "options_alert_description", this)

        customItems.addAll(createCustomItems())
        getClient()

        // On each change of the setting, every current row re-reads its own state, and then the
        // reset row is added or removed to match.
        configEntry?.addObserver(createObserver {
            items.value?.forEach {
               it.getClient()
            }
            updateCustomEntry()
        })

        updateCustomEntry()
        e.notificationSettings?.addFilesListener(this) // Before the entries' creation.

        // The rule runs when a value is logged, so it checks against the current customItems. A
        // path matching any imported file is reported as "custom", and a standard sound's value
        // passes through unchanged.
        entries = SettingsChangeLogger(e.analytics, listOf(SettingRule(configEntryKey) { value ->
            // Custom sound files are logged as "custom"
            return@SettingRule if (customItems.any { it.fileInfo.filePath == value }) {
                "custom"
            } else {
                value
            }
        }))
    }

    // Creates one row per file info and flags only the last one. For example, three infos give the
    // flags false, false and true. Without a file store the result is empty.
    private fun createCustomItems(): List<FileItemViewModel> {
        val infos = environment.notificationSettings?.getFileInfos() ?: return emptyList()
        val lastIndex = infos.size - 1

        val result = ArrayList<FileItemViewModel>(infos.size)
        infos.forEachIndexed { i: Int, info: SoundFileStore.Info ->
            result.add(FileItemViewModel(
                environment,
                info,
                SoundOption(info.name, info.filePath, configEntry),
                i == lastIndex
            ))
        }

        return result
    }

    // Patches the list in place instead of rebuilding it. While items is still null, the first
    // branch does nothing.
    private fun updateCustomEntry() {
        if (configEntry?.value != configEntry?.defaultValue) {
            val firstItem = items.value?.getOrNull(0)
            if (firstItem != null && firstItem !is ResetToDefaultItem) {
                items.value?.add(0, ResetToDefaultItem(environment, configEntry))
                selectedIndex.value = 0
            }
        } else {
            // After getClient, items always starts with either a reset row or the custom-sounds
            // header, so index 0 exists here.
            val firstItem = items.value?.get(0)
            if (firstItem is ResetToDefaultItem) {
                items.value?.removeAt(0)
                removedIndex.value = 0
            }
        }
    }

    // The list is rebuilt only when the new rows differ from the current ones under list equality,
    // which compares the elements pairwise with their own equals.
    private fun refreshCustomSounds() {
        val items = createCustomItems()
        if (items != customItems) {
            customItems.clear()
            customItems.addAll(items)

            getClient()
        }
    }

    // Refreshing on registration picks up files added or removed since the custom rows were last
    // built.
    override fun registerAnalytics() {
        super.registerAnalytics()

        refreshCustomSounds()
    }

    // This only refreshes the description text; the rows themselves come from getClient.
    override fun loadData() {
        setIfChanged(description, getString(localizationKey))
    }

    // This is the MIME filter for the file picker, accepting any audio type.
    override fun getType(): String = "audio/*"

    override fun getLabel(): CharSequence? = null

    // Removing the files listener here stops the store from calling refreshCustomSounds on a
    // cleared model.
    override fun onCleared() {
        super.onCleared()
        configEntry?.reset()

        environment.notificationSettings?.removeFilesListener(this)
    }

    override fun getAnalytics(): SettingsChangeLogger = entries

    // Builds a brand new list and replaces items in one assignment, unlike the in-place edits made
    // by updateCustomEntry. The row order is: optional reset row, custom header, file rows,
    // description row, standard header, standard rows.
    override fun getClient() {
        val standardItems = arrayListOf<SoundItemViewModel>()

        val freshItems = mutableListOf<SettingsViewModel<out SettingsEnvironment>>()
        if (configEntry?.value != configEntry?.defaultValue) {
            freshItems.add(ResetToDefaultItem(environment, configEntry))
        }

        freshItems.add(HeaderViewModel(environment, "options_alert_custom_sounds_title"))
        freshItems.addAll(customItems)
        freshItems.addAll(listOf(
            descriptionItem,
            HeaderViewModel(environment, "options_alert_standard_sounds_title")
        ))

        // Standard sounds sorted by their localized names
        val sortedStandardSounds = NotificationSoundCatalog.sounds.values.sortedWith(
            compareBy { sound: NotificationSound -> getString(sound.localizationKey) }
        )
        // Only the last standard sound gets a true last-item flag; for example, with five sounds
        // that is index 4.
        sortedStandardSounds.forEachIndexed { index: Int, sound: NotificationSound ->
            val option = SoundOption(sound.localizationKey, sound.fileName, configEntry)
            standardItems.add(SoundItemViewModel(environment, option, index == sortedStandardSounds.size - 1))
        }
        freshItems.addAll(standardItems)

        items.value = freshItems
        setIfChanged(description, getString(localizationKey))
    }

    // Retries whatever action the description row left pending, then re-reads the custom files.
    fun reloadSounds() {
        descriptionItem.retryPendingAction()
        refreshCustomSounds()
    }

    override fun onFailed() {
        errorText.value = getString("options_alert_error_browse")
    }

    override fun onFilesChanged() {
        refreshCustomSounds()
    }

    // Without a file store the picked uri is ignored. Otherwise the uri is passed on together with
    // the text looked up for the localization key.
    override fun onFileSelected(uri: Uri) {
        val fileStore = environment.notificationSettings ?: return
        fileStore.importSound(uri, getString(localizationKey))
    }
}
