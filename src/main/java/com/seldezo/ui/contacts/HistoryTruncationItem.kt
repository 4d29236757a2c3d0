/*
 * List row that renders HistoryDetailsViewModel's description and optional link, reading the model
 * again each time createView runs. The controller turns the model's link target into a span
 * listener. The link is hidden when no listener comes back, and it is made clickable only when the
 * model has both a link target and link text.
 */
package com.seldezo.ui.contacts

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanrinex.pocid.R
import com.seldezo.ui.Clickify
import com.seldezo.ui.DetailsHistoryController
import com.seldezo.ui.HistoryListItem

class HistoryTruncationItem(private val viewModel: HistoryDetailsViewModel,
							private val historyScreen: DetailsHistoryController) : HistoryListItem() {

	override fun getViewType(): Int {
		return 5
	}

	private var descriptionView: TextView? = null

	override fun isEnabled(): Boolean {
		return false
	}

	/**
	 * Any two truncation items count as the same row.
	 */
	override fun isSameItem(item: HistoryListItem): Boolean {
		return item is HistoryTruncationItem
	}

	@SuppressLint("InflateParams")
	override fun createView(convertView: View?, parent: ViewGroup?): View? {
		val context = parent?.context ?: convertView?.context
		var view = convertView
		// Inflates only when there is no view to reuse. If neither parent nor convertView supplies
		// a context, the view stays null and null is returned.
		if (view == null && context != null) {
			view = LayoutInflater.from(context)?.inflate(R.layout.history_truncation, null)
		}

		val spanListener = historyScreen.createSpan(viewModel.linkTarget)
		val description = view?.findViewById<TextView>(R.id.description)
		descriptionView = description
		description?.text = viewModel.description
		val link = view?.findViewById<TextView>(R.id.link)
		if (link != null) {
			val gone = spanListener == null
			// Visibility is written only when it actually changes.
			if (link.visibility != View.GONE && gone) {
				link.visibility = View.GONE
			} else if (link.visibility != View.VISIBLE && !gone) {
				link.visibility = View.VISIBLE
			}
		}
		link?.text = viewModel.linkText
		if (viewModel.linkTarget != null && viewModel.linkText != null) {
			Clickify.setWeakClickifiedText(link, viewModel.linkText, null, spanListener,
					false)
		}

		return view
	}
}
