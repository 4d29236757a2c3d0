/*
 * Always returns a PlayServicesLocationProvider, taking the context, UI runner and core settings,
 * used as the log writer, from App. That provider falls back to platform GPS on its own when Play
 * Services cannot run.
 */
package com.seldezo.platform.location

import app.location.LocationError
import app.location.LocationFix
import com.seldezo.platform.App

class LocationProviderFactoryImpl : LocationProviderFactory {
    override fun create(
        powerSaving: Boolean,
        onLocationAvailable: (LocationFix) -> Unit,
        onLocationError: (LocationError) -> Unit
    ): LocationProvider {
        val context = App.getAppContext()
        val uiRunner = App.getUiRunner()
        val logger = App.getCoreSettings()
        return PlayServicesLocationProvider(
            powerSaving,
            context,
            uiRunner,
            logger,
            onLocationAvailable,
            onLocationError
        )
    }
}
