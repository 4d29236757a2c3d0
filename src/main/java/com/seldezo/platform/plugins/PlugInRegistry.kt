package com.seldezo.platform.plugins

import com.seldezo.plugins.PlugInActivityLauncher
import com.seldezo.plugins.PlugInBadgeSource
import com.seldezo.plugins.PlugInEventSource
import com.seldezo.plugins.PlugInIntentSource
import com.seldezo.plugins.PlugInStateSource
import com.seldezo.plugins.PlugInTransmissionListener

/** Static plug-in registry. */
class PlugInRegistry {
    /**
     * Every accessor returns the same PlugInManager under a different interface, so a plug-in
     * added through one view is seen by all of them. The manager is built on the first access to
     * any accessor. lazy defaults to synchronized mode, so concurrent first calls still create
     * only one manager.
     */
    companion object {
        // Lazily created PlugInManager shared by all accessors.
        private val lazyManager = lazy { PlugInManager() }
        private val manager : PlugInManager
            @JvmName("sharedManager") get() { return lazyManager.value }

        /** Returns the core plug-in. */
        val corePlugIn : PlugInEventSource
            get() = manager

        /** Returns the environment plug-in. */
        val environmentPlugIn : PlugInActivityLauncher
            get() = manager

        /** Returns the event plugin. */
        val eventPlugIn : PlugInHost
            get() = manager

        /** Returns the lifecycle plugin. */
        val lifecyclePlugIn : PlugInTransmissionListener
            get() = manager

        /** Returns the menu plugin. */
        val menuPlugIn : PlugInStateSource
            get() = manager

        /** Returns the start plugin. */
        val startPlugIn : PlugInBadgeSource
            get() = manager

        /** Returns the intent plugin. */
        @JvmStatic
        val intentPlugIn : PlugInIntentSource
            get() = manager

        // The same manager under the names the screens call it by
        @JvmStatic
        fun current() : PlugInManager = manager

        @JvmStatic
        fun getManager() : PlugInManager = manager

        @JvmStatic
        fun getPlugIns() : PlugInManager = manager

        @JvmStatic
        fun getActive() : PlugInManager = manager

        @JvmStatic
        fun getMenuHandler() : PlugInManager = manager

        @JvmStatic
        fun getHost() : PlugInHost = manager

        @JvmStatic
        fun getTransmissionListener() : PlugInTransmissionListener = manager
    }
}
