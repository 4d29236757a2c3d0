package com.seldezo.ui.locationtracking

import android.os.SystemClock
import com.seldezo.core.Permissions
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.Svc
import com.seldezo.ui.ListViews
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.viewmodel.ViewModelImpl

/**
 * Allows View Model to interact with outside world.
 */
class LocationTrackingEnvironmentImpl : ViewModelImpl(), LocationTrackingEnvironment {

    /**
     * @see Permissions.hasFineLocationPermission
     */
    override fun hasLocationPermission() = Permissions.hasFineLocationPermission()

    /**
     * @see Permissions.hasBackgroundLocationPermission
     */
    override fun hasBackgroundLocation() = Permissions.hasBackgroundLocationPermission()

    /**
     * Starts the background location service.
     * @see Svc.updateMediaKeys
     */
    override fun startLocationService() {
        // Does nothing when no Svc instance exists.
        Svc.getInstance()?.updateMediaKeys()
    }

    /**
     * Shows a permission popup.
     */
    override fun requestLocationPermission() {
        val activity = SeldezoActivity.getActive()
        // Without an active activity, neither the popup nor the settings screen can be shown.
        if (activity == null) {
            AppGlobals.getCoreSettings().d("(BKLOCATION) No top activity")
            return
        }

        // We possibly should not request location permissions because they are already granted
        if (Permissions.hasFineLocationPermission() && Permissions.hasBackgroundLocationPermission()) {
            AppGlobals.getCoreSettings().e("(BKLOCATION) Location permissions are granted, no " +
                    "need to request them")
            return
        }

        // The location permission was denied before; open the application settings screen
        // instead of requesting it again
        if (!Permissions.hasFineLocationPermission() && Permissions.shouldShowFineLocationRationale(activity)) {
            AppGlobals.getCoreSettings().e("(BKLOCATION) Location permission is silently denied," +
                    " showing app settings")
            ListViews.openAppSettingsForPackage(activity, activity.packageName)
            return
        }

        // Request the location permissions
        AppGlobals.getCurrentAccount()?.putBoolean("backgroundLocationTrackingShown", true)

        AppGlobals.getCoreSettings().e("(BKLOCATION) Location permissions are not fully " +
                "granted, requesting them")

        // Taken just before the request so the callback can measure the user's response time. A
        // result after 150 ms opens settings; one after 3000 ms does not.
        val startTime = SystemClock.elapsedRealtime()
        val callback = object : Permissions.PermissionCallback {
            override fun onPermissionResult(code: Int, results: Int) {
                // Only a non-zero result arriving in under 200 ms leads to the settings screen.
                if (results == 0) {
                    return
                }
                // A result that arrives almost immediately means that no popup was shown
                val timeElapsed = SystemClock.elapsedRealtime() - startTime
                if (timeElapsed < 200) {
                    AppGlobals.getCoreSettings().e("(BKLOCATION) System silently denied location " +
                            "permissions, showing app settings")
                    ListViews.openAppSettings(activity)
                }
            }
        }
        val requested = activity.requestUserAuthentication(false, 384, callback)
        // A false return means no popup will appear, so settings are opened directly.
        if (!requested) {
            AppGlobals.getCoreSettings().e("(BKLOCATION) System denied the location permission," +
                    " showing app settings")
            ListViews.openAppSettingsForPackage(activity, activity.getPackageName())
        }
    }
}
