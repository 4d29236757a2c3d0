package app.dispatch

/**
 * Server status strings are matched to these names after uppercasing. Renaming an entry makes that
 * status parse as UNKNOWN.
 */
enum class CallStatus {
    /** Call has not been taken yet */
    PENDING,

    /** Call is active (has been taken) */
    ACTIVE,

    /** Call has ended */
    ENDED,

    /** Call has ended as a result of a disconnect */
    DISCONNECTED,

    /** Call is being connected */
    CONNECTING,

    /** Call state is unknown */
    UNKNOWN
}
