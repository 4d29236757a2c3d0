/*
 * Builds and checks storage keys for recent chat images; isImageKey accepts only keys with one
 * fixed 130-character layout.
 */
package app.chat.item

import app.session.StringUtils

object ImageKeys {
    /**
     * E.g. time 1234 gives twelve zeros and then 1234; a time with 16 or more digits is added
     * unpadded. The suffix is -1 for a thumbnail and -0 otherwise.
     */
    fun buildImageKey(accountId: String, time: Long, contactId: String, historyId: String, isThumbnail: Boolean): String {
        val res = StringBuffer()
        res.append("recent-image")
        res.append("-")
        res.append(accountId)
        res.append("-")
        val timeStr = time.toString()
        var i = 0
        if (timeStr.length < 16) {
            val max = 16 - timeStr.length
            if (max > 0) {
                do {
                    i++
                    res.append("0")
                } while (i < max)
            }
        }
        res.append(timeStr)
        res.append("-")
        res.append(contactId)
        res.append("-")
        res.append(historyId)
        if (isThumbnail) res.append("-1")
        else res.append("-0")
        return res.toString()
    }

    fun isImageKey(key: String?, isThumbnail: Boolean) : Boolean {
        // The time field is 16 digits long.
        // Total length 16 + 46 + 1 + 32 + 1 + 32 + 2.

        val numbers = "0123456789"
        // Output of buildImageKey with a 32-character accountId fits: digits at 46–61 and dashes
        // at 62, 95 and 128. Index 129 holds the flag, and both ids are 32 hex characters. The
        // text before index 46 is not checked.
        var isValid = key != null && key.length == 16 + 46 + 1 + 32 + 1 + 32 + 2
                && key!![16 + 46] == '-'
                && key!![16 + 46 + 1 + 32] == '-'
                && key!![16 + 46 + 1 + 32 + 1 + 32] == '-'
                && key!![16 + 46 + 1 + 32 + 1 + 32 + 1] == (if (isThumbnail) '1' else '0')
        if (isValid)
        {
            for (i in 46 until 16 + 46) {
                if (numbers.indexOf(key!![i]) < 0)
                {
                    isValid = false
                    break
                }
            }
        }
        if (isValid)
            isValid = StringUtils.isHex(key!!, 16 + 46 + 1, 32) && StringUtils.isHex(key!!, 16 + 46 + 1 + 32 + 1, 32)
        return isValid
    }
}
