package com.seldezo.ui.viewmodel

import android.view.View
import android.widget.TextView
import com.seldezo.ui.Clickify

/**
 * Clickable text link listener
 */
class TextLinkListener(
    private val action: (TextView, String) -> Unit,
    private val textView: TextView,
    private val linkUrl: String) : Clickify.Span.OnSpanClickHandler {
    // Dispatches a span click event
    override fun onSpanClick(tag: String?, view: View) {
        // The span tag and view are ignored. The action always receives the bound TextView and
        // URL.
        action.invoke(textView, linkUrl)
    }
}
