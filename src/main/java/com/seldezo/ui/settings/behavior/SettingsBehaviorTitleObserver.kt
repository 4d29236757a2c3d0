/*
 * Passes each observed value, cast to a nullable String, to the activity's setTitle.
 */
package com.seldezo.ui.settings.behavior

import androidx.lifecycle.Observer

internal class SettingsBehaviorTitleObserver(private val activity: SettingsBehaviorActivity) : Observer<Any?> {
    override fun onChanged(title: Any?) {
        activity.setTitle(title as String?)
    }
}
