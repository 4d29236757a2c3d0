/*
 * Kinds of location failure, each with a readable toString; NONE means no error occurred.
 */
package app.location

enum class LocationError {
    NONE {
        override fun toString() = "no error"
    },
    UNKNOWN {
        override fun toString() = "unknown error"
    },
    LOCATION_SERVICES_DISABLED {
        override fun toString() = "location services disabled"
    }
}
