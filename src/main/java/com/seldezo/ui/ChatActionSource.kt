package com.seldezo.ui

import app.roster.ChannelUser
import app.roster.Contact

/**
 * A chat screen part that starts a contact menu action: the open contact, and the host that
 * holds the menu's channel and user.
 */
interface ChatActionSource {
	val host: Host

	fun item(): Contact?

	interface Host {
		/** The channel id the menu was opened for, or null. */
		fun menuContact(): String?

		/** The channel user the menu was opened for, or null. */
		fun menuUser(): ChannelUser?
	}
}
