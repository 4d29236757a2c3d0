package settings

/**
 * Read-only view returned by SettingsCatalog.getSnapshot; getValue always returns a holder whose
 * content may be null.
 */
interface SettingsSnapshot {
    /** Enumerates setting names. */
    fun getNames(): Iterable<String>

    /** Gets the stored value for the [key]. */
    fun getValue(key: String): SettingValue
}
