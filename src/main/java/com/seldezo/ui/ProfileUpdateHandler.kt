/*
 * Save-result handler that ignores the result and posts a ProfileRefreshRunnable to the activity's
 * UI thread.
 */
package com.seldezo.ui

internal class ProfileUpdateHandler(private val activity: MeshBaseProfileActivity<*>) : (ProfileEditor.SaveResult) -> Unit {
    override fun invoke(it: ProfileEditor.SaveResult) {
        activity.runOnUiThread(ProfileRefreshRunnable(activity))
    }
}
