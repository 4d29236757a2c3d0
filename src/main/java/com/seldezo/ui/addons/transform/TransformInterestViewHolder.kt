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

/**
 * Holders are reused, so bind may be called many times with different items or with null.
 */
class TransformInterestViewHolder(private val lifecycleOwner: LifecycleOwner, inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.transform_interest_detail, parent, false)) {
    private var titleView = itemView.findViewById<TextView>(androidx.loader.R.id.text)
    private var descriptionView = itemView.findViewById<TextView>(R.id.description)
    private var selectionBox = itemView.findViewById<CompoundButton>(R.id.selection)
    private var iconView = itemView.findViewById<ImageView>(androidx.loader.R.id.icon)

    fun bind(item: MenuItem2?) {
        // Drops this owner's observers on the item before adding new ones, so rebinding the same
        // item does not stack them.
        item?.enabled?.removeObservers(lifecycleOwner)
        item?.text?.removeObservers(lifecycleOwner)
        item?.description?.removeObservers(lifecycleOwner)
        // Views are seeded with current values first; the observers below keep them updated.
        titleView.text = item?.text?.value
        descriptionView.text = item?.description?.value
        selectionBox.isChecked = item?.enabled?.value ?: false
        selectionBox.setOnCheckedChangeListener(FeatureCheckListener(item))
        // A null item loads with no icon name and badge 0.
        iconView.setImageDrawable(IconFactory.loadDrawable(item?.icon, IconStyle.DEFAULT, ListViews.getDimensionPixelSize(R.dimen.transform_feature_icon_height), item?.badge ?: 0))
        item?.text?.observe(lifecycleOwner) { titleView.text = it }
        item?.description?.observe(lifecycleOwner) { descriptionView.text = it }
        item?.enabled?.observe(lifecycleOwner) { selectionBox.isChecked = it }
        itemView.setOnClickListener(FeatureClickListener(item))
    }

    /**
     * Ticking the box sets the selection state directly.
     */
    private class FeatureCheckListener(private val item: MenuItem2?) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            item?.setSelected(isChecked)
        }
    }

    /**
     * A click anywhere on the row toggles the item instead.
     */
    private class FeatureClickListener(private val item: MenuItem2?) : View.OnClickListener {
        override fun onClick(v: View) {
            item?.toggleEnabled()
        }
    }
}
