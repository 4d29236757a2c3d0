package com.seldezo.platform

import app.location.LocationFix

internal class LocationFixTask(private val owner: LocationProvider, private val fix: LocationFix) : Runnable {

    override fun run() {
        // Once a fix is being sent, all later fixes are ignored.
        if (owner.sending) return
        App.getCoreSettings().logWarning("(LOCATION) Received " + fix)
        // A live fix that is accurate enough is sent at once; others may be kept as the best so far
        if (fix.accuracy > 70 || !fix.isLive) {
            val last = owner.lastLocation
            // A fix replaces the saved one only if it is better and acceptable. Otherwise it is
            // dropped.
            if (last == null || fix.isBetterThan(last)) {
                if (owner.isAcceptable(fix)) {
                    App.getCoreSettings().logWarning("(LOCATION) Saving it")
                    owner.lastLocation = fix
                    return
                }
            }
            App.getCoreSettings().logDebug('(' + "LOCATION) Dropping it (" + (if (fix.isStale) "too old" else "inaccurate") + ')')
            return
        }
        App.getCoreSettings().logWarning("(LOCATION) Sending " + fix)
        // sending is set before the resolver thread starts, so later fixes and the timeout stop.
        owner.sending = true
        Thread(LocationAddressResolver(fix, owner)).start()
    }
}
