/*
 * Puts a dispatch call banner into the root layout and drives it from a DispatchBannerViewModel.
 * setViewModel, or setPresenter, swaps the model and moves its LiveData observers from the old
 * model to the new one. Each observer calls an update helper, which finds a child of the banner
 * and returns early when the banner or model is missing. The banner is inflated lazily and held
 * only weakly. While it shows, the contact details view is invisible and the actions button is
 * taken from the panel controller; showDefaultState reverses both.
 */
package app.dispatch.call.ui

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.color.AttrIds
import app.color.ColorIds
import app.color.LayoutIds
import app.color.ViewIds
import app.dispatch.CallEnvironment
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.ui.PanelController
import com.seldezo.ui.ProfileImageView
import java.lang.ref.WeakReference

// Shows the dispatch call banner in place of the contact details view
// and keeps it in sync with the attached view model.
class DispatchBannerPresenter(
    private val root: ViewGroup,
    private val contactDetailsView: View,
    private val menu: PanelController,
    private val lifecycleOwner: LifecycleOwner,
    private val inflater: LayoutInflater,
    private val environment: CallEnvironment
) : PresenterHolder<DispatchController> {
    /**
     * Held weakly, so getBannerView returns null before the first inflation or after the view is
     * collected, and the update helpers then do nothing.
     */
    private var viewRef: WeakReference<View?>? = null
    /**
     * Set only at the end of setViewModel, after the new observers are registered.
     */
    private var viewModel: DispatchBannerViewModel? = null

    /**
     * Null isPendingLive counts as not pending. The early return means the contact details and
     * menu change only on a real switch. Hiding the banner does not bring the details back;
     * showDefaultState does that.
     */
    private fun updateVisibility(view: View, live: DispatchBannerViewModel) {
        val show = live.isPendingLive.value ?: false
        val visibility = if (show) View.VISIBLE else View.GONE
        if (view.visibility == visibility) {
            return  // Visibility is correct. Don't change anything.
        }

        if (visibility == View.VISIBLE) {
            // Show the view and hide the contact details view.
            view.visibility = View.VISIBLE
            contactDetailsView.visibility = View.INVISIBLE
            menu.setExpanded(false, false, true)
        } else {
            // Hide the view.
            view.visibility = View.GONE
        }
    }

    /**
     * With attachToRoot true, inflate returns root, so the banner is found by id inside it; only
     * its right padding is cleared.
     */
    private fun inflateView(inflater: LayoutInflater, root: ViewGroup): View {
        return inflater.inflate(LayoutIds.banner_talk_screen, root, true)
            .findViewById<View>(ViewIds.dispatch_banner_root).apply {
                setPadding(paddingLeft, paddingTop, 0, paddingBottom)
            }
    }

    override fun getPresenter(): DispatchController? {
        return viewModel
    }

    /**
     * A controller that is not a DispatchBannerViewModel becomes null here, which unbinds the
     * current model.
     */
    override fun setPresenter(presenter: DispatchController?) {
        setViewModel(presenter as? DispatchBannerViewModel)
    }

    /**
     * id is a theme attribute taken from a view model value, and fallback is resolved when it is
     * null. If the theme cannot resolve it, a fixed color resource is returned. Also used for the
     * background color.
     */
    private fun resolveTextColor(context: Context, id: Int?, fallback: Int): Int {
        val typedValue = TypedValue()
        return if (context.theme.resolveAttribute(id ?: fallback, typedValue, true)) {
            typedValue.data
        } else {
            context.resources.getColor(ColorIds._K15)
        }
    }

    /**
     * Reuses the banner or inflates it even with no model bound. The weak reference is stored
     * before the helpers run, because each finds its views through getBannerView.
     */
    override fun detach() {
        val view = getBannerView() ?: inflateView(inflater, root)
        viewRef = WeakReference(view)

        val context = view.context
        val live = viewModel
        if (live == null || context == null) {
            view.visibility = View.GONE
            showDefaultState()
            return
        }

        // Set views
        updateProfileImage()
        // Example: a null backgroundColorLive resolves AttrIds.talkPanelColor from the theme.
        val backgroundColor = resolveTextColor(context, live.backgroundColorLive.value, AttrIds.talkPanelColor)
        view.setBackgroundColor(backgroundColor)
        // Show/hide panel
        updateVisibility(view, live)

        updatePrimaryText()
        updateSecondaryText()
        updateEndCallButton()
        updateExpandIcon()
    }

    /**
     * Hands the actions button back to the panel controller, which gets null when no banner
     * exists.
     */
    private fun showDefaultState() {
        contactDetailsView.visibility = View.VISIBLE
        menu.attachButton(getBannerView()?.findViewById<ImageButton>(ViewIds.dispatch_actions))
        menu.refresh()
        menu.setExpanded(false, false, true)
    }

    /**
     * Static forwarders for Java callers; each runs one private update helper.
     */
    companion object {
        /** Observer hooks (BooleanObserver, SwitchObserver): the bound live values changed. */
        @JvmStatic
        fun onEndCallChanged(presenter: DispatchBannerPresenter) = presenter.updateEndCallButton()

        @JvmStatic
        fun onExpandChanged(presenter: DispatchBannerPresenter) = presenter.updateExpandIcon()

        @JvmStatic
        fun onPrimaryTextChanged(presenter: DispatchBannerPresenter) = presenter.updatePrimaryText()

        @JvmStatic
        fun onSecondaryTextChanged(presenter: DispatchBannerPresenter) = presenter.updateSecondaryText()
    }

    /**
     * Icon follows the menu's current expanded state. Only isDisconnectedLive true refreshes the
     * menu; false or null collapses it.
     */
    private fun updateExpandIcon() {
        val live = viewModel ?: return
        val image = getBannerView()?.findViewById<ImageButton>(ViewIds.dispatch_actions) ?: return

        IconHelper.setIcon(
            image,
            if (menu.isExpanded()) "ic_collapse" else "ic_expand",
            IconStyle.DEFAULT,
            0
        )
        if (live.isDisconnectedLive.value == true) {
            menu.refresh()
        } else {
            menu.collapse()
        }
    }

    /**
     * setOnClickListener replaces the earlier listener, so a click requests a call on the model
     * seen at the latest update.
     */
    private fun updateEndCallButton() {
        val live = viewModel ?: return
        val context = getBannerView()?.context ?: return
        val endCallButton = getBannerView()?.findViewById<Button>(ViewIds.call_end_button) ?: return
        endCallButton.setOnClickListener {
            live.requestCall()
        }
        val callTint = resolveTextColor(context, live.endCallTextColorLive.value, AttrIds.dispatchTextNormalColor)
        endCallButton.setTextColor(callTint)
        val callText = live.endCallLabelLive.value
        endCallButton.text = callText
        // Null counts as not connected, so the button stays hidden until isConnectedLive is true.
        val hidden = live.isConnectedLive.value != true
        if (endCallButton.visibility != View.GONE && hidden) {
            endCallButton.visibility = View.GONE
        } else if (endCallButton.visibility != View.VISIBLE && !hidden) {
            endCallButton.visibility = View.VISIBLE
        }
    }

    /**
     * Primary and secondary text share textColorLive, falling back to dispatchTextNormalColor.
     */
    private fun updatePrimaryText() {
        val context = getBannerView()?.context ?: return
        val primaryTextView = getBannerView()?.findViewById<TextView>(ViewIds.primary_text) ?: return
        val live = viewModel ?: return
        val color = resolveTextColor(context, live.textColorLive.value, AttrIds.dispatchTextNormalColor)
        val primaryTextValue = live.displayNameLive.value
        primaryTextView.text = primaryTextValue
        primaryTextView.setTextColor(color)
    }

    private fun updateSecondaryText() {
        val context = getBannerView()?.context ?: return
        val secondaryTextView = getBannerView()?.findViewById<TextView>(ViewIds.secondary_text) ?: return
        val live = viewModel ?: return
        val color = resolveTextColor(context, live.textColorLive.value, AttrIds.dispatchTextNormalColor)
        val secondaryTextValue = live.statusTextLive.value
        secondaryTextView.text = secondaryTextValue
        secondaryTextView.setTextColor(color)
    }

    private fun updateProfileImage() {
        getBannerView()?.findViewById<ProfileImageView>(ViewIds.driver_call_profile)?.also { imageView ->
            imageView.setOnlyTileIcon(viewModel?.imageLive?.value, null)
        }
    }

    private fun getBannerView(): View? {
        return viewRef?.get()
    }

    /**
     * A repeated call with the same instance returns here, so observers are not registered twice.
     * Each value observed on a model is unobserved on the previous one first.
     */
    fun setViewModel(live: DispatchBannerViewModel?) {
        val previous = viewModel
        if (previous === live) {
            return
        }
        previous?.isPendingLive?.removeObservers(lifecycleOwner)
        previous?.stateEventLive?.removeObservers(lifecycleOwner)
        previous?.imageLive?.removeObservers(lifecycleOwner)
        previous?.isConnectedLive?.removeObservers(lifecycleOwner)
        previous?.isDisconnectedLive?.removeObservers(lifecycleOwner)
        previous?.displayNameLive?.removeObservers(lifecycleOwner)
        previous?.statusTextLive?.removeObservers(lifecycleOwner)
        previous?.endCallLabelLive?.removeObservers(lifecycleOwner)
        if (live != null) {
            live.isPendingLive.observe(lifecycleOwner) { bindViewModel(live) }
            // Binds now as well as on each isPendingLive change. The viewModel field still holds
            // the previous model here, so bindViewModel works only from its parameter.
            bindViewModel(live)
            live.displayNameLive.observe(lifecycleOwner) { updatePrimaryText() }
            live.statusTextLive.observe(lifecycleOwner) { updateSecondaryText() }
            // Each event becomes an ActionSink callback on the background executor; it is dropped
            // if the sink or executor is unavailable.
            live.stateEventLive.observe(lifecycleOwner) { stateEvent ->
                val handler = environment.getActionSink()
                val taskExecutor = environment.getBackgroundExecutor()
                if (stateEvent != null && handler != null && taskExecutor != null) {
                    taskExecutor.submit(StateActionRunnable(stateEvent, handler))
                }
            }
            live.imageLive.observe(lifecycleOwner) { updateProfileImage() }
            live.isConnectedLive.observe(lifecycleOwner) { updateEndCallButton() }
            live.endCallLabelLive.observe(lifecycleOwner) { updateEndCallButton() }
            live.isDisconnectedLive.observe(lifecycleOwner) { updateExpandIcon() }
            // The current state is also dispatched once directly, under the same conditions.
            val state = live.stateEventLive.value
            val handler = environment.getActionSink()
            val taskExecutor = environment.getBackgroundExecutor()
            if (state != null && handler != null && taskExecutor != null) {
                taskExecutor.submit(StateActionRunnable(state, handler))
            }
        }
        viewModel = live
    }

    /**
     * Inflates only when isPendingLive is true. With no banner and no pending call it returns
     * untouched. Example: pending true and no banner inflates it, takes the actions button and
     * shows it over the hidden details; pending false runs showDefaultState and hides an existing
     * banner.
     */
    private fun bindViewModel(live: DispatchBannerViewModel) {
        val prepared = live.isPendingLive.value == true
        val view = getBannerView() ?: if (prepared) inflateView(inflater, root) else return
        viewRef = WeakReference(view)
        if (prepared) {
            menu.detachButton(getBannerView()?.findViewById<ImageButton>(ViewIds.dispatch_actions))
        } else {
            showDefaultState()
        }
        getBannerView()?.also { updateVisibility(it, live) }
    }
}
