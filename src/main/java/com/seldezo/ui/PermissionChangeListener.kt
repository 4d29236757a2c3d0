/*
 * When a requested permission is not granted, sets the controller's audioIndex to 1 and triggers a
 * PERMISSION_CHANGED refresh. A grant does nothing here.
 */
package com.seldezo.ui

import android.content.pm.PackageManager
import com.seldezo.core.Permissions

internal class PermissionChangeListener(val owner: DetailsHistoryController): Permissions.PermissionCallback {

    override fun onPermissionResult(permission: Int, result: Int) {
        if (result != PackageManager.PERMISSION_GRANTED) {
            owner.audioIndex = 1
            owner.onRefreshEvent(DetailsHistoryController.RefreshReason.PERMISSION_CHANGED)
        }
    }
}
