package com.seldezo.core

import com.seldezo.pttbuttons.ButtonData
import com.seldezo.pttbuttons.ButtonSourceType

/**
 * The PTT buttons the user has set up.
 */
interface PttButtonRepository {
	/**
	 * The buttons of the given types, or all buttons when types is null.
	 */
	fun getButtons(types: Array<ButtonSourceType>?): List<ButtonData>
}
