package com.seldezo.ui.locationtracking

import com.seldezo.ui.viewmodel.ViewModelEnvironment

/**
 * Allows View Model to interact with outside world.
 */
interface LocationTrackingEnvironment : ViewModelEnvironment {

    /**
     * @see Permissions.hasFineLocationPermission
     */
    fun hasLocationPermission(): Boolean

    /**
     * @see Permissions.hasBackgroundLocationPermission
     */
    fun hasBackgroundLocation(): Boolean

    /**
     * Starts the background location service.
     * @see Svc.updateMediaKeys
     */
    fun startLocationService()

    /**
     * Shows a permission popup.
     */
    fun requestLocationPermission()
}
