/*
 * Holds one cached file's kind, identity, size, time, filename and dirty flag, with a single-slot
 * pool for reuse. obtain and recycleIfEmpty share the pooled slot under the class lock. A record
 * taken from the pool gets only a new kind and filename, so callers set size, time and dirty
 * through reset. The companion also builds keys in the same layout as ContactKeys.buildKey and
 * hands out cached size and name comparators.
 */
package app.cache

import app.device.ObjectComparator

class FileRecord(
    private var kind: Int,
    private var identity: String?,
    private var size: Long,
    private var time: Long,
    private var filename: String
) {
    /**
     * reset clears this flag and the static setDirty sets it. A pooled record keeps its previous
     * value until reset is called.
     */
    private var dirty: Boolean = false

    companion object {
        private var sizeComparator: ObjectComparator? = null
        private var nameComparator: ObjectComparator? = null

        // Single reusable instance handed out by obtain() and returned by recycleIfEmpty().
        private var pooled: FileRecord? = null

        fun getSizeComparator(): ObjectComparator? {
            return sizeComparator
        }

        fun getNameComparator(): ObjectComparator? {
            return nameComparator
        }

        fun getPooled(): FileRecord? {
            return pooled
        }

        fun setSizeComparator(comparator: ObjectComparator?) {
            sizeComparator = comparator
        }

        fun setNameComparator(comparator: ObjectComparator?) {
            nameComparator = comparator
        }

        @JvmStatic
        fun setDirty(value: FileRecord, status: Boolean) {
            value.dirty = status
        }

        fun setPooled(record: FileRecord?) {
            pooled = record
        }

        /**
         * If the slot is empty, a new record is built with null identity and zero size and time.
         * Otherwise the pooled record is taken out of the slot before it is returned, so one
         * pooling hands it out only once. A reused record keeps its old identity, size, time and
         * dirty flag.
         */
        @JvmStatic
        fun obtain(type: Int, filename: String): FileRecord {
            return synchronized(FileRecord::class.java) {
                var record = getPooled()
                if (record == null) {
                    FileRecord(type, null, 0L, 0L, filename)
                } else {
                    setPooled(null)
                    record.setKind(type)
                    record.setFilename(filename)
                    record
                }
            }
        }

        /**
         * Builds "<hash>-<type>-<secondary>-<timestamp>" with both numbers left-padded to ten
         * digits; for example type 0, secondary 7 and timestamp 99 give
         * "<hash>-0-0000000007-0000000099". The hash is used as given, whereas
         * ContactKeys.buildKey derives it from name and network.
         */
        @JvmStatic
        fun buildKey(type: Int, timestamp: Long, secondary: Long, hash: String): String {
            val sb = StringBuilder()
            sb.append(hash)
            sb.append("-")
            sb.append(type)
            sb.append("-")

            var digits = secondary.toString()
            if (digits.length < 10) {
                val pad = 10 - digits.length
                if (pad > 0) {
                    for (i in 0 until pad) {
                        sb.append("0")
                    }
                }
            }
            sb.append(digits)
            sb.append("-")

            digits = timestamp.toString()
            if (digits.length < 10) {
                val pad = 10 - digits.length
                if (pad > 0) {
                    for (i in 0 until pad) {
                        sb.append("0")
                    }
                }
            }
            sb.append(digits)
            return sb.toString()
        }

        /**
         * Creates a FileSizeComparator on first call and returns the cached one after that.
         */
        @JvmStatic
        fun createSizeComparator(): ObjectComparator {
            var c = getSizeComparator()
            if (c == null) {
                c = FileSizeComparator()
                setSizeComparator(c)
            }
            return c
        }

        /**
         * Creates a FileMetaComparator on first call and returns the cached one after that.
         */
        @JvmStatic
        fun createNameComparator(): ObjectComparator {
            var c = getNameComparator()
            if (c == null) {
                c = FileMetaComparator()
                setNameComparator(c)
            }
            return c
        }

        /**
         * Keeps the record only if the slot is empty and otherwise drops it. The caller must stop
         * using the record, because the next obtain may hand it to another caller with a new kind
         * and filename.
         */
        @JvmStatic
        fun recycleIfEmpty(test: FileRecord) {
            synchronized(FileRecord::class.java) {
                if (getPooled() == null) {
                    setPooled(test)
                }
            }
        }
    }

    /**
     * Sets size, time and filename and clears dirty. Kind and identity stay unchanged.
     */
    fun reset(size: Long, time: Long, filename: String) {
        this.size = size
        this.time = time
        this.filename = filename
        dirty = false
    }

    fun getKind(): Int {
        return kind
    }

    fun getFilename(): String {
        return filename
    }

    fun isDirty(): Boolean {
        return dirty
    }

    fun getSize(): Long {
        return size
    }

    fun getTime(): Long {
        return time
    }

    fun setKind(kind: Int) {
        this.kind = kind
    }

    fun setFilename(filename: String) {
        this.filename = filename
    }

    fun setSize(size: Long) {
        this.size = size
    }

    /**
     * Gives "user " plus identity for TYPE_USER and "channel " plus identity for any other kind. A
     * record newly built by obtain has null identity and prints as "user null" or "channel null".
     */
    override fun toString(): String {
        val type = if (kind == ContactKeys.TYPE_USER) "user " else "channel "
        return type + identity
    }
}
