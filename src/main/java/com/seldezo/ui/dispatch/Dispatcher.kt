/*
 * Contract for posting work to a UI or background runner and reporting activity.
 */
package com.seldezo.ui.dispatch

interface Dispatcher {
    val isActive: Boolean
    fun postToUi(action: Runnable)
    fun postToBk(action: Runnable)
}
