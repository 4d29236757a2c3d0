/*
 * Lifecycle owner that is resumed from creation until destroy is called.
 */
package com.seldezo.ui.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

class ViewLifecycleOwner : LifecycleOwner {

    // Lifecycle registry
    private val registry = LifecycleRegistry(this)

    // Initializes a lifecycle owner
    init {
        // Observers attached with this owner receive values immediately.
        registry.currentState = Lifecycle.State.RESUMED
    }

    // Destroys a lifecycle owner
    fun destroy() {
        // The destroyed state makes LiveData drop every observer registered with this owner.
        registry.currentState = Lifecycle.State.DESTROYED
    }

    override val lifecycle: Lifecycle
        get() = registry
}
