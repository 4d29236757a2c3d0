package com.seldezo.client.core

/**
 * Implementers receive each of the four lifecycle transitions.
 */
interface ActivityLifecycle {
    fun onStart()

    fun onStop()

    fun onPause()

    fun onResume()
}
