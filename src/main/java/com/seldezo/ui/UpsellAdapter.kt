/*
 * Feeds a list made of one header row followed by one row for each item pair, and every row is
 * disabled. The header shows the title and subtitle. Row n, counting from 1, shows items[n-1] as
 * heading and subheading and loads imageUrls[n-1] into its image. The setters only store values
 * and do not notify observers.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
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

class UpsellAdapter: BaseAdapter() {

    // Data
    private var items: List<Pair<String, String>>? = null
    /**
     * Read in parallel with items, using the same row index.
     */
    private var imageUrls: List<String>? = null
    private var subtitle: String? = null
    private var title: String? = null
    /**
     * The single header occupies position 0, so a list position equals the item index plus this
     * offset.
     */
    private val headerCount = 1

    fun setItems(items: List<Pair<String, String>>?) {
        this.items = items
    }

    fun setImageUrls(imageUrls: List<String>?) {
        this.imageUrls = imageUrls
    }

    fun setSubtitle(subtitle: String?) {
        this.subtitle = subtitle
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    /**
     * With items null the list is empty, header included. Otherwise the header is counted, so 3
     * items give 4 and an empty list gives 1.
     */
    override fun getCount(): Int {
        var count = 0
        val items = this.items
        if (items != null) {
            count = items.size + headerCount
        }
        return count
    }

    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun isEnabled(position: Int): Boolean {
        return false
    }

    /**
     * The view is inflated with a null parent, which needs the lint suppression. A recycled view
     * is reused as it is, and its header and item sections are toggled for this position.
     */
    @SuppressLint("InflateParams")
    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        var v = view
        if (v == null) {
            val context = parent?.context
            // A null parent makes the context null, and the cast to LayoutInflater then throws, so
            // a parent is required when no view is recycled.
            val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as
                LayoutInflater
            v = inflater.inflate(R.layout.consumer_upsell_item, null)
        }

        val isHeaderCell = position == 0
        val icon = v!!.findViewById<ImageView>(ViewIds.consumerUpsellItemImageView)
        icon.visibility = if (isHeaderCell) View.GONE else View.VISIBLE
        val itemLayout = v.findViewById<LinearLayout>(ViewIds.consumerUpsellItemTitleSubtitleLayout)
        itemLayout.visibility = if (isHeaderCell) View.GONE else View.VISIBLE
        val headerLayout = v.findViewById<LinearLayout>(ViewIds.consumerUpsellTitleSubtitleLayout)
        headerLayout.visibility = if (isHeaderCell) View.VISIBLE else View.GONE
        if (isHeaderCell) {
            val titleView = v.findViewById<TextView>(ViewIds.consumerUpsellTitle)
            titleView.text = this.title
            val subtitleView = v.findViewById<TextView>(ViewIds.consumerUpsellSubtitle)
            subtitleView.text = subtitle
        }
        else {
            // Example: position 3 maps to index 2 of both items and imageUrls.
            val index = position - headerCount
            // A missing list, or an index past the end of either list, returns the view without
            // setting its heading, subheading or image.
            val imageUrls = this.imageUrls ?: return v
            val items = this.items ?: return v
            if (items.size - 1 < index) {
                return v
            }
            val item = items[index]
            if (imageUrls.size - 1 <index) {
                return v
            }
            val imageUrl = imageUrls[index]
            val heading = item.first
            val subhead = item.second
            val headingView = v.findViewById<TextView>(ViewIds.consumerUpsellItemTitleTextView)
            headingView.text = heading
            val subheadView = v.findViewById<TextView>(ViewIds.consumerUpsellItemSubtitleTextView)
            subheadView.text = subhead
            val globals = AppGlobals
            val formatter = globals.getContactView()
            // Images load only when AppGlobals supplies a contact view; otherwise the image view
            // is left as it was.
            if (formatter != null) {
                val image = v.findViewById<ImageView>(ViewIds.consumerUpsellItemImageView)
                formatter.loadImage(imageUrl, image)
            }
        }

        return v
    }

    /**
     * Reports empty when either list is null or has no entries, whatever getCount returns.
     * Example: two items with no image URLs gives true.
     */
    override fun isEmpty(): Boolean {
        val imageUrls = this.imageUrls ?: return true
        val items = this.items ?: return true
        return !imageUrls.isNotEmpty() or !items.isNotEmpty()
    }
}
