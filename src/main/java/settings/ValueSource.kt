package settings

/** Get a value from the local device, the network server or either of them. */
enum class ValueSource {
    /**
     * Passed as the source to SettingsStorage getters, which also accept null.
     */
    ANY,
    LOCAL,
    SERVER
}
