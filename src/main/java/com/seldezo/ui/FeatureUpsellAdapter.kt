/*
 * Supplies the rows of a non-clickable feature promotion list. Position 0 is a header with title,
 * feature name, picture and subtitle, and each later position shows one entry from the parallel
 * item arrays. Callers fill the properties and arrays before the list asks for views. Images are
 * looked up by drawable resource name in the app package, and a name that isn't found leaves the
 * image view as it was.
 */
package com.seldezo.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.seldezo.platform.AppGlobals

class FeatureUpsellAdapter: BaseAdapter() {
    /**
     * Number of header rows ahead of the items; later positions map to array indexes by
     * subtracting it.
     */
    private val headerCount = 1

    var title: String? = null
        set(value) {
            field = value
        }

    var featureName: String? = null
        set(value) {
            field = value
        }

    var subtitle: String? = null
        set(value) {
            field = value
        }

    var featureImageName: String? = null
        set(value) {
            field = value
        }

    var itemTitles: Array<String>? = null
        set(value) {
            field = value
        }

    var itemSubtitles: Array<String>? = null
        set(value) {
            field = value
        }

    var itemImageNames: Array<String>? = null
        set(value) {
            field = value
        }

    override fun getCount(): Int {
        // The count comes from itemSubtitles alone: three subtitles give four rows, and with no
        // subtitles array there are no rows at all, not even the header.
        return itemSubtitles?.size?.plus(headerCount) ?: 0
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun isEnabled(position: Int): Boolean {
        // Every row reports disabled, so no row can be clicked or selected.
        return false
    }

    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    override fun isEmpty(): Boolean {
        // Empty when either the image array or the subtitle array is null or has no entries,
        // whatever the header holds.
        return itemImageNames?.isEmpty() ?: true || itemSubtitles?.isEmpty() ?: true
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var itemView = convertView
        if (itemView == null) {
            // A view is inflated only when no recycled one is offered; a recycled view keeps
            // whatever image it showed before if the new name isn't found.
            val inflater: LayoutInflater = parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            itemView = inflater.inflate(R.layout.feature_upsell_item, null)
        }

        // A recycled view may have served either kind of row, so both sets of visibilities are
        // reset on every call.
        val headerVisibility = if (position == 0) View.GONE else View.VISIBLE
        val reverseHeaderVisibility = if (position != 0) View.GONE else View.VISIBLE
        itemView.findViewById<ImageView>(ViewIds.itemImageView).visibility = headerVisibility
        itemView.findViewById<LinearLayout>(ViewIds.itemTextLayout).visibility = headerVisibility
        itemView.findViewById<LinearLayout>(ViewIds.titleLayout).visibility = reverseHeaderVisibility

        if (position == 0) {
            itemView.findViewById<TextView>(ViewIds.title).text = title
            itemView.findViewById<TextView>(ViewIds.featureName).text = featureName

            itemView.findViewById<TextView>(ViewIds.featureName).setTextColor(
                SeldezoBaseApplication.getInstance().resources.getColor(
                    if (AppGlobals.config.getLightTheme().value) R.color.text_tertiary_light
                    else R.color.text_tertiary_dark
                ))

            val resources = SeldezoBaseApplication.getInstance().resources

            // getIdentifier returns 0 for an unknown name, hence the check for a positive id.
            val imageId = resources.getIdentifier(
                featureImageName,
                "drawable",
                SeldezoBaseApplication.getInstance().packageName)
            try {
                if (imageId > 0) {
                    itemView.findViewById<ImageView>(ViewIds.featureImage).setImageDrawable(resources.getDrawable(imageId))
                }
            } catch(e: Throwable) {

            }

            itemView.findViewById<TextView>(ViewIds.subtitle).text = subtitle
            return itemView
        }
        // item
        val resources = SeldezoBaseApplication.getInstance().resources
        // For position 2 the index is 1; if any of the three arrays lacks that index, the view is
        // returned with only its visibilities updated.
        val index = position - headerCount
        val images = itemImageNames ?: return itemView
        val subtitles = itemSubtitles ?: return itemView
        val titles = itemTitles ?: return itemView
        val itemTitle = if (titles.size-1 >= index) titles[index] else return itemView
        val itemSubtitle = if (subtitles.size-1 >= index) subtitles[index] else return itemView
        val itemImage = if (images.size-1 >= index) images[index] else return itemView

        itemView.findViewById<TextView>(ViewIds.title).text = title
        itemView.findViewById<TextView>(ViewIds.itemTitle).text = itemTitle
        itemView.findViewById<TextView>(ViewIds.itemSubtitle).text = itemSubtitle

        val imageId = resources.getIdentifier(
            itemImage,
            "drawable",
            SeldezoBaseApplication.getInstance().packageName)
        try {
            if (imageId > 0) {
                itemView.findViewById<ImageView>(ViewIds.itemImageView).setImageDrawable(resources.getDrawable(imageId))
            }
        } catch(e: Throwable) {

        }

        return itemView
    }
}
