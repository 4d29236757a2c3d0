/*
 * Contract for asking whether items older than a number of hours exist and whether the policy is
 * enabled.
 */
package app.history

interface RetentionPolicy {
    fun isOlderThan(ageInHours: Int): Boolean

    fun isEnabled(): Boolean
}
