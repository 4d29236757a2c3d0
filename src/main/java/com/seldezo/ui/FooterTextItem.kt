/*
 * List footer row that shows plain text, or link text through Clickify when a url is given.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanrinex.pocid.R
import com.seldezo.platform.DeviceInfo
import com.seldezo.platform.ImageUtils

class FooterTextItem(
    private val text: String?,
    val url: String?
) : ItemListAdapter.ListItem {
    override fun getViewType(): Int = -2

    /**
     * Selectable only when a non-blank url exists and the device has no touchscreen.
     */
    override fun isEnabled(): Boolean = !url.isNullOrBlank() && !DeviceInfo.hasTouchscreen()

    @SuppressLint("InflateParams")
    override fun createView(convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused only when it is a TextView; otherwise footer_text is inflated,
        // and its root must be a TextView.
        val view: TextView = (if ((convertView == null) || (convertView !is TextView)) {
            (LayoutInflater.from(parent.context).inflate(R.layout.footer_text, null) as TextView?)
        } else {
            convertView
        })!!
        if (ImageUtils.isEmpty(url)) view.text = text
        else Clickify.setClickifiedUrlText(view, text, url)

        return view
    }
}
