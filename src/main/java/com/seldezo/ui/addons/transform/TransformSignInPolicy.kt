/*
 * Matches accounts against the server name and username captured from the account given at
 * construction. Any account whose canLogin accepts that pair gets the "transform_sign_in_hint" key
 * and an owner LINK sign-in context from the TRANSFORMERS source. Every other account gets null.
 */
package com.seldezo.ui.addons.transform

import com.seldezo.client.core.AccountStore
import com.seldezo.core.signin.SignInContext
import com.seldezo.core.signin.SignInMethod
import com.seldezo.core.signin.SignInRole
import com.seldezo.core.signin.SignInSource
import com.seldezo.client.accounts.BaseAccount

class TransformSignInPolicy: AccountStore {
    private var baseAddress: String? = null
    private var username: String? = null
    constructor(account: BaseAccount) {
        baseAddress = account.serverName
        username = account.username
    }

    override fun getHint(account: BaseAccount?): String? {
        // A null account makes this null, which falls through to no hint.
        val isTransformAccount: Boolean? = account?.canLogin(baseAddress, username);
        if (isTransformAccount == true) {
            return "transform_sign_in_hint";
        }
        return null
    }

    override fun getAccountData(account: BaseAccount): SignInContext? {
        val isTransformAccount = account.canLogin(baseAddress, username)

        if (isTransformAccount == true) {
            return SignInContext(SignInMethod.LINK, SignInSource.TRANSFORMERS, SignInRole.OWNER)
        }
        return null
    }
}
