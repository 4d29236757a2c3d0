/*
 * A Bluetooth SPP button for the BluSkye device with a fixed name. It turns the device's text
 * events into key codes, maps stored JSON key values to its own numbering, allows two contacts and
 * hides key code 1. Press events are found by plain lookup, and release events go through
 * ContainsPredicate.
 */
package com.seldezo.platform.buttons

import androidx.annotation.CallSuper
import com.seldezo.client.core.Contact
import com.seldezo.core.AudioUtils

class BluSkyePttButton : BluetoothSppButton {

    constructor(
            id: String,
            mode: Contact.Mode,
            handleInBackground: Boolean
    ) : super(id, "Stone Mountain BluSkye PTT", mode, handleInBackground)

    override fun keyCodeForAction(event: String?): Int {
        if (event == null) {
            return -1
        }
        // "+PTTS=" never starts with "+PTT=", so the order of tests does not matter. "+PTTS="
        // gives 3, "+PTT=" gives 0, and "+SOS=" or "+PTTE=" give 2; any other text gives 0 and
        // null gives -1.
        return if (event.startsWith("+PTTS=")) {
            3
        } else if (event.startsWith("+PTT=")) {
            0
        } else if (event.startsWith("+SOS=") || event.startsWith("+PTTE=")) {
            2
        } else {
            0
        }
    }

    override fun keyCodeForValue(keyCodeFromJson: Int): Int {
        // JSON value 3 becomes 2, 2 becomes 1, and anything else becomes 0.
        return when (keyCodeFromJson) {
            3 -> 2
            2 -> 1
            else -> {
                0
            }
        }
    }

    override fun getContactLimit(): Int {
        return 2
    }

    override fun isDefaultSort(): Boolean {
        return true
    }

    override fun isHidden(keyCode: Int): Boolean {
        return keyCode == 1
    }

    @CallSuper
    override fun equals(obj: Any?): Boolean {
        return obj is BluSkyePttButton && super.equals(obj)
    }

    companion object {
        private val pressEvents = arrayOf(
                "+PTT=P",
                "+SOS=P",
                "AT+PTTS=P"
        )
        private val releaseEvents = arrayOf(
                "+PTT=R",
                "+SOS=R",
                "AT+PTTS=R"
        )

        @JvmStatic
        fun isPressEvent(event: String): Boolean {
            return AudioUtils.indexOfString(pressEvents, event) >= 0
        }

        @JvmStatic
        fun isReleaseEvent(event: String): Boolean {
            // Unlike isPressEvent, the match uses a contains test through ContainsPredicate
            // instead of the plain lookup.
            return AudioUtils.indexOfStringWith(releaseEvents, event, ContainsPredicate) >= 0
        }
    }
}
