/*
 * Orders SortableTextItem objects by ascending key. A null or any other object counts as key 0, so
 * it ties with items whose key really is 0.
 */
package com.seldezo.ui

import app.device.ObjectComparator

class SortKeyComparator internal constructor() : ObjectComparator() {
    override fun compare(obj1: Any?, obj2: Any?): Int {
        val k1 = (obj1 as? SortableTextItem)?.key ?: 0
        val k2 = (obj2 as? SortableTextItem)?.key ?: 0
        return when {
            k1 == k2 -> 0
            k1 < k2 -> -1
            else -> 1
        }
    }
}
