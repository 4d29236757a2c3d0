/*
 * Refreshes the profile image only while the activity has a dialog, holding the helper's monitor,
 * the same one clearPendingImage takes.
 */
package com.seldezo.ui

import com.seldezo.client.core.logVerbose

internal class ProfileDelayedRefresh(private val activity: MeshUserProfileActivity) : Runnable{
    override fun run() {
        if (!activity.hasDialog())
            return

        synchronized(activity.helper as UserProfileHelper) {
            activity.refreshProfileImage()
        }
        logVerbose("(PROFILE) Processed new image")
    }
}
