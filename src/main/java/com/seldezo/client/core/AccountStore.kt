package com.seldezo.client.core

import com.seldezo.core.signin.SignInContext
import com.seldezo.client.accounts.BaseAccount
import java.io.Serializable

/**
 * Extends Serializable, so implementing classes take part in Java serialization.
 */
interface AccountStore : Serializable {
    /**
     * Null when the account is not this store's.
     */
    fun getAccountData(account: BaseAccount): SignInContext?
    fun getHint(account: BaseAccount?): String?
}
