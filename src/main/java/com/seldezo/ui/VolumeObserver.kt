package com.seldezo.ui

import app.events.Event
import settings.SettingObserver

/**
 * Passes a change of the volume setting to the activity as event 109, which makes it apply the
 * current volume stream, on the UI thread.
 */
class VolumeObserver(private val activity: SeldezoActivityBase) : SettingObserver {
    override fun onChanged() {
        activity.runOnUiThread { activity.setData(Event(109, 0)) }
    }
}
