package settings

/**
 * Generic holder for a setting value.
 */
open class SettingValue<T>(private var internalValue: T) {
    var value: T
        get() = internalValue
        set(value) {
            internalValue = value
        }
}
