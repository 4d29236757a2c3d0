/*
 * Routes each button press and release through a fixed chain of handlers and stops at the first
 * one that claims or drops the event. One lazily created instance owns the debouncer and every
 * handler, and two of the handlers share one FocusedContactResolver. Presses go through debounce,
 * contact switch, hardware key dispatch, emergency, direct contact, a background check, the
 * BluSkye long press and PTT routing. Releases take a shorter chain that adds a focus filter and a
 * headset handler. A return of true means the event was consumed; false lets it pass on.
 */
package com.seldezo.platform.input

import android.view.KeyEvent
import app.lifecycle.AppMode
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.Contact
import com.seldezo.platform.App
import com.seldezo.platform.buttons.BluSkyePttButton
import com.seldezo.platform.buttons.EmergencyButtonWrapper
import com.seldezo.platform.buttons.HardwarePttButton
import com.seldezo.platform.buttons.HeadsetButton
import com.seldezo.pttbuttons.ButtonEvent
import com.seldezo.pttbuttons.ButtonResult
import com.seldezo.pttbuttons.KeyIdentifier

class ButtonInputRouter private constructor() : KeyEventListener, ButtonHandler {

    companion object {
        /**
         * lazy defers construction until instance is first read, and the field initializers read
         * App.client, App.settings and the other App values at that moment.
         */
        private val instanceHolder = lazy { ButtonInputRouter() }
        val instance by instanceHolder
    }

    private val client = App.client

    /**
     * The lambda lets the resolver read App.sessionManager each time it calls it, not once at
     * construction.
     */
    private val contactFinder = FocusedContactResolver(client) { App.sessionManager?.get() }
    private val debouncer = ButtonDebouncer()
    private val hardwareKeyHandler = ButtonDispatcher(client)
    private val emergencyHandler = EmergencyButtonHandler(client)
    private val directContactHandler = DirectContactHandler(client, contactFinder)
    private val backgroundHandler = FocusFilter(client)
    private val headsetHandler = ButtonPressHandler(client)
    private val pttKeyHandler = ButtonRouter(client, contactFinder)
    /**
     * The mode-contact view is passed as a lambda, so it is fetched from Analytics each time the
     * handler calls it.
     */
    private val contactSwitchHandler = ContactSwitchHandler(
        client,
        App.settings,
        { Analytics.getModeContactView() },
        App.networkFactory,
        App.coreSettings,
    )

    override fun cancel() {}

    override fun onKeyDown(button: Contact, event: KeyEvent?, pressType: Int, keyIdentifier: KeyIdentifier?): Boolean {
        App.coreSettings.logWarning("(BUTTONS) Button press for ${button.displayName}");
        // Debounce the button
        when (debouncer.onPress(button, event == null)) {
            ButtonHandleResult.IGNORED -> return false
            else -> {}
        }

        // Check for contact switch buttons
        when (contactSwitchHandler.handleButton(button)) {
            ButtonHandleResult.HANDLED -> return true
            else -> {}
        }

        // Check for a hardware PTT key
        when (hardwareKeyHandler.dispatch(button)) {
            ButtonHandleResult.IGNORED -> return false
            else -> {}
        }

        // Check for an emergency button
        when (emergencyHandler.handlePress(button, pressType)) {
            ButtonHandleResult.HANDLED -> return true
            else -> {}
        }

        // Check for a direct contact button
        when (directContactHandler.handleContactButton(button, pressType)) {
            ButtonHandleResult.HANDLED -> return true
            else -> {}
        }

        // Optionally ignore if in the background
        if (App.activityTracker.mode == AppMode.Background && !button.isHandleInBackground) {
            return false
        }

        // Check for BluSkye Long Press
        if (button is BluSkyePttButton && (pressType==2)) {
            return true
        }

        // Check for a standard PTT button
        when (pttKeyHandler.routeKeyDown(button, event, pressType)) {
            ButtonHandleResult.HANDLED -> return true
            ButtonHandleResult.ERROR -> {
                client?.showMessageErrorAlert()
                return true
            }
            ButtonHandleResult.NOT_HANDLED -> {}
            ButtonHandleResult.IGNORED -> {}
        }


        // Unhandled
        return false
    }

    override fun onKeyUp(button: Contact, event: KeyEvent?, pressType: Int, keyIdentifier: KeyIdentifier?): Boolean {
        App.coreSettings.logWarning("(BUTTONS) Button release for ${button.displayName}");
        // Enforce debounce button
        when (debouncer.onRelease(button)) {
            ButtonHandleResult.IGNORED -> return false
            else -> {}
        }

        // Check for a hardware PTT key
        when (hardwareKeyHandler.dispatchFallback(button)) {
            ButtonHandleResult.IGNORED -> return false
            else -> {}
        }

        // Check for an emergency button
        when (emergencyHandler.handleRelease(button, pressType)) {
            ButtonHandleResult.HANDLED -> return true
            else -> {}
        }

        // Optionally ignore if in the background
        when (backgroundHandler.handleFocus(button)) {
            ButtonHandleResult.IGNORED -> return false
            else -> {}
        }

        // Let the press handler process the release
        when (headsetHandler.handleKey(button, pressType)) {
            ButtonResult.HANDLED -> return true
            else -> {}
        }

        // Check for a PTT key
        when (pttKeyHandler.routeKeyUp(button, event, pressType)) {
            ButtonHandleResult.HANDLED -> return true
            ButtonHandleResult.ERROR -> {
                client?.showMessageErrorAlert()
                return true
            }
            ButtonHandleResult.NOT_HANDLED -> {}
            ButtonHandleResult.IGNORED -> {}
        }

        // Unhandled
        return false
    }

    override fun release() { }

    /**
     * Asks the PTT button registry whether the button is allowed, and for hardware buttons also
     * sets whether the button acts only as an emergency button.
     */
    override fun handleButton(button: Contact): Boolean {
        val headset = button as? HeadsetButton
        if (headset != null) {
            val ptt = App.pttButtons.getController()
            // A headset button is refused when the current PTT controller already matches its key.
            if (ptt?.matchesCurrentKey() == true) {
                return false
            }
        }

        val hardware = button as? HardwarePttButton
        val captured = hardware?.let { App.pttButtons.getKeyAssignment(it.keyCode) }

        // The mode is saved before isButtonAllowed and set back afterwards, so the button leaves
        // this method with the mode it had on entry.
        val mode = button.mode
        val result = App.pttButtons.isButtonAllowed(button, false)
        button.setMode(mode)

        if (hardware != null) {
            val channel = client?.statusStore?.getConnectedContact()
            val isEmergencySupported = EmergencyButtonWrapper.ButtonWrapperFactory.create(
                hardware,
                channel
            ) != null

            // With a captured key assignment, emergency-only needs both the assignment's flag and
            // an emergency wrapper for the connected contact; without one, wrapper support alone
            // decides. Example: no assignment and a wrapper created gives true.
            val isEmergencyOnly = captured?.let {
                it.emergencyOnly && isEmergencySupported
            } ?: isEmergencySupported

            hardware.setEmergencyOnly(isEmergencyOnly)
        }

        return result
    }

    override fun onButtonEvent(event: ButtonEvent<Contact>) {
        App.coreSettings.logWarning("(BUTTONS) Got ${event.state} for ${event.button}")
        contactSwitchHandler.onButtonEvent(event)
    }
}
