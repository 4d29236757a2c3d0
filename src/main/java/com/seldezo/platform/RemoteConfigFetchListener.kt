/*
 * Handles the end of a remote config fetch. On success it activates the fetched values and reports
 * true once activation completes, or reports true at once if no config exists. Otherwise it
 * reports false.
 */
package com.seldezo.platform

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class RemoteConfigFetchListener(
    private val callback: RemoteConfigCallback?,
    private val manager: RemoteConfig
) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        if (task.isComplete && task.isSuccessful) {
            RemoteConfig.getConfig(manager)?.activate()?.addOnCompleteListener { callback?.onFetchResult(true) }
                ?: callback?.onFetchResult(true)
            return
        }
        callback?.onFetchResult(false)
    }
}
