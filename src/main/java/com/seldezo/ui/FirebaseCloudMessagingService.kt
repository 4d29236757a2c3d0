/*
 * Receives push data messages and refreshed tokens, and holds both back until
 * SeldezoBaseApplication reports it is ready. Each message or token is handed to
 * App.getUiRunner(). There a message is shown at once if the app is ready; otherwise it is queued
 * in pendingMessages and the service registers itself as a listener. When refresh or reset fires,
 * drainPendingMessages unregisters the service, saves any held token and shows the queued messages
 * in arrival order. Showing a message needs a connected Analytics session and copies the message
 * data into a Bundle for PushHandler.
 */
package com.seldezo.ui

import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.seldezo.client.core.Analytics
import com.seldezo.platform.App
import com.seldezo.platform.AppInfo
import com.seldezo.platform.DeviceInfo
import com.seldezo.platform.TaskScheduler
import com.seldezo.ui.notifications.PushHandler
import app.events.Event

/**
 * Push messages that arrive before the app is ready are queued here and shown once a
 * SeldezoBaseApplication callback reports readiness.
 */
class FirebaseCloudMessagingService : FirebaseMessagingService(), ItemActions {
  /**
   * Messages that arrived before the app was ready, kept in arrival order; only
   * drainPendingMessages empties it.
   */
  private val pendingMessages = ArrayList<RemoteMessage>()

  /**
   * Newest token not yet saved; a later onNewToken overwrites an earlier one, so only the last is
   * stored.
   */
  private var pendingToken: String? = null

  private fun drainPendingMessages() {
    // Returning here leaves the listener registered, so a later callback retries the drain.
    if (!SeldezoBaseApplication.getInstance().isReady()) {
      return
    }
    SeldezoBaseApplication.removeListener(this)
    saveRefreshedToken()
    if (pendingMessages.isEmpty()) {
      return
    }
    // The queue is copied and cleared before any notification is shown, so each queued message is
    // shown once per drain.
    val messages = pendingMessages.toList()
    pendingMessages.clear()
    for (message in messages) {
      showNotification(message)
    }
  }

  private fun showNotification(message: RemoteMessage) {
    val session = Analytics.getSession()
    // Without a connected session the message is dropped, not requeued.
    if (session == null || !session.isConnected) {
      return
    }
    val data = message.data
    val bundle = Bundle()
    // Each data entry becomes a string extra under the same key, e.g. {"type" to "x"} gives
    // bundle.getString("type") == "x".
    for ((key, value) in data) {
      bundle.putString(key, value)
    }
    PushHandler.handlePush(bundle)
    TaskScheduler.getInstance().setUserName("process firebase message")
  }

  private fun saveRefreshedToken() {
    val token = pendingToken
    if (token != null) {
      App.getCoreSettings().log("(FCM) Saving the refreshed token")
      App.getConfig().getFcmToken().value = token
    }
    // Cleared even when already null, so a later drain never saves the same token twice.
    pendingToken = null
  }

  // Callback from SeldezoBaseApplication.
  override fun refresh() {
    App.getCoreSettings().log("(FCM) App init complete")
    drainPendingMessages()
  }

  // Callback from SeldezoBaseApplication.
  override fun reset() {
    App.getCoreSettings().log("(FCM) Locale init complete")
    drainPendingMessages()
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    super.onMessageReceived(remoteMessage)
    // Returns before the status is set, so these messages leave no trace in TaskScheduler.
    if (DeviceInfo.isNokia() || remoteMessage.data.isEmpty()) {
      return
    }
    TaskScheduler.getInstance().setStatus("process firebase message")
    App.getUiRunner().submit {
      // The readiness check and the queue change both run inside the submitted block.
      if (!SeldezoBaseApplication.getInstance().isReady()) {
        pendingMessages.add(remoteMessage)
        SeldezoBaseApplication.addListener(this)
        return@submit
      }
      showNotification(remoteMessage)
    }
  }

  override fun onNewToken(token: String) {
    super.onNewToken(token)
    // An empty token is ignored and never stored.
    if (token.isEmpty()) {
      return
    }
    App.getCoreSettings().log("(FCM) Refreshed token for ${AppInfo.getVersionName()}")
    App.getUiRunner().submit {
      pendingToken = token
      // This checks isInitialized, but a deferred token is saved only when drainPendingMessages
      // sees isReady.
      if (SeldezoBaseApplication.getInstance().isInitialized()) {
        saveRefreshedToken()
      } else {
        App.getCoreSettings().log("(FCM) Waiting for app to initialize to save the refreshed token")
        SeldezoBaseApplication.addListener(this)
      }
    }
  }

  // ItemActions
  override fun setActive2(isActive: Boolean): Unit = ItemActionsHelper.setItemFlag(this, isActive)
  override fun close2(): Unit = ItemActionsHelper.clickItem(this)
  override fun setData(data: Event?) = ItemActionsHelper.setItemData(this, data)
  override fun onShown(): Unit = ItemActionsHelper.resetItem(this)
  override fun setText2(value: String?) = ItemActionsHelper.setItemText(this, value)
}
