/*
 * Feeds ViewPager2 one CallQueueFragment per call in the view model's live call list, passing the
 * call id as a fragment argument. It keeps a copy of the last list it saw, and each new emission
 * is diffed against that copy to send per-item change events before the copy is replaced. Item ids
 * are call ids, so the pager tracks pages by call rather than by position.
 */
package app.dispatch.call.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * In charge of creating a [CallQueueFragment] for each call of the [DispatchViewModel].
 */
class CallPagerAdapter(
    activity: AppCompatActivity,
    private val viewModel: DispatchQueueViewModel) : FragmentStateAdapter(activity) {

    private var calls = viewModel.callsData.value ?: listOf()

    init {
        viewModel.callsData.observe(activity) {
            // Equal lists skip the diff, but the copy is still replaced.
            if (calls != it) {
                DiffUtil.calculateDiff(CallDiffCallback(calls, it))
                    .dispatchUpdatesTo(this)
            }
            calls = it
        }
    }

    /**
     * The view model where the data is taken from.
     */
    fun getViewModel() = viewModel

    override fun containsItem(itemId: Long): Boolean {
        // With no list loaded yet, no id is known.
        return viewModel.callsData.value?.any { it.call.id == itemId } ?: false
    }

    override fun createFragment(position: Int): Fragment {
        // A position outside the list yields -1 as the call id.
        val callId = viewModel.callsData.value?.let { calls -> calls.getOrNull(position)?.call?.id }
                ?: -1L

        return CallQueueFragment().apply {
            arguments = Bundle().apply {
                putLong("com.seldezo.dispatch.EXTRA_CALL_ID", callId)
            }
        }
    }

    override fun getItemCount(): Int {
        return viewModel.callsData.value?.size ?: 0
    }

    override fun getItemId(position: Int): Long {
        return viewModel.callsData.value
            ?.let { calls -> calls[position].call.id } ?: -1L
    }
}
