/*
 * Subclasses AudioManagerController so that createAudioMode supplies a new MediaButtonHandler as
 * the playback mode.
 */
package com.seldezo.platform

import app.core.audio.Playback
import com.seldezo.client.core.ConfigStore

open class UpsellConfigFactory(config: ConfigStore) : AudioManagerController(config) {
    override fun createAudioMode(): Playback? = MediaButtonHandler()
}
