/*
 * Compares ChannelUser names or plain strings case-insensitively. Null, users without names and
 * other types all count as the empty string, so they compare as equal.
 */
package app.roster

internal object ChannelUserNameComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val n1 = when (a) {
            null -> ""
            is ChannelUser -> a.name ?: ""
            is String -> a
            else -> ""
        }

        val n2 = when (b) {
            null -> ""
            is ChannelUser -> b.name ?: ""
            is String -> b
            else -> ""
        }

        return n1.compareTo(n2, true)
    }
}
