/*
 * Declares what a notification sound store offers: listener registration, importing a Uri under a
 * sound name, listing, deleting and clearing files, and setting its config and folder.
 */
package com.seldezo.ui.settings.notifications

import android.net.Uri
import com.seldezo.client.core.ConfigStore

interface SoundFileStore {

    fun addFilesListener(filesChanged: FilesChangedListener)

    fun removeFilesListener(filesChanged: FilesChangedListener)

    fun clearFiles()
    fun importSound(file: Uri?, forSoundName: String)

    fun getFileInfos(): List<Info>

    fun deleteFile(path: String)

    fun setConfig(config: ConfigStore)

    fun getSoundFolder(): String

    data class Info(
        val name: String,
        val error: SoundFileError?,
        val filePath: String
    )

    enum class SoundFileError {
        TOO_LARGE,
        INVALID
    }

    /**
     * A fun interface, so callers can pass a lambda.
     */
    fun interface FilesChangedListener {
        fun onFilesChanged()
    }
}
