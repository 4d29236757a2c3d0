package com.seldezo.plugins

import g.a.a.b.y

/** Source of events for plug ins  */
interface PlugInEventSource {
    fun isActive(): Boolean

    /**
     * The element type is projected out, so subscribers receive values only as Any.
     */
    fun getStartEvents(): y<out Any>

    fun getStopEvents(): y<out Any>

    fun getUpdates(): y<out Any>
}
