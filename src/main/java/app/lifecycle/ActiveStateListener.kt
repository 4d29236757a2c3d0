/*
 * Receives the new value whenever the tracker's active state flips.
 */
package app.lifecycle

interface ActiveStateListener {
    fun onActiveStateChanged(value: Boolean)
}
