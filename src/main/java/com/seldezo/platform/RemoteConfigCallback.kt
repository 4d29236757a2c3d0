/*
 * Receives whether a remote config fetch and its activation succeeded.
 */
package com.seldezo.platform

interface RemoteConfigCallback {
    fun onFetchResult(success: Boolean)
}
