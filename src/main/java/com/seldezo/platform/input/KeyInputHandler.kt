/*
 * Routes Android key events and simulated PTT button events to weakly held listeners, and the mode
 * decides where they go. In NORMAL mode, presses and releases go to KeyEventListener handlers. In
 * ADDING mode, keys are gathered into a button and offered to ButtonHandler callbacks. onKeyEvent
 * filters accessory keys, calls the handler for the current mode and pushes results other than
 * IGNORED onto the shared PressBackstack; later events read that stack to drop duplicate presses
 * and to decide whether a release counts as handled. Each change to the listener lists recomputes
 * audio muting and the ForegroundListener registration while holding the lock on this instance.
 */
package com.seldezo.platform.input

import android.os.SystemClock
import android.view.KeyEvent
import androidx.annotation.MainThread
import app.core.audio.AudioRouter
import app.lifecycle.AppMode
import app.lifecycle.ForegroundListener
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.Contact
import com.seldezo.client.core.PttButtonManager
import com.seldezo.core.Session
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.buttons.ApolloPttButtons
import com.seldezo.platform.buttons.HardwarePttButton
import com.seldezo.platform.buttons.HeadsetButton
import com.seldezo.platform.buttons.KeyPttButton
import com.seldezo.platform.buttons.RuggearButtonHandler
import com.seldezo.platform.buttons.TeloKeys
import com.seldezo.platform.timer.BackgroundTimer
import com.seldezo.pttbuttons.ButtonEvent
import com.seldezo.pttbuttons.ButtonHandler
import com.seldezo.pttbuttons.ButtonResult
import com.seldezo.pttbuttons.KeyIdentifier
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * Implements ButtonHandler for Contact buttons, and the lock on this instance guards handlers,
 * callbacks, modeListener and the mute state, while backStack is locked on its own.
 */
class KeyInputHandler(private var pttButtons: PttButtonManager, private val audioManager: AudioRouter, internal val backStack: PressBackstack, config: ConfigStore, powerManager: Session) : ButtonHandler<Contact> {
    public companion object {
        /**
         * Key codes that handleAddingKey treats as headset hook keys and buffers on the timers
         * instead of dispatching at once.
         */
        private val hookKeyCodes = arrayOf(79, 126)
    }

    /**
     * NORMAL sends input to KeyEventListener handlers; ADDING sends it to ButtonHandler callbacks.
     */
    enum class Mode {
        NORMAL,
        ADDING;
    }

    private val buttonRouter: HeadsetMediaKeyHandler

    /**
     * Weak references, so registering does not keep a listener alive; cleared references are
     * removed during the next notify pass.
     */
    private val handlers: LinkedList<WeakReference<KeyEventListener>>

    internal val callbacks: LinkedList<WeakReference<com.seldezo.platform.input.ButtonHandler>>

    /**
     * Restarted with a ResetTask by hook keys in ADDING mode when no release is pending, and
     * stopped by resetState.
     */
    internal val buttonTimer: BackgroundTimer

    /**
     * While this timer runs, each hook key restarts its FlushTask, so the flush waits 400 ms after
     * the latest hook key.
     */
    internal val releaseTimer: BackgroundTimer

    /**
     * Stopped whenever a simulated button event arrives in ADDING mode.
     */
    private val addingTimer: BackgroundTimer

    /**
     * Non-null exactly while the listener is registered with the lazy helper.
     */
    private var modeListener: ForegroundListener? = null

    /**
     * Changed only by addCallbacks and addHandler.
     */
    public var mode: KeyInputHandler.Mode = Mode.NORMAL
        private set

    /**
     * Stays 0 until markActivity runs; while it is 0, the hook-release window in handleNormalKey
     * never applies.
     */
    private var lastEventTime: Long = 0

    /**
     * Mirrors the router's headsetDown flag, which a headset release in dispatchButtonEvent and
     * cancelPending both clear.
     */
    public val hasPendingPress: Boolean
        get() = buttonRouter.headsetDown

    init {
        val settings = AppGlobals.getCoreSettings()
        // The fail-safe timer gets the maximum recording duration, the session and this handler,
        // and the media key router takes it together with the shared backstack.
        val failSafeTimer = HeadsetFailSafeTimer(config.getMaxRecordingDuration(), powerManager, this, AppGlobals.getCoreSettings())
        this.buttonRouter = HeadsetMediaKeyHandler(settings, this.backStack, failSafeTimer)
        this.handlers = LinkedList()
        this.callbacks = LinkedList()
        this.buttonTimer = BackgroundTimer()
        this.releaseTimer = BackgroundTimer()
        this.addingTimer = BackgroundTimer()
    }

    /**
     * Reports whether the newest backstack entry has the same action and key code as the event,
     * and returns false on an empty stack, so a repeated down after a down of the same key is
     * caught.
     */
    private fun matchesLastEvent(event: KeyEvent): Boolean {
        synchronized(this.backStack) {
            if (this.backStack.size >= 1) {
                val it = this.backStack.last().event
                return it.getAction() == event.getAction() && it.getKeyCode() == event.getKeyCode()
            }
        }
        return false
    }

    /**
     * Calls the action on every live listener and removes cleared references in the same removeAll
     * pass. It then re-registers or drops the foreground listener and recomputes muting, because
     * the list may have shrunk.
     */
    internal fun <T> notifyAndPrune(list: MutableList<WeakReference<T>>, action: (T) -> Unit) {
        synchronized(this, fun () {
            list.removeAll(fun (it: WeakReference<T>): Boolean {
                val o = it.get()
                if (o != null) {
                    action(o)
                }
                return o == null
            })
            this.updateListeners()
            this.updateAudioState()
        })
    }

    @MainThread
    private fun <T> notifyUntilHandled(list: MutableList<WeakReference<T>>, action: (T) -> Boolean): Boolean {
        var result = false
        synchronized(this, fun () {
            list.removeAll(fun (it: WeakReference<T>): Boolean {
                val o = it.get()
                result = ((o != null && action(o)) || result)
                return o == null
            })
            this.updateListeners()
            this.updateAudioState()
        })
        return result
    }

    /**
     * When a callback accepts a repeated event, the event is consumed. When no callback accepts
     * it, every callback is told to release.
     */
    private fun dispatchCallbackEvent(evt: ButtonEvent<Contact>) {
        val isRepeat = evt.isRepeat
        var result = this.notifyUntilHandled<com.seldezo.platform.input.ButtonHandler>(this.callbacks, fun (it: com.seldezo.platform.input.ButtonHandler): Boolean {
            return it.handleButton(evt.button)
        })
        if (result && isRepeat) {
            evt.consume()
        }
        if (!result) {
            this.notifyAndPrune<com.seldezo.platform.input.ButtonHandler>(this.callbacks, fun (it: com.seldezo.platform.input.ButtonHandler) {
                it.release()
            })
        }
    }

    /**
     * Builds a single button from the buffered keys. If no button can be built, the callbacks are
     * released instead, and the return values of handleButton are not checked.
     */
    internal fun dispatchKeysToCallbacks(keys: Iterable<KeyInputEvent>) {
        val button = ButtonFactory(keys).buildButton()
        if (button == null) {
            this.notifyAndPrune<com.seldezo.platform.input.ButtonHandler>(this.callbacks, fun (it: com.seldezo.platform.input.ButtonHandler) {
                it.release()
            })
            return
        }
        this.notifyAndPrune<com.seldezo.platform.input.ButtonHandler>(this.callbacks, fun (it: com.seldezo.platform.input.ButtonHandler) {
            it.handleButton(button)
        })
    }

    /**
     * Must run with the lock on this held. It adds one ForegroundListener when either list is
     * non-empty, does nothing if one is already registered, and removes it once both lists are
     * empty.
     */
    private fun updateListeners() {
        if (this.handlers.isEmpty() && this.callbacks.isEmpty()) {
            val listener = this.modeListener
            if (listener != null) {
                AppGlobals.getLazyHelper().removeListener(listener)
                this.modeListener = null
            }
            return
        }
        if (this.modeListener != null) {
            return
        }
        val listener = object : ForegroundListener {
            override fun onForegroundChanged(inForeground: Boolean) {
            }

            override fun onModeChanged(mode: AppMode) {
                // Mode changes arrive outside the UI thread path, so the mute update is posted to
                // the UI runner and takes the same lock as the other updates.
                AppGlobals.getUiRunner().submit(Runnable {
                    synchronized(this@KeyInputHandler) {
                        updateAudioState()
                    }
                })
            }
        }

        AppGlobals.getLazyHelper().addListener(listener)
        this.modeListener = listener
    }

    /**
     * Mutes when any callback is registered, or when handlers exist and the app is not in
     * Background or the PTT buttons are listening. For example, with only handlers, Background
     * mode and no listening, audio is unmuted. Cleared references that are not yet pruned still
     * count.
     */
    private fun updateAudioState() {
        val mode = AppGlobals.getLazyHelper().mode
        if (!this.callbacks.isEmpty() || (!this.handlers.isEmpty() && (mode != AppMode.Background || this.pttButtons.isListening()))) {
            this.audioManager.setMuted(true)
            return
        }
        this.audioManager.setMuted(false)
    }

    /**
     * A duplicate that follows a HANDLED entry becomes IGNORED, which onKeyEvent does not push
     * again. Otherwise it is NOT_HANDLED.
     */
    private fun getUnhandledResult(): ButtonResult {
        if (this.backStack.isEmpty() || this.backStack.last().state != ButtonResult.HANDLED) {
            return ButtonResult.NOT_HANDLED
        }
        return ButtonResult.IGNORED
    }

    @MainThread
    fun addCallbacks(callbacks: Array<com.seldezo.platform.input.ButtonHandler>) {
        // Clearing must happen before the new references are added, because resetState drops all
        // handlers and callbacks, including those from an earlier addCallbacks.
        this.mode = Mode.ADDING
        this.resetState()
        synchronized(this) {
            for (callback in callbacks) {
                this.callbacks.add(WeakReference(callback))
            }
            this.updateListeners()
            this.updateAudioState()
        }
    }

    @MainThread
    fun addHandler(callback: KeyEventListener) {
        // Like addCallbacks, this replaces every earlier registration instead of adding to it.
        this.mode = Mode.NORMAL
        this.resetState()
        synchronized(this) {
            this.handlers.add(WeakReference(callback))
            this.updateListeners()
            this.updateAudioState()
        }
    }

    @MainThread
    public override fun onKeyEvent(event: KeyEvent?): ButtonResult {
        // A null event throws here.
        event!!
        val ignored = ButtonResult.IGNORED
        val handled = ButtonResult.HANDLED
        val keyCode = event.getKeyCode()
        var accessory : KeyIdentifier? = null
        val apollo = ApolloPttButtons
        // Apollo is checked first, so a key code that both accessories could claim goes to Apollo.
        if (apollo.isEnabled && keyCode in setOf(901, 902, 0, 900, 903)) {
            accessory = apollo
        }
        else {
            val ruggear = RuggearButtonHandler
            if (ruggear.isEnabled && keyCode in setOf(1078, 1079, 178, 177)) {
                accessory = ruggear
            }
        }

        accessory?.let {
            // Action 0 is ACTION_DOWN. A key the accessory does not claim is returned as handled
            // without being dispatched or pushed onto the backstack.
            if (event.getAction() == 0) {
                if (!it.handlesKeyCode(event.getKeyCode(), false)) {
                    return handled
                }
            }
            else if (!it.handlesKeyCodeBroadcast(event.getKeyCode(), false)) {
                return handled
            }
        }
        val result = when (this.mode) {
            Mode.NORMAL -> this.handleNormalKey(event, handled, accessory)
            Mode.ADDING -> this.handleAddingKey(event)
        }
        // In ADDING mode the handler always returns IGNORED, so only NORMAL results reach the
        // backstack here.
        if (result != ignored) {
            this.backStack.push(KeyInputEvent(event, result), true)
        }
        return result
    }

    private fun handleNormalKey(event: KeyEvent, handled: ButtonResult, accessory: KeyIdentifier?): ButtonResult {
        val button: Contact? = ButtonFactory(listOf(KeyInputEvent(event, handled))).findButton(this.pttButtons)
        val isDown: Boolean = event.getAction() == 0
        val keyCode: Int = KeyPttButton.normalizeKeyCode(event.getKeyCode())
        // Drops a hook-key release within 1000 ms of markActivity. For example, with markActivity
        // at 5000 ms, a release at 5800 ms is ignored because 6000 >= 5800, but a release at 6100
        // ms is dispatched.
        if (!isDown && KeyPttButton.isHeadsetHookKey(keyCode) && this.lastEventTime > 0 && this.lastEventTime + 1000 >= SystemClock.elapsedRealtime()) {
            return ButtonResult.IGNORED
        }
        // The back key is deferred before the button lookup result is checked.
        if (keyCode == 4) {
            return ButtonResult.SHOULD_DEFER
        }
        if (button == null) {
            return ButtonResult.NOT_HANDLED
        }
        if (isDown) {
            var isDuplicate: Boolean = false
            // A repeat of key code 79 counts as a duplicate. Otherwise, a down whose down time
            // equals that of the newest down entry in the backstack is the same physical press
            // delivered again.
            if (event.getRepeatCount() > 0 && event.getKeyCode() == 79) {
                isDuplicate = true
            }
            else {
                isDuplicate = synchronized(this.backStack) {
                    val downEvents = ArrayList<KeyInputEvent>()
                    for (keyEvent in this.backStack) {
                        if (keyEvent.event.getAction() == 0) {
                            downEvents.add(keyEvent)
                        }
                    }
                    downEvents.isNotEmpty() && downEvents.last().event.getDownTime() == event.getDownTime()
                }
            }
            if (isDuplicate || this.matchesLastEvent(event)) {
                return this.getUnhandledResult()
            }
        }
        if (isDown && this.matchesLastEvent(event)) {
            return this.getUnhandledResult()
        }
        // Te390 keys are reported as not handled once duplicate filtering is done, so the router
        // never sees them.
        if (TeloKeys.isTe390Key(keyCode)) {
            return ButtonResult.NOT_HANDLED
        }
        // Ordinals of ButtonEvent.State: 0 is a press, 1 a release, 4 keeps the key handled
        return when (this.buttonRouter.dispatchButton(button, event, isDown)?.ordinal) {
            0 -> this.dispatchToHandlers(button, event, accessory)
            1 -> this.dispatchToBackStack(button, event, accessory)
            4 -> handled
            else -> {
                if (isDown) {
                    this.dispatchToHandlers(button, event, accessory)
                }
                else {
                    this.dispatchToBackStack(button, event, accessory)
                }
            }
        }
    }

    private fun handleAddingKey(event: KeyEvent): ButtonResult {
        val handled = ButtonResult.HANDLED
        val keyCode = event.getKeyCode()
        // In ADDING mode these Apollo codes are dropped without being buffered or dispatched.
        if (ApolloPttButtons.isEnabled && keyCode in setOf(0, 900, 903)) {
            return ButtonResult.IGNORED
        }
        if (keyCode in hookKeyCodes) {
            // A hook key during a pending release extends the flush. Otherwise the button timer is
            // restarted, and the key is pushed without the flag that onKeyEvent passes.
            if (this.releaseTimer.isRunning()) {
                this.releaseTimer.stop()
                this.releaseTimer.schedule(400, FlushTask(this, 400), "add_new_ptt_release")
            }
            else {
                this.buttonTimer.stop()
                this.buttonTimer.schedule(400, ResetTask(this), "add_new_ptt_button")
            }
            this.backStack.push(KeyInputEvent(event, handled), false)
            return ButtonResult.IGNORED
        }
        // Keys other than hook keys are dispatched at once as a single-key button.
        this.dispatchKeysToCallbacks(listOf(KeyInputEvent(event, handled)))
        return ButtonResult.IGNORED
    }

    @MainThread
    public override fun reset() {
        // Reactivates the audio route and then reapplies muting for the current listeners and
        // mode.
        this.audioManager.activateRoute()
        synchronized(this) {
            this.updateAudioState()
        }
    }

    @MainThread
    public override fun dispatchButtonEvent(event: ButtonEvent<Contact>, accessory: KeyIdentifier?) {
        if (accessory != null) {
            // With an accessory, the event must be a SimulatedPttButton. A hardware button the
            // accessory does not claim is dropped silently, with press and release checked the
            // same way as in onKeyEvent but with the flag set to true.
            val simEvent: SimulatedPttButton = (event as SimulatedPttButton)
            val hwButton: HardwarePttButton? = simEvent.button as? HardwarePttButton
            if (hwButton != null) {
                if (simEvent.state == ButtonEvent.State.PRESSED) {
                    if (!accessory.handlesKeyCode(hwButton.keyCode, true)) {
                        return
                    }
                }
                else if (!accessory.handlesKeyCodeBroadcast(hwButton.keyCode, true)) {
                    return
                }
            }
        }
        if (this.mode == Mode.ADDING) {
            this.addingTimer.stop()
            this.dispatchCallbackEvent(event)
            return
        }
        // Ordinals of ButtonEvent.State: 0 is a press, 1 a release
        when ((event as SimulatedPttButton).state.ordinal) {
            0 -> {
                val button = event.button
                val pressCount = event.pressCount
                this.notifyAndPrune<KeyEventListener>(this.handlers, fun (it: KeyEventListener) {
                    it.onKeyDown(button, null, pressCount, accessory)
                })
            }
            1 -> {
                val button = event.button
                val pressCount = event.pressCount
                if (button is HeadsetButton) {
                    this.buttonRouter.headsetDown = false
                }
                this.notifyAndPrune<KeyEventListener>(this.handlers, fun (it: KeyEventListener) {
                    it.onKeyUp(button, null, pressCount, accessory)
                })
            }
            else -> this.notifyAndPrune<KeyEventListener>(this.handlers, fun (it: KeyEventListener) {
                it.onButtonEvent(event)
            })
        }
    }

    @MainThread
    public override fun release() {
        // Clears the audio manager's selection, and no listener state changes.
        this.audioManager.clearSelection()
    }

    /**
     * Sends a press with press count 0 and returns HANDLED if any handler accepted it.
     */
    fun dispatchToHandlers(button: Contact, event: KeyEvent?, accessory: KeyIdentifier?): ButtonResult {
        val result = this.notifyUntilHandled<KeyEventListener>(this.handlers, fun (it: KeyEventListener): Boolean {
            return it.onKeyDown(button, event, 0, accessory)
        })
        if (result) {
            return ButtonResult.HANDLED
        }
        return ButtonResult.NOT_HANDLED
    }

    fun dispatchToBackStack(button: Contact, event: KeyEvent?, accessory: KeyIdentifier?): ButtonResult {
        val notHandled = ButtonResult.NOT_HANDLED
        val handled = ButtonResult.HANDLED
        val result = this.notifyUntilHandled<KeyEventListener>(this.handlers, fun (it: KeyEventListener): Boolean {
            return it.onKeyUp(button, event, 0, accessory)
        })
        // For example, if the backstack holds a HANDLED non-repeat press and then a NOT_HANDLED
        // entry, the press index is lower and the release is NOT_HANDLED. If neither kind of entry
        // is found, the equal indices also give NOT_HANDLED.
        if (!result) {
            // The release counts as handled only when the last handled press is newer than the last unhandled entry
            val pressIsNewer = synchronized(this.backStack) {
                val lastPress = PressBackstack.indexOfLast { entry ->
                    entry.repeatCount == 0 && entry.state == handled
                }
                val lastUnhandled = PressBackstack.indexOfLast { entry ->
                    entry.state == notHandled
                }
                lastPress > lastUnhandled
            }
            if (!pressIsNewer) {
                return notHandled
            }
        }
        return handled
    }

    @MainThread
    fun resetState() {
        synchronized(this.backStack) {
            this.backStack.clear()
        }
        synchronized(this) {
            this.handlers.clear()
            this.callbacks.clear()
            this.buttonTimer.stop()
            this.updateListeners()
            this.updateAudioState()
        }
    }

    /**
     * Starts the 1000 ms window in which handleNormalKey ignores hook-key releases, and resets the
     * router.
     */
    fun markActivity() {
        this.lastEventTime = SystemClock.elapsedRealtime()
        this.buttonRouter.reset()
    }

    /**
     * Schedules the flush of the pressed keys after delay on the release timer.
     */
    internal fun scheduleRelease(delay: Long) {
        // The timer is not stopped first, unlike the hook-key path in handleAddingKey.
        this.releaseTimer.schedule(delay, FlushTask(this, delay), "add_new_ptt_release")
    }

    /**
     * Afterwards hasPendingPress reads false until the router sets headsetDown again.
     */
    fun cancelPending() {
        this.buttonRouter.headsetDown = false
    }
}
