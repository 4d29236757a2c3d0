package com.seldezo.plugins

import android.content.Intent

/** Base interface for a plug in.  */
interface PlugIn {

    /** Starts the plug in.  */
    fun start3(environment: PlugInEnvironment, onComplete: () -> Unit)

    /** Creates an Intent for starting this plug in's activity.  */
    fun createIntent(): Intent? = null

    /** Stops the plug in.  */
    fun stop()
}
