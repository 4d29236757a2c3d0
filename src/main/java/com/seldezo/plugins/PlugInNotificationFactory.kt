/*
 * Declares creation of dialog and status bar plugin notifications and lookup by id, on top of
 * CounterSource.
 */
package com.seldezo.plugins

import android.app.Activity
import app.health.manager.CounterSource

@Mockable
interface PlugInNotificationFactory: CounterSource
{
    fun createDialog(context: Activity): PlugInNotification
    fun createStatusBar(playSound: Boolean): PlugInNotification
    fun findById(id: String): PlugInNotification?
}
