/*
 * Backs one sound-file row: it shows the file's name and an error text chosen from its error, lets
 * the file be selected, and runs a two-step delete through the deleting flag. init calls
 * getClient, which clears deleting, copies the option's isSelected into enabled and then runs
 * loadData.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.MutableLiveData
import com.seldezo.ui.settingsmodel.SettingsEnvironment
import com.seldezo.ui.settingsmodel.SettingsViewModel

class FileItemViewModel(
    environment: SettingsEnvironment,
    val fileInfo: SoundFileStore.Info,
    private val setting: SoundOption,
    lastItem: Boolean
) : SettingsViewModel<SettingsEnvironment>(environment, false) {

    val fileName = fileInfo.name
    private val deleteEnabled = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()
    // True for every item except the last one in the list
    val lastItem = !lastItem
    val deleting = MutableLiveData<Boolean>()
    val deleteText: String = getString("button_delete")

    val enabled: MutableLiveData<Boolean>
        get() = deleteEnabled

    override fun loadData() {
        // Only TOO_LARGE and INVALID have messages. Any other value, or no error, clears the message.
        val error = when(fileInfo.error) {
            SoundFileStore.SoundFileError.TOO_LARGE -> getString("options_alert_error_size")
            SoundFileStore.SoundFileError.INVALID -> getString("options_alert_error_format")
            else -> null
        }
        setIfChanged(errorMessage, error)
    }

    fun select() {
        // Rows whose file has any error can't be selected.
        if (fileInfo.error != null){
            return
        }

        setting.select(environment.getAlertPlayer())
    }

    fun confirmDelete() {
        // Clears the flag first; the delete is skipped when notification settings are null.
        setIfChanged(deleting, false)
        environment.notificationSettings?.deleteFile(fileInfo.filePath)
    }

    fun beginDelete(): Boolean {
        // Only raises the confirmation flag and always returns true.
        deleting.value = true
        return true
    }

    override fun getClient() {
        setIfChanged(deleting, false)
        setIfChanged(deleteEnabled, setting.isSelected)
        loadData()
    }

    override fun equals(other: Any?): Boolean {
        // Rows are equal when their file info is equal, whatever their option or position;
        // hashCode follows the same rule.
        return other is FileItemViewModel && fileInfo == other.fileInfo
    }

    override fun hashCode(): Int {
        return fileInfo.hashCode()
    }

    init {
        getClient()
    }
}
