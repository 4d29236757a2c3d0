/*
 * A long press runs the send-image menu action for the owner's item and always consumes the event.
 * The owner must also be a ChatActionSource, or the cast throws.
 */
package com.seldezo.ui

import android.view.View
import com.lanrinex.pocid.R

internal class SendImageLongClickListener(private val owner: DetailsHistoryController): View.OnLongClickListener {
	override fun onLongClick(v: View): Boolean {
		val source = owner as ChatActionSource
		owner.activity.onContactMenuItem(source.item(), R.id.menu_send_image, source.host.menuContact(), source.host.menuUser())
		return true
	}
}
