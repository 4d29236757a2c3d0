/*
 * Orders FileRecord objects by size, then by kind, then by the first 64 characters of the filename
 * compared without regard to case. For example, sizes 100 and 200 give -1 whatever the names are.
 * Any other object, including null, counts as size 0, kind 0 and an empty name.
 */
package app.cache

import app.device.ObjectComparator
import app.session.StringUtils

class FileSizeComparator internal constructor() : ObjectComparator() {
    override fun compare(obj1: Any?, obj2: Any?): Int {
        var size1 = 0L
        var kind1 = 0
        var path1: String? = ""

        if (obj1 is FileRecord) {
            size1 = obj1.getSize()
            kind1 = obj1.getKind()
            path1 = obj1.getFilename()
        }
        var size2 = 0L
        var kind2 = 0
        var path2: String? = ""

        if (obj2 is FileRecord) {
            size2 = obj2.getSize()
            kind2 = obj2.getKind()
            path2 = obj2.getFilename()
        }

        if (size1 != size2) {
            return if (size1 < size2) -1 else 1
        }

        if (kind1 != kind2) {
            return if (kind1 < kind2) -1 else 1
        }

        val p1 = path1 ?: ""
        val p2 = path2 ?: ""
        return StringUtils.compareRegionIgnoreCase(p1, 0, p2, 0, 64)
    }
}
