package com.seldezo.client.core

/**
 * Specifies a predefined tab in the main activity.
 */
enum class MainTab {
    /**
     * The "Talk" tab.
     */
    TALK,
    /**
     * The "Users" tab.
     */
    USERS,
    /**
     * The "History" tab.
     */
    HISTORY;

    companion object {
        /**
         * Returns tab matching the specified numerical index.
         */
        @JvmStatic
        fun fromIndex(i: Int): MainTab {
            for (entry in entries) {
                if (i == toIndex(entry)) {
                    return entry
                }
            }

            // Any unmatched index falls back to TALK, for example -1 or 5, so
            // fromIndex(toIndex(null)) gives TALK.
            return TALK
        }

        /**
         * Returns index of a tab or -1 if tab is null or invalid.
         */
        @JvmStatic
        fun toIndex(tab: MainTab?): Int {
            if (tab != null) {
                // This `when` must cover every entry, and fromIndex relies on these indexes.
                return when (tab) {
                    TALK -> 0
                    USERS -> 1
                    HISTORY -> 2
                }
            } else {
                return -1
            }
        }
    }
}
