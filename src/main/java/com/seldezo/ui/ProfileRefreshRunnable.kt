/*
 * Refreshes the activity's toolbar, menu and info rows, in that order, but only while it is
 * resumed.
 */
package com.seldezo.ui

internal class ProfileRefreshRunnable(private val activity: MeshBaseProfileActivity<*>) : Runnable {
    override fun run() {
        with(activity) {
            if (isResumed) {
                refreshToolbar()
                refreshMenu()
                refreshInfoRows()
            }
        }
    }
}
