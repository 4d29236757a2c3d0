/*
 * Contract for reading and watching an account's named settings. Observers are tied to an optional
 * Loadable, and entries are added as nodes but removed by name.
 */
package com.seldezo.client.accounts

import com.seldezo.client.core.Loadable
import settings.SettingObserver
import settings.SettingsSnapshot

interface AccountSettings
{
	operator fun <T> get(name: String, defValue: T): T
	operator fun contains(name: String) : Boolean
	fun getSettings(): SettingsSnapshot
	fun addObserver(loadable: Loadable<Any>?, observer: SettingObserver)
	fun removeObserver(loadable: Loadable<Any>?, observer: SettingObserver)
	fun add(node: Loadable<Any>?)
	fun remove(name: String)
}
