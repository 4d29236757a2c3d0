/*
 * Lists the four load states: off, unavailable, loading and error.
 */
package app.history

enum class LoadState {
    OFF,
    UNAVAILABLE,
    LOADING,
    ERROR,
}
