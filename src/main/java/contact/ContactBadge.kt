package contact

/**
 * Contains information required to display a contact badge. Combines a count and an
 * optional text key.
 */
class ContactBadge {
    /**
     * Creates a contact badge.
     */
    constructor(count: Int, textKey: String?) {
        // Counts are not range-checked; negatives are stored as given.
        this.count = count
        this.textKey = textKey
    }

    /**
     * Count shown by the badge.
     */
    val count: Int

    /**
     * Optional string key indicating textual badge contents.
     */
    val textKey: String?

    /**
     * Merges this badge with the source badge. Returns this badge if the source is null,
     * otherwise a new badge with the summed count and this badge's text key, or the
     * source's text key if this one has none.
     */
    fun merge(source: ContactBadge?): ContactBadge {
        return when {
            source == null -> this
            else -> ContactBadge(this.count + source.count, this.textKey ?: source.textKey)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ContactBadge) {
            return false
        }
        if (count != other.count) {
            return false
        }
        // A badge differs when only the text key differs.
        if (textKey != other.textKey) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = count
        // A null text key hashes as 0, matching equals, where two nulls are equal.
        result = 31 * result + (textKey?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "ContactBadge(count=$count, textKey=$textKey)"

    companion object {
        /**
         * Static empty badge.
         */
        @JvmField
        val EMPTY = ContactBadge(0, null)

        /**
         * Combines multiple badges into a single badge.
         */
        @JvmStatic
        fun combine(badges: List<ContactBadge>): ContactBadge {
            // No badges yield EMPTY; one badge is returned as the same instance.
            return when {
                badges.isEmpty() -> EMPTY
                badges.size == 1 -> badges[0]
                else -> {
                    badges[0].let { first ->
                        var result = first
                        for (i in 1 until badges.size) {
                            // Merging left to right keeps the first non-null text key and sums
                            // counts; 2, 3 and 5 give 10.
                            result = result.merge(badges[i])
                        }
                        result
                    }
                }
            }
        }
    }
}
