/*
 * Shows the active dispatch call inside a root view group and keeps it in step with that call's
 * LiveData. Setting activeCall moves the image, title and subtitle observers from the old call to
 * the new one. Those observers reach the private update methods through the companion refresh
 * functions. detach either removes the call view and shows the contact details view again when no
 * call is set, or inflates the call view if needed and binds the end button and texts.
 */
package app.dispatch.call.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.color.LayoutIds
import app.color.ViewIds
import com.seldezo.ui.ContactDetailsHelper
import com.seldezo.ui.ProfileImageView
import java.lang.ref.WeakReference

/**
 * Manages the view of the active dispatch call inside the root view.
 */
class ActiveCallView(private val root: ViewGroup, contactDetailsView: View, lifecycleOwner: LifecycleOwner, inflater: LayoutInflater) : PresenterHolder<DispatchController> {

    private val contactDetailsView: View
    private val lifecycleOwner: LifecycleOwner
    private val inflater: LayoutInflater
    private var activeViewRef: WeakReference<View>? = null
    var activeCall: DispatchCallViewModel? = null
        set(value) {
            val oldCall = field
            // The identity check keeps the same call from being observed twice when it is assigned
            // again.
            if (oldCall === value) return

            oldCall?.let { old ->
                old.image.removeObservers(lifecycleOwner)
                old.title.removeObservers(lifecycleOwner)
                old.subtitle.removeObservers(lifecycleOwner)
            }

            value?.let { newCall ->
                newCall.image.observe(lifecycleOwner, ActiveCallProfileObserver(this))
                // Title and subtitle both use IndexedObserver, told apart by the indexes 0 and 1.
                newCall.title.observe(lifecycleOwner, IndexedObserver(0, this))
                newCall.subtitle.observe(lifecycleOwner, IndexedObserver(1, this))
            }

            field = value
        }
    private var detailsHelper: ContactDetailsHelper? = null

    override fun getPresenter(): DispatchController? = activeCall

    override fun setPresenter(presenter: DispatchController?) {
        // A presenter that is not a call view model clears the active call.
        activeCall = presenter as? DispatchCallViewModel
    }

    private val activeView: View?
        get() = activeViewRef?.get()

    init {
        this.contactDetailsView = contactDetailsView
        this.lifecycleOwner = lifecycleOwner
        this.inflater = inflater
    }

    private fun updateChannelText() {
        activeView?.findViewById<TextView>(ViewIds.active_call_channel)?.text = activeCall?.subtitle?.value
    }

    private fun updateNameText() {
        activeView?.findViewById<TextView>(ViewIds.active_call_name)?.text = activeCall?.title?.value
    }

    private fun updateProfileImage() {
        activeView?.findViewById<ProfileImageView>(ViewIds.active_call_profile)?.let { view ->
            view.setOnlyTileIcon(activeCall?.image?.value, null)
        }
    }

    override fun detach() {
        val call = activeCall
        // With no active call, the helper is released, the inflated view is taken out of its
        // parent, and the contact details view is made visible again.
        if (call == null) {
            detailsHelper?.release()
            activeView?.let { view ->
                val parent = view.parent as? ViewGroup
                parent?.removeView(view)
            }
            activeViewRef?.clear()
            contactDetailsView.visibility = View.VISIBLE
            return
        }

        val actualView = activeView ?: run {
            // With attachToRoot true, inflate returns root itself, so the call layout's own root
            // has to be looked up by its id.
            val inflatedView = inflater.inflate(LayoutIds.dispatch_active_call, root, true)
                .findViewById<View>(ViewIds.dispatch_active_call_root)

            val helper = ContactDetailsHelper.Factory.create(inflatedView, contactDetailsView)
            detailsHelper = helper
            // The view is held only weakly. Once it is collected, activeView becomes null and the
            // next detach inflates a fresh copy.
            activeViewRef = WeakReference(inflatedView)
            inflatedView
        }

        val endButton = actualView.findViewById<Button>(ViewIds.call_end_button)
        // The end-button text is read once on each detach call and is not observed.
        endButton.text = call.endCallText.value
        // The click reads activeCall when it happens, so it opens whichever call is active at that
        // moment, or does nothing if none is.
        endButton.setOnClickListener { activeCall?.openDispatchCall() }

        updateProfileImage()
        updateChannelText()
        updateNameText()
    }

    companion object {
        /**
         * Lets observers defined outside this class trigger the private update methods on a given
         * view.
         */
        @JvmStatic
        fun refreshProfile(activeCallView: ActiveCallView) {
            activeCallView.updateProfileImage()
        }

        @JvmStatic
        fun refreshName(activeCallView: ActiveCallView) {
            activeCallView.updateNameText()
        }

        @JvmStatic
        fun refreshChannel(activeCallView: ActiveCallView) {
            activeCallView.updateChannelText()
        }
    }
}
