/*
 * A list row with one round button, bound to a ResetToDefaultItem. A tap calls reset on the item.
 * The button shows the item's current title and is relabeled as titleLiveData changes until unbind
 * removes the observers.
 */
package com.seldezo.ui.settings.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lanrinex.pocid.R

class RoundButtonViewHolder(private val lifecycleOwner: LifecycleOwner, inflater: LayoutInflater, parent: ViewGroup?) :
        SettingsViewHolder<ResetToDefaultItem>(inflater.inflate(R.layout.round_button_item, parent, false)) {

    private val button: Button = itemView.findViewById(R.id.button)

    /**
     * Removes all title observers registered with this lifecycle owner, so an old item stops
     * relabeling a reused row.
     */
    override fun unbind(item: ResetToDefaultItem) {
        item.titleLiveData.removeObservers(lifecycleOwner)
    }

    /**
     * The current title is applied at once; the observer then carries later changes.
     */
    override fun bind(item: ResetToDefaultItem?) {
        button.setOnClickListener(ClickListener(item))
        button.text = item?.titleLiveData?.value
        item?.titleLiveData?.observe(lifecycleOwner, HeaderObserver(this))
    }

    /**
     * Holds the item by value, so each bind replaces the listener rather than changing this one.
     */
    private class ClickListener(val item: ResetToDefaultItem?) : View.OnClickListener {
        override fun onClick(v: View) {
            item?.reset()
        }
    }

    /**
     * Reaches the private button through the holder it was created with.
     */
    private class HeaderObserver(val holder: RoundButtonViewHolder) : Observer<String?> {
        override fun onChanged(title: String?) {
            holder.button.text = title
        }
    }
}
