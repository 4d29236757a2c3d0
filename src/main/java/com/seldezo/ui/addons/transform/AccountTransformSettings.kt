/*
 * Gives the transform flow's account values a lazy read-through and write-through cache over a
 * ClientSession. The session is fetched through the supplied function on every store access. Each
 * getter returns its in-memory field when it is set, otherwise it reads the key from the session
 * and caches the result. Each setter updates the field and writes to the session. For the string
 * values, a null field counts as "not loaded", so a missing key is re-read from the session on
 * every call.
 */
package com.seldezo.ui.addons.transform

import com.seldezo.client.core.ClientSession

internal class AccountTransformSettings(
        private val accountSettings: () -> ClientSession
) : TransformSettings {
    private var network: String? = null
    private var accountId: String? = null
    private var adminSignIn: Boolean? = null
    private var email: String? = null
    private var companyName: String? = null

    override fun getNetwork(): String? {
        var s = network
        if (s != null) {
            return s
        }
        s = accountSettings().getString("com.seldezo.TRANSFORMED_NETWORK", null)
        network = s
        return s
    }

    override fun setNetwork(value: String?) {
        network = value
        // A null only clears the in-memory copy, and the stored key keeps its value; the next
        // getNetwork call reads that stored value back.
        if (value != null) {
            accountSettings().putString("com.seldezo.TRANSFORMED_NETWORK", value)
        }
    }

    override fun getAccountId(): String? {
        var s = accountId
        if (s != null) {
            return s
        }
        s = accountSettings().getString("com.seldezo.TRANSFORMED_ACCOUNT_ID", null)
        accountId = s
        return s
    }

    override fun setAccountId(value: String?) {
        accountId = value
        if (value != null) {
            accountSettings().putString("com.seldezo.TRANSFORMED_ACCOUNT_ID", value)
        }
    }

    /**
     * The flag field is Boolean?, so null means "not loaded yet". Once loaded, both true and false
     * are served from memory without touching the session again.
     */
    override fun isAdminSignIn(): Boolean {
        val value = adminSignIn
        if (value != null) {
            return value
        }
        // Stored as an int: any positive value reads as true, while 0, a negative value or an
        // absent key reads as false.
        val newValue = accountSettings().getInt("com.seldezo.ADMIN_SIGN_IN", 0) > 0
        adminSignIn = newValue
        return newValue
    }

    override fun setAdminSignIn(value: Boolean) {
        adminSignIn = value
        // Written as 1 or 0 so that the "> 0" test in isAdminSignIn reads it back unchanged.
        accountSettings().putInt("com.seldezo.ADMIN_SIGN_IN", if (value) 1 else 0)
    }

    override fun getEmail(): String? {
        var s = email
        if (s != null) {
            return s
        }
        s = accountSettings().getString("com.seldezo.TRANSFORMED_EMAIL", null)
        email = s
        return s
    }

    override fun setEmail(value: String?) {
        email = value
        // Unlike network and account id, email and company name pass a null value straight to
        // putString.
        accountSettings().putString("com.seldezo.TRANSFORMED_EMAIL", value)
    }

    override fun getCompanyName(): String? {
        var s = companyName
        if (s != null) {
            return s
        }
        s = accountSettings().getString("com.seldezo.TRANSFORMED_COMPANY_NAME", null)
        companyName = s
        return s
    }

    override fun setCompanyName(value: String?) {
        companyName = value
        accountSettings().putString("com.seldezo.TRANSFORMED_COMPANY_NAME", value)
    }
}
