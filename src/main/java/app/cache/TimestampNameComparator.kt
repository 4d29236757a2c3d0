/*
 * Orders key strings by their last numeric field, read by ContactKeys.TimestampParser, and then by
 * their first 67 characters without regard to case. For example, "...-0000000001-0000000500" sorts
 * before "...-0000000001-0000000900". Short or malformed names and non-strings get time 0, so they
 * sort before any key with a positive time.
 */
package app.cache

import app.device.ObjectComparator
import app.session.StringUtils

class TimestampNameComparator internal constructor() : ObjectComparator() {
    override fun compare(obj1: Any?, obj2: Any?): Int {
        var t1 = 0L
        var name1 = ""

        if (obj1 is String) {
            name1 = obj1
            t1 = ContactKeys.TimestampParser.parseTime(name1)
        }

        var t2 = 0L
        var name2 = ""

        if (obj2 is String) {
            name2 = obj2
            t2 = ContactKeys.TimestampParser.parseTime(name2)
        }

        if (t1 < t2) {
            return -1
        } else if (t1 > t2) {
            return 1
        }

        return StringUtils.compareRegionIgnoreCase(name1, 0, name2, 0, 64 + 3)
    }
}
