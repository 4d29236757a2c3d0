/*
 * Orders SortableName items or plain strings case-insensitively by getName(), so a bare string key
 * can be matched against items. Other types and null names compare as the empty string.
 */
package app.audio.events

import app.device.ObjectComparator

/**
 * Default name comparator.
 */
internal class NameComparator : ObjectComparator() {
    override fun compare(a: Any?, b: Any?): Int {
        val n1 = when (a) {
            is String -> a
            is SortableName -> a.getName() ?: ""
            else -> ""
        }
        val n2 = if (b is String) {
            b
        } else if (b is SortableName) {
            b.getName() ?: ""
        } else {
            ""
        }

        // Two items without names compare as equal.
        return n1.compareTo(n2, true)
    }
}
