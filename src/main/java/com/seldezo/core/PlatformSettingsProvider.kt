package com.seldezo.core

import com.seldezo.platform.TimerManager

/**
 * Supplies the app's one TimerManager.
 */
class PlatformSettingsProvider : ManagerProvider {
	override fun get(): Session = TimerManager.getInstance()
}
