package app.location

/**
 * Errors arrive as LocationError values, and these include NONE.
 */
interface LocationListener2 {
    fun onLocation(location: LocationFix)
    fun onLocationError(error: LocationError)
}
