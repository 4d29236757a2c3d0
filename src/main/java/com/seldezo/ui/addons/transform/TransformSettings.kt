/*
 * Defines the stored values of the transform flow: network, account id, email and company name as
 * nullable strings, plus an admin sign-in flag.
 */
package com.seldezo.ui.addons.transform

interface TransformSettings {
    fun getNetwork(): String?
    fun setNetwork(value: String?)
    fun getAccountId(): String?
    fun setAccountId(value: String?)
    fun isAdminSignIn(): Boolean
    fun setAdminSignIn(value: Boolean)
    fun getEmail(): String?
    fun setEmail(value: String?)
    fun getCompanyName(): String?
    fun setCompanyName(value: String?)
}
