/*
 * Compares key strings without regard to case over their first 67 characters, which cover the
 * prefix, the type digit and both separators. Keys that differ only in their numeric fields
 * therefore compare as equal. Non-strings count as empty.
 */
package app.cache

import app.device.ObjectComparator
import app.session.StringUtils

class StringNameComparator internal constructor() : ObjectComparator() {
    override fun compare(obj1: Any?, obj2: Any?): Int {
        val s1 = if (obj1 is String) obj1 else ""
        val s2 = if (obj2 is String) obj2 else ""
        return StringUtils.compareRegionIgnoreCase(s1, 0, s2, 0, 64 + 3)
    }
}
