/*
 * Receives changes of the tracker's visibility flag and of its operating mode.
 */
package app.lifecycle

interface ForegroundListener {
    fun onForegroundChanged(active: Boolean)
    fun onModeChanged(mode: AppMode)
}
