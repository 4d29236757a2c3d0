/*
 * A read-only list of news items that also carries the list's id and the contact name that
 * NewsLoader saves.
 */
package com.seldezo.client.core.news

/**
 * Every List member passes straight to the wrapped list, so size, lookup and iteration match it
 * exactly and nothing can be added through this type.
 */
class NewsItemList(
	val id: Long,
	val contactName: CharSequence,
	private val newsItems: List<NewsItem>
) : List<NewsItem> {

	override val size: Int
		get() = newsItems.size

	override fun contains(element: NewsItem): Boolean = newsItems.contains(element)

	override fun containsAll(elements: Collection<NewsItem>): Boolean = newsItems.containsAll(elements)

	override fun get(index: Int): NewsItem = newsItems[index]

	override fun indexOf(element: NewsItem): Int = newsItems.indexOf(element)

	override fun isEmpty(): Boolean = newsItems.isEmpty()

	override fun iterator(): Iterator<NewsItem> = newsItems.iterator()

	override fun lastIndexOf(element: NewsItem): Int = newsItems.lastIndexOf(element)

	override fun listIterator(): ListIterator<NewsItem> = newsItems.listIterator()

	override fun listIterator(index: Int): ListIterator<NewsItem> = newsItems.listIterator(index)

	override fun subList(fromIndex: Int, toIndex: Int): List<NewsItem> = newsItems.subList(fromIndex, toIndex)
}
