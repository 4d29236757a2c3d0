/*
 * Text paired with a sort key and an index; the shared comparator slot starts out null.
 */
package com.seldezo.ui

import app.device.ObjectComparator

class SortableTextItem(val key: Int, val index: Int, val text: CharSequence?) {
    companion object {
        @JvmStatic
        var sortComparator: ObjectComparator? = null
    }
}
