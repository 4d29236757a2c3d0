/*
 * Declares a single timestamp value; Contact extends this interface.
 */
package contact

interface Timestamped {
    val timestamp: Long
}
