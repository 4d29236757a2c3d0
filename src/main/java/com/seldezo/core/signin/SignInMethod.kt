/*
 * Lists the sign-in methods, each with a lower-case text label.
 */
package com.seldezo.core.signin

enum class SignInMethod(val label: String) {
    QR("qr code"),
    SDK("sdk"),
    LINK("link"),
    MANUAL("credentials"),
    ACCOUNT_SWITCH("switch")
}
