/*
 * Redeclares both ProfileCallback methods unchanged. PendingProfile holds and calls listeners of
 * this type.
 */
package app.cache

interface ProfileListener : ProfileCallback {
    override fun onProfileLoaded(data: Any?, name: String?, type: Int, profile: ContactBase?)
    override fun onProfileMissing(data: Any?, name: String?, type: Int)
}
