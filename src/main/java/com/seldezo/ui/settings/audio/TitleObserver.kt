/*
 * Copies each emitted string, null included, into the activity's title.
 */
package com.seldezo.ui.settings.audio

import androidx.lifecycle.Observer

internal class TitleObserver(private val activity: SettingsAudioActivity) : Observer<String?> {
    override fun onChanged(t: String?) {
        activity.title = t
    }
}
