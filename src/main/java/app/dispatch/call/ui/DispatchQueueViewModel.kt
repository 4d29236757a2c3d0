package app.dispatch.call.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.core.extensions.navigation.navigate
import app.dispatch.CallEnvironment
import app.dispatch.CallList
import app.dispatch.CallStatus
import app.dispatch.CallTakeResult
import app.dispatch.DispatchCall
import app.dispatch.DispatchChannel
import f.i.k.analytics.CallAnalytics
import contact.ChannelUser
import contact.Contact
import chat.messages.ContactMessage
import chat.routing.TalkDestination

/**
 * Presents dispatch call data.
 */
class DispatchQueueViewModel(
    environment: CallEnvironment
) : DispatchViewModel(environment) {

    /**
     * Whether the call actions should be shown.
     */
    private val shouldShowActions = MutableLiveData<Boolean>()

    /**
     * Data to be observed by the fragment
     */
    val shouldShowActionsData: LiveData<Boolean> = shouldShowActions

    /**
     * List of call items
     */
    private val calls = MutableLiveData<List<CallQueueItem>>()

    /**
     * Data to be observed by the fragment
     */
    val callsData: LiveData<List<CallQueueItem>> = calls

    /**
     * Checks that there is a previous call.
     */
    private val hasPrevious = MutableLiveData<Boolean>()

    /**
     * Data to be observed by the fragment
     */
    val hasPreviousData: LiveData<Boolean> = hasPrevious

    /**
     * Checks that there is a next call.
     */
    private val hasNext = MutableLiveData<Boolean>()

    /**
     * Data to be observed by the fragment
     */
    val hasNextData: LiveData<Boolean> = hasNext

    /**
     * Checks that there is more than one call.
     */
    private val hasMultiple = MutableLiveData<Boolean>()

    /**
     * Data to be observed by the fragment
     */
    val hasMultipleData: LiveData<Boolean> = hasMultiple

    /**
     * The index of the selected call and whether to animate to it.
     */
    private val selectedIndex = MutableLiveData<Pair<Int, Boolean>>()

    /**
     * Data to be observed by the fragment
     */
    val selectedIndexData: LiveData<Pair<Int, Boolean>> = selectedIndex

    /**
     * Whether a call button is pressed; while it is, [shouldShowActions] keeps its
     * previous value.
     */
    private var buttonPressed : Boolean = false

    /**
     * Starts on the first call without animation; next and multiple are true only when there are
     * at least two unhandled calls.
     */
    init {
        shouldShowActions.value = shouldShowActions(currentChannel()?.state, false)
        calls.value = buildCallItems()
        hasPrevious.value = false
        hasNext.value = (calls.value?.size ?: 0) > 1
        hasMultiple.value = (calls.value?.size ?: 0) > 1
        selectedIndex.value = Pair(0, false)
    }

    private fun currentChannel() : DispatchChannel? {
        return environment.getMessageSession()?.selectedContact as? DispatchChannel
    }

    /**
     * Returns an empty list when no dispatch channel is selected or its state is null.
     */
    private fun buildCallItems() : List<CallQueueItem> {
        val result = mutableListOf<CallQueueItem>()
        currentChannel()?.let { channel ->
            result.addAll(channel.state
                ?.filter { isUnhandledCall(it) }
                ?.map { CallQueueItem(channel, it, environment) }
                ?: listOf())
        }

        return result
    }

    /**
     * Returns true if the call is pending and its user is not the current account.
     */
    private fun isUnhandledCall(call: DispatchCall) : Boolean {
        return call.status == CallStatus.PENDING &&
                !app.roster.Contact.namesEqual(call.user, environment.getUsername())
    }

    /**
     * We check here that the conditions are met to show the buttons.
     */
    private fun shouldShowActions(info: CallList?, currentShouldShowActions : Boolean) : Boolean {
        // We don't update the value while the button is pressed.
        return if (buttonPressed) {
            // Outside a press, actions show only for an active, non-empty list with at least one
            // unhandled call.
            currentShouldShowActions
        } else if (info == null || info.isEmpty() || !info.isActive()) false else
            info.any { isUnhandledCall(it) }
    }

    /**
     * In charge of selecting the next call in the pager adapter: calls [selectIndex]
     * with the next index.
     */
    fun selectNext() {
        // Stepping past the last call is absorbed by the clamp in selectIndex, so the index stays
        // on the last call.
        val index = (selectedIndex.value?.first ?: 0) + 1
        selectIndex(index, true)
    }

    /**
     * In charge of selecting the previous call in the pager adapter: calls [selectIndex]
     * with the previous index.
     */
    fun selectPrevious() {
        // The fallback of 1 makes a missing selection resolve to index 0.
        val index = (selectedIndex.value?.first ?: 1) - 1
        selectIndex(index, true)
    }

    /**
     * In charge of notifying that the selected call is other: updates the [selectedIndex]
     * [LiveData] and the previous and next flags.
     */
    fun selectIndex(index : Int, animate : Boolean) {
        var finalIndex = index
        // Clamps into 0 to size - 1, for example size 3 turns 5 into 2 and -1 into 0. An empty
        // list gives an upper bound of -1, which maxOf lifts back to 0.
        finalIndex = minOf(finalIndex, (calls.value?.size ?: 1) - 1)
        finalIndex = maxOf(0, finalIndex)
        hasPrevious.value = finalIndex > 0
        hasNext.value = finalIndex < (calls.value?.size ?: 0) - 1
        // The flags are always updated, but the index is published only when it changes, so
        // observers are not re-triggered for the same position.
        if (selectedIndex.value?.first == null
            || finalIndex != selectedIndex.value?.first) {
            selectedIndex.value = Pair(finalIndex, animate)
        }
    }

    override fun refresh() {
        // Remembers the selected call's id before the list is rebuilt, or -1 when nothing valid is
        // selected.
        val callId = (selectedIndex.value?.first ?: 0)
            .let { calls.value?.getOrNull(it)?.call?.id } ?: -1L

        val newCalls = buildCallItems()
        // Old items are deactivated only when the rebuilt list differs, so unchanged items stay
        // active.
        if (newCalls != calls.value) {
            calls.value?.forEach { it.deactivate() }
            calls.value = newCalls
        }
        val currentShouldShowActions = shouldShowActions.value
        shouldShowActions.value = shouldShowActions(currentChannel()?.state,
            currentShouldShowActions ?: false)
        hasMultiple.value = newCalls.size > 1
        // Prefers the call matching the current queued message, otherwise keeps the previously
        // selected call; it animates only when that moves the selection to a different call.
        var focusedCallId = environment.getMessageSession()?.history?.getMessage()?.endMs ?: callId
        val calIndex = calls.value?.indexOfFirst { it.call.id == focusedCallId } ?: -1
        val animate = focusedCallId != callId
        if (calIndex >= 0) {
            selectIndex(calIndex, animate)
        } else {
            // If the focused call is gone, the old index is re-clamped to the new size without
            // animation.
            selectIndex(selectedIndex.value?.first ?: 0, false)
        }
    }

    override fun selectUser(
        user: ChannelUser,
        analyticsMethod: CallAnalytics.AnalyticsMethod
    ) : Boolean {
        if (user.isBlocked) {
            return false
        }
        // Without a dispatch channel nothing is sent and false is returned.
        val channel = currentChannel() ?: run {
            environment.getLogWriter()?.log("(DISPATCH) Attempted to select user ${ user.name } for " +
                    "an invalid channel")
            return false
        }
        val userName = user.name ?: ""
        val displayName = user.displayName
        // True only means the request was sent; the outcome arrives later in this callback.
        environment.getDispatcher()?.startCall(channel, userName, displayName) { result ->
            var outcome = CallAnalytics.AnalyticsOutcome.ERROR
            // The analytics tag follows the channel the call was started on.
            val analyticsTag = environment.getChannelInfo(channel.name)
            // A null result means the call was taken.
            when (result) {
                null -> {
                    environment.getRoutingPolicy()?.navigate(TalkDestination(channel.id.orEmpty()))
                    outcome = CallAnalytics.AnalyticsOutcome.SUCCESS
                }
                CallTakeResult.TAKEN -> {
                    var msg = environment.getStrings()?.getString("dispatch_error_driver_in_call")
                    // Fills the placeholder with the display name, then the name, then an empty
                    // string.
                    msg = msg?.replace("%name%", user.displayName ?: user.name ?: "")
                    environment.onError(msg)
                    outcome = CallAnalytics.AnalyticsOutcome.BUSY
                }
                CallTakeResult.OTHER -> {
                    environment.onError(environment.getStrings()?.getString("dispatch_error_unknown"))
                }
            }
            analyticsTag?.logCallCreated(analyticsMethod, outcome, user.name)
        }
        return true
    }

    override fun setButtonPressed(pressed: Boolean) {
        buttonPressed = pressed
    }

    override fun containsMessage(message: ContactMessage): Boolean {
        // False when there is no call list.
        val callId = message.endMs
        val calIndex = callsData.value?.indexOfFirst { it.call.id == callId } ?: return false
        return calIndex >= 0
    }

    override fun onCleared() {
        super.onCleared()
        // Items still shown when the view model is cleared are deactivated here.
        calls.value?.forEach { it.deactivate() }
    }
}
