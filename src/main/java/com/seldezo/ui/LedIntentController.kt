/*
 * Supplies the four intents declared by the base BroadcastLedController for switching an LED on
 * and off. The two on intents carry a colour extra and are built on first use, then reused. Both
 * off intents are plain actions with no extras.
 */
package com.seldezo.ui

import android.content.Context
import android.content.Intent

class LedIntentController(context: Context): BroadcastLedController(context) {
    private val greenOnIntentLazy = lazy {
        Intent("com.seldezo.intent.led.on").putExtra("com.seldezo.extra.color", 4278255360L)
    }

    private val ledOffIntent = Intent("com.seldezo.intent.led.off")

    private val redOnIntentLazy = lazy {
        Intent("com.seldezo.intent.led.on").putExtra("com.seldezo.extra.color", 4294901760L)
    }

    private val offIntentCopy = Intent("com.seldezo.intent.led.off")

    override val greenOnIntent: Intent
        get() { return greenOnIntentLazy.value }

    override val offIntent: Intent
        get() { return ledOffIntent }

    override val redOnIntent: Intent
        get() { return redOnIntentLazy.value }

    override val redOffIntent: Intent
        get() { return offIntentCopy }
}
