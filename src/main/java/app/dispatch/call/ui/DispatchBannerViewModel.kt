package app.dispatch.call.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.color.AttrIds
import app.color.StringRes
import app.contacts.avatar.ContactImageListener
import app.dispatch.CallEnvironment
import app.dispatch.CallStatus
import app.dispatch.DispatchChannel
import com.seldezo.core.cache.IconNode
import com.seldezo.ui.DimensionUtils
import contact.Contact
import settings.SettingObserver

/**
 * Mirrors the selected dispatch channel's active call as read-only LiveData; every value is
 * recomputed from that call on each refresh.
 */
class DispatchBannerViewModel(environment: CallEnvironment) : DispatchViewModel(environment), DispatchController, ContactImageListener {
	private var isButtonPressed = false

	/**
	 * Status seen at the last refresh; refresh compares against it so state events fire only when
	 * the status changes.
	 */
	private var lastState = getDispatchCall()?.state?.findActiveCall()?.status

	val isPendingLive: LiveData<Boolean>
		get() = isPending

	val imageLive: LiveData<IconNode?>
		get() = imageData

	val displayNameLive: LiveData<String?>
		get() = displayName

	val statusTextLive: LiveData<String?>
		get() = statusText

	val stateEventLive: LiveData<DispatchCallState?>
		get() = stateEvent

	val textColorLive: LiveData<Int?>
		get() = textColor

	val backgroundColorLive: LiveData<Int?>
		get() = backgroundColor

	val isConnectedLive: LiveData<Boolean>
		get() = isConnected

	val endCallLabelLive: LiveData<String?>
		get() = endCallLabel

	val endCallTextColorLive: LiveData<Int?>
		get() = endCallTextColor

	val isDisconnectedLive: LiveData<Boolean>
		get() = isDisconnected

	private val isPending = MutableLiveData<Boolean>(isCallActive(false))

	private val imageData = MutableLiveData<IconNode?>()

	private val displayName = MutableLiveData<String?>(getDisplayName())

	private val statusText = MutableLiveData<String?>(getStatusText())

	private val backgroundColor = MutableLiveData<Int?>(getBackgroundColor())

	private val textColor = MutableLiveData<Int?>(getTextColor())

	private val stateEvent = MutableLiveData<DispatchCallState?>()

	private val isConnected = MutableLiveData<Boolean>(isConnected())

	private val endCallLabel = MutableLiveData<String?>(environment.getStrings()?.getString("dispatch_end_call"))

	private val endCallTextColor = MutableLiveData<Int?>(getEndCallTextColor())

	private val isDisconnected = MutableLiveData<Boolean>(!isConnected())

	private val callActiveFlow = environment.getSettings()!!.getDispatchEnabled()

	private val callStateListener = CallStateListener(environment, this)

	/**
	 * Removed again in onCleared so the flag no longer holds this view model.
	 */
	init {
		callActiveFlow.addObserver(callStateListener)
	}

	/**
	 * Registers this as the image listener; released in onCleared.
	 */
	private val imageLoader = environment.getImageProvider()?.also {
		it.prepare(this, DimensionUtils.getPixelSize(StringRes.dispatch_queue_profile_image_size))
	}

	private fun getDispatchCall(): DispatchChannel? {
		return environment.getMessageSession()?.selectedContact as? DispatchChannel
	}

	private fun getContactForCall(): Contact? {
		val dispatcher = getDispatchCall()?.state?.findActiveCall()?.dispatcher
		// Null or empty dispatcher falls back to looking up the channel by name.
		return if (dispatcher.isNullOrEmpty()) {
			getDispatchCall()?.name?.let { environment.getContactStore()?.findContactByName(it) }
		} else {
			environment.getContactStore()?.createContact(dispatcher, 0)
		}
	}

	/**
	 * The getters below branch on these indices, so renumbering means updating every when.
	 */
	private fun stateIndex(state: CallStatus?): Int {
		return when (state) {
			CallStatus.ACTIVE -> 0
			CallStatus.ENDED -> 1
			CallStatus.DISCONNECTED -> 2
			CallStatus.CONNECTING -> 3
			CallStatus.PENDING -> 4
			null, CallStatus.UNKNOWN -> -1
		}
	}

	private fun isCallActive(pending: Boolean): Boolean {
		val call = getDispatchCall()?.state?.findActiveCall() ?: return false
		// A pending call counts as active unless the button is pressed; once it is already shown
		// as pending it stays active even while pressed.
		if (call.status == CallStatus.PENDING && (!isButtonPressed || pending)) {
			return true
		}
		// Connecting does not count as active; only active, ended and disconnected do.
		return when (stateIndex(getDispatchCall()?.state?.findActiveCall()?.status)) {
			0, 1, 2 -> true
			else -> false
		}
	}

	private fun getBackgroundColor(): Int? {
		val color = when (stateIndex(getDispatchCall()?.state?.findActiveCall()?.status)) {
			0 -> AttrIds.dispatchBackgroundActiveColor
			1, 2 -> AttrIds.talkPanelColor
			3 -> AttrIds.dispatchBackgroundWaitingColor
			-1, 4 -> return null
			else -> throw NoWhenBranchMatchedException()
		}

		return color
	}

	private fun getTextColor(): Int? {
		return when (stateIndex(getDispatchCall()?.state?.findActiveCall()?.status)) {
			0, 1, 3 -> AttrIds.dispatchTextNormalColor
			2 -> AttrIds.dispatchTextErrorColor
			-1, 4 -> null
			else -> throw NoWhenBranchMatchedException()
		}
	}

	private fun getEndCallTextColor(): Int? {
		return when (stateIndex(getDispatchCall()?.state?.findActiveCall()?.status)) {
			0 -> AttrIds.dispatchEndCallTextActiveColor
			3 -> AttrIds.dispatchEndCallTextWaitingColor
			else -> null
		}
	}

	private fun getDisplayName(): String? {
		var name: String? = null
		when (stateIndex(getDispatchCall()?.state?.findActiveCall()?.status)) {
			0 -> {
				val dispatcher = getDispatchCall()?.state?.findActiveCall()?.dispatcher
				// Falls back to the raw dispatcher name, then to an empty string.
				name = dispatcher?.let { environment.getContactStore()?.findContactByName(it) }?.displayName ?: dispatcher ?: ""
			}
			1, 2, 3 -> name = getDispatchCall()?.name
			-1, 4 -> {
			}
		}
		return name
	}

	private fun getStatusText(): String? {
		val strings = environment.getStrings()
		var text: String? = null
		when (stateIndex(getDispatchCall()?.state?.findActiveCall()?.status)) {
			0 -> text = getDispatchCall()?.name
			1 -> text = strings?.getString("dispatch_call_ended")
			2 -> text = strings?.getString("dispatch_call_disconnected")
			3 -> text = strings?.getString("dispatch_connecting")
			-1, 4 -> {
			}
		}
		return text
	}

	private fun isConnected(): Boolean {
		// Never connected while dispatching is off, whatever the call status.
		if (environment.getSettings()?.getDispatchEnabled()?.value != true) {
			return false
		}
		return when (stateIndex(getDispatchCall()?.state?.findActiveCall()?.status)) {
			0, 3 -> true
			else -> false
		}
	}

	fun requestCall() {
		val call = getDispatchCall()?.state?.findActiveCall()
		if (call != null) {
			environment.getDispatcher()?.endCall(getDispatchCall()!!, call, "")
		}
	}

	override fun refresh() {
		// True when nothing is pending, so a refresh is skipped while the button is held and no
		// call is pending.
		val isButtonPressed = isPending.value != true
		if (this.isButtonPressed && isButtonPressed) {
			return
		}
		imageData.value = getContactForCall()?.let { imageLoader?.createImage(it, environment.isReady(), true, 0f, 0f) }
		// Must be read before lastState is overwritten, or no change would ever be detected.
		val previousState = lastState
		lastState = getDispatchCall()?.state?.findActiveCall()?.status
		displayName.value = getDisplayName()
		statusText.value = getStatusText()
		backgroundColor.value = getBackgroundColor()
		textColor.value = getTextColor()
		// Read before isPending is updated so isCallActive can keep an already shown pending call
		// active.
		val oldActive = isPending.value == true
		isPending.value = isCallActive(oldActive)
		val newConnected = isConnected()
		isConnected.value = newConnected
		endCallLabel.value = environment.getStrings()?.getString("dispatch_end_call")
		endCallTextColor.value = getEndCallTextColor()
		isDisconnected.value = !newConnected
		val newActive = isPending.value == true
		// RECEIVED fires only on entering the pending state and takes precedence over the status
		// event; changes to connecting or pending emit null.
		if (!oldActive && newActive && lastState == CallStatus.PENDING) {
			stateEvent.value = DispatchCallState.RECEIVED
		} else if (previousState != lastState) {
			stateEvent.value = when (stateIndex(lastState)) {
				0 -> DispatchCallState.ACCEPTED
				2 -> DispatchCallState.ERROR
				1 -> DispatchCallState.ENDED
				else -> null
			}
		}
	}

	override fun setButtonPressed(buttonPressed: Boolean) {
		this.isButtonPressed = buttonPressed
	}

	override fun onImageReady(image: IconNode, contact: Contact) {
		val callContact = getContactForCall()
		// Images for another contact, such as a load finished after the call changed, are dropped.
		if (contact.isSameContact(callContact)) {
			imageData.value = image
		}
	}

	override fun onCleared() {
		super.onCleared()
		callActiveFlow.removeObserver(callStateListener)
		imageLoader?.release()
	}

	class CallStateListener(private val environment: CallEnvironment, private val viewModel: DispatchBannerViewModel) : SettingObserver {
		override fun onChanged() {
			// LiveData.value must be set on the main thread, so the update is posted instead of
			// run here.
			environment.getExecutor()?.post(StateNotifier(viewModel))
		}

		private class StateNotifier(private val viewModel: DispatchBannerViewModel) : Runnable {
			override fun run() {
				val connected = viewModel.isConnected()
				viewModel.isConnected.value = connected
				viewModel.isDisconnected.value = !connected
			}
		}
	}
}
