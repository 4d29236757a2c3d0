/*
 * Lists the sign-in sources as two plain constants with no extra data.
 */
package com.seldezo.core.signin

enum class SignInSource {
    TRANSFORMERS,
    OTHER
}
