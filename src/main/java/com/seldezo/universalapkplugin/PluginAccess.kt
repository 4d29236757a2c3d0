package com.seldezo.universalapkplugin

import com.seldezo.plugins.PlugInReference

/**
 * Shared reference through which the migration's receivers and tasks reach the plug-in and its
 * environment once it is attached.
 */
object PluginAccess : PlugInReference<UniversalApkPlugin>()
