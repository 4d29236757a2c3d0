/*
 * Orders objects case-insensitively by display name. A plain string is used as it is, and a
 * SortableName item gives its display name. Other types and null display names count as the empty
 * string.
 */
package app.audio.events

import app.device.ObjectComparator

/**
 * Display name comparator.
 */
internal class DisplayNameComparator : ObjectComparator() {
    override fun compare(a: Any?, b: Any?): Int {
        val n1 = when (a) {
            is String -> a
            is SortableName -> a.getDisplayName() ?: ""
            else -> ""
        }
        val n2 = if (b is String) {
            b
        } else if (b is SortableName) {
            b.getDisplayName() ?: ""
        } else {
            ""
        }

        // With ignoreCase set, "abc" and "ABC" compare as 0.
        return n1.compareTo(n2, true)
    }
}
