package settings

/**
 * Generic holder for a setting value.
 */
open class SettingValue(private var internalValue: Any?) {
    /**
     * Returns the held value as T, or null when nothing is held.
     */
    fun <T> getValue(): T? {
        return try {
            internalValue as T?
        } catch (ex: ClassCastException) {
            null
        }
    }

    /**
     * Sets the internal value.
     */
    fun <T> setValue(value: T) {
        internalValue = value
    }
}
