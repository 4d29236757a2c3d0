/*
 * Lists the two sign-in roles, owner and team.
 */
package com.seldezo.core.signin

enum class SignInRole(value: String) {
    OWNER("owner"),
    TEAM("team"),
}
