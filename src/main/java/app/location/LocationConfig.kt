/*
 * Options for starting location tracking; it holds only an enabled flag.
 */
package app.location

class LocationConfig(
    val enabled: Boolean
)
