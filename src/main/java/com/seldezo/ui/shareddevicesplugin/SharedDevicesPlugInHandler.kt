package com.seldezo.ui.shareddevicesplugin

import com.seldezo.plugins.PlugInReference

/**
 * Singleton that exposes this plug-in to the rest of the application.
 */
object SharedDevicesPlugInHandler : PlugInReference<SharedDevicesPlugIn>()
