/*
 * Wraps a button and a state as a ButtonEvent for presses that do not come from real input. The
 * key-code constructor builds a private HardwarePttButton from the code's string form, with zero
 * flags. pressCount returns the flags, isPressed and isRepeat are always false, and consume clears
 * BluetoothButtonManager's active button.
 */
package com.seldezo.platform.input

import com.seldezo.client.core.Contact
import com.seldezo.platform.BluetoothButtonManager
import com.seldezo.platform.buttons.HardwarePttButton
import com.seldezo.pttbuttons.ButtonEvent

class SimulatedPttButton(
    override val button: Contact,
    override val state: ButtonEvent.State,
    private val flags: Int = 0
) : ButtonEvent<Contact> {

    constructor(keyCode: Int, state: ButtonEvent.State) : this(DummyHardwareButton(keyCode), state, 0)

    override val pressCount: Int
        get() = flags

    override fun consume() {
        BluetoothButtonManager.setActiveButton(null)
    }

    override val isPressed: Boolean
        get() = false

    override val isRepeat: Boolean
        get() = false

    private class DummyHardwareButton(keyCode: Int) :
        HardwarePttButton("dummyHardware", keyCode.toString(), Contact.Mode.NONE, true)
}
