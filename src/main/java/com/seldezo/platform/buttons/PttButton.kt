/*
 * A generic Bluetooth SPP PTT button that turns device text events into key codes 0 to 4. It
 * passes stored JSON values 1 and 2 through unchanged, allows three contacts and hides key code 3.
 * Press and release events are recognized by lookup in fixed lists, each holding one string for
 * each of the five prefixes.
 */
package com.seldezo.platform.buttons

import androidx.annotation.CallSuper
import com.seldezo.client.core.Contact
import com.seldezo.core.AudioUtils

class PttButton : BluetoothSppButton {

    constructor(
            id: String,
            name: String,
            mode: Contact.Mode,
            handleInBackground: Boolean
    ) : super(
            id,
            name,
            mode,
            handleInBackground
    )

    override fun keyCodeForAction(event: String?): Int {
        if (event == null) {
            // Unlike BluSkyePttButton, a null event gives 0 rather than -1, the same as "+PTT="
            // and unknown text.
            return 0
        }
        // The character after "+PTT" differs in each prefix, so the order of tests does not change
        // the result; e.g. "+PTTB1=P" gives 3.
        return if (event.startsWith("+PTT=")) {
            0
        } else if (event.startsWith("+PTTS=")) {
            1
        } else if (event.startsWith("+PTTE=")) {
            2
        } else if (event.startsWith("+PTTB1=")) {
            3
        } else if (event.startsWith("+PTTB2=")) {
            4
        } else {
            0
        }
    }

    override fun keyCodeForValue(keyCodeFromJson: Int): Int {
        // Values 1 and 2 are kept, and any other value, including 3 and 4, becomes 0.
        return when (keyCodeFromJson) {
            1 -> 1
            2 -> 2
            else -> {
                0
            }
        }
    }

    override fun getContactLimit(): Int {
        return 3
    }

    override fun isDefaultSort(): Boolean {
        return true
    }

    override fun isHidden(keyCode: Int): Boolean {
        return keyCode == 3
    }

    @CallSuper
    override fun equals(obj: Any?): Boolean {
        // Also requires the other object to be a PttButton, so base-class buttons with equal
        // fields do not match.
        return obj is PttButton && super.equals(obj)
    }

    companion object {
        private val pressEvents: Array<String> = arrayOf(
                "+PTT=P", "+PTTS=P", "+PTTE=P", "+PTTB1=P", "+PTTB2=P")
        private val releaseEvents: Array<String> = arrayOf(
                "+PTT=R", "+PTTS=R", "+PTTE=R", "+PTTB1=R", "+PTTB2=R")

        @JvmStatic
        fun isPressEvent(event: String): Boolean {
            return AudioUtils.indexOfString(pressEvents, event) >= 0
        }

        @JvmStatic
        fun isReleaseEvent(event: String): Boolean {
            return AudioUtils.indexOfString(releaseEvents, event) >= 0
        }
    }
}
