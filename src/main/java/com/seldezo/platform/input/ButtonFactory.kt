/*
 * Turns a batch of key presses into PttButton objects: the constructor strips navigation keys
 * (back, enter and the D-pad including diagonals), and findButton and buildButton then read only
 * the first press that is left. findButton asks a PttButtonManager for an existing assignment,
 * while buildButton creates a HeadsetButton, MediaButton or HardwarePttButton depending on whether
 * the normalized key code is a media key and a headset hook. The companion helpers pick a default
 * mode from a ButtonSourceType and build a display name from localized strings.
 */
package com.seldezo.platform.input

import android.view.KeyEvent
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.Contact as PttButton
import com.seldezo.client.core.PttButtonManager
import com.seldezo.platform.App
import com.seldezo.platform.buttons.EmergencyButtonWrapper
import com.seldezo.platform.buttons.HardwarePttButton
import com.seldezo.platform.buttons.HeadsetButton
import com.seldezo.platform.buttons.KeyPttButton
import com.seldezo.platform.buttons.MediaButton
import com.seldezo.pttbuttons.ButtonSourceType

class ButtonFactory(events: Iterable<KeyPress>) {
    /**
     * Filtered once at construction, keeping input order; if every press is a navigation key the
     * list is empty and both findButton and buildButton return null.
     */
    private val events = events.filter {
        val keyCode = it.keyCode
        !(keyCode == KeyEvent.KEYCODE_BACK
            || keyCode == KeyEvent.KEYCODE_ENTER
            || (keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER)
            || (keyCode in KeyEvent.KEYCODE_DPAD_UP_LEFT..KeyEvent.KEYCODE_DPAD_DOWN_RIGHT)
            )
    }

    fun findButton(buttons: PttButtonManager): PttButton? {
        if (events.isEmpty()) {
            return null
        }
        val keyEvent = events.first()
        // The code is normalized before both the media test and the manager lookup, so the manager
        // is queried with the normalized value rather than the raw one.
        val keyCode = KeyPttButton.normalizeKeyCode(keyEvent.keyCode)

        if (!KeyPttButton.isMediaKeyCode(keyCode)) {
            // Handle a normal keyboard button.
            return buttons.getKeyAssignment(keyCode)
        }

        // Headset hook keys resolve through the manager's controller rather than by code; any
        // other media key goes through getMapping.
        return if (KeyPttButton.isHeadsetHookKey(keyCode)) {
            buttons.getController()
        } else {
            buttons.getMapping(keyCode)
        }
    }

    fun buildButton(): PttButton? {
        if (events.isEmpty()) {
            return null
        }
        val keyEvent = events.first()
        val keyCode = KeyPttButton.normalizeKeyCode(keyEvent.keyCode)


        // Used only by the media and hardware branches; each headset branch calls the generator
        // again for its own value.
        val appState = Analytics.getIdGenerator().generate()

        return if (KeyPttButton.isMediaKeyCode(keyCode)) {
            // Handle media or headphones buttons.
            if (KeyPttButton.isHeadsetHookKey(keyCode)) {
                // Headset hook.
                val pressCount = events.filter { it.repeatCount == 1 }
                // Counts presses across all filtered events whose repeatCount is 1: zero or one
                // gives TOGGLE with Headset1, a multiple of three such as 3 or 6 gives
                // HOLD_TO_TALK with Headset3, and any other count such as 2, 4 or 5 gives
                // HOLD_TO_TALK with Headset2.
                if (pressCount.size < 2) {
                    HeadsetButton(Analytics.getIdGenerator().generate(), keyCode.toString(), PttButton.Mode.TOGGLE, ButtonSourceType.Headset1, true)
                } else if (pressCount.size % 3 == 0) {
                    HeadsetButton(Analytics.getIdGenerator().generate(), keyCode.toString(), PttButton.Mode.HOLD_TO_TALK, ButtonSourceType.Headset3, true)
                } else {
                    HeadsetButton(Analytics.getIdGenerator().generate(), keyCode.toString(), PttButton.Mode.HOLD_TO_TALK, ButtonSourceType.Headset2, true)
                }
            } else {
                // Normal media button.
                val sourceType = ButtonSourceType.Media
                // Media and hardware buttons take their mode from modeForType, so changing that
                // table changes the default for newly built buttons of these kinds.
                val mode: PttButton.Mode = modeForType(sourceType)
                MediaButton(appState, keyCode.toString(), mode, true)
            }
        } else {
            // Handle a normal keyboard button.
            val sourceType = ButtonSourceType.Hardware
            val mode: PttButton.Mode = modeForType(sourceType)
            HardwarePttButton(appState, keyCode.toString(), mode, true)
        }
    }

    companion object {
        @JvmStatic
        fun modeForType(type: ButtonSourceType): PttButton.Mode {
            // Source types are matched by their declaration order.
            return when (type.ordinal) {
                // Depends on enum positions: inserting or reordering ButtonSourceType constants
                // shifts which types toggle, and every type not at position 9 or 10 gets
                // HOLD_TO_TALK.
                9, 10 -> PttButton.Mode.TOGGLE
                else -> PttButton.Mode.HOLD_TO_TALK
            }
        }

        @JvmStatic
        fun nameForButton(button: PttButton, code: Int): String? {
            val strings = App.getStrings()
            return when {
                // Branch order matters: an EmergencyButtonWrapper gets the emergency name whatever
                // its code, and the specific media codes below are tested before the generic
                // isMediaKeyCode branch.
                button is EmergencyButtonWrapper -> {
                    strings.getString("advanced_key_button_name_emergency")
                }
                // F1 to F12 are consecutive key codes, so the offset plus one gives the label;
                // KEYCODE_F5 yields "F5".
                code in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> {
                    "F${(code - KeyEvent.KEYCODE_F1) + 1}"
                }
                // Game pad buttons 1 to 16 fill the %code% placeholder with a 1-based index, so
                // KEYCODE_BUTTON_3 gives "3"; a null string stays null through the safe call.
                code in KeyEvent.KEYCODE_BUTTON_1..KeyEvent.KEYCODE_BUTTON_16 -> {
                    strings.getString("options_ptt_button_game_pad")
                            ?.replace("%code%", "${(code - KeyEvent.KEYCODE_BUTTON_1) + 1}")
                }
                code == KeyEvent.KEYCODE_CAMERA -> {
                    strings.getString("options_ptt_button_camera")
                }
                // Focus shares the camera label with KEYCODE_CAMERA.
                code == KeyEvent.KEYCODE_FOCUS -> {
                    strings.getString("options_ptt_button_camera")
                }
                code == KeyEvent.KEYCODE_VOLUME_UP -> {
                    strings.getString("options_ptt_button_volume_up")
                }
                code == KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    strings.getString("options_ptt_button_volume_down")
                }
                code == KeyEvent.KEYCODE_CALL -> {
                    strings.getString("options_ptt_button_call")
                }
                code == KeyEvent.KEYCODE_HEADSETHOOK -> {
                    // Source types are matched by their declaration order.
                    when (button.type.ordinal) {
                        // Only ordinals 10 to 12 get a headset label; any other type returns an
                        // empty string rather than null.
                        10 -> strings.getString("options_ptt_button_headset_hook_standard")
                        11 -> strings.getString("options_ptt_button_headset_hook_specialized_1")
                        12 -> strings.getString("options_ptt_button_headset_hook_specialized_2")
                        else -> ""
                    }
                }
                code == KeyEvent.KEYCODE_MUTE -> {
                    strings.getString("options_ptt_button_mute")
                }
                code == KeyEvent.KEYCODE_MEDIA_EJECT -> {
                    strings.getString("options_ptt_button_eject")
                }
                code == KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    strings.getString("options_ptt_button_play")
                }
                code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    strings.getString("options_ptt_button_play_pause")
                }
                code == KeyEvent.KEYCODE_MEDIA_STOP -> {
                    strings.getString("options_ptt_button_stop")
                }
                code == KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    strings.getString("options_ptt_button_pause")
                }
                code == KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    strings.getString("options_ptt_button_next")
                }
                code == KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    strings.getString("options_ptt_button_previous")
                }
                // Reached only by media codes that have no dedicated label above.
                KeyPttButton.isMediaKeyCode(code) -> {
                    strings.getString("advanced_ptt_button_media")
                }
                else -> {
                    // All unknown buttons are assigned as "Normal Keyboard".
                    strings.getString("advanced_ptt_button_hardware")
                }
            }
        }
    }
}
