/*
 * Plays three vibration effects through the system Vibrator: a single 100 ms tick and two patterns
 * played once. Any exception thrown while vibrating is swallowed.
 */
package com.seldezo.ui

import android.content.Context
import android.os.Vibrator

object VibratorHelper {

    @JvmStatic
    fun vibrateAlert()
    {
        vibrate(ALERT_PATTERN)
    }

    @JvmStatic
    fun vibrateTick()
    {
        val vibrator: Vibrator = SeldezoBaseApplication.getInstance()
            .getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        try {
            vibrator.vibrate(100)
        }
        catch (ignored: Throwable) {
        }
    }

    @JvmStatic
    fun vibrateError()
    {
        vibrate(ERROR_PATTERN)
    }

    private fun vibrate(pattern: LongArray) {
        val vibrator: Vibrator = SeldezoBaseApplication.getInstance()
            .getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        try {
            // A repeat index of -1 plays the pattern only once.
            vibrator.vibrate(pattern, -1)
        }
        catch (ignored: Throwable) {
        }
    }

    /**
     * Patterns alternate off and on durations in ms, starting with a 0 ms delay: error is four 100
     * ms pulses 300 ms apart, and alert is four 150 ms pulses 100 ms apart.
     */
    private val ERROR_PATTERN = longArrayOf(0, 100, 300, 100, 300, 100, 300, 100)
    private val ALERT_PATTERN = longArrayOf(0, 150, 100, 150, 100, 150, 100, 150)
}
