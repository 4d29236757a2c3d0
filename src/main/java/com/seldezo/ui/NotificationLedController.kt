/*
 * Shows LED states through a notification posted under one fixed id, so each new state replaces
 * the last and NONE cancels it. Incoming is steady green, outgoing is steady red, and connecting
 * blinks red 200ms on and 200ms off.
 */
package com.seldezo.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class NotificationLedController(private val context: Context) : LedController() {
    override fun applyState(state: IndicatorState) {
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fresh Notification is built on each call; nothing carries over between states.
        val notification = Notification()
        when (state) {
            IndicatorState.NONE -> {
                notification.ledARGB = 0x00
                notification.flags = Notification.FLAG_SHOW_LIGHTS or Notification.FLAG_ONGOING_EVENT
                notification.ledOnMS = 0
                notification.ledOffMS = 0
                // Cancelling the shared id removes whichever LED notification is showing.
                manager.cancel(19790529)
            }

            IndicatorState.INCOMING -> {
                notification.ledARGB = 0xFF00FF00.toInt()
                notification.flags = Notification.FLAG_SHOW_LIGHTS or Notification.FLAG_ONGOING_EVENT
                // An on time of 1 with an off time of 0 keeps the light on steadily.
                notification.ledOnMS = 1
                notification.ledOffMS = 0
                manager.notify(19790529, notification)
            }

            IndicatorState.OUTGOING -> {
                notification.ledARGB = 0xFFFF0000.toInt()
                notification.flags = Notification.FLAG_SHOW_LIGHTS or Notification.FLAG_ONGOING_EVENT
                notification.ledOnMS = 1
                notification.ledOffMS = 0
                manager.notify(19790529, notification)
            }

            IndicatorState.CONNECTING_TO_SEND -> {
                notification.ledARGB = 0xFFFF0000.toInt()
                notification.flags = Notification.FLAG_SHOW_LIGHTS or Notification.FLAG_ONGOING_EVENT
                notification.ledOnMS = 200
                notification.ledOffMS = 200
                manager.notify(19790529, notification)
            }
        }
    }
}
