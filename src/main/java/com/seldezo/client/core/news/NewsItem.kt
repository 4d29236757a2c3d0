package com.seldezo.client.core.news

import app.roster.Contact
/**
 * getPriority is part of the UUID NewsLoader builds, so changing it changes each message's
 * identity.
 */
class NewsItem(
	val id: Long,
	val timestamp: Long,
	val contact: Contact,
	val title: CharSequence?,
	val body: CharSequence?
) {

	/**
	 * Returns the notification priority of this [NewsItem]:
	 * 0 when it has a body, 1 when it only has a title, 99 otherwise.
	 *
	 * @return [Int]
	 */
	fun getPriority(): Int = if (!body.isNullOrEmpty()) 0 else if (!title.isNullOrEmpty()) 1 else 99
}
