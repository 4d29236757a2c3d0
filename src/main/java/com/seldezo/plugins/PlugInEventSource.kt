package com.seldezo.plugins

import io.reactivex.rxjava3.core.Observable

/** Source of events for plug ins  */
interface PlugInEventSource {
    fun isActive(): Boolean

    /**
     * The element type is projected out, so subscribers receive values only as Any.
     */
    fun getStartEvents(): Observable<out Any>

    fun getStopEvents(): Observable<out Any>

    fun getUpdates(): Observable<out Any>
}
