/*
 * Abstracts the app-wide services an add-on reads, such as context, sign-in state, executor,
 * account and client objects, and the registration of its event callbacks, which unregister
 * removes.
 */
package com.seldezo.ui.addons

import android.content.Context
import app.device.TaskExecutor
import app.text2.Strings
import com.seldezo.client.accounts.Account
import com.seldezo.client.core.ClientSession
import com.seldezo.client.core.ConfigStore
import com.seldezo.core.EventHub

interface AddOnEnvironment {
    val context: Context

    val isSignedIn: Boolean

    val settings: TaskExecutor

    val coreClient: ConfigStore?

    val account: Account?

    val session: EventHub?

    val config: ClientSession?

    val platformServices: Strings?

    fun register(events: AddOnEvents)

    fun unregister()
}
