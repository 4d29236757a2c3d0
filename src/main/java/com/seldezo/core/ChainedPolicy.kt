package com.seldezo.core

/**
 * Asks its resolvers in turn, the highest count (priority) first, and takes the first answer that
 * decides: Enabled, Disabled, or Custom with settings. Custom(null) from all of them gives
 * Custom(null).
 */
class ChainedPolicy<T>(private val resolvers: List<AlertResolver<T>>) : AlertResolver<T> {
	constructor(resolver: AlertResolver<T>) : this(listOf(resolver))

	/**
	 * A chain of these resolvers and other's; a null other gives the same resolvers.
	 */
	fun merge(other: AlertResolver<T>?): ChainedPolicy<T> {
		if (other == null) return this
		val added = if (other is ChainedPolicy<T>) other.resolvers else listOf(other)
		return ChainedPolicy(resolvers + added)
	}

	override fun count(): Int = resolvers.maxOfOrNull { it.count() } ?: 0

	override fun getAlertMode(item: T): AlertMode {
		for (resolver in resolvers.sortedByDescending { it.count() }) {
			val mode = resolver.getAlertMode(item)
			if (mode !is AlertMode.Custom || mode.alert != null) return mode
		}
		return AlertMode.Custom(null)
	}
}
