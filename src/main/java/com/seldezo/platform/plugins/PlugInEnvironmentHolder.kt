package com.seldezo.platform.plugins

import com.seldezo.plugins.PlugInEnvironment

/**
 * Maintains a single instance of the plug-in environment
 */

object PlugInEnvironmentHolder {

    /**
     * Created once when the object loads. getEnvironment gives it to Java and Kotlin callers alike.
     */
    @get:JvmName("environmentValue")
    val environment: PlugInEnvironment = AppPlugInEnvironment()

    @JvmStatic
    fun getEnvironment(): PlugInEnvironment = environment
}
