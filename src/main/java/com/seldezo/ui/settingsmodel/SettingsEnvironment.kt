/*
 * Declares what settings view models need from their surroundings: analytics, the config store, an
 * optional account list, notification sound storage and the package name, plus ways to get an
 * alert player, add and drop screen listeners, start a file pick and reach the UI runner.
 */
package com.seldezo.ui.settingsmodel

import app.device.TaskExecutor
import com.seldezo.client.accounts.AccountList
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.core.ActionSink
import com.seldezo.ui.ListViews
import com.seldezo.ui.settings.notifications.SoundFileStore
import com.seldezo.ui.viewmodel.ViewModelEnvironment

interface SettingsEnvironment : ViewModelEnvironment {

    val analytics: Analytics

    val client: ConfigStore

    val account: AccountList?

    val notificationSettings: SoundFileStore

    val packageName: String

    fun getAlertPlayer(): ActionSink

    fun addEventListener(events: ScreenListener)

    fun unregisterListeners()

    fun addCallback(callback: ListViews.FilePickCallback)

    fun getUiRunner(): TaskExecutor
}
