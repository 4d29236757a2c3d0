/*
 * Checks a message against a policy and returns one of four ordered results.
 */
package chat.messages.restriction

import chat.messages.Message

interface RestrictionPolicy {
    /**
     * Order matters here: MUTED.isAtLeast(SKIP_NOTIFICATION) is true, but the reverse is false.
     */
    enum class RestrictionResult {
        ALLOWED,
        SKIP_NOTIFICATION,
        MUTED,
        BLOCKED;

        // Compares by declaration order
        fun isAtLeast(other: RestrictionResult): Boolean = ordinal >= other.ordinal

        companion object
    }

    fun check(message: Message): RestrictionResult
}
