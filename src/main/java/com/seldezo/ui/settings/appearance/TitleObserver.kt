/*
 * Sets the activity title to each value; non-String values throw ClassCastException.
 */
package com.seldezo.ui.settings.appearance

import androidx.lifecycle.Observer

internal class TitleObserver(private val activity: SettingsAppearanceActivity) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        activity.title = value as String?
    }
}
