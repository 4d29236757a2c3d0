/*
 * Plays a notification item's sound on a new thread and tells the inherited SoundTimerManager how
 * to repeat it. play does nothing when AppGlobals has no settings. Otherwise a task calls a
 * settings play method chosen by the item type. Only type 2 repeats: its count and interval come
 * from config, and the channel values are used when savePush is true.
 */
package com.seldezo.ui.notifications

import com.seldezo.client.core.incoming.TextMessage
import com.seldezo.core.ActionSink
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.notifications.timers.SoundTimerManager
import kotlin.math.max
import kotlin.math.min

class CallAlertDelivery internal constructor() : SoundTimerManager() {

    // Le son est joué sur un thread séparé
    override fun play(item: NotificationItem, forceRingtone: Boolean) {
        val settings = AppGlobals.getSettings()
        // Each call starts its own thread, and nothing here waits for or stops an earlier one.
        if (settings != null) Thread(CallAlertTask(item, settings, forceRingtone, this)).start()
    }

    private class CallAlertTask(
        private val _item: NotificationItem,
        private val _settings: ActionSink,
        private val _forceRingtone: Boolean,
        private val _manager: CallAlertDelivery
    ) : Runnable {
        override fun run() {
            // Types not listed here play nothing. For type 2 a broadcast takes precedence over
            // forceRingtone, which takes precedence over the plain alert.
            when (_item.type) {
                2 -> {
                    val message = _item.message as? TextMessage
                    if (message?.isBroadcast == true) _settings.playBroadcastCallAlert(null)
                    else if (_forceRingtone) _settings.playCallAlertRingtone(null)
                    else _settings.playCallAlert(null)
                }
                1    -> _settings.playAudioMessage(null)
                512  -> _settings.playLocation(null)
                8    -> _settings.playImage(null)
                4096 -> if (_forceRingtone) _settings.playTextRingtone(null) else _settings.playText(null)
            }
        }
    }

    override fun getRepeatCount(type: Int, savePush: Boolean): Int {
        return when (type) {
            2 -> {
                val num =
                    if (savePush)
                        AppGlobals.getConfig().getMaxChannelAlertRepeats().value
                    else
                        AppGlobals.getConfig().getMaxAlertRepeats().value
                // A count below 1 means no limit: 0 becomes Int.MAX_VALUE, while 3 stays 3.
                if (num >= 1) num else Int.MAX_VALUE
            }
            else -> 1
        }
    }

    override fun getPeriod(type: Int, savePush: Boolean): Long {
        return when (type) {
            2 -> {
                val sec =
                    if (savePush)
                        AppGlobals.getConfig().getChannelAlertRepeatInterval().value
                    else
                        AppGlobals.getConfig().getCallAlertRepeatInterval().value
                // Seconds are converted to milliseconds and clamped to 10–120 s, so 5 gives 10000
                // and 300 gives 120000. Other types get period 0 and a count of 1.
                min(120 * 1000L, max(10 * 1000L, sec * 1000L))
            }
            else -> 0L
        }
    }
}
