/*
 * Contract for fetching a news list in one blocking call that runs on a worker thread.
 */
package com.seldezo.client.core.news

import androidx.annotation.WorkerThread

interface NewsApi {

	class NewsRequest(
		val timestamp: Long?,
		val language: CharSequence?,
		val product: CharSequence,
		val admin: CharSequence?,
		val deviceId: CharSequence?,
		val version: CharSequence
	)

	/**
	 * When this returns null, NewsLoader ends that load early.
	 */
	@WorkerThread
	fun fetchNews(configuration: NewsRequest): NewsItemList?
}
