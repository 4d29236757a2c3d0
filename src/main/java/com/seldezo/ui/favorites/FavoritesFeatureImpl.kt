package com.seldezo.ui.favorites

import app.roster.Contact
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.NetworkFavoriteAdd
import com.seldezo.platform.AppGlobals
import org.json.JSONException
import org.json.JSONObject

/**
 * FAVORITES FEATURE IMPL
 */
object FavoritesFeatureImpl : FavoritesFeature {
    /** The Java callers reach the object under this name. */
    @JvmField
    val instance: FavoritesFeatureImpl = this

    /**
     * Whether this feature is enabled.
     */
    override val isEnabled: Boolean
        get() = favorites.isEnabled

    /**
     * Starts the Favorites feature.
     */
    override fun start() {
        AppGlobals.coreSettings.log("(FAVORITES) start: register for events")
    }

    /**
     * Restores the interface state.
     */
    @Throws(JSONException::class)
    override fun restore(json: JSONObject) {
        favorites.restore(json)
    }

    /**
     * Adds a contact to the favorites.
     */
    override fun add(contact: Contact) {
        AppGlobals.coreSettings.log("(FAVORITES) add $contact")
        val core: ClientCore = AppGlobals.client!!
        // contact.name!! throws on a nameless contact. canAdd rejects those contacts, so call it
        // first.
        NetworkFavoriteAdd(core, contact.name!!, contact.isChannel(), FavoritesImpl.AddResultHandler).execute(null, null)
    }

    /**
     * Removes a contact from the favorites.
     */
    override fun remove(contact: Contact) {
        favorites.remove(contact)
    }

    /**
     * Whether the contact can be added to the favorites.
     */
    override fun canAdd(contact: Contact?): Boolean {
        // A disabled feature refuses every contact. A null contact, a nameless contact, or a
        // contact of type 4 is refused too.
        if (!isEnabled || contact == null || contact.name == null || contact.type == 4) {
            return false
        }
        return true
    }

    override val name: String? get() = favorites.name

    // Favorites implementation
    private val favorites: FavoritesImpl = FavoritesImpl
}
