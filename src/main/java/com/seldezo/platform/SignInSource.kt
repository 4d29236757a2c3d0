package com.seldezo.platform

/**
 * Indicates where sign in is initiated.
 */
enum class SignInSource {
    /**
     * Unlike UpsellSource, these constants have no custom string form, so toString gives the
     * constant name.
     */
    FROM_ADD_ACCOUNT,
    FROM_OPTIONS,
    FROM_SELDEZO_WORK_SIGNIN,
    FROM_CONSUMER_SIGNIN
}
