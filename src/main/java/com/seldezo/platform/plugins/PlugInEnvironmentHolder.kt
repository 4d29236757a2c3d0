package com.seldezo.platform.plugins

import com.seldezo.plugins.PlugInEnvironment

/**
 * Maintains a single instance of the plug-in environment
 */

object PlugInEnvironmentHolder {

    /**
     * Created once when the object loads. JvmStatic exposes it to Java as a static getter.
     */
    @JvmStatic
    val environment: PlugInEnvironment = AppPlugInEnvironment()
}
