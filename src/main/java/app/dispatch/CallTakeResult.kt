package app.dispatch

/**
 * Indicates a result of notifying the server that the user has taken a call.
 */
enum class CallTakeResult {

    /**
     * The server answered with the error "taken".
     */
    TAKEN,
    /**
     * Any other server error. Success is reported as null.
     */
    OTHER,
}
