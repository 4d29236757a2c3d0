/*
 * Turns hardware-key and vendor broadcasts into press and release events for the app's
 * KeyInputHandler. onReceive first checks that an action, a client and an input handler exist and
 * that the app is not locked out. It then works out the hidden flag and tries the action families
 * in a fixed order, returning as soon as one handles the broadcast. Key codes come from the
 * broadcast's KeyEvent extra when it has one, otherwise from the getKeyCodeForAction mapper chain.
 * pressButton and releaseButton look up the button assigned to that key code, while
 * dispatchHeldKey sends emergency-style presses through a separate handler path.
 */
package com.seldezo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import app.session.StringUtils
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.Contact
import com.seldezo.core.SignInMode
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.DeviceInfo
import com.seldezo.platform.buttons.AlpsKeyMapper
import com.seldezo.platform.buttons.ApolloPttButtons
import com.seldezo.platform.buttons.pttKeyCodeForDevice
import com.seldezo.platform.buttons.DeviceKeys
import com.seldezo.platform.buttons.HardwarePttButton
import com.seldezo.platform.buttons.HoneywellIntentMapper
import com.seldezo.platform.buttons.IsafeKeys
import com.seldezo.platform.buttons.InricoKeys
import com.seldezo.platform.buttons.RuggearButtonHandler
import com.seldezo.platform.buttons.S700Detector
import com.seldezo.platform.buttons.samsungKeyFromIntent
import com.seldezo.platform.buttons.TeloKeys
import com.seldezo.platform.input.KeyInputHandler
import com.seldezo.platform.input.SimulatedPttButton
import com.seldezo.platform.plugins.PlugInManager
import com.seldezo.platform.plugins.PlugInRegistry
import com.seldezo.pttbuttons.ButtonEvent
import com.seldezo.pttbuttons.KeyIdentifier
import com.seldezo.ui.lcd.LcdSupport
import java.util.Locale

/**
 * Holds no fields, so every decision is made from AppGlobals, the config and the intent at the
 * moment each broadcast arrives.
 */
class PttButtonReceiver : BroadcastReceiver() {

    /**
     * When no button is assigned to keyCode, pressButton builds a throwaway HardwarePttButton with
     * a fresh generated id and hold-to-talk mode, so a press always reaches the handler. The key
     * code text is null when keyCode is -1. A true hasTouchscreen only suppresses bringing the app
     * forward.
     */
    private fun pressButton(keyCode: Int, buttonId: KeyIdentifier?, inputHandler: KeyInputHandler, hasTouchscreen: Boolean) {
        var button = AppGlobals.getPttButtons().getKeyAssignment(keyCode)
        if (button == null) {
            button = HardwarePttButton(
                Analytics.getIdGenerator().generate(),
                if (keyCode != -1) keyCode.toString() else null,
                Contact.Mode.HOLD_TO_TALK,
                true
            )
        }

        // The trailing 0 is passed unchanged to every SimulatedPttButton built in this class.
        inputHandler.dispatchButtonEvent(SimulatedPttButton(button, ButtonEvent.State.PRESSED, 0), buttonId)

        // The button is looked up again by id after dispatch. A synthesized button therefore only
        // reaches the foreground step if a button with its id is in the set by then.
        val button2 = AppGlobals.getPttButtons().getButtonById(button.id)
        if (button2 != null && button2.shouldHandleInBackground()) {
            // The main activity is opened only when the hidden flag is false, the button asks for
            // background handling and the base activity is not ready yet.
            if (!hasTouchscreen) {
                val uiManager = AppGlobals.getUiManager()
                if (!uiManager.isBaseActivityReady()) {
                    AppGlobals.getCoreSettings().logInfo("(PTT) Bringing the app to the foreground")
                    uiManager.openMainActivity(true, false)
                }
            }
        }
    }

    /**
     * Unlike pressButton, releaseButton never synthesizes a button. A key code with no assignment
     * dispatches nothing, so such a press gets no matching release from here.
     */
    private fun releaseButton(keyCode: Int, buttonId: KeyIdentifier?, inputHandler: KeyInputHandler) {
        val button = AppGlobals.getPttButtons().getKeyAssignment(keyCode) ?: return
        inputHandler.dispatchButtonEvent(SimulatedPttButton(button, ButtonEvent.State.RELEASED, 0), buttonId)
    }

    /**
     * dispatchHeldKey uses the same fallback as pressButton, but with the raw key code text even
     * when it is -1. It never looks at the hidden flag and never brings the app forward.
     */
    private fun dispatchHeldKey(inputHandler: KeyInputHandler, keyCode: Int, pressed: Boolean, handler: KeyIdentifier?) {
        var button = AppGlobals.getPttButtons().getKeyAssignment(keyCode)
        if (button == null) {
            button = HardwarePttButton(
                Analytics.getIdGenerator().generate(),
                keyCode.toString(),
                Contact.Mode.HOLD_TO_TALK,
                true
            )
        }

        // The emergency flag is set on the button object itself before it is removed from the
        // button set. This happens for both press and release.
        button.setIsEmergency(true)
        AppGlobals.getPttButtons().removeButton(button)
        // A press goes to dispatchToHandlers and a release goes to dispatchToBackStack, with a
        // null second argument in both cases.
        if (pressed) {
            inputHandler.dispatchToHandlers(button, null, handler)
        } else {
            inputHandler.dispatchToBackStack(button, null, handler)
        }
    }

    /**
     * Returns false only when the identifier maps the action to -1, which lets onReceive keep
     * trying other families. Once a key code is found it returns true, even if releaseButton then
     * finds no assignment.
     */
    private fun handleMappedAction(action: String, intent: Intent, hasTouchscreen: Boolean, inputHandler: KeyInputHandler, identifier: KeyIdentifier): Boolean {
        val keyCode = identifier.getKeyCodeForAction(action)
        if (keyCode != -1) {
            val isMediaKey = identifier.isMediaKey(keyCode)
            val hasAction = identifier.handlesIntent(action, intent)
            // For media keys, handlesIntent decides pressed versus released in the held-key path.
            // For other keys it chooses between pressButton and releaseButton.
            if (isMediaKey) {
                dispatchHeldKey(inputHandler, keyCode, hasAction, identifier)
            } else if (hasAction) {
                pressButton(keyCode, identifier, inputHandler, hasTouchscreen)
            } else {
                releaseButton(keyCode, identifier, inputHandler)
            }
            return true
        }
        return false
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // The action is logged before the null check, so a missing action shows up as "null" here.
        AppGlobals.getCoreSettings().logDebug("(PTT) Received ptt button broadcast with action: $action")

        // Starts as whether the broadcast carried the "com.seldezo.stayHidden" extra. A local
        // foreground setting overrides it below.
        var hasTouchscreen = intent.hasExtra("com.seldezo.stayHidden")
        AppGlobals.getCoreSettings().logDebug("(PTT) Extras: " + intent.extras)
        // An intent without an action has nothing to match against, so it is logged and dropped.
        if (action == null) {
            AppGlobals.getCoreSettings().logInfo("(PTT) Missing the action")
            return
        }

        val client = AppGlobals.getClient()
        val config = AppGlobals.getConfig()

        // Broadcasts that arrive before the client exists are dropped, not queued.
        if (client == null) {
            AppGlobals.getCoreSettings().logInfo("(PTT) App is initializing")
            return
        }
        // The app-state value is cast to a Set. Any broadcast arriving while the states contain
        // lockedOut is ignored.
        if (((PlugInRegistry.getManager() as PlugInManager).getAppStates().getValue() as Set<*>).contains(SignInMode.lockedOut)) {
            AppGlobals.getCoreSettings().logInfo("(PTT) App is locked out")
            return
        }

        val buttons = AppGlobals.getPttButtons()
        val inputHandler = Analytics.getKeyInputHandler()
        // Every dispatch path below needs the input handler, so nothing is done without it.
        if (inputHandler == null) {
            AppGlobals.getCoreSettings().logInfo("(PTT) No " + KeyInputHandler::class.java.name + " instance provided to handle PTT key")
            return
        }

        val buttonForegroundSettings = config.getPttButtonForegroundSetting()
        val isLocal = buttonForegroundSettings.isLocal
        // A local setting overrides the broadcast extra. For example, localValue true gives
        // hasTouchscreen false, which lets pressButton open the main activity. The !! throws if
        // the setting is local but its value is null.
        if (isLocal) {
            val foreground = buttonForegroundSettings.localValue!!
            hasTouchscreen = !foreground
            AppGlobals.getCoreSettings().logDebug("(PTT) Ptt button server app foreground flag: " + !hasTouchscreen)
        } else {
            AppGlobals.getCoreSettings().logDebug("(PTT) Ptt button broadcast hidden flag: $hasTouchscreen")
        }

        var ignore = false
        // Both action comparisons ignore case.
        if (action.equals("com.sonim.intent.action.PTT_KEY_DOWN", true) ||
            action.equals("com.sonim.intent.action.PTT_KEY_UP", true)) {
            // Only the presence of the entry is checked, not its value. The entry is written
            // further down the first time a PTT_BUTTON broadcast carries a KeyEvent, so from then
            // on these down and up actions are dropped.
            if (config.hasEntry("ignoreSonimPttButton")) {
                AppGlobals.getCoreSettings().logDebug("(PTT) Skip sonim ptt intent")
                ignore = true
            }
        }

        if (ignore) {
            return
        }

        // The toggle presses when no outgoing message exists and releases otherwise. The
        // outgoing-message state, not the intent, picks the direction.
        if (action.equals("com.seldezo.ptt.toggle", true)) {
            val transmitStream = client.getTalkState().getOutgoingMessage()
            if (transmitStream == null) {
                pressButton(getKeyCodeFromIntent(action, intent), null, inputHandler, hasTouchscreen)
            } else {
                releaseButton(getKeyCodeFromIntent(action, intent), null, inputHandler)
            }
            return
        }

        // This mapper is checked before every vendor family below, so any action it maps is
        // handled here first.
        if (handleMappedAction(action, intent, hasTouchscreen, inputHandler, RuggearButtonHandler))
        {
            return
        }

        if (action.equals("com.kyocera.intent.action.PTT_BUTTON", true) ||
                action.equals("com.kodiak.intent.action.PTT_BUTTON", true) ||
                action.equals("com.kyocera.android.intent.action.PTT_BUTTON", true)) {
            // Aborting an ordered broadcast keeps lower-priority receivers from seeing the same
            // PTT event.
            if (isOrderedBroadcast) {
                abortBroadcast()
            }

            val extras = intent.extras
            val keyEvent = extras?.get(Intent.EXTRA_KEY_EVENT)
            // Broadcasts in this family without a KeyEvent extra are swallowed: the broadcast is
            // still aborted and the method returns.
            if ((extras != null) && (keyEvent is KeyEvent)) {
                // This block runs only once, because it writes the ignore entry first.
                if (!config.hasEntry("ignoreSonimPttButton"))
                {
                    config.setBooleanValue("ignoreSonimPttButton", true)
                    // When a button is assigned to key code -1, it is re-keyed to the event's real
                    // key code. Its id, mode, background flag and contacts are kept, and any
                    // button already on that key code is passed to isButtonAssigned as well.
                    val kyoceraAssignment = buttons.getKeyAssignment(-1)
                    if (kyoceraAssignment != null) {
                        // Move the existing assignment to the key code reported by the event
                        buttons.isButtonAssigned(kyoceraAssignment)
                        val pttAssignment = buttons.getKeyAssignment(keyEvent.keyCode)
                        if (pttAssignment != null) {
                            buttons.isButtonAssigned(pttAssignment)
                        }

                        val newId = HardwarePttButton(
                            kyoceraAssignment.id,
                            keyEvent.keyCode.toString(),
                            kyoceraAssignment.mode,
                            kyoceraAssignment.isHandleInBackground
                        )
                        newId.setButtonContacts(kyoceraAssignment.buttonContacts)
                        buttons.canBeAssigned(newId)
                        // The event that triggers the re-keying is not dispatched as a press. If
                        // there was no -1 assignment, the code falls through and dispatches
                        // normally, with the entry already set.
                        return
                    }
                }

                if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                    // Without a local setting, the device's own hasTouchscreen value replaces the
                    // broadcast's hidden flag for this family only.
                    pressButton(getKeyCodeFromIntent(action, intent), null, inputHandler, if (isLocal) hasTouchscreen else DeviceInfo.hasTouchscreen())
                } else if (keyEvent.action == KeyEvent.ACTION_UP) {
                    releaseButton(getKeyCodeFromIntent(action, intent), null, inputHandler)
                }
            }
            return
        }

        // These two actions are compared case-sensitively.
        if (action == "android.intent.action.button1Key" || action == "android.intent.action.button2Key") {
            val extras = intent.extras
            if (extras != null) {
                // A keycode extra of 1 or 2 means press and 3 means release. Any other value,
                // including a missing extra (-1), is ignored. The dispatched key code still comes
                // from getKeyCodeFromIntent, not from this extra.
                val keyCode = extras.getInt("keycode", -1)
                if ((keyCode == 1) || (keyCode == 2)) {
                    pressButton(getKeyCodeFromIntent(action, intent), null, inputHandler, hasTouchscreen)
                } else if (keyCode == 3) {
                    releaseButton(getKeyCodeFromIntent(action, intent), null, inputHandler)
                }
            }
            return
        }

        if (action.equals("com.mcx.intent.action.CRITICAL_COMMUNICATION_SOS_KEY", true) ||
                action.equals("com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY", true)) {
            val extras = intent.extras
            val keyEvent = extras?.get(Intent.EXTRA_KEY_EVENT)
            if ((extras != null) && (keyEvent is KeyEvent)) {
                // Only ACTION_DOWN counts as pressed. Every other KeyEvent action is treated as a
                // release.
                val down = keyEvent.action == KeyEvent.ACTION_DOWN
                if ("com.mcx.intent.action.CRITICAL_COMMUNICATION_SOS_KEY".equals(action, true)) {
                    // The SOS key uses the event's key code directly, with no mapper fallback, and
                    // goes through the held-key path.
                    dispatchHeldKey(inputHandler, keyEvent.keyCode, down, null)
                } else if (down) {
                    // When the setting is not local this passes true, so the control key never
                    // brings the app forward. When it is local, the local value decides.
                    pressButton(getKeyCodeFromIntent(action, intent), null, inputHandler, !isLocal || hasTouchscreen)
                } else {
                    releaseButton(getKeyCodeFromIntent(action, intent), null, inputHandler)
                }
            }
            return
        }

        // This second mapper is tried only after the vendor families above have had their chance.
        if (handleMappedAction(action, intent, hasTouchscreen, inputHandler, ApolloPttButtons))
        {
            return
        }

        // containsAction matches case-sensitively, unlike the equals(..., true) checks above.
        if (containsAction(action, downActions)) {
            pressButton(getKeyCodeFromIntent(action, intent), null, inputHandler, hasTouchscreen)
            return
        }

        if (containsAction(action, upActions)) {
            releaseButton(getKeyCodeFromIntent(action, intent), null, inputHandler)
            return
        }

        // Every SOS action aborts an ordered broadcast, then the chain below picks a key code and
        // direction for dispatchHeldKey.
        if (containsAction(action, sosActions)) {
            if (isOrderedBroadcast) {
                abortBroadcast()
            }

            var keyCode: Int
            var pressed: Boolean
            if (action.equals("com.kyocera.android.intent.action.PHONE_SPEAKER_KEY", true) ||
                    action.equals("com.kyocera.intent.action.SOS_BUTTON", true)) {
                val extras = intent.extras
                val keyEvent = extras?.get(Intent.EXTRA_KEY_EVENT)
                // A missing extras bundle, a non-KeyEvent extra or any non-DOWN action all count
                // as a release.
                if ((extras == null) || (keyEvent !is KeyEvent) || (keyEvent.action != KeyEvent.ACTION_DOWN)) {
                    pressed = false
                } else {
                    pressed = true
                }

                keyCode = DeviceKeys.cameraKeyCode
            } else if (action.equals("com.kyocera.intent.EXTEND_ACTION_CAMERAKEYEVENT", true)) {
                keyCode = DeviceKeys.cameraKeyCode
                pressed = true
            } else if (action.equals("com.sonim.intent.action.SOS_KEY_DOWN", true)) {
                // Sonim SOS
                keyCode = pttKeyCodeForDevice()
                pressed = true
            } else if (action.equals("com.sonim.intent.action.SOS_KEY_UP", true)) {
                keyCode = pttKeyCodeForDevice()
                pressed = false
            } else if (action.equals("com.seldezo.intent.buttonSOS.down", true) ||
                          action.equals("com.bittium.emergencybutton.EMERGENCY_DOWN", true)) {
                keyCode = 5002
                pressed = true
            } else if (action.equals("com.seldezo.intent.buttonSOS.up", true) ||
                          action.equals("com.bittium.emergencybutton.EMERGENCY_UP", true)) {
                keyCode = 5002
                pressed = false
            } else if (action.equals("android.intent.action.SOS.down", true) &&
                          S700Detector.isS700A) {
                keyCode = 5001
                pressed = true
            } else if (action.equals("android.intent.action.SOS.up", true) &&
                          S700Detector.isS700A) {
                keyCode = 5001
                pressed = false
            } else if (action.equals("android.intent.action.SOS.down", true) &&
                          TeloKeys.isSupported()) {
                keyCode = TeloKeys.pttKeyCode
                pressed = true
            } else if (action.equals("android.intent.action.SOS.up", true) &&
                          TeloKeys.isSupported()) {
                keyCode = TeloKeys.pttKeyCode
                pressed = false
            } else if (action.equals("android.intent.action.FUNC_LONG_PRESS", true)) {
                keyCode = TeloKeys.pttKeyCode
                pressed = true
            } else if (action.equals("com.android.extKey.two.down", true)) {
                keyCode = InricoKeys.keyCodeForAction(action)
                pressed = true
            } else if (action.equals("com.android.extKey.two.up", true)) {
                keyCode = InricoKeys.keyCodeForAction(action)
                pressed = false
            } else if (action.equals("android.intent.action.sos.down", true)) {
                keyCode = IsafeKeys.keyCodeForAction(action)
                pressed = true
            } else if (action.equals("android.intent.action.sos.up", true)) {
                keyCode = IsafeKeys.keyCodeForAction(action)
                pressed = false
            } else {
                // An action that is in sosActions but matches no branch above is dispatched as key
                // code 0, released.
                keyCode = 0
                pressed = false
            }
            dispatchHeldKey(inputHandler, keyCode, pressed, null)
            return
        }

        if (containsAction(action, hardwareActions)) {
            // Each mapper gets the button set and returns null when the intent is not its own. The
            // first non-null event is dispatched and later mappers are skipped.
            var event = HoneywellIntentMapper.fromIntent(intent, AppGlobals.getPttButtons())
            if (event != null) {
                inputHandler.dispatchButtonEvent(event, null)
            } else {
                event = samsungKeyFromIntent(intent, AppGlobals.getPttButtons())
                if (event != null) {
                    inputHandler.dispatchButtonEvent(event, null)
                } else {
                    // The last fallback only looks up a key code when LcdSupport reports a local
                    // key event. It dispatches a PRESSED event only, never a release.
                    val identifier = if (LcdSupport.isLocalKeyEvent(intent, context)) TeloKeys.keyCodeForAction(action) else -1
                    if (identifier != -1) {
                        AppGlobals.getCoreSettings().logDebug("(BUTTONS) Got special button event: $identifier")
                        inputHandler.dispatchButtonEvent(SimulatedPttButton(identifier, ButtonEvent.State.PRESSED), null)
                    }
                }
            }
            return
        }
    }

    companion object {

        /**
         * The down and up lists are read only by onReceive's exact-match checks, which run after
         * the toggle, mapped and vendor families.
         */
        private val downActions = arrayOf(
            "com.seldezo.ptt.down",
            "com.seldezo.intent.buttonExtra1.down",
            "com.seldezo.intent.buttonExtra2.down",
            "com.seldezo.intent.buttonExtra3.down",
            "com.seldezo.intent.buttonExtra4.down",
            "com.sonim.intent.action.PTT_KEY_DOWN",
            "com.runbo.ptt.key.down",
            "com.dfl.a9.camdown",
            "com.android.extKey.voice.down",
            "com.android.extKey.two.down",
            "com.android.extKey.three.down",
            "android.intent.action.PTT.down",
            "com.elektrobit.pttbutton.PTTBUTTON_DOWN",
            "android.intent.action.FUNCTION_KEY_DOWN_PRESSED",
            "android.intent.action.FUNCTION_KEY1_DOWN_PRESSED"
        )

        private val upActions = arrayOf(
            "com.seldezo.ptt.up",
            "com.seldezo.intent.buttonExtra1.up",
            "com.seldezo.intent.buttonExtra2.up",
            "com.seldezo.intent.buttonExtra3.up",
            "com.seldezo.intent.buttonExtra4.up",
            "com.sonim.intent.action.PTT_KEY_UP",
            "com.runbo.ptt.key.up",
            "com.dfl.a9.camup",
            "com.android.extKey.voice.up",
            "com.android.extKey.two.up",
            "com.android.extKey.three.up",
            "android.intent.action.PTT.up",
            "com.elektrobit.pttbutton.PTTBUTTON_UP",
            "android.intent.action.FUNCTION_KEY_RELEASED",
            "android.intent.action.FUNCTION_KEY1_RELEASED"
        )

        private val sosActions = arrayOf(
            "com.sonim.intent.action.SOS_KEY_DOWN",
            "com.sonim.intent.action.SOS_KEY_UP",
            "com.kyocera.android.intent.action.PHONE_SPEAKER_KEY",
            "com.kyocera.intent.EXTEND_ACTION_CAMERAKEYEVENT",
            "com.kyocera.intent.action.SOS_BUTTON",
            "com.seldezo.intent.buttonSOS.down",
            "com.seldezo.intent.buttonSOS.up",
            "android.intent.action.SOS.down",
            "android.intent.action.SOS.up",
            "android.intent.action.FUNC_LONG_PRESS",
            "com.android.extKey.one.down",
            "com.android.extKey.one.up",
            "android.intent.action.sos.down",
            "android.intent.action.sos.up",
            "com.bittium.emergencybutton.EMERGENCY_DOWN",
            "com.bittium.emergencybutton.EMERGENCY_UP"
        )

        private val hardwareActions = arrayOf(
            "com.honeywell.intent.action.AUDIO_PTT_STATE_CHANGE",
            "com.samsung.android.knox.intent.action.HARD_KEY_REPORT",
            "android.intent.action.P2.down",
            "android.intent.action.P3.down",
            "com.android.action.KEYCODE_FORWARD_NEW",
            "com.android.action.KEYCODE_BACKWARD",
            "com.android.action.KEYCODE_SURE",
            "com.ruggear.intent.action.PTT.CHANNEL.next",
            "com.ruggear.intent.action.PTT.CHANNEL.prev"
        )

        /**
         * Prefers the KeyEvent extra's key code. For example, a KEYCODE 27 event yields 27.
         * Missing extras, a non-KeyEvent extra or a key code of -1 all fall back to the mapper
         * chain.
         */
        private fun getKeyCodeFromIntent(action: String, intent: Intent): Int {
            val extras = intent.extras ?: return getKeyCodeForAction(action)

            val keyEvent = extras.get(Intent.EXTRA_KEY_EVENT)
            if (keyEvent !is KeyEvent) {
                return getKeyCodeForAction(action)
            }

            val keyCode = keyEvent.keyCode
            return if (keyCode != -1) keyCode else getKeyCodeForAction(action)
        }

        /**
         * Linear, case-sensitive scan that returns true on the first exact match.
         */
        private fun containsAction(action: String, actions: Array<String>): Boolean {
            for (item in actions.indices) {
                if (actions[item] == action) {
                    return true
                }
            }
            return false
        }

        /**
         * Mappers are tried in order and the first result other than -1 wins, so earlier ones take
         * precedence. For example, "com.seldezo.ptt.down" on an S700A returns 5000 before the fixed
         * table below can give 5007.
         */
        private fun getKeyCodeForAction(action: String): Int {
            var ret = InricoKeys.keyCodeForAction(action)
            if (ret != -1) {
                return ret
            }

            ret = AlpsKeyMapper.keyCodeForAction(action)
            if (ret != -1) {
                return ret
            }

            // This check applies only to the two app PTT actions. On other devices it gives -1 and
            // the chain continues.
            ret = if (S700Detector.isS700A && (action == "com.seldezo.ptt.down" || action == "com.seldezo.ptt.up"))
                5000
            else
                -1
            if (ret != -1) {
                return ret
            }

            ret = TeloKeys.keyCodeForAction(action)
            if (ret != -1) {
                return ret
            }

            // The brand check ignores case and tolerates null. Only the four function-key actions
            // reach the model test.
            ret = if (0 == StringUtils.compareIgnoreCaseNullSafe(Build.BRAND, "CROSSCALL") &&
                    (action == "android.intent.action.FUNCTION_KEY_DOWN_PRESSED" || action == "android.intent.action.FUNCTION_KEY1_DOWN_PRESSED" || action == "android.intent.action.FUNCTION_KEY_RELEASED" || action == "android.intent.action.FUNCTION_KEY1_RELEASED")) {
                // The model is upper-cased with Locale.ROOT, so a lower-case model string still
                // matches.
                if (Build.MODEL.uppercase(Locale.ROOT) == "ACTION-X3")
                    300
                else
                    416
            } else {
                -1
            }
            if (ret != -1) {
                return ret
            }

            ret = IsafeKeys.keyCodeForAction(action)
            if (ret != -1) {
                return ret
            }


            // Each down action maps to the same code as its up action, so press and release find
            // the same assignment. For example, buttonExtra2.down and buttonExtra2.up both give
            // 5004.
            ret = when (action) {
                "com.seldezo.intent.buttonExtra1.down" -> 5003
                "com.seldezo.intent.buttonExtra1.up" -> 5003
                "com.seldezo.intent.buttonExtra2.down" -> 5004
                "com.seldezo.intent.buttonExtra2.up" -> 5004
                "com.seldezo.intent.buttonExtra3.down" -> 5005
                "com.seldezo.intent.buttonExtra3.up" -> 5005
                "com.seldezo.intent.buttonExtra4.down" -> 5006
                "com.seldezo.intent.buttonExtra4.up" -> 5006
                "com.seldezo.ptt.up" -> 5007
                "com.seldezo.ptt.down" -> 5007
                "com.elektrobit.pttbutton.PTTBUTTON_DOWN" -> 5007
                "com.elektrobit.pttbutton.PTTBUTTON_UP" -> 5007
                else -> -1
            }
            if (ret != -1) {
                return ret
            }

            // Actions unknown to every mapper return -1. pressButton then synthesizes a button
            // with null key text, and releaseButton finds no assignment unless one is stored under
            // -1.
            return -1
        }
    }
}
