/*
 * Callback pair signalling that something became ready or that it failed.
 */
package app.text2

interface ReadyCallbacks {
    fun onReady()
    fun onFailed()
}
