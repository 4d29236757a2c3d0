/*
 * Shows one queued dispatch call, picked by the call id in the fragment's arguments from the call
 * list in the activity-scoped DispatchQueueViewModel. The call is looked up again on each change
 * to that list and on each resume. If the same call is found, its display is refreshed. Otherwise
 * the old item is deactivated and unobserved, and the new item is activated and bound to the
 * views. Destroying the view clears the profile image and deactivates the current item.
 */
package app.dispatch.call.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import app.color.LayoutIds
import app.color.ViewIds
import com.seldezo.ui.LevelMeterView
import com.seldezo.ui.ProfileImageView

class CallQueueFragment : Fragment() {

    private var currentItem: CallQueueItem? = null
    lateinit var parentViewModel: DispatchQueueViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view model is scoped to the activity, so fragments in it share one queue list.
        // parentViewModel is set only here, so updateCurrentCall must not run before onCreateView.
        parentViewModel = ViewModelProvider(activity as ViewModelStoreOwner).get(DispatchQueueViewModel::class.java)
        // Observed with the view's lifecycle, so updates stop once the view is destroyed.
        parentViewModel.callsData.observe(viewLifecycleOwner, Observer { updateCurrentCall() })
        return inflater.inflate(LayoutIds.dispatch_queue_item, container, false) as? ViewGroup
    }

    override fun onResume() {
        super.onResume()
        updateCurrentCall()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        view?.findViewById<ProfileImageView>(ViewIds.call_queue_profile)?.reset()
        currentItem?.deactivate()
        currentItem = null
    }

    private fun updateCurrentCall() {
        val calls = parentViewModel.callsData.value
        var targetCall: CallQueueItem? = null
        if (calls != null) {
            val callId = arguments?.getLong("com.seldezo.dispatch.EXTRA_CALL_ID")
            for (item in calls) {
                // callId is null only when there are no arguments, and then no item matches and
                // targetCall stays null.
                if (callId != null && item.call.id == callId) {
                    targetCall = item
                    break
                }
            }
        }

        // Equality compares the wrapped call, so a new CallQueueItem for the same call keeps the
        // old item and only refreshes it. When both are null, nothing happens.
        if (targetCall == currentItem) {
            currentItem?.refreshDisplay()
            return
        }

        currentItem?.let {
            it.deactivate()
            // Observers are removed so the old item's data stops writing into these views.
            it.acceptEnabled.removeObservers(viewLifecycleOwner)
            it.acceptText.removeObservers(viewLifecycleOwner)
            it.time.removeObservers(viewLifecycleOwner)
            it.displayName.removeObservers(viewLifecycleOwner)
            it.profileImage.removeObservers(viewLifecycleOwner)
            it.level.removeObservers(viewLifecycleOwner)
            it.levelVisible.removeObservers(viewLifecycleOwner)
        }

        currentItem = targetCall
        targetCall?.activate()

        // The new item is activated even when the view is gone, but it is bound to views only if
        // the view exists.
        val item = targetCall ?: return
        val root = view ?: return

        val profileView = root.findViewById<ProfileImageView>(ViewIds.call_queue_profile)
        item.profileImage.observe(viewLifecycleOwner, Observer { profileView.setOnlyTileIcon(it, null) })

        val nameView = root.findViewById<TextView>(ViewIds.call_queue_name)
        nameView.text = item.displayName.value
        item.displayName.observe(viewLifecycleOwner, Observer { nameView.text = it })

        val timeView = root.findViewById<TextView>(ViewIds.call_queue_time)
        timeView.text = item.time.value
        item.time.observe(viewLifecycleOwner, Observer { timeView.text = it })

        val acceptView = root.findViewById<Button>(ViewIds.call_queue_accept_btn)
        acceptView.text = item.acceptText.value
        // A null value leaves the accept button enabled. A null levelVisible hides the meter with
        // INVISIBLE, so the meter keeps its layout space.
        acceptView.isEnabled = item.acceptEnabled.value ?: true
        item.acceptText.observe(viewLifecycleOwner, Observer { acceptView.text = it })
        item.acceptEnabled.observe(viewLifecycleOwner, Observer { acceptView.isEnabled = it })

        val levelView = root.findViewById<LevelMeterView>(ViewIds.call_queue_level)
        levelView.visibility = if (item.levelVisible.value == true) View.VISIBLE else View.INVISIBLE
        item.levelVisible.observe(viewLifecycleOwner, Observer { levelView.visibility = if (it) View.VISIBLE else View.INVISIBLE })
        item.level.observe(viewLifecycleOwner, Observer { levelView.setLevel(it.toFloat()) })

        acceptView.setOnClickListener { item.onAcceptClicked() }
    }
}
