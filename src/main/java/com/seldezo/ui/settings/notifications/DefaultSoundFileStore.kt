/*
 * Gives the whole process one shared SoundFileStore. Every call is passed straight to a single
 * NotificationSoundManager, which is built once, when the object is first used.
 */
package com.seldezo.ui.settings.notifications

import android.net.Uri
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.ConfigStore
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.AppStorage
import com.seldezo.platform.TaskScheduler

object DefaultSoundFileStore : SoundFileStore {

    override fun addFilesListener(filesChanged: SoundFileStore.FilesChangedListener) =
        fileManager.addFilesListener(filesChanged)

    override fun removeFilesListener(filesChanged: SoundFileStore.FilesChangedListener) =
        fileManager.removeFilesListener(filesChanged)

    override fun clearFiles() = fileManager.clearFiles()

    override fun setConfig(config: ConfigStore) = fileManager.setConfig(config)

    override fun importSound(uri: Uri?, forSoundName: String) =
        fileManager.importSound(uri, forSoundName)

    override fun getFileInfos(): List<SoundFileStore.Info> =
        fileManager.getFileInfos()

    override fun deleteFile(path: String) = fileManager.deleteFile(path)

    override fun getSoundFolder(): String = fileManager.getSoundFolder()

    private val fileManager: NotificationSoundManager


    /**
     * The manager gets the storage paths, a background runner, the UI runner and the app storage.
     * The forwarding methods above can only run after this block has finished, because the object
     * is fully initialized before its first call.
     */
    init {
        fileManager = NotificationSoundManager(
            Analytics.getStoragePaths(),
            TaskScheduler.get().backgroundRunner,
            AppGlobals.getUiRunner(),
            AppStorage.getInstance()
        )
    }
}
