package app.gallafen

import com.seldezo.plugins.PlugInReference

/**
 * Plug-in reference typed to GallaFenPlugin, with no members of its own.
 */
object UnattendedPlugin : PlugInReference<GallaFenPlugin>()
