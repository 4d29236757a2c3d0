/*
 * Builds, checks and parses string keys made of a 64-character prefix, a one-digit type and two
 * zero-padded decimal fields, and hands out cached comparators for sorting such keys. buildKey
 * writes the layout that isValidKey, parseLeadingTime, parseTrailingTime and TimestampParser read
 * back by fixed offsets: prefix at 0–63, '-' at 64, type at 65 and '-' at 66. The parse methods
 * return 0 for a null, short or malformed key instead of throwing. isValidKey returns false in the
 * same cases.
 */
package app.cache

import app.device.ObjectComparator
import app.session.StringUtils

// Keys have the form <64-char hash>-<type digit>-<padded number>-<padded number>.
object ContactKeys {
    /**
     * obtainStringComparator creates this on first use and reuses it afterwards. Setting it to
     * null makes the next obtain call create a fresh one.
     */
    private var stringComparator: ObjectComparator? = null
    private var timestampComparator: ObjectComparator? = null

    /**
     * Ten '0' characters. buildKey appends a slice of this array as left padding, so padLength
     * also sets the minimum width of both numeric fields.
     */
    private val padChars = CharArray(10) { '0' }
    private val padLength: Int = padChars.size

    fun getStringComparator(): ObjectComparator? {
        return stringComparator
    }

    fun getTimestampComparator(): ObjectComparator? {
        return timestampComparator
    }

    fun getPadLength(): Int {
        return padLength
    }

    fun setStringComparator(value: ObjectComparator?) {
        stringComparator = value
    }

    fun setTimestampComparator(value: ObjectComparator?) {
        timestampComparator = value
    }

    /**
     * Example: type 1, secondary 42 and timestamp 1234 give "<prefix>-1-0000000042-0000001234".
     * Numbers of ten or more digits are appended unpadded, so a field can be wider than ten but
     * not narrower. The secondary value comes before the timestamp.
     */
    @JvmStatic fun buildKey(contactName: String, network: String, type: Int, timestamp: Long, secondary: Long): String {
        val sb = StringBuilder()
        sb.append(ContactBase.combineKeys(contactName, network))
        sb.append("-")
        sb.append(type)
        sb.append("-")

        var digits = secondary.toString()
        if (digits.length < padLength) {
            sb.append(padChars, 0, padLength - digits.length)
        }
        sb.append(digits)
        sb.append("-")

        digits = timestamp.toString()
        if (digits.length < padLength) {
            sb.append(padChars, 0, padLength - digits.length)
        }
        sb.append(digits)
        return sb.toString()
    }

    @JvmStatic fun obtainStringComparator(): ObjectComparator {
        var c = getStringComparator()
        if (c == null) {
            c = StringNameComparator()
            setStringComparator(c)
        }
        return c
    }

    @JvmStatic fun obtainTimestampComparator(): ObjectComparator {
        var c = getTimestampComparator()
        if (c == null) {
            c = TimestampNameComparator()
            setTimestampComparator(c)
        }
        return c
    }

    /**
     * Reads from after the second separator to the end of the key, which is where buildKey puts
     * the timestamp argument. minLength is 88, the length of a key with a one-digit type and two
     * ten-digit fields. A missing third '-' makes indexOf return -1, which the pos <= start check
     * rejects, and any parse failure gives 0.
     */
    @JvmStatic fun parseLeadingTime(key: String?): Long {
        var t = 0L
        if (key == null) return 0

        val start = 66
        val minLength = padLength + (padLength + 65) + 3

        if (key.length < minLength) return 0
        if (key[start] != '-') return 0

        val pos = key.indexOf('-', start + 1)
        if (pos <= start) return 0
        val len = key.length - pos - 1

        try {
            t = StringUtils.parseLongRange(key, pos + 1, len, 10)
        } catch (e: Exception) {
            t = 0
        }
        return t
    }

    /**
     * Reads the middle field, from index 67 up to the next '-', which is where buildKey puts the
     * secondary argument; for example "...-1-0000000042-0000001234" gives 42. It uses the same
     * length and separator checks as parseLeadingTime and returns 0 on failure.
     */
    @JvmStatic fun parseTrailingTime(key: String?): Long {
        var t = 0L
        if (key == null) return 0

        val start = 66
        val minLength = padLength + (padLength + 65) + 3

        if (key.length < minLength) return 0
        if (key[start] != '-') return 0

        val end = key.indexOf('-', start + 1)
        if (end <= start) return 0
        val len = end - start - 1

        try {
            t = StringUtils.parseLongRange(key, start + 1, len, 10)
        } catch (e: Exception) {
            t = 0
        }
        return t
    }

    /**
     * Accepts only keys that have 64 hex characters, '-' at 64 and 66, a type digit equal to
     * TYPE_USER or TYPE_CHANNEL, and two decimal fields of at least padLength characters each. The
     * parse calls inside try serve only as checks, and any Throwable from them returns false.
     */
    @JvmStatic fun isValidKey(key: String?): Boolean {
        if (key == null) return false

        val hex = 64
        val sep = 65
        val start = 66

        if (key.length <= start) return false
        if (key[hex] != '-') return false
        if (key[start] != '-') return false

        val nextSep = key.indexOf('-', start + 1)
        if (nextSep <= start) return false
        val len1 = nextSep - start - 1
        val len2 = key.length - nextSep - 1

        if (len1 < padLength) return false
        if (len2 < padLength) return false

        if (!StringUtils.isHex(key, 0, hex)) return false

        try {
            // Parses the single character at index 65 as the type.
            val kind = StringUtils.parseIntRange(key, sep, 1, 10).toInt()
            if (kind != TYPE_USER && kind != TYPE_CHANNEL) return false

            StringUtils.parseLongRange(key, start + 1, len1, 10)
            StringUtils.parseLongRange(key, nextSep + 1, len2, 10)
        } catch (t: Throwable) {
            return false
        }

        return true
    }

    const val TYPE_USER = 0
    const val TYPE_CHANNEL = 1

    /**
     * Does the same extraction as parseLeadingTime for a non-null string. TimestampNameComparator
     * uses it to read the last field, and short or malformed names give 0.
     */
    object TimestampParser {
        fun parseTime(s: String): Long {
            var result = 0L
            val start = 66
            val minLength = padLength + (padLength + 65) + 3

            if (s.length < minLength) return 0
            if (s[start] != '-') return 0

            val nextSep = s.indexOf('-', start + 1)
            if (nextSep <= start) return 0

            val len = s.length - nextSep - 1

            try {
                result = StringUtils.parseLongRange(s, nextSep + 1, len, 10)
            } catch (e: Exception) {
                result = 0
            }
            return result
        }
    }
}
