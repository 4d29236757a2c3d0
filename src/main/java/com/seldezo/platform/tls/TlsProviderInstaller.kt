package com.seldezo.platform.tls

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import app.expiry.ConnectionHandler
import app.expiry.HttpRequestClient
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.seldezo.platform.App

/**
 * Connection handler that updates the security provider on older devices.
 */

class TlsProviderInstaller : ConnectionHandler {

    /**
     * Returns a new client for server connections.
     */

    override fun getClient(): HttpRequestClient {
        return HttpRequestClient()
    }

    /**
     * Installs the latest security provider asynchronously.
     */

    @SuppressLint("ObsoleteSdkInt")
    override fun connect() {
        // The provider is updated only below API 22. Newer devices return at once from both
        // connect and disconnect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // These devices don't need provider installer
            return
        }
        // This does not wait. The result only reaches ProviderInstallCallback, which just logs it,
        // so connect never reports a failure to its caller.
        ProviderInstaller.installIfNeededAsync(App.getAppContext(), ProviderInstallCallback())
    }

    /**
     * Installs the latest security provider synchronously.
     */

    override fun disconnect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // These devices don't need provider installer
            return
        }
        // installIfNeeded blocks the calling thread until the provider is updated or fails. Both
        // failure types are logged here and never rethrown.
        try {
            // Try to install the security provider update synchronously
            ProviderInstaller.installIfNeeded(App.getAppContext())
        } catch (ex: GooglePlayServicesRepairableException) {
            App.getCoreSettings().logError(
                StringBuilder("(TLS) Can't update security provider (")
                    .append(ex.connectionStatusCode)
                    .append("; recoverable: true)").toString()
            )
            // The error is repairable by the user, so Play services posts a system notification
            // offering the fix. The non-repairable case below is only logged.
            val gapi = GoogleApiAvailability.getInstance()
            gapi.showErrorNotification(App.getAppContext(), ex.connectionStatusCode)
        } catch (ex: GooglePlayServicesNotAvailableException) {
            App.getCoreSettings().logError(
                StringBuilder("(TLS) Can't update security provider (")
                    .append(ex.errorCode)
                    .append("; recoverable: false)").toString()
            )
        }
    }

    /**
     * Installer callback used to monitor [ProviderInstaller] status updates.
     */

    internal class ProviderInstallCallback : ProviderInstaller.ProviderInstallListener {
        // ProviderInstaller.ProviderInstallListener
        override fun onProviderInstalled() {
            App.getCoreSettings().logInfo("(TLS) Security provider is up-to-date")
        }

        // ProviderInstaller.ProviderInstallListener
        override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
            // "recoverable" in this log line means the user can resolve this error code through
            // Play services.
            val gapi = GoogleApiAvailability.getInstance()
            App.getCoreSettings().logError("(TLS) Can't update security provider (" + errorCode +
                "; recoverable: " + gapi.isUserResolvableError(errorCode) + ")")
        }
    }
}
