package com.seldezo.platform

import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.annotation.RequiresApi
import com.seldezo.client.core.ConfigStore

/**
 * Uses [AudioDeviceInfo] if possible, otherwise falls back to the base implementation.
 */
open class AudioDeviceConfigFactory(config: ConfigStore) : UpsellConfigFactory(config){
    /**
     * getDevices exists only from API 23, so callers must check the version before calling.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.M)
    override fun isWiredOn(): Boolean {
        val audioManager = this.audioManager
        if (audioManager == null) {
            return false
        }
        // If the device query throws, the base class check decides instead. A null audio manager
        // or a null device list means no headphones.
        val devices = try {
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        } catch (_: Throwable) {
            return super.isWiredOn()
        }
        if (devices == null) {
            return false
        }
        for (device in devices) {
            // TYPE_WIRED_HEADPHONES counts, and so does a wired headset with a microphone
            // (TYPE_WIRED_HEADSET).
            when (device.getType()) {
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET -> return true
                else -> {}
            }
        }
        return false
    }
}
