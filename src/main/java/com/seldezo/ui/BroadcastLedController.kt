/*
 * Drives a device's LEDs by sending broadcast intents that subclasses supply, mapping each
 * IndicatorState to one or two on/off broadcasts. The connecting state also starts a
 * BackgroundTimer that alternates the red on and off broadcasts, and every other state stops it.
 * Each send is wrapped so that a failed broadcast is swallowed and the state change still
 * completes.
 */
package com.seldezo.ui

import android.content.Context
import android.content.Intent
import com.seldezo.platform.timer.BackgroundTimer

abstract class BroadcastLedController(val context: Context) : LedController() {
    /**
     * Holds the blinker's current red phase. It is reset to false whenever a steady state stops
     * the timer.
     */
    private var blinking = false
    private val blinker = BackgroundTimer()

    abstract val offIntent: Intent
    abstract val redOffIntent: Intent
    abstract val greenOnIntent: Intent
    abstract val redOnIntent: Intent
    override fun applyState(state: IndicatorState) {
        when (state) {
            IndicatorState.NONE -> {
                blinker.stop()
                blinking = false
                try {
                    context.sendBroadcast(offIntent)
                    context.sendBroadcast(redOffIntent)
                } catch (ignored: Throwable) {
                }
            }

            IndicatorState.INCOMING -> {
                blinking = false
                blinker.stop()
                try {
                    context.sendBroadcast(redOffIntent)
                    context.sendBroadcast(greenOnIntent)
                } catch (ignored: Throwable) {
                }
            }

            IndicatorState.OUTGOING -> {
                blinking = false
                blinker.stop()
                try {
                    context.sendBroadcast(offIntent)
                    context.sendBroadcast(redOnIntent)
                } catch (ignored: Throwable) {
                }
            }

            // Red is turned on at once with blinking set true, so the first timer run turns it
            // off.
            IndicatorState.CONNECTING_TO_SEND -> {
                blinking = true
                try {
                    context.sendBroadcast(redOnIntent)
                } catch (ignored: Throwable) {
                }
                // Entering this state again while the timer runs keeps the existing timer rather
                // than scheduling a second one.
                if (blinker.isRunning) return

                blinker.schedule(
                    200L, object : java.lang.Runnable {
                        override fun run() {
                            // Each run flips the phase, giving off, on, off and so on after the
                            // initial on.
                            blinking = !blinking
                            try {
                                if (blinking) {
                                    context.sendBroadcast(redOnIntent)
                                } else {
                                    context.sendBroadcast(redOffIntent)
                                }
                            } catch (ignored: Throwable) {
                            }
                        }
                    }, "LED blinker"
                )
            }
        }
    }
}
