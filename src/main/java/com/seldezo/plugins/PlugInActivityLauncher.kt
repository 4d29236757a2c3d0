package com.seldezo.plugins

/** Interface to invoke plug in-specific activities  */
interface PlugInActivityLauncher {
    /** Invokes a plug in activity  */
    fun startActivity2(activityRequest: PlugInActivityRequest)
}
