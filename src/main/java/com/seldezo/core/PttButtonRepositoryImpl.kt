package com.seldezo.core

import com.seldezo.platform.App
import com.seldezo.pttbuttons.ButtonData
import com.seldezo.pttbuttons.ButtonSourceType

/**
 * Reads the buttons from the app's button manager on every call.
 */
class PttButtonRepositoryImpl : PttButtonRepository {
	override fun getButtons(types: Array<ButtonSourceType>?): List<ButtonData> {
		val all: List<ButtonData> = App.pttButtons.buttons
		return if (types == null) all else all.filter { it.type in types }
	}
}
