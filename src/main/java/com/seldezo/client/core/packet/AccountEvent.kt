package com.seldezo.client.core.packet

import com.seldezo.client.accounts.Account
import app.events.Event
import com.seldezo.client.accounts.Account2

class AccountEvent(account: Account) : Event(23) {
    val accountSettings = Account2(account)
}
