package com.seldezo.ui.favorites

import app.roster.Contact
import app.json.JsonCodec
import com.seldezo.client.core.NetworkFavoriteRemove
import com.seldezo.platform.AppGlobals
import com.squareup.moshi.JsonClass
import org.json.JSONObject

/**
 * The server's "favorites" list: restored from the server's list state, changed by the add and
 * remove replies.
 */
object FavoritesImpl {

    @JsonClass(generateAdapter = true)
    data class SeldezoData(val name: String, val channel: Boolean = false)

    @JsonClass(generateAdapter = true)
    data class SeldezoItem(val id: String, val timeStamp: Long, val data: SeldezoData?)

    @JsonClass(generateAdapter = true)
    data class SeldezoList(val id: String, val timeStamp: Long, val items: List<SeldezoItem>?)

    @JsonClass(generateAdapter = true)
    data class SeldezoFavorite(val name: String, val id: String, val channel: Boolean = false)

    @JsonClass(generateAdapter = true)
    data class FavoriteState(
        val timeStamp: Long = 0L,
        val channels: List<SeldezoFavorite> = emptyList(),
        val others: List<SeldezoFavorite> = emptyList()
    )

    /** Reply to list_add_item: the list's new time stamp and the new item's id. */
    @JsonClass(generateAdapter = true)
    data class FavoriteAddResult(val ts: Long, val id: String)

    /** Reply to list_remove_items: the list's new time stamp. */
    @JsonClass(generateAdapter = true)
    data class FavoriteRemoveResult(val ts: Long)

    /** The list as last restored or changed; null until the server sent one. */
    @Volatile
    private var list: SeldezoList? = null

    val isEnabled: Boolean
        get() = list != null

    val name: String?
        get() = list?.id

    fun restore(json: JSONObject) {
        list = JsonCodec.fromJson(json.toString(), SeldezoList::class.java)
    }

    /** Sends the removal of the contact's item; the list changes when the server confirms it. */
    fun remove(contact: Contact) {
        val name = contact.name ?: return
        val item = list?.items?.firstOrNull { it.data?.let { d -> d.name == name && d.channel == contact.isChannel() } == true } ?: return
        AppGlobals.coreSettings.log("(FAVORITES) remove $contact")
        NetworkFavoriteRemove(AppGlobals.client!!, item.id, name, true, RemoveResultHandler).execute(null, null)
    }

    /** Adds the item the server made for a confirmed add. */
    object AddResultHandler : (String, Boolean, String) -> Unit {
        override fun invoke(name: String, channel: Boolean, body: String) {
            val result = JsonCodec.fromJson(body, FavoriteAddResult::class.java)
            val current = list ?: return
            val items = current.items.orEmpty().filter { it.id != result.id } + SeldezoItem(result.id, result.ts, SeldezoData(name, channel))
            list = current.copy(timeStamp = result.ts, items = items)
        }
    }

    /** Drops the item of a confirmed removal. */
    object RemoveResultHandler : (String, Boolean, String) -> Unit {
        override fun invoke(name: String, notifyOnSuccess: Boolean, body: String) {
            val result = JsonCodec.fromJson(body, FavoriteRemoveResult::class.java)
            val current = list ?: return
            list = current.copy(timeStamp = result.ts, items = current.items?.filter { it.data?.name != name })
        }
    }
}
