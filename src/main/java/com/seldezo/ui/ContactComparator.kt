/*
 * Orders contacts for sorting by display name, ignoring case, and then by raw name to break ties.
 * Any pair in which either side is not a Contact compares equal.
 */
package com.seldezo.ui

import app.device.ObjectComparator
import app.roster.Contact
import app.session.StringUtils

object ContactComparator: ObjectComparator() {

    override fun compare(o1: Any?, o2: Any?): Int {
        if (o1 is Contact) {
            if (o2 is Contact) {
                var result = StringUtils.compareIgnoreCaseNullSafe(
                    ContactNames.getContactDisplayName(o1),
                    ContactNames.getContactDisplayName(o2)
                )
                if (result != 0) {
                    return result
                }
                return StringUtils.compareNullSafe(o1.name, o2.name)
            }
        }
        return 0
    }
}
