package com.seldezo.platform

/**
 * The timers and power locks under the name the client set-up uses: the one TimerManager.
 */
object SystemServices {
	@JvmStatic
	fun get(): TimerManager = TimerManager.getInstance()
}
