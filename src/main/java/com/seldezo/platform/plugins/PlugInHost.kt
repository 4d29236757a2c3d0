package com.seldezo.platform.plugins

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import com.seldezo.plugins.PlugIn
import com.seldezo.plugins.PlugInActivityRequest
import com.seldezo.plugins.PlugInEnvironment

/** Plug-in host interface. */
interface PlugInHost {
    /** Starts every plug-in and calls [onComplete] once all of them have reported back. */
    fun startAll(onComplete: () -> Unit)

    /** Opens the plug-in activity described by the request. */
    fun startActivity2(activityRequest: PlugInActivityRequest)

    /** Passes the selected menu item to the plug-ins. */
    fun onMenuItemSelected(item: MenuItem) : Boolean

    /** Lets the plug-ins prepare the menu. */
    fun prepareMenu(menu: Menu?)

    /** Returns the plug-in environment. */
    fun getEnvironment() : PlugInEnvironment

    /** Returns a list of activity intents. */
    fun getActivityIntents() : Array<Intent>?

    /** Adds the specified plug-in. */
    fun addPlugIn(plugin: PlugIn)

    /** Stops all registered plug-ins. */
    fun stop()
}
