package settings

/**
 * Read-only view returned by SettingsCatalog.getSnapshot; getValue returns null for an unknown key,
 * and a holder whose content may be null otherwise.
 */
interface SettingsSnapshot {
    /** Enumerates setting names. */
    fun getNames(): Iterable<String>

    /** Gets the stored value for the [key]. */
    fun getValue(key: String): SettingValue<*>?
}
