package com.seldezo.platform

import android.content.Intent
import android.widget.ImageView

interface PlatformService {
    enum class UpsellSource {
        SETTINGS,
        ADD_ACCOUNT,
        CONSUMER_SIGN_IN_SELDEZO_WORK_TOGGLED,
        SELDEZO_WORK_SIGN_IN;

        /**
         * These strings are the external form of each source. Renaming a constant leaves them
         * unchanged, but editing a string changes what is reported.
         */
        override fun toString(): String {
            return when (this) {
                SETTINGS -> "settings"
                ADD_ACCOUNT -> "addaccount"
                CONSUMER_SIGN_IN_SELDEZO_WORK_TOGGLED -> "consumersigninzelloworktoggled"
                SELDEZO_WORK_SIGN_IN -> "zelloworksignin"
            }
        }
    }

    fun checkForUpdate()
    fun loadImage(imageName: String, imageView: ImageView)
    fun refresh(synchronous: Boolean)

    fun isLoading(): Boolean
    fun hasContent(): Boolean
    val content: UpsellContentSource
    fun getOptionsTitle(): String?
    fun getOptionsDescription(): String?
    fun getAtWorkInfo(): String?

    fun createSignInIntent(type: SignInSource): Intent

    // The names the screens use for the members above.
    fun createIntent(type: SignInSource): Intent = createSignInIntent(type)
    fun getTitle(): String? = getOptionsTitle()
    fun getUpsellText(): String? = getAtWorkInfo()

    /** The upsell screen refreshes synchronously (true); other screens set false, an async refresh. */
    fun setViewed(synchronous: Boolean) = refresh(synchronous)

    /** Reads as loading; setting it refreshes, as [setViewed] does. */
    var isActive: Boolean
        get() = isLoading()
        set(synchronous) = refresh(synchronous)
}
