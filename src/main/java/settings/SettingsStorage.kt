package settings

import org.json.JSONArray

/**
 * Settings storage (get/set/observe).
 */
interface SettingsStorage {
    /** Registers an [entry]. */
    fun register(entry: SettingEntry<*>)

    /**
     * Gets a Boolean [entryName] value.
     * @param defaultValue Fallback value.
     * @param source Value source.
     */
    fun getBoolean(entryName: String, defaultValue: Boolean, source: ValueSource?): Boolean

    /**
     * Gets an Int [entryName] value.
     * @param defaultValue Fallback value.
     * @param source Value source.
     */
    fun getInt(entryName: String, defaultValue: Int, source: ValueSource?): Int

    /**
     * Gets a Long [entryName] value.
     * @param defaultValue Fallback value.
     * @param source Value source.
     */
    fun getLong(entryName: String, defaultValue: Long, source: ValueSource?): Long

    /**
     * Gets a String [entryName] value.
     * @param defaultValue Fallback value.
     * @param source Value source.
     */
    fun getString(entryName: String, defaultValue: String?, source: ValueSource?): String?

    /**
     * Gets a JSONArray [entryName] value.
     * @param defaultValue Fallback value.
     * @param source Value source.
     */
    fun getJsonArray(entryName: String, defaultValue: JSONArray?, source: ValueSource?): JSONArray?

    /**
     * Stores a Boolean value to the [entryName].
     * @param value New value.
     */
    fun setBoolean(entryName: String, value: Boolean)

    /**
     * Stores an Int value to the [entryName].
     * @param value New value.
     */
    fun setInt(entryName: String, value: Int)

    /**
     * Stores a Long value to the [entryName].
     * @param value New value.
     */
    fun setLong(entryName: String, value: Long)

    /**
     * Stores a String value to the [entryName].
     * @param value New value.
     */
    fun setString(entryName: String, value: String?)

    /**
     * Stores a JSONArray value to the [entryName].
     * @param value New value.
     */
    fun setJsonArray(entryName: String, value: JSONArray?)

    /**
     * Tests whether settings storage has a record for a given [entryName].
     */
    fun isSet(entryName: String): Boolean

    /**
     * Tests whether a given [entryName] is known.
     */
    fun hasKey(entryName: String): Boolean

    /**
     * Deletes a settings record.
     */
    fun remove(entryName: String)

    /**
     * Adds a listener to receive change notifications.
     */
    fun addListener(observer: SettingsChangeListener)

    /**
     * Removes a listener from receiving change notifications.
     */
    fun removeListener(observer: SettingsChangeListener)

    /**
     * Sets a [SettingObserver] for an [entry].
     */
    fun addObserver(entry: SettingEntry<*>, observer: SettingObserver)

    /**
     * Removes a [SettingObserver] from an [entry].
     */
    fun removeObserver(entry: SettingEntry<*>, observer: SettingObserver)
}
