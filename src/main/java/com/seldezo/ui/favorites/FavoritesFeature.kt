package com.seldezo.ui.favorites

import app.roster.Contact
import org.json.JSONException
import org.json.JSONObject

/**
 * FAVORITES FEATURE
 */
interface FavoritesFeature {
    /**
     * Whether this feature is enabled.
     */
    val isEnabled: Boolean

    /**
     * Starts the Favorites feature.
     */
    fun start()

    /**
     * Restores the interface state.
     */
    @Throws(JSONException::class)
    fun restore(json: JSONObject)

    /**
     * Adds a contact to the favorites.
     */
    fun add(contact: Contact)

    /**
     * Removes a contact from the favorites.
     */
    fun remove(contact: Contact)

    /**
     * Whether the contact can be added to the favorites.
     */
    fun canAdd(contact: Contact?): Boolean

    /**
     * Returns the name of the favorites entry.
     */
    val name: String?
}
