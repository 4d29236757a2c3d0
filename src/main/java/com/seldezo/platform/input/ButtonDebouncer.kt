/*
 * Filters out repeated hardware push-to-talk presses and releases that arrive within 500 ms of the
 * same transition on the same key code. It only acts on devices that pass the Qualcomm, Telo or
 * manufacturer-list check. onPress and onRelease share three fields holding the last accepted key
 * code, state and uptime, so a release after a press always opens a new window, and only a
 * same-state repeat is dropped. Accepted events return NOT_HANDLED so the caller keeps routing
 * them, and dropped ones return IGNORED.
 */
package com.seldezo.platform.input

import android.os.Build
import android.os.SystemClock
import com.seldezo.client.core.Contact
import com.seldezo.platform.App
import com.seldezo.platform.DeviceInfo
import com.seldezo.platform.ImageUtils
import com.seldezo.platform.buttons.HardwarePttButton
import com.seldezo.platform.buttons.TeloKeys
import com.seldezo.pttbuttons.ButtonEvent

class ButtonDebouncer {
    /**
     * A time and key code of -1 mean nothing has been recorded yet, and lastState starts at
     * RELEASED so the first press can never count as a repeated press.
     */
    private var lastTimeMillis = -1L
    private var lastKeyCode = -1
    private var lastState = ButtonEvent.State.RELEASED

    private fun manufacturer(): String {
        return try {
            // Reads Build.MANUFACTURER by reflection; any exception or empty value falls back to a
            // fixed placeholder that is in neither manufacturer list.
            val manufacturerField = Build::class.java.getField("MANUFACTURER")
            val manufacturerObject = manufacturerField.get(null)
            if (manufacturerObject is String && manufacturerObject.isNotEmpty()) {
                manufacturerObject
            } else {
                "Unknown manufacturer"
            }
        } catch (_: Exception) {
            "Unknown manufacturer"
        }
    }

    /**
     * Checks run in this order: Qualcomm first, then Telo key support, then the normalized
     * manufacturer name against affectedManufacturers.
     */
    private fun isSupportedDevice(): Boolean {
        if (DeviceInfo.isQualcommDevice()) {
            return true
        }

        if (TeloKeys.isSupported()) {
            return true
        }

        return affectedManufacturers.contains(ImageUtils.toLowerCaseNormalized(manufacturer()))
    }

    fun onPress(button: Contact, noKeyEvent: Boolean): ButtonHandleResult {
        if (button !is HardwarePttButton) return ButtonHandleResult.NOT_HANDLED
        if (!isSupportedDevice()) return ButtonHandleResult.NOT_HANDLED

        val newTimeMillis = SystemClock.uptimeMillis()

        // On kyocera or spectralink devices, a press that came with a real KeyEvent is dropped
        // while the activity tracker reports active. This happens before the repeat check, so it
        // does not update the stored state.
        if (kyoceraManufacturers.contains(ImageUtils.toLowerCaseNormalized(manufacturer())) && !noKeyEvent) {
            if (App.activityTracker.isActive) {
                return ButtonHandleResult.IGNORED
            }
        }

        // Example: a press of key 24 at 1000 ms, then another press of key 24 at 1300 ms, gives
        // 300 < 500, so the second is IGNORED and the stored time stays 1000; a press at 1600 is
        // accepted. A press of a different key code, or any press after a release, is always
        // accepted.
        if (lastState == ButtonEvent.State.PRESSED && lastKeyCode == button.keyCode) {
            if ((newTimeMillis - lastTimeMillis) < 500L) {
                return ButtonHandleResult.IGNORED
            }
        }

        // Only accepted events move the window, so a burst of repeats is measured from the first
        // accepted event and not from each repeat.
        lastTimeMillis = newTimeMillis
        lastKeyCode = button.keyCode
        lastState = ButtonEvent.State.PRESSED

        return ButtonHandleResult.NOT_HANDLED
    }

    fun onRelease(button: Contact): ButtonHandleResult {
        if (button !is HardwarePttButton) return ButtonHandleResult.NOT_HANDLED
        if (!isSupportedDevice()) return ButtonHandleResult.NOT_HANDLED

        val newTimeMillis = SystemClock.uptimeMillis()

        // Mirrors the press check: a second release of the same key within 500 ms of the last
        // accepted release is dropped.
        if (lastState == ButtonEvent.State.RELEASED && lastKeyCode == button.keyCode) {
            if ((newTimeMillis - lastTimeMillis) < 500L) {
                return ButtonHandleResult.IGNORED
            }
        }

        lastTimeMillis = newTimeMillis
        lastKeyCode = button.keyCode
        lastState = ButtonEvent.State.RELEASED

        return ButtonHandleResult.NOT_HANDLED
    }

    companion object {
        private val affectedManufacturers = arrayOf(
            "honeywell",
            "ruggear",
            "droi",
            "crosscall",
            "samsung",
            "spectralink",
            "kyocera"
        )

        /**
         * Presses from these manufacturers that come with a KeyEvent are also ignored while the
         * activity is active; both entries also appear in affectedManufacturers.
         */
        private val kyoceraManufacturers = arrayOf(
            "kyocera",
            "spectralink")
    }
}
