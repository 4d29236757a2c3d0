/*
 * Exposes the active dispatch call's title, subtitle, image and end-call label as LiveData, read
 * from the session's selected DispatchChannel. Values are set at construction and recomputed by
 * refresh. Images from onImageReady are kept only for the current call's contact. The image
 * provider is released in onCleared.
 */
package app.dispatch.call.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.color.StringRes
import contact.ChannelUser
import contact.Contact
import app.contacts.avatar.ContactImageListener
import app.dispatch.CallEnvironment
import app.dispatch.DispatchCall
import app.dispatch.DispatchChannel
import f.i.k.analytics.CallAnalytics.AnalyticsMethod
import com.seldezo.core.cache.IconNode
import com.seldezo.ui.DimensionUtils

class DispatchCallViewModel(environment: CallEnvironment) : DispatchViewModel(environment), DispatchController, ContactImageListener {

    private val imageValue = MutableLiveData<IconNode>()
    /**
     * A null or empty call display name falls back to the name of a contact built from the call's
     * user.
     */
    private val titleLive = MutableLiveData(dispatchUser?.userDisplayName?.takeIf { it.isNotEmpty() } ?: findContact().displayName)
    private val subtitleLive = MutableLiveData<String>(dispatchChannel?.displayName)
    private val endCallTextLive = MutableLiveData<String>(environment.getStrings()?.getString("dispatch_end_call"))

    val image: LiveData<IconNode> = imageValue
    val title: LiveData<String> = titleLive
    val subtitle: LiveData<String> = subtitleLive
    val endCallText: LiveData<String> = endCallTextLive

    private val imageLoader = environment.getImageProvider()?.apply {
        prepare(this@DispatchCallViewModel, DimensionUtils.getPixelSize(StringRes.dispatch_queue_profile_image_size))
    }

    /**
     * Recomputed on every read; null when the selected contact is not a DispatchChannel.
     */
    private val dispatchChannel: DispatchChannel?
        get() = environment.getMessageSession()?.selectedContact as? DispatchChannel

    private val dispatchUser: DispatchCall?
        get() = dispatchChannel?.state?.findActiveCall()

    private fun findContact(): Contact {
        // Needs a contact store, since !! throws when it is null; a missing call passes an empty
        // user rather than null.
        return environment.getContactStore()!!.createContact(dispatchUser?.user.orEmpty(), 0)
    }

    override fun refresh() {
        subtitleLive.value = dispatchChannel?.displayName
        titleLive.value = dispatchUser?.userDisplayName?.takeIf { it.isNotEmpty() } ?: findContact().displayName
        imageValue.value = imageLoader?.createImage(findContact(), environment.isReady(), true, 0f, 0f)
        endCallTextLive.value = environment.getStrings()?.getString("dispatch_end_call")
    }

    /**
     * Rejects every selection: reports the dispatcher-in-call error and returns true.
     */
    override fun selectUser(channelUser: ChannelUser, analyticsMethod: AnalyticsMethod): Boolean {
        environment.onError(environment.getStrings()?.getString("dispatch_error_dispatcher_in_call"))
        return true
    }

    override fun onImageReady(image: IconNode, contact: Contact) {
        // Compared with a contact built from the current call, so images for any other contact are
        // dropped.
        if (!contact.isSameContact(findContact())) {
            return  // Not the contact we're interested in
        }
        imageValue.value = image
    }

    override fun onCleared() {
        super.onCleared()

        imageLoader?.release()
    }

    fun openDispatchCall() {
        dispatchUser?.let { user ->
            environment.getDispatcher()?.endCall(dispatchChannel!!, user, "")
        }
    }
}
