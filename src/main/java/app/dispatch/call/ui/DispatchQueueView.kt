/*
 * Shows a queue of dispatch calls in a pager with previous and next buttons, and inflates its
 * layout into the root group only once the view model asks for actions to be shown. setViewModel,
 * also reached through setPresenter, swaps the observed view model: it removes the old LiveData
 * observers, clears the bound flag and binds the new model if a view already exists. bindViewModel
 * connects LiveData to the buttons and pager. The pager's page callback sends user swipes back
 * through selectIndex. The inflated view is held only through a weak reference, so every step
 * reads it again and skips its work when the view is gone.
 */
package app.dispatch.call.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import app.color.LayoutIds
import app.color.ViewIds
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.ui.VisibilityAnimator
import java.lang.ref.WeakReference

class DispatchQueueView(private val lifecycleOwner: LifecycleOwner, private val root: ViewGroup, private val inflater: LayoutInflater) : PresenterHolder<DispatchController> {
    /**
     * Changed only through setViewModel, which compares it by identity to decide whether to unbind
     * and rebind.
     */
    var currentViewModel: DispatchQueueViewModel? = null
        private set
    /**
     * Every access goes through getCurrentView and may yield null once the view has been
     * collected.
     */
    private var viewRef: WeakReference<View>? = null
    /**
     * Stops bindViewModel from attaching a second set of observers and listeners; setViewModel
     * resets it before binding a new model.
     */
    private var bound = false

    override fun getPresenter(): DispatchController? {
        return currentViewModel
    }

    /**
     * A presenter that is not a queue view model drops the current view model.
     */
    override fun setPresenter(p: DispatchController?) {
        setViewModel(p as? DispatchQueueViewModel)
    }

    private fun bindViewModel(view: View, viewModel: DispatchQueueViewModel) {
        // Returns at once when already bound; only the first call after a reset does the wiring.
        if (bound) {
            return
        }
        bound = true

        val prevButton = view.findViewById<ImageButton>(ViewIds.dispatch_queue_prev)
        val nextButton = view.findViewById<ImageButton>(ViewIds.dispatch_queue_next)
        val pager = view.findViewById<ViewPager2>(ViewIds.dispatch_queue_pager)

        // ViewModel -> View bindings
        viewModel.shouldShowActionsData.observe(lifecycleOwner) {
            // Shows or hides the root element depending on shouldShowActionsData
            refreshView(viewModel)
        }
        // Both buttons are shown or hidden together, depending on whether the queue holds more
        // than one call.
        viewModel.hasMultipleData.observe(lifecycleOwner) {
            // Hide the previous / next buttons
            updateNavigationVisibility(viewModel, prevButton, nextButton)
        }
        // The observers here change the enabled state of the button.
        viewModel.hasPreviousData.observe(lifecycleOwner, NavigationObserver(0, this, prevButton))
        // Kind 0 drives the previous button and kind 1 the next button; each update sets the
        // enabled state and the icon style.
        viewModel.hasNextData.observe(lifecycleOwner, NavigationObserver(1, this, nextButton))

        // This informs the view pager to scroll to a new page.
        viewModel.selectedIndexData.observe(lifecycleOwner, PagerPageObserver(pager))
        // We force the first update
        viewModel.selectIndex(pager.currentItem, false)

        // Applies the current show flag directly, because LiveData observers only run once the
        // lifecycle owner is at least started.
        refreshView(viewModel)

        // Finds the buttons again through the weak reference; if the view is gone, the click
        // listeners and initial button state are skipped.
        getCurrentView()?.let { view ->
            val prevButton = view.findViewById<ImageButton>(ViewIds.dispatch_queue_prev)
            val nextButton = view.findViewById<ImageButton>(ViewIds.dispatch_queue_next)

            // Kind 0 calls selectPrevious and kind 1 calls selectNext on the model captured here,
            // not on whatever model is current later.
            prevButton.setOnClickListener(ClickDispatcher(0, viewModel))
            nextButton.setOnClickListener(ClickDispatcher(1, viewModel))

            // Forces the initial state
            updateNavigationVisibility(viewModel, prevButton, nextButton)
            // A LiveData value that is still null counts as false, so the button starts disabled
            // with the grey icon.
            updateButtonState(prevButton, viewModel.hasPreviousData.value ?: false, "ic_navigate_previous")
            updateButtonState(nextButton, viewModel.hasNextData.value ?: false, "ic_navigate_next")
        }
    }

    /**
     * Attaches the layout to group, keeps a weak reference to its root element, binds any current
     * view model, and registers a page callback on the new pager.
     */
    private fun inflateView(inflater: LayoutInflater, group: ViewGroup): View {
        val view = inflater.inflate(LayoutIds.dispatch_queue, group, true).findViewById<View>(ViewIds.dispatch_queue_root)
        val pager = view.findViewById<ViewPager2>(ViewIds.dispatch_queue_pager)
        this.viewRef = WeakReference(view)

        // Attach the view model if necessary
        currentViewModel?.let {
            bindViewModel(view, it)
        }

        // View -> ViewModel updates
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Reads currentViewModel when the page changes, so swipes go to whichever view
                // model is current at that moment.
                currentViewModel?.selectIndex(position, false)
            }
        })
        return view
    }


    /**
     * Enabled buttons get the DEFAULT icon style and disabled buttons get GREY, using the same
     * icon name.
     */
    private fun updateButtonState(view: View, enabled: Boolean, iconName: String) {
        view.isEnabled = enabled
        if (enabled) {
            IconHelper.setIcon(view, iconName, IconStyle.DEFAULT, 0)
        } else {
            IconHelper.setIcon(view, iconName, IconStyle.GREY, 0)
        }
    }

    private fun updateNavigationVisibility(viewModel: DispatchQueueViewModel, prevButton: View, nextButton: View) {
        // A null or false value hides both buttons with GONE, so they take no space in the layout.
        val visibility = if (viewModel.hasMultipleData.value == true) View.VISIBLE else View.GONE
        prevButton.visibility = visibility
        nextButton.visibility = visibility
    }

    /**
     * With no live view, this inflates the layout only when shouldShowActionsData is true;
     * otherwise it returns without creating anything.
     */
    private fun refreshView(viewModel: DispatchQueueViewModel) {
        // The view is only inflated once there is something to show
        val view = getCurrentView() ?: run {
            if (viewModel.shouldShowActionsData.value != true) {
                return
            }
            inflateView(inflater, root)
        }

        this.viewRef = WeakReference(view)
        // Returns if the reference is empty, then moves the view's visibility toward the view
        // model's show flag.
        updateViewVisibility(getCurrentView() ?: return, viewModel)
    }

    override fun detach() {
        // Inflates the layout when no view is held, so the rest of the method always has a view to
        // work on.
        val view = getCurrentView() ?: inflateView(inflater, root)
        this.viewRef = WeakReference(view)
        val viewModel = currentViewModel
        val pager = view.findViewById<ViewPager2>(ViewIds.dispatch_queue_pager)

        // With no view model, the pager loses its adapter and the view is hidden.
        if (viewModel == null) {
            pager.adapter = null
            VisibilityAnimator.hide(view)
        } else {
            // The pager adapter must always be in sync with the viewmodel
            val pagerAdapter = pager.adapter as? CallPagerAdapter
            // A new CallPagerAdapter is built only when the current adapter is missing, has
            // another type, or belongs to a different view model; the view's context must be an
            // AppCompatActivity or the cast throws.
            if (pagerAdapter == null || pagerAdapter.getViewModel() != viewModel) {
                pager.adapter = CallPagerAdapter(view.context as AppCompatActivity, viewModel)
            }
            updateViewVisibility(view, viewModel)
        }
    }

    private fun updateViewVisibility(view: View, viewModel: DispatchQueueViewModel) {
        val visibility = if (viewModel.shouldShowActionsData.value == true) View.VISIBLE else View.GONE
        // Returning when the target visibility is already set keeps repeated refreshes from
        // restarting the show or hide animation.
        if (view.visibility == visibility) {
            return
        }

        if (visibility == View.VISIBLE) {
            VisibilityAnimator.show(view, null)
        } else {
            VisibilityAnimator.hide(view)
        }
    }

    private fun getCurrentView(): View? {
        return viewRef?.get()
    }

    fun setViewModel(viewModel: DispatchQueueViewModel?) {
        // Passing the same instance again does nothing and keeps the existing observers.
        if (currentViewModel !== viewModel) {
            currentViewModel?.apply {
                // Unsubscribe from the current view model
                shouldShowActionsData.removeObservers(lifecycleOwner)
                hasMultipleData.removeObservers(lifecycleOwner)
                hasPreviousData.removeObservers(lifecycleOwner)
                hasNextData.removeObservers(lifecycleOwner)
                callsData.removeObservers(lifecycleOwner)
                selectedIndexData.removeObservers(lifecycleOwner)
            }

            bound = false
            if (viewModel != null) {
                // force a rebind
                getCurrentView()?.let {
                    bindViewModel(it, viewModel)
                }
            }
            currentViewModel = viewModel
        }
    }

    /**
     * Kind 0 selects the previous call and kind 1 the next; any other kind does nothing.
     */
    private class ClickDispatcher(private val kind: Int, private val viewModel: DispatchQueueViewModel): View.OnClickListener {
        override fun onClick(v: View) {
            when (kind) {
                0 -> viewModel.selectPrevious()
                1 -> viewModel.selectNext()
            }
        }
    }

    /**
     * Kind 0 updates the previous icon and kind 1 the next icon; any other kind ignores the
     * change.
     */
    class NavigationObserver(private val kind: Int, private val queue: DispatchQueueView, private val button: ImageButton) : Observer<Boolean> {
        override fun onChanged(t: Boolean) {
            when (kind) {
                0 -> queue.updateButtonState(button, t, "ic_navigate_previous")
                1 -> queue.updateButtonState(button, t, "ic_navigate_next")
            }
        }
    }

}
/**
 * Moves the pager to the pair's first value and passes the second value as ViewPager2's
 * smoothScroll flag.
 */
private class PagerPageObserver(private val pager: ViewPager2) : Observer<Pair<Int, Boolean>> {
    override fun onChanged(t: Pair<Int, Boolean>) {
        pager.setCurrentItem(t.first, t.second)
    }
}
