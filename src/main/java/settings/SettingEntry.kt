package settings

/**
 * T is the value type. SettingEntryLogger reads localValue, not value, so logged changes reflect
 * the stored local value only.
 */
interface SettingEntry<T> {
    /** Current value. */
    var value: T

    /** Is there a stored value? */
    val isLocal: Boolean

    /** Is there a network-wide value? */
    val isSynced: Boolean

    /** Getter for the locally stored value, if any. */
    val localValue: T

    /** Getter for the network-wide value, if any. */
    val serverValue: T

    /** Default value. */
    val defaultValue: T

    /** Storage key. */
    val name: String

    /**
     * Gets values from the storage engine.
     */
    fun refresh()

    /**
     * Resets the entry to its default state.
     */
    fun reset()

    /**
     * Binds the value to a storage engine.
     */
    fun bind(config: SettingsStorage)

    /** Adds a [SettingObserver] for changes. */
    fun addObserver(observer: SettingObserver)

    /** Removes a [SettingObserver] for changes. */
    fun removeObserver(observer: SettingObserver)
}
