package com.seldezo.ui.rennotia

import android.bluetooth.BluetoothHeadset
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import app.device.TaskExecutor
import app.text2.Strings
import com.rennotia.blueparrottsdk.BPHeadset
import com.rennotia.blueparrottsdk.BaseHeadset
import com.rennotia.blueparrottsdk.HeadsetListener
import com.rennotia.blueparrottsdk.HeadsetProvider
import com.seldezo.client.core.ClientService
import com.seldezo.client.core.Logger
import com.seldezo.client.core.PttButtonManager
import com.seldezo.platform.buttons.RennoTiaButton
import com.seldezo.platform.input.KeyInputHandler
import com.seldezo.platform.input.SimulatedPttButton
import com.seldezo.pttbuttons.ButtonEvent
import com.seldezo.pttbuttons.ButtonSourceType
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * Joins the headset SDK to the PTT input: connects to the headset, switches it to SDK mode and turns
 * its button events into PTT button events for the input handler. It is the app's client service
 * (Analytics.getClientService), which RennoTia buttons use as their connection.
 */
class RennoTiaSession(
	private val context: Context,
	private val inputHandler: KeyInputHandler,
	private val pttButtons: PttButtonManager,
	private val runner: TaskExecutor,
	private val strings: Strings,
) : ClientService, HeadsetListener {

	private val headset: BaseHeadset = HeadsetProvider.getInstance(context)
	private val state = BehaviorSubject.createDefault(false)
	private val receivers = ArrayList<BroadcastReceiver>()
	private var pressed: RennoTiaButton? = null

	override val connectionChanges: Observable<Boolean>
		get() = state.distinctUntilChanged()

	override val isConnected: Boolean
		get() = headset.isConnected()

	override fun registerReceiver(receiver: BroadcastReceiver) {
		val filter = IntentFilter(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
		filter.addCategory("android.bluetooth.headset.intent.category.companyid.224")
		context.registerReceiver(receiver, filter)
		synchronized(receivers) {
			receivers.add(receiver)
		}
	}

	override fun unregisterReceiver(receiver: BroadcastReceiver) {
		synchronized(receivers) {
			if (!receivers.remove(receiver)) {
				return
			}
		}
		context.unregisterReceiver(receiver)
	}

	/**
	 * Connects to the headset, or switches a connected headset to SDK mode.
	 */
	override fun start() {
		headset.addListener(this)
		if (headset.isConnected()) {
			state.onNext(true)
		} else if (headset.isVoiceActive()) {
			headset.endSession()
		} else {
			Logger.logWarning("(RENNOTIA) Connecting to the headset")
			headset.startSession()
		}
	}

	/**
	 * The add-a-button screen closes and pauses the session as it opens and leaves: a held press is
	 * released, and the headset stays connected for the next press to be added or to talk.
	 */
	override fun pause() {
		releasePressed()
	}

	override fun resume() {
	}

	override fun disconnect() {
		releasePressed()
		headset.disconnect()
	}

	override fun stop() {
		disconnect()
	}

	override fun close() {
		pause()
	}

	override fun clear() {
		releasePressed()
		headset.removeListener(this)
		headset.disconnect()
		synchronized(receivers) {
			for (receiver in receivers) {
				try {
					context.unregisterReceiver(receiver)
				} catch (e: IllegalArgumentException) {
					Logger.logError("(RENNOTIA) Receiver was not registered", e)
				}
			}
			receivers.clear()
		}
		state.onNext(false)
	}

	/**
	 * The RennoTia button the headset acts as: the configured one, or a new one while a button is
	 * being added.
	 */
	private fun findButton(): RennoTiaButton? {
		val list = pttButtons.groups
		if (!list.isNullOrEmpty()) {
			return list[0]
		}
		if (inputHandler.mode != KeyInputHandler.Mode.ADDING) {
			return null
		}
		var name = (headset as? BPHeadset)?.getHardwareVersion()
		if (name.isNullOrEmpty()) {
			name = strings.getString("advanced_ptt_button_hardware") ?: ""
		}
		var id = (headset as? BPHeadset)?.getProductId()
		if (id.isNullOrEmpty()) {
			id = ButtonSourceType.RennoTia.name
		}
		return RennoTiaButton(id, name, true)
	}

	private fun dispatch(button: RennoTiaButton, buttonState: ButtonEvent.State) {
		runner.submit(Runnable {
			inputHandler.dispatchButtonEvent(SimulatedPttButton(button, buttonState, 0), null)
		})
	}

	private fun releasePressed() {
		val button = pressed ?: return
		pressed = null
		dispatch(button, ButtonEvent.State.RELEASED)
	}

	private fun onButton(buttonState: ButtonEvent.State) {
		val button = findButton()
		if (button == null) {
			Logger.logWarning("(RENNOTIA) Button event ignored: no headset button was added")
			return
		}
		when (buttonState) {
			ButtonEvent.State.PRESSED -> pressed = button
			ButtonEvent.State.RELEASED -> if (pressed == null) return else pressed = null
			else -> {}
		}
		dispatch(button, buttonState)
	}

	// Button down
	override fun onCallEvent(mode: Int) {
		onButton(ButtonEvent.State.PRESSED)
	}

	// Button up
	override fun onMuteChanged(value: Int) {
		onButton(ButtonEvent.State.RELEASED)
	}

	// Tap
	override fun onCallStateChanged(mode: Int) {
		onButton(ButtonEvent.State.TAPPED)
	}

	// Double tap
	override fun onVolumeChanged(value: Int) {
		onButton(ButtonEvent.State.DOUBLE_TAPPED)
	}

	// Long press: the press and release come as well
	override fun onButtonPressed(buttonPressed: Int) {
	}

	// Connected to the headset: switch it to SDK mode
	override fun onConnected() {
		Logger.logWarning("(RENNOTIA) Connected to the headset, enabling SDK mode")
		headset.endSession()
	}

	// The headset's mode was read or set
	override fun onDisconnected() {
		val sdkMode = headset.isConnected()
		Logger.logWarning("(RENNOTIA) Headset mode updated; sdk mode: $sdkMode")
		state.onNext(sdkMode)
	}

	// Disconnected from the headset
	override fun onReady() {
		Logger.logWarning("(RENNOTIA) Disconnected from the headset")
		releasePressed()
		state.onNext(false)
	}

	// Failed to connect
	override fun onErrorReceived(errorCode: Int) {
		Logger.logWarning("(RENNOTIA) Failed to connect to the headset, error $errorCode")
		state.onNext(false)
	}

	// Failed to switch the mode
	override fun onConnectionStateChanged(state: Int) {
		Logger.logWarning("(RENNOTIA) Failed to switch the headset mode, error $state")
	}

	// Connection progress
	override fun onStatusChanged(newmode: Int) {
		Logger.logVerbose("(RENNOTIA) Connection progress $newmode")
	}
}
