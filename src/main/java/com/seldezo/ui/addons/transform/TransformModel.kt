/*
 * Environment that the transform view model works against. It exposes task execution, config,
 * session, settings, analytics and contacts, looks up accounts by template and holds the selected
 * account. loadDomain delivers its result through a callback rather than a return value, and
 * setListener accepts null.
 */
package com.seldezo.ui.addons.transform

import com.seldezo.client.accounts.BaseAccount
import app.roster.ContactList
import app.device.TaskExecutor
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.core.Session
import com.seldezo.ui.viewmodel.ViewModelEnvironment

interface TransformModel : ViewModelEnvironment {
    val taskExecutor: TaskExecutor
    val config: ConfigStore
    val session: Session
    val settings: TransformSettings

    fun clearError()
    val domain: String
    val activeAccount: BaseAccount?
    fun findAccount(template: BaseAccount): BaseAccount?
    val analytics: Analytics?

    fun loadDomain(callback: (String)->Unit)

    fun getSelectedAccount(): BaseAccount?
    fun setSelectedAccount(account: BaseAccount?)
    fun getUsername(): String
    fun setAccount(account: BaseAccount)
    val contacts: ContactList
    fun setSetting(name: String, value: String)
    fun setListener(listener: TransformEvents?)
}
