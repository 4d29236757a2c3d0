/*
 * Pushes each emitted settings list into the activity's adapter; once onDestroy has cleared the
 * adapter, emissions are ignored.
 */
package com.seldezo.ui.settings.root

import androidx.lifecycle.Observer

internal class ItemsObserver(private val activity: SettingsRootActivity) : Observer<List<SettingsItem>?> {
    override fun onChanged(items: List<SettingsItem>?) {
        SettingsRootActivity.getAdapter(activity)?.setItems(items!!)
    }
}
