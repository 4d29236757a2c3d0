package settings

/**
 * SettingsChangeLogger skips calls where old and new local values are equal, and never reads
 * serverValue.
 */
interface SettingsChangeListener {
    /**
     * Called when a setting changes.
     * @param entryName The name of the entry that has changed;
     * @param localValue The new local value of the given entry;
     * @param oldLocalValue The old local value of the given entry; and
     * @param serverValue The current network-wide value of the given entry.
     */
    fun onSettingChanged(entryName: String, localValue: Any?, oldLocalValue: Any?, serverValue: Any?)
}
