/*
 * Declares how to query and request permissions, passed as an Int, for an Activity.
 */
package com.seldezo.core

import android.app.Activity

interface PermissionCallback {
    fun getPermissionState(permissions: Int): Int
    fun requestPermission(activity: Activity, permissions: Int)
}
