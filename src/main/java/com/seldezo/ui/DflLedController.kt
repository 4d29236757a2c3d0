/*
 * Supplies BroadcastLedController with four fixed broadcast intents. Its off state sends the
 * green-off intent, and the base class sends red-off separately.
 */
package com.seldezo.ui

import android.content.Context
import android.content.Intent

class DflLedController(context: Context) : BroadcastLedController(context) {
    private val greenOn = Intent("com.dfl.greenled.on")
    private val greenOff = Intent("com.dfl.greenled.off")
    private val redOn = Intent("com.dfl.redled.on")
    private val redOff = Intent("com.dfl.redled.off")

    override val offIntent: Intent
        get() = greenOff
    override val redOffIntent: Intent
        get() = redOff
    override val greenOnIntent: Intent
        get() = greenOn
    override val redOnIntent: Intent
        get() = redOn
}
