/*
 * Gives add-ons a shared active flag and a listener list, and registers an event handler with the
 * environment during construction. The environment's refresh callback is passed on to listeners,
 * and events of certain types call update. Subclasses rebuild their state in update and call
 * notifyListeners to announce it.
 */
package com.seldezo.ui.addons

import app.events.Event

abstract class AddOnBase(protected val environment: AddOnEnvironment) : AddOn {
    private var activeValue = false

    override val isActive: Boolean
        get() = activeValue

    protected open fun setActiveState(value: Boolean) {
        activeValue = value
    }

    protected val listeners = ArrayList<AddOnListener>();

    protected fun notifyListeners() {
        // The lock is held for the whole loop, so add and remove calls from other threads wait
        // until every listener has been notified.
        synchronized(listeners) {
            for (listener in listeners) {
                listener.onChanged()
            }
        }
    }

    override fun removeListener(listener: AddOnListener) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    override fun addListener(listener: AddOnListener) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    private val eventHandler: AddOnEvents = object : AddOnEvents {
        override fun onReset() {
        }

        override fun onRefresh() {
            notifyListeners()
        }

        override fun onEvent(event: Event) {
            // event types that trigger an update
            when (event.getType2()) {
                1,
                21,
                72 -> update()
            }
        }
    }

    init {
        environment.register(eventHandler)
    }
}
