package app.audio.events

import app.device.ObjectComparator

/**
 * An object that can be used as a key in a sorted object list.
 */
abstract class SortableName protected constructor() {

    /**
     * Returns a name to be used when comparing objects. 
     */
    abstract fun getName(): String?

    /**
     * Returns a name to be used for comparison and for display (may contain special characters). 
     */
    abstract fun getDisplayName(): String?

    /**
     * Returns true if this item has the same name (see [getName]).
     */
    fun hasSameName(b: SortableName?): Boolean {
        // The null argument matches only an item whose name is null or empty, since both sides
        // then compare as empty.
        return obtainNameComparator().compare(this, b) == 0
    }

    companion object {
        /**
         * The default name comparator.
         */
        fun obtainNameComparator(): ObjectComparator {
            // Created on first use and reused afterwards; a comparator assigned to the public
            // nameComparator field is what this returns.
            var comparator = nameComparator
            if (comparator == null) {
                comparator = NameComparator()
                nameComparator = comparator
            }
            return comparator
        }

        /**
         * A display name comparator.
         */
        fun obtainDisplayNameComparator(): ObjectComparator {
            // Reads and fills the private displayNameComparator field.
            var comparator = displayNameComparator
            if (comparator == null) {
                comparator = DisplayNameComparator()
                displayNameComparator = comparator
            }
            return comparator
        }

        /**
         * Change the comparison for all future objects.
         */
        var nameComparator: ObjectComparator? = null
        private var displayNameComparator: ObjectComparator? = null
    }
}
