/*
 * Routes incoming deep links to contact invitations, channel connections and ASO sign-in, and
 * checks once for a pending app invitation. LinkRouter tests a URI against known hosts and schemes
 * in a fixed order and calls the base application to open invitations or channels. Channel hashes
 * and session ids go out as HTTP lookups whose callbacks run later. ASO links end in
 * launchAsoSignIn, which restarts the launch activity with the key, network and sign-in context as
 * extras.
 */
package app.invite

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.expiry.Callback
import app.expiry.HttpRequestClient
import app.expiry.Link
import com.google.android.gms.appinvite.AppInvite
import com.google.android.gms.common.api.GoogleApiClient
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.Logger
import com.seldezo.core.signin.SignInContext
import com.seldezo.core.signin.SignInMethod
import com.seldezo.platform.ServerConfig
import com.seldezo.platform.StringUtils
import com.seldezo.platform.TaskScheduler
import com.seldezo.ui.SeldezoBaseApplication

object InviteHandler {

    object LinkRouter {
        /**
         * Parses [url] and, if it is an ASO link, launches an ASO sign-in
         * and returns true; otherwise returns false.
         */
        fun handleUrl(url: String, activity: Activity, signIn: SignInContext?): Boolean {
            // A string that Uri.parse rejects yields false; otherwise only the app/aso/<key> path
            // form is accepted.
            val uri = try {
                Uri.parse(url)
            } catch (t: Throwable) {
                return false
            }
            return handleAsoLink(uri, activity, signIn)
        }

        /**
         * Routes work network, short and web invite links.
         * Returns true if the link was recognized and handled.
         */
        fun handleSeldezoUri(uri: Uri, activity: Activity): Boolean {
            val host = uri.host
            // teamwork.example and every subdomain of it is sent to ASO handling. If its path is
            // not app/aso/<key>, the result is false and no other link form is tried.
            if (host == "teamwork.example" || host?.endsWith(".teamwork.example") == true) {
                return handleAsoLink(uri, activity, SignInContext(SignInMethod.LINK))
            }
            // Besides the team domain, two link hosts are accepted: the short-link host with any
            // scheme, and the web host only over https.
            val isSeldezoMe = uri.host == "links.example"
            val isSeldezoCom = uri.scheme == "https" && uri.host == "www.app-vendor.example"
            if (!isSeldezoMe && !isSeldezoCom) return false

            val userInviteParam = uri.getQueryParameter("user-invite")
            // user-invite is checked first, so it wins over a channel hash or a channel-invite on
            // the same URI.
            if (userInviteParam != null) {
                SeldezoBaseApplication.openContactInvitation(userInviteParam, null)
                return true
            }
            // On the short-link host, a non-empty last path segment is taken as a channel hash.
            // The method returns true once the lookup is sent, before its reply arrives.
            if (isSeldezoMe && !uri.lastPathSegment.isNullOrEmpty()) {
                val hash = uri.lastPathSegment
                val httpUrl =
                    "http://i.app-vendor.example/channels-names?iskey=true&channels=" + Uri.encode(hash)
                HttpRequestClient().apply {
                    setListener(ChannelNameCallback())
                    TaskScheduler.getInstance().setStatus("channel name from hash")
                    sendControl(httpUrl, null, true, true, null)
                }
                return true
            }
            val channelInviteParam = uri.getQueryParameter("channel-invite")
            if (channelInviteParam != null) {
                // A channel invite opens the same way as a user invite: through
                // openContactInvitation with no channel list.
                SeldezoBaseApplication.openContactInvitation(channelInviteParam, null)
                return true
            }
            // Reached, for example, by a web-host link with neither parameter, or by a short link
            // with an empty path and no channel-invite.
            return false
        }

        /**
         * Handles contact invitations, channel connections and ASO sign-in links.
         */
        fun handleLinkInvite(uri: Uri, activity: Activity) {
            val scheme = uri.scheme ?: return
            val host = uri.host ?: return
            // Both scheme and host must be present and non-empty, or nothing is opened.
            if (scheme.isEmpty() || host.isEmpty()) return

            var contactName: String? = null
            var channels: Array<String>? = null
            // This is read for every scheme, so on any other scheme or host this parameter alone
            // can still open a channel connection below.
            var channelName: String? = uri.getQueryParameter("add_channel")
            if (scheme.equals("http", true) && host.equals("i.app-vendor.example", true)) {
                if (channelName.isNullOrEmpty()) {
                    // The first path segment becomes the contact name after trailing empty
                    // segments are dropped. Example: "/abc/" splits to ["", "abc", ""], keeps ["",
                    // "abc"], and the offset of 1 for the leading slash picks "abc".
                    val path = uri.path?.trim { it <= ' ' }
                    if (!path.isNullOrEmpty()) {
                        val parts = path.split("/")
                        val last = parts.indexOfLast { it.isNotEmpty() }
                        val parts2 = (if (last >= 0) parts.take(last + 1) else emptyList()).toTypedArray()
                        val offset = if (path[0] == '/') 1 else 0
                        if (parts2.size > offset && !StringUtils.isEmpty(parts2[offset])) {
                            contactName = parts2[offset]
                            channels = null
                        }
                    }
                }
            } else if (scheme.equals("seldezo", true)) {
                val accept = uri.getQueryParameter("accept")
                val addChannel = uri.getQueryParameter("add_channel")
                val aso = uri.getQueryParameter("aso")
                if (accept != null) {
                    contactName = host
                    val channelsParam = uri.getQueryParameter("channels")
                    // Trailing empty entries are dropped: "a,b," gives [a, b], and an empty
                    // parameter gives an empty array.
                    channels = channelsParam?.split(",")
                        ?.let { parts ->
                            val last = parts.indexOfLast { it.isNotEmpty() }
                            (if (last >= 0) parts.take(last + 1) else emptyList()).toTypedArray()
                        }
                } else if (addChannel != null) {
                    val sid = uri.getQueryParameter("sid")
                    // The session-id lookup is sent only for a non-empty sid. Both of its
                    // callbacks only detach the listener and pass the label to setUserName, so the
                    // reply does not change what is opened.
                    if (!sid.isNullOrEmpty()) {
                        val httpUrl = if (!StringUtils.isEmpty(sid)) {
                            "http://app-vendor.example/user/reverse?sid=" + Uri.encode(sid)
                        } else {
                            "http://app-vendor.example/user/reverse?sid="
                        }
                        HttpRequestClient().apply {
                            setListener(object : Callback {
                                override fun onError(link: Link, code: Int, reason: String?) {
                                    setListener(null)
                                    TaskScheduler.getInstance().setUserName("channel sid callback")
                                }

                                override fun onSuccess(link: Link, dataChunks: Array<ByteArray>?) {
                                    setListener(null)
                                    TaskScheduler.getInstance().setUserName("channel sid callback")
                                }
                            })
                            TaskScheduler.getInstance().setStatus("channel sid callback")
                            sendControl(httpUrl, null, false, true, null)
                        }
                    }
                    // The host replaces the add_channel value read earlier as the channel to
                    // connect.
                    channelName = host
                } else if (aso != null) {
                    // This branch runs only when accept and add_channel are both absent. Both
                    // names then stay null, so such a link only starts the sign-in.
                    launchAsoSignIn(
                        aso,
                        host,
                        activity,
                        SignInContext(SignInMethod.LINK),
                    )
                }
            }

            // With the seldezo scheme, both accept and add_channel can be present, so a contact
            // invitation and a channel connection may both be processed.
            if (!StringUtils.isEmpty(contactName)) {
                Logger.logVerbose("Processing contact invitation: $contactName")
                SeldezoBaseApplication.openContactInvitation(contactName!!, channels)
            }
            if (!StringUtils.isEmpty(channelName)) {
                Logger.logVerbose("Processing channel connection: $channelName")
                SeldezoBaseApplication.openChannelConnection(channelName!!)
            }
        }

        private fun handleAsoLink(uri: Uri, activity: Activity, signIn: SignInContext?): Boolean {
            val segments = uri.pathSegments
            // Needs at least three path segments beginning with app and aso. The third segment is
            // the key, and any further segments are ignored.
            if (segments.size < 3 || segments[0] != "app" || segments[1] != "aso") return false
            launchAsoSignIn(segments[2], uri.host, activity, signIn)
            return true
        }

        private fun launchAsoSignIn(key: String, host: String?, activity: Activity, signIn: SignInContext?) {
            // A short host name gets the team domain appended; a host that is not short is passed
            // through unchanged.
            val networkUrl = if (ServerConfig.isShortName(host)) "$host.teamwork.example" else host
            val launchIntent = SeldezoBaseApplication.createLaunchIntent().apply {
                // Clears the reorder-to-front flag and adds clear-top, keeping every other flag of
                // the launch intent.
                val flags = (this.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT.inv()) or Intent.FLAG_ACTIVITY_CLEAR_TOP
                setFlags(flags)
                putExtra("com.seldezo.fromAso", true)
                putExtra("com.seldezo.SignInInfo", signIn)
                putExtra("com.seldezo.networkUrl", networkUrl)
                putExtra("com.seldezo.key", key)
            }
            activity.startActivity(launchIntent)
        }
    }

    fun checkInvitation(activity: Activity, config: ConfigStore) {
        // Once the config holds a true hasDeepLinkBeenChecked value, no invitation lookup is made.
        if (config.getBooleanValue("hasDeepLinkBeenChecked")) return
        val apiClient = GoogleApiClient.Builder(activity)
            .addApi(AppInvite.API)
            .build()
        apiClient.connect()
        // The false argument tells the App Invite API not to launch the deep link itself.
        // AppInviteResultCallback receives the client, config and activity to handle the result.
        AppInvite.AppInviteApi.getInvitation(apiClient, activity, false)
            .setResultCallback(AppInviteResultCallback(apiClient, config, activity))
    }
}
