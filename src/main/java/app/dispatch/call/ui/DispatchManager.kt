package app.dispatch.call.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.dispatch.CallEnvironment
import app.dispatch.CallStatus
import app.dispatch.DispatchChannel
import f.i.k.analytics.CallAnalytics
import contact.ChannelUser
import contact.Contact
import app.core.audio.MessageHolder
import com.seldezo.client.core.IncomingMessage
import com.seldezo.ui.PanelController

/**
 * In charge of showing the dispatch UI.
 */
class DispatchManager(
    private val environment: CallEnvironment,
    activity: AppCompatActivity,
    menu: PanelController,
    talkRoot : ViewGroup,
    contactInfoRoot: ViewGroup,
    contactInfoContainer: View) {

    /**
     * The view handler for the dispatch view in the contact info container.
     */
    private val contactInfoHandler =
        DispatchBannerPresenter(
            contactInfoRoot, contactInfoContainer, menu, activity, LayoutInflater.from(activity),
            environment)

    /**
     * The view handler for the dispatch view in the talk root.
     */
    private val talkHandler = DispatchQueueView(
        activity,
        talkRoot,
        LayoutInflater.from(activity))

    /**
     * The view handler for the active call view.
     */
    private val channelHandler = ActiveCallView(
        contactInfoRoot, contactInfoContainer, activity, LayoutInflater.from(activity))

    /**
     * Internal component to provide either [DispatchBannerViewModel], [DispatchViewModel]
     * for the Dispatch UI or [DispatchCallViewModel] for the Active Call UI
     */
    private val viewModelProvider =
        ViewModelProvider(activity, DispatchViewModelFactory(environment))

    private var currentHolder: PresenterHolder<out DispatchController>? = null

    /**
     * The handler for the dispatch view.
     */
    private var presenter: DispatchController? = null

    /**
     * In charge of checking if the current presenter needs to change based on whether there
     * is an active call or a queue for the dispatcher. Returns null when no dispatch channel
     * is selected.
     */
    private fun resolveTargetClass(): Class<out ViewModel>? = run {
        // Null means no dispatch channel. A null or inactive call list shows the banner, an active
        // call dispatched by this account shows the active call view, and anything else shows the
        // queue.
        val channel = environment.getMessageSession()?.selectedContact as? DispatchChannel
            ?: return@run null
        channel.state?.let { callList ->
            if (!callList.isActive()) return@run DispatchBannerViewModel::class.java
            val accountName = environment.getUsername()
            if (callList.any { it.status == CallStatus.ACTIVE &&
                        app.roster.Contact.namesEqual(it.dispatcher, accountName) }) {
                return@run DispatchCallViewModel::class.java
            } else return@run DispatchQueueViewModel::class.java
        }
        return@run DispatchBannerViewModel::class.java
    }

    /**
     * In charge of selecting the proper presenter handler based on the call state: If the
     * dispatcher is in an active call or not and if the call can be shown on the contact info
     * container, a queue or the active call component.
     *
     * We use the [viewModelProvider] to initialize each [ViewModel].
     */
    fun updatePresenter(forceLoadNewPresenter : Boolean) {
        val targetClass = resolveTargetClass()
        val currentPresenter = presenter
        // ViewModelProvider keeps one instance per class for the activity, so a forced reload
        // returns the same view model for an unchanged class.
        if (forceLoadNewPresenter || currentPresenter == null || targetClass != currentPresenter.javaClass) {
            if (targetClass == null) {
                // With no dispatch channel the holder drops its presenter and detaches, and
                // nothing is refreshed.
                currentHolder?.setPresenter(null)
                currentHolder?.detach()
                return
            }
            presenter = viewModelProvider[targetClass] as? DispatchController
        }

        // Refresh runs on every update, even when the presenter did not change.
        presenter?.refresh()

        val activePresenter = presenter ?: return
        val previousPresenter = currentHolder?.getPresenter()

        val targetPresenter: PresenterHolder<out DispatchController>? =
            when (activePresenter) {
            is DispatchBannerViewModel -> contactInfoHandler.also { handler ->
                handler.setViewModel(activePresenter)
            }
            is DispatchQueueViewModel -> talkHandler.also { handler ->
                handler.setViewModel(activePresenter)
            }
            is DispatchCallViewModel -> channelHandler.also { handler ->
                handler.activeCall = activePresenter
            }else -> null
        }

        // When the held presenter is unchanged, the holder is only detached again and not swapped.
        if (previousPresenter == activePresenter) {
            targetPresenter?.detach()
            return
        }
        // The old holder drops its presenter before it detaches, so it does not keep the replaced
        // view model.
        if (currentHolder != targetPresenter) {
            currentHolder?.setPresenter(null)
            currentHolder?.detach()
        }
        targetPresenter?.detach()
        currentHolder = targetPresenter
    }

    /**
     * In charge of getting the name of the user.
     */
    fun getUserName(user: ChannelUser?): String? {
        if (user == null) {
            return null
        }
        return presenter?.getUserName(user)
    }

    /**
     * In charge of forwarding the event if there is a valid presenter present
     */
    fun selectUser(user: ChannelUser?, analyticsMethod: CallAnalytics.AnalyticsMethod): Boolean {
        if (user == null) {
            return false
        }
        return presenter?.selectUser(user, analyticsMethod) ?: false
    }

    /**
     * In charge of forwarding to the presenter the event received if there is a handler present
     */
    fun handleMessage(message: MessageHolder?): Boolean {
        // A non-null holder must be an IncomingMessage, since this cast throws for any other type.
        val contactMessage = (message as IncomingMessage?)?.getMessage() ?: return false
        return presenter?.containsMessage(contactMessage) ?: false
    }

    /**
     * In charge of forwarding to the presenter the event received if there is a handler present
     */
    fun setButtonPressed(pressed: Boolean) {
        presenter?.setButtonPressed(pressed)
    }
}
