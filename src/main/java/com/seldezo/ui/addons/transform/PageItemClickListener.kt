/*
 * Passes each tapped list row's position to the TransformPage's selectItem; the parent, view and
 * id are ignored.
 */
package com.seldezo.ui.addons.transform

import android.view.View
import android.widget.AdapterView

internal class PageItemClickListener(private val page: TransformPage) : AdapterView.OnItemClickListener {
    override fun onItemClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {
        page.selectItem(position)
    }
}
