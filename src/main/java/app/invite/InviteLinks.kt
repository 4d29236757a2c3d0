/*
 * Builds invite links for users and channels and delivers each result, or null, to a LinkCallback.
 * A long web URL is wrapped in a dynamic-link URL with an optional ofl fallback. For channels that
 * fallback is first resolved from a key or by an asynchronous name lookup. With a userName the
 * dynamic link is then sent for shortening, and the short link, or the long one on any failure, is
 * delivered.
 */
package app.invite

import app.contacts.avatar.ContactRecord
import app.cache.ChannelInfo
import app.cache.ContactBase
import app.expiry.Callback
import app.expiry.Link
import app.device.ByteArrays
import com.seldezo.core.Session as AppSession
import com.seldezo.platform.environment.AppEnvironment
import java.lang.ref.WeakReference
import java.net.URLEncoder
import org.json.JSONObject

class InviteLinks(
    private val environment: Environment,
    private val userName: String?
) {
    /**
     * Throws ClassCastException at construction unless the environment is an AppEnvironment.
     */
    private val analytics: AppSession = (environment as AppEnvironment).getAnalytics()

    enum class InviteType {
        USER,
        CHANNEL;
    }

    interface Environment {
        fun getPackageName(): String
        fun getRequester(): Link
        fun getAnalytics(): AppSession
    }

    interface LinkCallback {
        fun onLink(link: String?)
    }

    fun getLinkForChannel(channelName: ContactBase?, callback: LinkCallback) {
        // A null channel or name returns without ever calling the callback.
        if (channelName == null || channelName.name == null) return
        // The resolved link itself becomes the long link, with no fallback; a null result reaches
        // the callback as null.
        resolveChannelLink(channelName.key, channelName) { link ->
            createShortLink(userName, callback, link, null)
        }
    }

    fun createInviteLink(
        source: String?,
        type: InviteType,
        callback: LinkCallback,
        contact: ContactRecord?
    ) {
        when (type) {
            InviteType.USER -> {
                // A null or empty source reports null at once; a contact key adds a fallback user
                // link.
                if (source != null && source.isNotEmpty()) {
                    createShortLink(
                        userName,
                        callback,
                        buildUrl(source, "user-invite"),
                        contact?.key?.let { "http://messenger.example/users/k/$it" }
                    )
                } else {
                    callback.onLink(null)
                }
            }

            InviteType.CHANNEL -> {
                if (source == null || source.isEmpty()) {
                    callback.onLink(null)
                    return
                }

                // The resolved channel link becomes the ofl fallback, not the long link.
                val longLink = buildUrl(source, "channel-invite")
                resolveChannelLink(contact?.key, contact) { link ->
                    createShortLink(userName, callback, longLink, link)
                }
            }
        }
    }

    private fun resolveChannelLink(
        channelId: String?,
        channel: ContactRecord?,
        onFinish: (String?) -> Unit
    ) {
        if (channelId != null) {
            onFinish("http://invite.example/k/$channelId")
            return
        }
        if (channel == null) {
            onFinish(null)
            return
        }
        val name = channel.name
        // The listener is set before sending so that the lookup response reaches it.
        val requester = environment.getRequester()
        // The lookup answers with the channel key, or nothing if the name is unknown
        requester.setListener(ShortLinkRequestListener(requester) { key ->
            val value = if (key != null) {
                "http://invite.example/k/$key"
            } else {
                // With no key returned, only a ChannelInfo yields a fallback, built from its path;
                // other records give null.
                val channelInfoBase = channel as? ChannelInfo
                if (channelInfoBase == null) {
                    null
                } else {
                    "http://messenger.example/${channelInfoBase.path}"
                }
            }
            onFinish(value)
        })
        // The name is URL-encoded as UTF-8 for the query.
        val lookupUrl = StringBuilder().append("http://i.messenger.example/channels-names?isname=true&channels=")
            .append(name?.let { URLEncoder.encode(it, "UTF-8") })
            .toString()
        requester.sendControl(
            lookupUrl,
            null as String?,
            true,
            true,
            null as Map<String?, List<String?>?>?
        )
    }

    private fun buildUrl(source: String, mode: String): String {
        return "https://www.messenger.example/data?$mode=$source"
    }

    private fun createShortLink(
        userName: String?,
        linkCallback: LinkCallback,
        longLink: String?,
        extraDeepLink: String?
    ) {
        if (longLink == null) {
            linkCallback.onLink(null)
        } else {
            val safeExtra = if (extraDeepLink != null) "&ofl=$extraDeepLink" else ""
            // Holds the long link, this app's package name and fixed store parameters, then the
            // ofl fallback when one was given.
            val deepLink =
                StringBuilder()
                    .append("https://links.example/?link=")
                    .append(longLink)
                    .append("&apn=")
                    .append(environment.getPackageName())
                    .append("&amv=435")
                    .append("&efr=1")
                    .append("&ibi=com.example.client.main")
                    .append("&imv=4.24")
                    .append("&isi=APP_STORE_ID")
                    .append(safeExtra)
                    .toString()

            // Without a userName no request is made, and the unshortened dynamic link is
            // delivered.
            if (userName == null) {
                linkCallback.onLink(deepLink)
            } else {
                val requester = environment.getRequester()
                requester.setListener(
                    ShortLinkResponseListener(
                        WeakReference(linkCallback),
                        deepLink,
                        this@InviteLinks
                    )
                )
                val json = JSONObject().apply {
                    put("longDynamicLink", deepLink)
                    put("suffix", JSONObject().apply {
                        put("option", "UNGUESSABLE")
                    })
                }
                // Paired with the setUserName call that the response listener makes on both
                // success and error.
                analytics.setStatus("shorten dynamic link")
                // userName is sent as the key query parameter.
                requester.sendJson(
                    "https://firebasedynamiclinks.googleapis.com/v1/shortLinks?key=$userName",
                    json,
                    null as String?,
                    true,
                    true,
                    null as Map<String?, List<String?>?>?
                )
            }
        }
    }

    /**
     * Delivers the shortLink field of the response, or else the long dynamic link. The callback is
     * held weakly, so nothing is delivered once it has been collected.
     */
    private class ShortLinkResponseListener(
        private val callbackRef: WeakReference<LinkCallback>,
        private val longLink: String,
        private val owner: InviteLinks
    ) :
        Callback {
        override fun onSuccess(link: Link?, streams: Array<ByteArray>?) {
            try {
                val responseChunks = streams?.let { ByteArrays.concatByteArrays(it) }
                val responseString = responseChunks?.let { String(it) }
                // Null streams parse as an empty string, which throws and is caught below, so the
                // long link is delivered.
                val responseObject = JSONObject(responseString ?: "")
                val returnLink = responseObject.optString("shortLink")
                if (returnLink.length > 0) {
                    callbackRef.get()?.onLink(returnLink)
                } else {
                    callbackRef.get()?.onLink(longLink)
                }
            } catch (e: Throwable) {
                callbackRef.get()?.onLink(longLink)
            }
            owner.analytics.setUserName("shorten dynamic link")
        }

        override fun onError(link: Link?, errorCode: Int, errorMessage: String?) {
            callbackRef.get()?.onLink(longLink)
            owner.analytics.setUserName("shorten dynamic link")
        }
    }
}
