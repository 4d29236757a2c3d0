package com.seldezo.ui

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

/**
 * The upsell list of ConsumerUpsellActivity: a header row with the title and subtitle at position
 * 0, then one row per item (title, subtitle and the image of the same index); no row can be selected.
 */
class ConsumerUpsellAdapter : BaseAdapter() {
    private val headerCount = 1
    private var title: String? = null
    private var subtitle: String? = null
    private var items: List<Pair<String, String>>? = null
    private var imageUrls: List<String>? = null

    fun setTitle(value: String?) {
        title = value
    }

    fun setSubtitle(value: String?) {
        subtitle = value
    }

    fun setItems(value: List<Pair<String, String>>?) {
        items = value
    }

    fun setImageUrls(value: List<String>?) {
        imageUrls = value
    }

    override fun getCount(): Int = (items?.size ?: 0) + headerCount

    override fun getItemId(position: Int): Long = 0

    override fun getItem(position: Int): Any? = if (position < headerCount) null else items?.getOrNull(position - headerCount)

    override fun isEnabled(position: Int): Boolean = false

    override fun areAllItemsEnabled(): Boolean = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val itemView = convertView ?: LayoutInflater.from(parent?.context).inflate(R.layout.consumer_upsell_item, parent, false)
        val header = position < headerCount
        val itemVisibility = if (header) View.GONE else View.VISIBLE
        val headerVisibility = if (header) View.VISIBLE else View.GONE
        val imageView = itemView.findViewById<ImageView>(ViewIds.consumerUpsellItemImageView)
        imageView.visibility = itemVisibility
        itemView.findViewById<LinearLayout>(ViewIds.consumerUpsellItemTitleSubtitleLayout).visibility = itemVisibility
        itemView.findViewById<TextView>(ViewIds.consumerUpsellItemTitleTextView).visibility = itemVisibility
        itemView.findViewById<TextView>(ViewIds.consumerUpsellItemSubtitleTextView).visibility = itemVisibility
        itemView.findViewById<LinearLayout>(ViewIds.consumerUpsellTitleSubtitleLayout).visibility = headerVisibility
        itemView.findViewById<TextView>(ViewIds.consumerUpsellTitle).visibility = headerVisibility
        itemView.findViewById<TextView>(ViewIds.consumerUpsellSubtitle).visibility = headerVisibility
        if (header) {
            itemView.findViewById<TextView>(ViewIds.consumerUpsellTitle).text = title
            itemView.findViewById<TextView>(ViewIds.consumerUpsellSubtitle).text = subtitle
            return itemView
        }
        val index = position - headerCount
        val item = items?.getOrNull(index)
        itemView.findViewById<TextView>(ViewIds.consumerUpsellItemTitleTextView).text = item?.first
        itemView.findViewById<TextView>(ViewIds.consumerUpsellItemSubtitleTextView).text = item?.second
        val url = imageUrls?.getOrNull(index)
        if (url != null) {
            AppGlobals.getContactView()?.loadImage(url, imageView)
        } else {
            imageView.setImageDrawable(null)
        }
        return itemView
    }
}
