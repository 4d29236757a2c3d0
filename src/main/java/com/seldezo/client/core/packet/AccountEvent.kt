/*
 * Builds a BaseAccount from the given Account when the event is constructed.
 */
package com.seldezo.client.core.packet

import com.seldezo.client.accounts.Account
import app.events.Event
import com.seldezo.client.accounts.BaseAccount

class AccountEvent(account: Account) : Event(23) {
    val accountSettings = BaseAccount(account)
}
