/*
 * Maps Ruggear and Droi PTT, SOS and channel broadcasts to key codes, and debounces hardware key
 * presses. Most queries return their negative answer unless isEnabled finds one of those two
 * manufacturers, and isEnabled re-reads the manufacturer on every call. handlesKeyCode records
 * when a key goes down and handlesKeyCodeBroadcast completes that press, so they must be called in
 * down-then-up order; the channel keys 178 and 177 bypass this tracking. Both time maps belong to
 * this singleton object and are shared by every caller.
 */
package com.seldezo.platform.buttons

import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import com.seldezo.pttbuttons.ButtonCode
import com.seldezo.pttbuttons.KeyIdentifier
import java.util.Locale

object RuggearButtonHandler : KeyIdentifier {
    // Key code -> time the key went down; no entry or 0 while the key is up
    private val downTimes = HashMap<Int, Long>()

    // Key code -> down time of the last completed press, used to debounce new presses
    private val upTimes = HashMap<Int, Long>()

    /**
     * Returns -1 for an unknown action or on another manufacturer's device. The kodiak action,
     * PTT.down and PTT.up all map to 1078, so the press direction has to come from the intent (see
     * handlesIntent). The channel next and prev actions map to 178 and 177.
     */
    override fun getKeyCodeForAction(action: String): Int {
        if (!isEnabled) {
            return -1
        }
        if (action == null) {
            return -1
        }
        return when (action) {
            "com.kodiak.intent.action.PTT_BUTTON",
            "android.intent.action.PTT.down",
            "android.intent.action.PTT.up" -> 1078
            "com.ruggear.intent.action.SOS" -> 1079
            "com.ruggear.intent.action.PTT.CHANNEL.next" -> 178
            "com.ruggear.intent.action.PTT.CHANNEL.prev" -> 177
            else -> -1
        }
    }

    override fun matchesButton(button: ButtonCode): Boolean {
        if (!isEnabled) {
            return false
        }
        return button.code == 1079
    }

    /**
     * MANUFACTURER is read by reflection, and a null or empty value or any exception falls back to
     * a placeholder, so the check returns false rather than throwing. Locale.ROOT lowercasing
     * makes "RugGear" match regardless of the device locale.
     */
    override val isEnabled: Boolean get() {
        val manufacturer = try {
            val value = Build::class.java.getField("MANUFACTURER").get(null) as? String
            if (value.isNullOrEmpty()) "Unknown manufacturer" else value
        } catch (e: Exception) {
            "Unknown manufacturer"
        }
        val lowerCase = manufacturer.lowercase(Locale.ROOT)
        return lowerCase == "ruggear" || lowerCase == "droi"
    }

    override fun isVolumeKey(keyCode: Int): Boolean {
        if (!isEnabled) {
            return false
        }
        return keyCode == 1078 || keyCode == 1079 || keyCode == 178 || keyCode == 177
    }

    override fun consumesKey(keyCode: Int): Boolean {
        return false
    }

    override fun isMediaKey(keyCode: Int): Boolean {
        return keyCode == 1079
    }

    /**
     * Returns false only for release intents: the kodiak action whose KEY_EVENT extra is
     * ACTION_UP, and PTT.up. A kodiak intent whose extra is missing or is not a KeyEvent counts as
     * handled, as does any other action.
     */
    override fun handlesIntent(action: String, intent: Intent?): Boolean {
        when (action) {
            "com.kodiak.intent.action.PTT_BUTTON" -> {
                val keyEvent = intent?.extras?.get("android.intent.extra.KEY_EVENT") as? KeyEvent
                if (keyEvent?.action == KeyEvent.ACTION_UP) {
                    return false
                }
            }
            "android.intent.action.PTT.up" -> return false
        }
        return true
    }

    /**
     * Non-channel keys are rejected while a down time is still recorded, so a repeated down is not
     * treated as a new press until handlesKeyCodeBroadcast clears it.
     */
    override fun handlesKeyCode(keyCode: Int, pressed: Boolean): Boolean {
        if (keyCode != 178 && keyCode != 177) {
            if ((downTimes[keyCode] ?: 0L) != 0L) {
                return false
            }
            val now = SystemClock.elapsedRealtime()
            // upTimes holds the start of the previous press, so the debounce is measured from its
            // start. For example, with a previous press at 10000 ms, a press at 10400 is rejected
            // (10500 > 10400) and one at 10600 is accepted.
            val lastPress = upTimes[keyCode] ?: 0L
            // Ignore a press that starts within 500 ms of the previous one
            if (lastPress != 0L && lastPress + 500L > now) {
                return false
            }
            downTimes[keyCode] = now
        }
        return true
    }

    override fun isButtonDown(button: ButtonCode): Boolean {
        if (!isEnabled) {
            return false
        }
        return button.code == 178
    }

    override fun isButtonUp(button: ButtonCode): Boolean {
        if (!isEnabled) {
            return false
        }
        return button.code == 177
    }

    /**
     * Completes a press. It returns false for channel keys or when no down was recorded; otherwise
     * it stores the down time in upTimes for debouncing and clears downTimes so the next press can
     * start.
     */
    override fun handlesKeyCodeBroadcast(keyCode: Int, pressed: Boolean): Boolean {
        if (keyCode == 178 || keyCode == 177) {
            return false
        }
        val downTime = downTimes[keyCode] ?: 0L
        if (downTime == 0L) {
            return false
        }
        upTimes[keyCode] = downTime
        downTimes.remove(keyCode)
        return true
    }
}
