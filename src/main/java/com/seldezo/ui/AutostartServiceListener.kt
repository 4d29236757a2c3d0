/*
 * Reacts to service connection state changes during autostart and acts at most once. When the
 * service is bound, it starts the service, may reconnect the client for widget starts, and ends
 * the login flow. When binding has stopped without a service, it ends the flow and logs a warning
 * on boot. The started flag latches after either outcome, so later callbacks are ignored.
 */
package com.seldezo.ui

import com.seldezo.platform.AppGlobals

class AutostartServiceListener(private val owner: AutoLoginController) : ServiceConnector.StateListener {
    private var started = false
    override fun onStateChanged(service: ServiceConnector) {
        if (started) return
        if (service.getService() != null) {
            started = true
            if(AutoLoginController.isBootCompleted(owner)){
                SeldezoBaseApplication.getInstance().markUserInteraction()
                AppGlobals.getCoreSettings().info("(BOOT) Autostart successfully started service")
            }
            service.start(AutoLoginController.getContext(owner), false)
            if(AutoLoginController.isWidgetStart(owner)){
                val client = SeldezoBaseApplication.getInstance().getClient()
                // The client is only reconnected when it reports itself connected and still has
                // pending work.
                if (client.isConnected() && client.hasPendingWork()) {
                    client.connect()
                }
            }
            AutoLoginController.cancelLogin(owner)
            AutoLoginController.finishBootFromLogin(owner)
        } else if (!service.isBinding()) {
            started = true
            AutoLoginController.cancelLogin(owner)
            if(AutoLoginController.isBootCompleted(owner)){
                AppGlobals.getCoreSettings().warning("(BOOT) Autostart failed to start service")
            }
            AutoLoginController.finishBootFromLogin(owner)
        }
    }
}
