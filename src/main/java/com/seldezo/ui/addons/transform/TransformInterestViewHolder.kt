/*
 * Shows one TransformFeatureItem as a recycler row with a title, description, icon and check box,
 * kept in two-way sync with the item's LiveData. bind detaches the previous item's observers and
 * copies the current values into the views. It then observes the new item so later changes redraw
 * the row. Checking the box calls setEnabled, and tapping the row calls toggleEnabled. The
 * observers are scoped to lifecycleOwner, so LiveData stops updating the row when that owner is
 * destroyed.
 */
package com.seldezo.ui.addons.transform

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.lanrinex.pocid.R
import com.seldezo.core.cache.IconFactory
import com.seldezo.core.cache.IconStyle
import com.seldezo.ui.ListViews

internal class TransformInterestViewHolder(private val lifecycleOwner: LifecycleOwner, inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.transform_interest_detail, parent, false)) {
    private var titleView = itemView.findViewById<TextView>(androidx.loader.R.id.text)
    private var descriptionView = itemView.findViewById<TextView>(R.id.description)
    private var selectionBox = itemView.findViewById<CompoundButton>(R.id.selection)
    private var iconView = itemView.findViewById<ImageView>(androidx.loader.R.id.icon)
    /**
     * Kept so the next bind can remove observers from it; null before the first bind or after
     * binding null.
     */
    private var boundItem: TransformFeatureItem? = null

    fun bind(item: TransformFeatureItem?) {
        // Drops this owner's observers on the previously bound item before adding new ones, so
        // rebinding does not stack them or leave an old item updating this row.
        boundItem?.getEnabled()?.removeObservers(lifecycleOwner)
        boundItem?.getText()?.removeObservers(lifecycleOwner)
        boundItem?.getDescription()?.removeObservers(lifecycleOwner)
        // Clearing the listener first keeps the isChecked write below from calling setEnabled on
        // the new item with a stale state.
        selectionBox.setOnCheckedChangeListener(null)
        titleView.text = item?.getText()?.value
        descriptionView.text = item?.getDescription()?.value
        // A missing enabled value shows as unchecked.
        selectionBox.isChecked = item?.getEnabled()?.value ?: false
        selectionBox.setOnCheckedChangeListener(FeatureCheckListener(item))
        // A null item loads with no icon name and color override 0.
        iconView.setImageDrawable(IconFactory.loadDrawable(item?.getIconName(), IconStyle.DEFAULT, ListViews.getDimensionPixelSize(R.dimen.transform_feature_icon_height), item?.getIconColor() ?: 0))
        item?.getText()?.observe(lifecycleOwner) { titleView.text = it }
        item?.getDescription()?.observe(lifecycleOwner) { descriptionView.text = it }
        // When the user checks the box, setEnabled changes the item and this observer writes the
        // same state back, which CompoundButton ignores because it is unchanged.
        item?.getEnabled()?.observe(lifecycleOwner) { selectionBox.isChecked = it }
        // A row tap only toggles the item; the enabled observer above then redraws the check box.
        itemView.setOnClickListener(FeatureClickListener(item))
        boundItem = item
    }

    /**
     * A row bound to a null item does nothing when checked.
     */
    private class FeatureCheckListener(private val item: TransformFeatureItem?) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            item?.setEnabled(isChecked)
        }
    }

    private class FeatureClickListener(private val item: TransformFeatureItem?) : View.OnClickListener {
        override fun onClick(v: View) {
            item?.toggleEnabled()
        }
    }
}
