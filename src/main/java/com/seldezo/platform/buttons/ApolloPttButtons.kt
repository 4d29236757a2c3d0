/*
 * Identifies PTT and panic keys and counts itself active only when Build.MANUFACTURER contains
 * "spectralink". Broadcast actions map to key codes 901 and 902, and only 902 is matched as a
 * button and reported as a media key. handlesKeyCode debounces events with per-code timestamps
 * held in an unsynchronized map, and handlesKeyCodeBroadcast clears the timestamp for its code.
 */
package com.seldezo.platform.buttons

import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.seldezo.pttbuttons.ButtonCode
import com.seldezo.pttbuttons.KeyIdentifier
import java.util.HashMap

object ApolloPttButtons : KeyIdentifier {
    /**
     * Key code to the elapsedRealtime of the last event seen for it.
     */
    private val lastPressTimes: MutableMap<Int, Long> = HashMap()

    override fun getKeyCodeForAction(action: String): Int {
        if (action == "com.apollo.intent.action.PTT_BUTTON") {
            return 901
        } else if (action == "com.apollo.intent.action.PANIC_BUTTON") {
            return 902
        }
        return -1
    }

    override fun matchesButton(button: ButtonCode): Boolean {
        if (!isEnabled) {
            return false
        }
        return button.code == 902
    }

    override val isEnabled: Boolean
        get() {
            var manufacturer = "Unknown manufacturer"
            try {
                // Any reflection failure or an empty value leaves the fallback text, which makes
                // isEnabled false.
                val o = Build::class.java.getField("MANUFACTURER").get(null)
                if (o is String && o.isNotEmpty()) {
                    manufacturer = o
                }
            } catch (ignored: Exception) {
                // Can't detect
            }
            return manufacturer.lowercase(java.util.Locale.ROOT).contains("spectralink")
        }

    override fun isVolumeKey(keyCode: Int): Boolean {
        if (!isEnabled) {
            return false
        }
        // 901 and 902 count as volume keys but consumesKey does not claim them, while 0, 900 and
        // 903 are both.
        return (keyCode == 901
                || keyCode == 902
                || keyCode == 0 // KeyEvent.KEYCODE_UNKNOWN
                || keyCode == 900
                || keyCode == 903)
    }

    override fun consumesKey(keyCode: Int): Boolean {
        if (!isEnabled) {
            return false
        }
        return (keyCode == 0 // KeyEvent.KEYCODE_UNKNOWN
                || keyCode == 900
                || keyCode == 903)
    }

    override fun isButtonDown(button: ButtonCode): Boolean {
        return false
    }

    override fun isButtonUp(button: ButtonCode): Boolean {
        return false
    }

    override fun isMediaKey(keyCode: Int): Boolean {
        return keyCode == 902
    }

    override fun handlesIntent(action: String, intent: Intent?): Boolean {
        // Intents with no extras or no TEXT extra are handled; only a TEXT of "keyrelease" is
        // refused.
        val extras = intent?.extras ?: return true
        val data = extras.getString("android.intent.extra.TEXT") ?: return true
        return data != "keyrelease"
    }

    override fun handlesKeyCode(keyCode: Int, down: Boolean): Boolean {
        // Debounce inconsistent events:
        // after every press any event for the same key within 1.2 seconds is ignored
        val now = SystemClock.elapsedRealtime()
        val lastTime = lastPressTimes.get(keyCode) ?: 0L
        // Every event refreshes the stamp, even an ignored one. Example: events at 10000 and 10800
        // ms, where 10800 is ignored; one at 11500 is also ignored because 10800 + 1200 > 11500.
        lastPressTimes.put(keyCode, now)
        return (lastTime == 0L
                || lastTime + 1200 <= now)
    }

    override fun handlesKeyCodeBroadcast(keyCode: Int, down: Boolean): Boolean {
        // With the stamp gone, the next handlesKeyCode for this code is accepted.
        lastPressTimes.remove(keyCode)
        return true
    }
}
