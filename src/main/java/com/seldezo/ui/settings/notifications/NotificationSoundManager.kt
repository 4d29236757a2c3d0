package com.seldezo.ui.settings.notifications

import android.net.Uri
import android.provider.OpenableColumns
import app.device.TaskExecutor
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.StoragePaths
import com.seldezo.core.KeyValueStore
import com.seldezo.platform.AppGlobals
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the custom alert sound files in the app's sound folder: imports picked files, deletes
 * them, and lists them with a check of each one's size and format. File work runs on the
 * background runner; listeners hear of each change on the UI runner.
 */
class NotificationSoundManager(
    private val paths: StoragePaths,
    private val background: TaskExecutor,
    private val ui: TaskExecutor,
    @Suppress("UNUSED_PARAMETER") storage: KeyValueStore
) {
    private val listeners = CopyOnWriteArrayList<SoundFileStore.FilesChangedListener>()

    @Volatile
    private var infos: List<SoundFileStore.Info> = emptyList()

    fun addFilesListener(filesChanged: SoundFileStore.FilesChangedListener) {
        listeners.addIfAbsent(filesChanged)
    }

    fun removeFilesListener(filesChanged: SoundFileStore.FilesChangedListener) {
        listeners.remove(filesChanged)
    }

    fun getSoundFolder(): String = paths.getSubDirectory(FOLDER)

    /** The files found by the last scan. */
    fun getFileInfos(): List<SoundFileStore.Info> = infos

    /** The configuration is ready (or storage became readable): the folder is read again. */
    fun setConfig(config: ConfigStore) {
        background.submit { scan() }
    }

    fun clearFiles() {
        background.submit {
            folder().listFiles()?.forEach { it.delete() }
            scan()
        }
    }

    fun deleteFile(path: String) {
        background.submit {
            File(path).delete()
            scan()
        }
    }

    /**
     * Copies the picked file into the sound folder under its own name, or the sound's name when
     * the picker gives none.
     */
    fun importSound(uri: Uri?, forSoundName: String) {
        if (uri == null) {
            return
        }
        background.submit {
            val resolver = AppGlobals.getAppContext().contentResolver
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment ?: forSoundName
            try {
                resolver.openInputStream(uri)?.use { input ->
                    File(folder(), File(name).name).outputStream().use { input.copyTo(it) }
                }
            } catch (e: Exception) {
                AppGlobals.getCoreSettings().logError("(SOUNDS) Can't import $uri: ${e.message}")
            }
            scan()
        }
    }

    private fun folder(): File = File(getSoundFolder()).also { it.mkdirs() }

    private fun scan() {
        infos = folder().listFiles()?.filter { it.isFile }?.sortedBy { it.name.lowercase() }
            ?.map { SoundFileStore.Info(it.name, check(it), it.absolutePath) } ?: emptyList()
        ui.submit { listeners.forEach { it.onFilesChanged() } }
    }

    private fun check(file: File): SoundFileStore.SoundFileError? = when {
        file.length() > MAX_SIZE -> SoundFileStore.SoundFileError.TOO_LARGE
        file.extension.lowercase() !in FORMATS -> SoundFileStore.SoundFileError.INVALID
        else -> null
    }

    private companion object {
        const val FOLDER = "sounds"

        /** 1 MB, the limit the sounds screen tells the user. */
        const val MAX_SIZE = 1L * 1024 * 1024

        val FORMATS = setOf("wav", "mp3", "ogg", "m4a", "aac", "flac")
    }
}
