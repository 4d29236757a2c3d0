/*
 * Declares the two outcomes of a profile read: loaded with a profile, or missing.
 */
package app.cache

interface ProfileCallback {
    fun onProfileLoaded(data: Any?, name: String?, type: Int, profile: ContactBase?)
    fun onProfileMissing(data: Any?, name: String?, type: Int)
}
