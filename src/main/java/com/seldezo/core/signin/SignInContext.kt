/*
 * Carries the optional method, source and role of a sign-in as a Serializable value that compares
 * all three fields.
 */
package com.seldezo.core.signin

import java.io.Serializable

class SignInContext(
        val method: SignInMethod? = null,
        val source: SignInSource? = null,
        val role: SignInRole? = null): Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignInContext) return false
        if (method != other.method) return false
        if (source != other.source) return false
        return role == other.role
    }

    override fun hashCode(): Int {
        // Null fields hash as 0, so a context with all three fields null hashes to 0.
        var result = method?.hashCode() ?: 0
        result = 31 * result + (source?.hashCode() ?: 0)
        return 31 * result + (role?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "SignInContext(method=$method, source=$source, role=$role)"
    }
}
