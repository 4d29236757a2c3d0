/*
 * Copies each emitted title, including null, into the activity's window title.
 */
package com.seldezo.ui.settings.root

import androidx.lifecycle.Observer

internal class TitleObserver(private val activity: SettingsRootActivity) : Observer<String?> {
    override fun onChanged(title: String?) {
        activity.title = title
    }
}
