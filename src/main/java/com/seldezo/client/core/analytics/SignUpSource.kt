package com.seldezo.client.core.analytics

/**
 * Where a profile change was made; sourceName is the reported value.
 */
enum class SignUpSource(val sourceName: String) {
    FROM_SIGN_ON_LINK("signon_link"),
    FROM_PROFILE("profile"),
}
