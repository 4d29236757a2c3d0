package com.seldezo.plugins

import java.lang.ref.WeakReference

/** Reference to a plug in  */
open class PlugInReference<T : PlugIn> {
    /**
     * Weak, so this reference does not keep the plug in alive; once collected, runWhenAttached
     * queues again.
     */
    private var pluginRef: WeakReference<T?>? = null

    /** Environment passed in when the plug in was attached  */
    lateinit var environment: PlugInEnvironment
        private set

    /**
     * If the PlugIn has already been instantiated, calls the provided function.  Otherwise,
     * the function is executed when the PlugIn is instantiated.
     */
    fun runWhenAttached(events: (T) -> Unit) {
        pluginRef?.apply {
            get()?.let {
                events(it)
                return
            }
        }
        // Queued until attach; adding the same function instance twice queues it once.
        synchronized(listeners) {
            listeners.add(events)
        }
    }

    /** Sets the plug in and environment and runs the pending functions  */
    fun attach(plugin: T, environment: PlugInEnvironment) {
        pluginRef = WeakReference(plugin)
        this.environment = environment
        synchronized(listeners) {
            // Pending functions run under the lock, then are cleared, so each runs once per
            // attach.
            listeners.forEach { it(plugin) }
            listeners.clear()
        }
    }

    private val listeners = HashSet<(T) -> Unit>()
}
