package app.location

/**
 * Errors arrive as LocationError values, and these include NONE.
 */
interface LocationFixCallback {
    fun onLocation(location: LocationFix)
    fun onLocationError(error: LocationError)
}
