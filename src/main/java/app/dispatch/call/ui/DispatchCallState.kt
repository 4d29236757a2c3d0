/*
 * The four call states that StateActionRunnable maps to callbacks.
 */
package app.dispatch.call.ui

enum class DispatchCallState {
    RECEIVED,
    ENDED,
    ACCEPTED,
    ERROR
}
