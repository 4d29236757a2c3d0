/*
 * Orders FileRecord and ContactImageTask objects, in any mix, first by kind and then by the first
 * 64 characters of the filename or contactHash, compared without regard to case. A record and a
 * task with the same kind and hash therefore compare as equal. Nulls and objects of other types
 * count as kind 0 with an empty name.
 */
package app.cache

import app.device.ObjectComparator
import app.session.StringUtils

class FileMetaComparator internal constructor() : ObjectComparator() {
    override fun compare(o1: Any?, o2: Any?): Int {
        var kind1 = 0
        var hash1 = ""

        if (o1 != null) {
            if (o1 is FileRecord) {
                kind1 = o1.getKind()
                hash1 = o1.getFilename() ?: ""
            } else if (o1 is ContactImageTask) {
                kind1 = o1.contactType
                hash1 = o1.contactHash
            }
        }

        var kind2 = 0
        var hash2 = ""

        if (o2 != null) {
            if (o2 is FileRecord) {
                kind2 = o2.getKind()
                hash2 = o2.getFilename() ?: ""
            } else if (o2 is ContactImageTask) {
                kind2 = o2.contactType
                hash2 = o2.contactHash
            }
        }

        if (kind1 != kind2) {
            return if (kind1 < kind2) -1 else 1
        }

        return StringUtils.compareRegionIgnoreCase(hash1, 0, hash2, 0, 64)
    }
}
