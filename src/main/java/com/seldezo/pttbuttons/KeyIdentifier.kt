package com.seldezo.pttbuttons

import android.content.Intent

/**
 * Represents a key and identifies means to retrieve a key code for that key.
 */
interface KeyIdentifier {
    /** Whether the key is enabled */
    val isEnabled: Boolean

    /** Returns a key code for this specific key */
    fun getKeyCodeForAction(action: String): Int
    /** Determines if the key code matches the intent */
    fun handlesIntent(action: String, intent: Intent?): Boolean
    /** Determines if the button down event for the given button matches this key */
    fun isButtonDown(button: ButtonCode): Boolean
    /** Determines if the button up event for the given button matches this key */
    fun isButtonUp(button: ButtonCode): Boolean
    /** Determines if this key handles the incoming key code. */
    fun handlesKeyCode(code: Int, isBroadcast: Boolean): Boolean
    /** Determines if this key handles the incoming broadcast key code. */
    fun handlesKeyCodeBroadcast(code: Int, isBroadcast: Boolean): Boolean
    /** Determines if the key code represents a volume key */
    fun isVolumeKey(code: Int): Boolean
    /** Determines if the key code represents a media key */
    fun isMediaKey(code: Int): Boolean
    /** Used to determine if a key code should be consumed. */
    fun consumesKey(keyCode: Int): Boolean

    /** Determines if the given button matches this key. */
    fun matchesButton(button: ButtonCode): Boolean
}
