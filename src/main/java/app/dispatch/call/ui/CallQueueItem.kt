/*
 * Holds the display state of one queued dispatch call as read-only LiveData backed by mutable
 * fields, built from the call, its contact and the call environment. activate subscribes to two
 * audio store events and loads the contact image, and deactivate releases both. CallQueueFragment
 * calls these as the item is shown and replaced. onAcceptClicked asks the dispatcher to take the
 * call and reports the result through the environment. Equality rests on the call alone.
 */
package app.dispatch.call.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.color.StringRes
import contact.Contact
import app.contacts.avatar.ContactImageListener
import app.contacts.avatar.ContactImageProvider
import app.device.Clock
import app.dispatch.CallEnvironment
import app.dispatch.DispatchCall
import app.dispatch.DispatchChannel
import app.dispatch.CallTakeResult
import app.core.audio.MessageHolder
import com.seldezo.core.cache.IconNode
import com.seldezo.ui.DimensionUtils
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

class CallQueueItem(private val channel: DispatchChannel, val call: DispatchCall, internal val environment: CallEnvironment) : ContactImageListener {

    /**
     * Throws if the environment has no contact store.
     */
    private val contact = environment.getContactStore()!!.createContact(call.user, 0)
    private var subscription: Disposable? = null
    private var imageLoader: ContactImageProvider? = null
    private var active = false
    internal var lastMessage: MessageHolder? = null

    private val _profileImage = MutableLiveData<IconNode?>()
    private val _acceptText = MutableLiveData<String>()
    internal val _acceptEnabled = MutableLiveData(true)
    private val _displayName = MutableLiveData<String>()
    internal val _time = MutableLiveData<String>()
    internal val _levelVisible = MutableLiveData(false)
    internal val _level = MutableLiveData(0)

    val profileImage: LiveData<IconNode?> = _profileImage
    val acceptText: LiveData<String> = _acceptText
    val acceptEnabled: LiveData<Boolean> = _acceptEnabled
    val displayName: LiveData<String> = _displayName
    val time: LiveData<String> = _time
    val levelVisible: LiveData<Boolean> = _levelVisible
    val level: LiveData<Int> = _level

    /**
     * Returns elapsed milliseconds measured against the clock base time. For example, a base time
     * of 10000 and an activity time of 4000 give 6000.
     */
    internal fun getMillisSince(time: Long): Long {
        val current = Clock.getBaseTime()
        return current - time
    }

    init {
        _acceptText.value = environment.getStrings()?.getString("accept")

        val name = call.userDisplayName
        // A null or empty call display name falls back to the contact's name.
        _displayName.value = (if (name.isNullOrEmpty()) null else name) ?: contact.displayName

        _time.value = environment.getStrings()?.formatElapsed(getMillisSince(call.lastActivityTime))
    }

    fun refreshDisplay() {
        // The image is rebuilt only while active, since imageLoader is set only between activate
        // and deactivate.
        if (active) {
            _profileImage.value = imageLoader?.createImage(contact, environment.isReady(), true, 0f, 0f)
        }

        val msg = lastMessage
        // While a message for this call is held, the time shows that message's formatted count
        // instead of the time elapsed since the last activity.
        if (msg != null) {
            _time.value = Clock.formatDuration(msg.getCount(), false)
        } else {
            _time.value = environment.getStrings()?.formatElapsed(getMillisSince(call.lastActivityTime))
        }
    }

    fun activate() {
        active = true

        // Any earlier subscription is disposed first, so a repeated activate does not subscribe
        // twice.
        subscription?.dispose()
        subscription = CompositeDisposable(
            environment.getAudioStore()!!.subscribe(110) {
                val currentMsg = environment.getMessageSession()?.history
                val old = lastMessage
                // The session history is kept only when its message's endMs equals call.id. Any
                // other history clears lastMessage.
                lastMessage = if (currentMsg?.getMessage()?.endMs == call.id) currentMsg else null

                // A sampling thread starts only when a matching message appears that differs from
                // the previous one, so repeated events for that message start no further threads.
                if (lastMessage != null && lastMessage != old) {
                    _levelVisible.value = true
                    Thread(SampleLevelTask(this)).start()
                }
            },
            environment.getAudioStore()!!.subscribe(111) {
                Thread(ResetAndLoadTask(this)).start()
            }
        )

        // The loader is prepared once per activation. deactivate nulls it, so the next activate
        // prepares it again.
        if (imageLoader == null) {
            imageLoader = environment.getImageProvider()
            imageLoader?.prepare(this, DimensionUtils.getPixelSize(StringRes.dispatch_queue_profile_image_size))
            _profileImage.value = imageLoader?.createImage(contact, environment.isReady(), true, 0f, 0f)
        }
    }

    fun deactivate() {
        active = false
        imageLoader?.release()
        imageLoader = null
        subscription?.dispose()
        lastMessage = null
    }

    override fun equals(other: Any?): Boolean {
        return other is CallQueueItem && other.call == call
    }

    override fun hashCode(): Int {
        return call.hashCode()
    }

    override fun onImageReady(image: IconNode, contact: Contact) {
        // Images for other contacts that arrive through this listener are ignored.
        if (contact.isSameContact(this.contact)) {
            _profileImage.value = image
        }
    }

    fun onAcceptClicked() {
        // The button is disabled at once, so repeated taps send no further take request while this
        // one is pending.
        _acceptEnabled.value = false
        environment.getDispatcher()?.takeCall(channel, call) { error ->
            when (error) {
                CallTakeResult.TAKEN -> {
                    val error = environment.getStrings()?.getString("dispatch_error_driver_in_call")
                    val userName = call.userDisplayName
                    // %name% becomes the display name, or call.user when that name is null. For
                    // example, "%name% is busy" with user u7 and no name gives "u7 is busy".
                    environment.onError(error?.replace("%name%", userName ?: call.user))
                }
                CallTakeResult.OTHER -> environment.onError(environment.getStrings()?.getString("dispatch_error_unknown"))
                null -> environment.getActionSink()?.onSuccess()
            }

            if (error == null) {
                val info = environment.getChannelInfo(channel.name)
                info?.logCallTaken(call)
                // The old dispatcher is kept when no username is known.
                call.dispatcher = environment.getUsername() ?: call.dispatcher
                environment.getCallListener()?.onCallUpdated(channel, call)
            }

            // Posted after every outcome, whether success or failure.
            environment.getExecutor()?.post(SetFlagTask(this))
        }
    }
}
