/*
 * Pulls news from the network and turns each item into a chat message. start runs one load on the
 * calling thread and, when the refresh interval is positive, hands further loads to the timer;
 * stop2 stops that timer. Each load sends back the id saved last time and saves the new list id
 * and contact name for each user. It then feeds items, oldest first, to the image predicate and
 * then the text predicate, and logs one analytics event for each accepted item id.
 */
package com.seldezo.client.core.news

import androidx.annotation.WorkerThread
import chat.messages.ChatHistoryItem
import chat.messages.ChatMessage
import app.device.Clock
import app.roster.ContactList
import app.roster.NewsBotContact
import app.session.TaskRunner
import app.text2.Strings
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.client.core.incoming.MessagePredicate
import com.seldezo.client.core.params.BundleWrapper
import com.seldezo.core.KeyValueStore
import com.seldezo.platform.AppGlobals
import java.util.UUID

internal class NewsLoader(private val config: NewsLoaderConfig) {

	internal class NewsLoaderConfig(
		val apiConnection: NewsApi,
		val storage: KeyValueStore,
		val contactList: ContactList,
		val textProcessor: MessagePredicate<ChatHistoryItem>,
		val imageProcessor: MessagePredicate<ChatMessage>,
		val languageManager: Strings,
		val timer: TaskRunner,
		val refreshInterval: Long,
		val deviceId: String?,
		val appVersion: String,
		val isPremium: Boolean,
		val userUniqueIdentifier: String
	)

	/**
	 * Set only after start has finished its first load and scheduling; stop2 clears it.
	 */
	private var started: Boolean = false

	val isStarted: Boolean
		get() = started

	private fun loadNews() {
		AppGlobals.coreSettings.log("(NEWS) Attempting to load news from network")

		// Null when nothing is saved for this user or the saved value is not a number; the request
		// then carries no timestamp.
		val lastCheckedTimestamp =
			config.storage.getOptionalString("last_checked_news_timestamp" + config.userUniqueIdentifier)?.toLongOrNull()
		val product = (if (config.isPremium) "zw" else "zc")
		val admin = if (config.contactList.isMigrating) "admin" else null
		val newsData = config.apiConnection.fetchNews(
			NewsApi.NewsRequest(
				lastCheckedTimestamp,
				config.languageManager.defaultName,
				product,
				admin,
				config.deviceId,
				config.appVersion
			)
		)
		newsData ?: return

		// Written on every load: AppStorage's putStringIfAbsent replaces a stored value.
		config.storage.putStringIfAbsent(
			"last_checked_news_timestamp" + config.userUniqueIdentifier,
			newsData.id.toString()
		)
		config.storage.putStringIfAbsent(
			"last_checked_name" + config.userUniqueIdentifier,
			newsData.contactName.toString()
		)
		NewsBotContact.setAlias(newsData.contactName.toString())

		val nagTimestamp = Clock.NONE
		// Items get consecutive timestamps, one millisecond apart, ending near the current time
		val now = System.currentTimeMillis() - newsData.size
		var messageTimestamp = now
		// A set, so items that share an id log only one event.
		val nonce = HashSet<Long>()

		// sortedWith is stable, so items with equal timestamps keep the list's order.
		for (item in newsData.sortedWith(NewsItemComparator())) {
			// A name-based UUID built from timestamp, id and priority, so the same item gets the
			// same message id on every load.
			val itemUUID = UUID.nameUUIDFromBytes("news_item_${item.timestamp}_${item.id}_${item.getPriority()}".toByteArray()).toString()
			var processed = false
			// An item with a body goes to the image predicate first; its title is tried only when
			// it has no body or the image predicate rejects it.
			if (item.body.isNullOrEmpty().not()) {
				processed =
					config.imageProcessor.accept(NewsItemMessage(item, itemUUID, messageTimestamp))
			}
			if (!processed) {
				if (item.title.isNullOrEmpty().not()) {
					// The news' numeric id as its server id: ServerNewsMessage reads its id from it (a UUID gives 0, and
					// the incoming filter then takes the news of one minute for one).
					processed = config.textProcessor.accept(
						ServerNewsMessage(
							item.contact,
							item.title.toString(),
							item.id.toString(),
							item.timestamp,
							messageTimestamp,
							item.id
						)
					)
				}
			}
			if (processed) {
				nonce.add(item.id)
			}
			// Advances for every item, accepted or not, so each item keeps its own slot.
			messageTimestamp++
		}

		for (id in nonce) {
			val analytics = Analytics.getAnalytics()
			val event = InternalEvent("news_received")
			event.putProperty("id", id)
			analytics.logEvent(BundleWrapper(event))
		}
	}

	@WorkerThread
	fun start() {
		loadNews()
		// An interval of zero or less leaves only the load just made.
		if (config.refreshInterval > 0 ) {
			config.timer.schedule(config.refreshInterval, Runnable { loadNews() }, "news updates")
		}
		started = true
	}

	fun stop2() {
		// The timer is stopped only while it runs; started is cleared either way.
		if (config.timer.isRunning) {
			config.timer.stop()
		}
		started = false
	}

	/**
	 * Orders items by timestamp, oldest first.
	 */
	private class NewsItemComparator : Comparator<NewsItem> {
		override fun compare(o1: NewsItem, o2: NewsItem): Int {
			return o1.timestamp.compareTo(o2.timestamp)
		}
	}
}
