/*
 * Turns Knox hard-key report broadcasts on Samsung devices into simulated PTT button events. It
 * reuses the button assigned to the key code, or else makes a hold-to-talk HardwarePttButton with
 * a freshly generated id and the code as its name. isSamsungPttButton treats key code 1079 as the
 * Samsung PTT key.
 */
package com.seldezo.platform.buttons

import android.content.Intent
import android.os.Build
import com.seldezo.client.core.Contact
import com.seldezo.client.core.IdGenerator
import com.seldezo.client.core.PttButtonManager
import com.seldezo.pttbuttons.ButtonEvent
import com.seldezo.platform.input.SimulatedPttButton

fun samsungKeyFromIntent(intent: Intent, buttons: PttButtonManager): ButtonEvent<Contact>? {
    if (!isSamsungDevice()) return null
    if (intent.action == "com.samsung.android.knox.intent.action.HARD_KEY_REPORT") {
        val code = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_CODE", -1)
        // A missing key code gives null, and so does any report type other than 1 or 2.
        if (code == -1) return null
        val type = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", -1)
        val state = when (type) {
            1 -> ButtonEvent.State.PRESSED // keyDown
            2 -> ButtonEvent.State.RELEASED // keyUp
            else -> null
        } ?: return null
        val button = buttons.getKeyAssignment(code)
                ?: HardwarePttButton(IdGenerator.getInstance().generate(), code.toString(), Contact.Mode.HOLD_TO_TALK, true)
        return SimulatedPttButton(button, state, 0)
    }
    return null
}

fun isSamsungPttButton(button: HardwarePttButton): Boolean {
    return isSamsungDevice() && button.getKeyCode() == 1079
}

private fun isSamsungDevice(): Boolean {
    var manufacturer = "Unknown manufacturer"
    try {
        val o = Build::class.java.getField("MANUFACTURER").get(null)
        if (o is String && o.isNotEmpty()) {
            manufacturer = o
        }
    } catch (ignored: Exception) {
        // Can't detect
    }
    // Requires exactly "samsung" after lowercasing, unlike the substring test in ApolloPttButtons.
    return manufacturer.lowercase(java.util.Locale.ROOT) == "samsung"
}
