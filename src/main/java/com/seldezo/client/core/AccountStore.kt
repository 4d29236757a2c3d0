package com.seldezo.client.core

import com.seldezo.core.signin.SignInContext
import com.seldezo.client.accounts.Account2
import java.io.Serializable

/**
 * Extends Serializable, so implementing classes take part in Java serialization.
 */
interface AccountStore : Serializable {
    /**
     * Null when the account is not this store's.
     */
    fun getAccountData(account: Account2): SignInContext?
    fun getHint(account: Account2?): String?
}
