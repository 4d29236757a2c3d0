/*
 * Function object that refreshes the activity's menu when invoked.
 */
package com.seldezo.ui

internal class ProfileRefreshAction(private val activity: MeshBaseProfileActivity<*>) : () -> Unit {
    override fun invoke() {
        activity.refreshMenu()
    }
}
