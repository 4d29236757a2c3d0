/*
 * Turns the Android managed app configuration into account actions on the client: a sign-in, a
 * server setting, or removal of the current account. The configuration is the username, password
 * and network keys read through RestrictionsManager. register stores the context and client,
 * listens for the restrictions-changed broadcast, and applies the configuration right away; each
 * later broadcast applies it again. applyRestrictions compares new values with the last ones it
 * stored, so repeated broadcasts with the same values only clear the account when the set is
 * incomplete. One shared instance is created lazily on first use.
 */
package com.seldezo.platform

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.RestrictionsManager
import android.os.Build
import app.session.StringUtils.encode
import com.seldezo.client.accounts.BaseAccount
import com.seldezo.client.core.ClientCore
import com.seldezo.platform.StringUtils.isEmpty

@TargetApi(21)
class MdmConfigManager {
    companion object {
        val instance by lazy { MdmConfigManager() }
    }

    private var client: ClientCore? = null
    private var appContext: Context? = null
    private var restrictionsReceiver: BroadcastReceiver? = null
    private var lastUsername: String? = null
    private var lastPassword: String? = null
    private var lastNetwork: String? = null

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun register(applicationContext: Context, client: ClientCore): Boolean {
        // Below API 21 nothing is stored, so later applyRestrictions calls return false without
        // reading anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false
        this.appContext = applicationContext
        this.client = client

        // Re-applies the managed configuration whenever it changes.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                applyRestrictions()
            }
        }
        restrictionsReceiver = receiver
        try {
            applicationContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
        } catch (t: Throwable) {
            App.getCoreSettings().logDebug("(MDM) Failed to register a restrictions change receiver")
        }
        return applyRestrictions()
    }

    /**
     * Does nothing before register. Client and context stay set afterwards, so a direct
     * applyRestrictions call still acts.
     */
    fun unregister() {
        val context = appContext ?: return
        val receiver = restrictionsReceiver ?: return
        try {
            context.unregisterReceiver(receiver)
        } catch (t: Throwable) {
            App.getCoreSettings().logDebug("(MDM) Failed to unregister a restrictions change receiver")
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    internal fun applyRestrictions(): Boolean {
        val client = client ?: return false
        val context = appContext ?: return false
        val restrictionsManager = context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        // RestrictionsManager answers null when no managed configuration is available.
        val appRestrictions = restrictionsManager.applicationRestrictions ?: return false

        // Missing keys read as empty strings.
        val username = appRestrictions.getString("username", "")
        val password = appRestrictions.getString("password", "")
        val network = appRestrictions.getString("network", "")
        // Unchanged values skip everything below; if any of them is empty, the account is removed
        // and the server cleared again. A first call with nothing configured counts as unchanged,
        // because null last values compare as empty.
        if (username == (lastUsername ?: "") && password == (lastPassword ?: "") && network == (lastNetwork ?: "")) {
            if (isEmpty(username) || isEmpty(password) || isEmpty(network)) {
                removeAccount()
                applyAccountPassword(null)
            }
            return false
        }
        // Stored before validation, so a rejected configuration is not acted on again until it
        // changes.
        lastUsername = username
        lastPassword = password
        lastNetwork = network

        // A network that does not normalize to a server clears both the account and the server.
        val server = ServerConfig.normalizeServer(network)
        if (server == null) {
            removeAccount()
            applyAccountPassword(null)
            return false
        }
        val p = encode(password)
        // With a server but no username or no encoded password, only the server is set.
        if (isEmpty(username) || isEmpty(p)) {
            applyAccountPassword(server)
            return false
        }

        val c = client.accounts.current
        if (c == null) {
            // We don't have an account yet.
            client.runWhenReady { client.signInWithCredentials(username, p, server) }
            return true
        }

        // When the current account's login with these values returns false, a fresh sign-in is
        // scheduled; when it returns true, nothing further is done.
        if (!c.login("", username, p)) {
            client.runWhenReady { client.signInWithCredentials(username, p, server) }
            return true
        }

        return false
    }

    /**
     * Sets the server (null clears it) and reconnects only when the last sign-in failed with 42 (the
     * device id mismatch), the client is signed in and the roster server equals the new value.
     */
    private fun applyAccountPassword(server: String?) {
        val client = client ?: return
        client.accountServer = server
        if (client.lastError.index == 42 &&
            client.isSignedIn && client.currentRoster.getCountry() == server) {
            client.reconnect()
        }
    }

    /**
     * Does nothing without a client or a current account.
     */
    private fun removeAccount() {
        val client = client ?: return
        val accounts = client.accounts

        val currentAccount = accounts.current ?: return
        // Read before deletion. If that account was muted, sign-in is rerun afterwards with
        // whatever client.account then holds, and with null as the second argument.
        val prevAccount = client.account
        // Removed as the accounts screen removes one: signed out when it is the client's, then dropped from the list.
        client.onAccountDeleted(currentAccount as BaseAccount)

        if (prevAccount.isMuted) {
            client.signInWith(client.account, null)
        }
    }
}
