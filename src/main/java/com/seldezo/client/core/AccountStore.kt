package com.seldezo.client.core

import com.seldezo.core.signin.SignInContext
import com.seldezo.client.accounts.Account2
import java.io.Serializable

/**
 * Extends Serializable, so implementing classes take part in Java serialization.
 */
interface AccountStore : Serializable {
    fun getAccountData(account: Account2): SignInContext
    fun getAccountKey(account: Account2): String
}
