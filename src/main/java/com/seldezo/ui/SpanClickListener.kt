/*
 * Handles a click on a settings link by opening what its target names. That is the in-app history
 * settings screen, the system app settings for this package, or a permission request whose denial
 * refreshes the controller.
 */
package com.seldezo.ui

import android.content.Intent
import android.view.View
import com.seldezo.ui.contacts.HistoryDetailsViewModel
import com.seldezo.ui.settings.history.SettingsHistoryActivity

internal class SpanClickListener(
    val target: HistoryDetailsViewModel.SettingsTarget?,
    val owner: DetailsHistoryController):  Clickify.Span.OnSpanClickHandler {

    override fun onSpanClick(s: String?, view: View) {
        // Maps the settings target to a local code: APP_SETTING 1, SYSTEM_SETTING 2, PERMISSIONS 3. A
        // null or other target gives -1, so the click does nothing.
        val code: Int = when (target) {
            HistoryDetailsViewModel.SettingsTarget.SYSTEM_SETTING -> {
                2
            }
            HistoryDetailsViewModel.SettingsTarget.APP_SETTING -> {
                1
            }
            HistoryDetailsViewModel.SettingsTarget.PERMISSIONS -> {
                3
            }
            else -> {
                -1
            }
        }
        when (code) {
            1 -> {
                // Only a visible activity can start the screen; when there is none, the click is
                // dropped.
                val access = SeldezoActivity.getVisibleActivity()
                if (access != null) {
                    val intent = Intent(access, SettingsHistoryActivity::class.java)
                    access!!.startActivity(intent)
                }
            }
            2 -> {
                // Opens the system settings for the visible activity's own package name; with no
                // visible activity nothing opens.
                val access = SeldezoActivity.getVisibleActivity()
                if (access != null) {
                    ListViews.openAppSettingsForPackage(access, access.packageName)
                }
            }
            3 -> {
                // The result arrives in PermissionChangeListener, which refreshes the controller
                // only when the permission is denied.
                owner.activity.requestUserAuthentication(
                    false,
                    4,
                    PermissionChangeListener(owner))
            }
            else -> {
            }
        }
    }
}
