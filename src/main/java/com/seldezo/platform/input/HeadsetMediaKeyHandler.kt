/*
 * Turns headset hook key events into PRESSED, RELEASED or UNCHANGED states, and returns null for
 * buttons that are not HeadsetButton. Headset2 and Headset3 act as toggles: a second press, or a
 * release not from a single hook press, ends a held press. Repeats are counted from the hook
 * entries in backstack. A one-second lockout swallows presses that come too soon, and each
 * accepted press and release is reported to the HeadsetTimer.
 */
package com.seldezo.platform.input

import android.os.SystemClock
import android.view.KeyEvent
import com.seldezo.client.core.Contact
import com.seldezo.core.LogWriter
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.buttons.HeadsetButton
import com.seldezo.pluginaccessibility.HardwareAccessibilityService
import com.seldezo.pttbuttons.ButtonEvent
import com.seldezo.pttbuttons.ButtonSourceType

class HeadsetMediaKeyHandler(
    private val logger: LogWriter?,
    private val backstack: List<KeyPress>,
    private val headsetTimer: HeadsetTimer
) {

    /**
     * True between an accepted press and the next release; reset also clears it.
     */
    var headsetDown = false
    /**
     * Elapsed-realtime moment until which presses are swallowed; -1 means no lockout.
     */
    private var lockoutUntil = -1L
    private var lastClickTime = -1L

    fun dispatchButton(button: Contact, event: KeyEvent, isDown: Boolean): ButtonEvent.State? {
        val state = when (button) {
            is HeadsetButton -> {
                if (event.isCanceled) {
                    ButtonEvent.State.UNCHANGED
                } else {
                    when {
                        isDown -> handleHeadsetPress(button)
                        button.type == ButtonSourceType.Headset1 -> handleHeadsetRelease(button)
                        else -> {
                            // A release counts as a single hook press only when the first hook
                            // entry in the backstack has repeat count 0. With no hook entry this
                            // is false, and the release is handled as a toggle press.
                            val singleMediaKey =
                                synchronized(backstack) {
                                    backstack.filter { it.keyCode == KeyEvent.KEYCODE_HEADSETHOOK }
                                        .firstOrNull()?.repeatCount == 0
                            }
                            if (!singleMediaKey) {
                                handleHeadsetPress(button)
                            } else {
                                ButtonEvent.State.UNCHANGED
                            }
                        }
                    }
                }
            }
            else -> null
        }
        return state
    }

    fun reset() {
        headsetDown = false
        lockoutUntil = -1L
        lastClickTime = -1L
        headsetTimer.reset()
    }

    private fun handleHeadsetPress(button: HeadsetButton): ButtonEvent.State {
        var ignored = false
        val now = SystemClock.elapsedRealtime()
        // A press inside the lockout restarts it for another 1000 ms, so a run of close presses
        // stays ignored until 1000 ms pass without one.
        if (now > lockoutUntil) {
            lockoutUntil = -1L
        } else {
            AppGlobals.getCoreSettings().logWarning(
                "(MEDIA KEY) Got another event before lockout expired, restarting lockout"
            )
            lockoutUntil = SystemClock.elapsedRealtime() + 1000L
            ignored = true
        }
        if (ignored) {
            return ButtonEvent.State.UNCHANGED
        }

        val repeatCount =
            synchronized(backstack) {
                var count = 0
                var previousRepeatCount: Int? = null
                for (press in backstack.filter { it.keyCode == KeyEvent.KEYCODE_HEADSETHOOK }) {
                    // A repeat that directly follows an initial press is not counted
                    if (press.repeatCount == 0 || previousRepeatCount == null || previousRepeatCount != 0) {
                        count++
                    }
                    previousRepeatCount = press.repeatCount
                }
                count
            }
        // Headset3 never starts a press once the hook has repeated; it can only release a held
        // press.
        if (button.type == ButtonSourceType.Headset3 && (repeatCount >= 1 || headsetDown)) {
            return if (!headsetDown) {
                ButtonEvent.State.UNCHANGED
            } else {
                handleHeadsetRelease(button)
            }
        }
        if (button.type == ButtonSourceType.Headset2 && headsetDown) {
            return handleHeadsetRelease(button)
        }
        // Without the accessibility service, two presses of a legacy headset that come close together
        // are treated as a double click: the key is released and a lockout is started.
        if (button.type == ButtonSourceType.Headset2
            && !HardwareAccessibilityService.isAccessibilityServiceEnabled()
        ) {
            val clickTime = SystemClock.elapsedRealtime()
            val elapsedClickTime = clickTime - lastClickTime
            lastClickTime = clickTime
            // After a legacy double click, a further press within 1000 ms is swallowed by the
            // lockout check above.
            if (elapsedClickTime < 1500) {
                logger?.logWarning(
                    "(MEDIA KEY) Got double click for legacy headset within $elapsedClickTime ms, starting lockout"
                )
                lockoutUntil = SystemClock.elapsedRealtime() + 1000L
                return handleHeadsetRelease(button)
            }
        }
        logger?.logWarning("(MEDIA KEY) Headset hook down")
        headsetDown = true
        headsetTimer.onHeadsetDown(button)
        return ButtonEvent.State.PRESSED
    }

    private fun handleHeadsetRelease(headset: Contact): ButtonEvent.State {
        logger?.logWarning("(MEDIA KEY) Headset hook up")
        headsetDown = false
        headsetTimer.onHeadsetUp(headset)
        return ButtonEvent.State.RELEASED
    }
}
