package com.seldezo.platform

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

/**
 * Wraps FirebaseRemoteConfig. Every getter returns false until configure() has obtained an
 * instance.
 */
class RemoteConfig {

    private var config: FirebaseRemoteConfig? = null

    /**
     * In-app defaults apply until a fetch is activated. Keys must match the strings the getters
     * read exactly.
     */
    private val defaults: Map<String, Boolean> by lazy {
        mapOf(
            "show_address_book_experiment" to false,
            "enable_newsbot" to false,
            "enable_favorites" to true,
            "enable_overlays" to true,
            "delay_newsbot_until_activity" to true,
            "disable_invite_friends" to false,
            "enable_transformers" to false,
            "enable_what_is_seldezo_work" to true,
            "new_conversations_enabled" to false,
            "new_conversations_variation_1" to false,
            "enable_invite_coworkers" to false,
            "enable_new_user_notification" to false
        )
    }

    /**
     * If the instance can't be obtained, the callback gets false and no fetch is made.
     */
    fun configure(callback: RemoteConfigCallback?) {
        try {
            config = FirebaseRemoteConfig.getInstance()
        } catch (t: Throwable) {
            App.getCoreSettings().logError("Firebase analytics failed to configure", t)
            callback?.onFetchResult(false)
            return
        }
        // A builder with no settings leaves Firebase's default fetch settings in place.
        config?.setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder()
                .build()
        )
        config?.setDefaultsAsync(defaults)
        // fetch(0) sets a zero cache expiration, so it asks for fresh values each time. Fetched
        // values only apply after activate() in the listener.
        config?.fetch(0)
            ?.addOnCompleteListener(RemoteConfigFetchListener(callback, this))
    }

    /**
     * Returns a boolean indicating whether to enable the Favorites feature.
     */
    fun isFavoritesEnabled(): Boolean {
        // The fallback is false even for keys whose default is true, such as this one, until
        // configure() has run.
        return config?.getBoolean("enable_favorites") ?: false
    }

    /**
     * Returns a boolean indicating whether to enable the Newsbot feature.
     */
    fun isNewsbotEnabled(): Boolean {
        return config?.getBoolean("enable_newsbot") ?: false
    }

    /**
     * Returns a boolean indicating whether to enable the Transformers feature.
     */
    fun isTransformersEnabled(): Boolean {
        return config?.getBoolean("enable_transformers") ?: false
    }

    /**
     * Returns a boolean indicating whether to enable the Overlays feature.
     */
    fun isOverlaysEnabled(): Boolean {
        return config?.getBoolean("enable_overlays") ?: false
    }

    /**
     * Returns a boolean indicating whether to enable the Address Book Experiment feature.
     */
    fun isAddressBookExperimentShown(): Boolean {
        return config?.getBoolean("show_address_book_experiment") ?: false
    }

    /**
     * Returns a boolean indicating whether Newsbot should be delayed until user activity
     */
    fun isNewsbotActivityDelayed(): Boolean {
        return config?.getBoolean("delay_newsbot_until_activity") ?: false
    }

    /**
     *  Returns a boolean indicating whether to disable Invite Friends
     */
    fun isInviteFriendsDisabled(): Boolean {
        return config?.getBoolean("disable_invite_friends") ?: false
    }

    /**
     *  Returns a boolean indicating whether to show notification to new users
     */
    fun isNewUserNotificationEnabled(): Boolean {
        return config?.getBoolean("enable_new_user_notification") ?: false
    }

    /**
     * Returns a boolean indicating whether to enable the "what is work" feature
     */
    fun isWhatIsWorkEnabled(): Boolean {
        return config?.getBoolean("enable_what_is_seldezo_work") ?: false
    }

    /**
     *  Returns a boolean indicating whether to enable invite to coworkers
     */
    fun isInviteCoworkersEnabled(): Boolean {
        return config?.getBoolean("enable_invite_coworkers") ?: false
    }

    /**
     *  Returns a boolean indicating whether to enable new conversations feature
     */
    fun isNewConversationsEnabled(): Boolean{
        return config?.getBoolean("new_conversations_enabled")?: false
    }

    /**
     * Returns a boolean indicating whether to enable first variation of "new conversations" experiment
     */
    fun isNewConversationsVariant1Enabled(): Boolean {
        return config?.getBoolean("new_conversations_variation_1")?: false
    }

    /**
     * Holds a single shared instance; default and getInstance() return the same object.
     */
    companion object {
        private val instance: RemoteConfig = RemoteConfig()
        @JvmStatic
        val default: RemoteConfig get() = getInstance()

        @JvmStatic
        fun getInstance(): RemoteConfig = instance
        /**
         * Lets the fetch listener reach the private config so it can activate it.
         */
        internal fun getConfig(k: RemoteConfig): FirebaseRemoteConfig? = k.config
    }
}
