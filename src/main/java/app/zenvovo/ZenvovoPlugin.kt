/*
 * Links the app's sign-in to an MDA client: start3 creates and connects the client, and once it
 * connects the plugin subscribes to app link events and MDA events. Credentials flow both ways.
 * Stored MDA credentials are read and turned into a sign-in action on the account service, and the
 * active account's credentials are pushed back into MDA when sign-in is cancelled or credentials
 * change. Missing or rejected credentials clear the sign-in action and show a status-bar warning.
 * The client, the connected flag, the coroutine scope and the warning notification are shared
 * across these callbacks, and stop releases them.
 */
package app.zenvovo

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import android.content.Intent
import android.content.pm.PackageManager
import app.events.ResultEvent
import com.zenvovo.imda.sdk.MdaSdk
import com.zenvovo.imda.sdk.client.IMdaClient
import com.zenvovo.imda.sdk.client.callbacks.IMdaEventsListener
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener
import com.zenvovo.imda.sdk.common.CredentialField
import com.zenvovo.imda.sdk.common.MdaEvent
import com.zenvovo.imda.sdk.common.MdaSdkResult
import com.zenvovo.imda.sdk.exceptions.MdaSdkException
import com.zenvovo.imda.sdk.utils.secure.SecureString
import com.seldezo.core.UiMode
import com.seldezo.plugins.PlugIn
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInIntentSource
import com.seldezo.plugins.PlugInNotification
import kotlinx.coroutines.MainScope as b
import kotlinx.coroutines.cancel
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.EnumMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * An SSO implementation using the Zenvovo MDA framework.
 */
class ZenvovoPlugin : PlugIn, PlugInIntentSource {

    /**
     * Assigned in start3, so every other method that reads it needs start3 to have run first.
     */
    private lateinit var environment: PlugInEnvironment
    /**
     * Set true in onSubscribed only when a client exists, and reset in stop; pushCredentials does
     * nothing while it is false.
     */
    private var connected = false
    private var client: IMdaClient? = null
    private var scope: CoroutineScope? = null
    /**
     * Holds start3's onComplete when the MDA package is installed, so startup completion waits for
     * onConnected; it is cleared after one call.
     */
    private var readyCallback: (() -> Unit)? = null
    /**
     * Created lazily by showCredentialWarning and reused, so repeated warnings update one
     * notification.
     */
    private var warningDialog: PlugInNotification? = null
    private val disposables = CompositeDisposable()
    /**
     * Seeded with an empty set so observeUsers subscribers receive a value at once; onSubscribed
     * replaces it with the three MDA modes.
     */
    private val uiModes = BehaviorSubject.create<Set<UiMode>>().apply { onNext(emptySet()) }

    override fun start3(environment: PlugInEnvironment, onComplete: () -> Unit) {
        this.environment = environment
        scope = b()
        val client = MdaSdk.createClient(environment.context)
        this.client = client

        // On connect, the deferred completion runs and is cleared so it fires once, then event
        // subscriptions are set up.
        client?.connect(object : IMdaServiceConnectionListener {
            override fun onConnected() {
                environment.logger.logInfo("(MDA) Connected")
                readyCallback?.invoke()
                clearReadyCallback()
                onSubscribed()
            }

            override fun onConnectionFailed(result: MdaSdkResult?) {
                environment.logger.logWarning("(MDA) Connection failed")
            }

            override fun onDisconnected() {
                environment.logger.logInfo("(MDA) Disconnected")
            }
        })

        // getPackageInfo throws NameNotFoundException for an absent package, which maps to false
        // here.
        val installed = try {
            environment.context.packageManager.getPackageInfo("com.zenvovo.imda", 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        // Without the MDA package, startup completes immediately; otherwise completion waits for
        // onConnected.
        if (!installed) {
            onComplete.invoke()
        } else {
            readyCallback = onComplete
        }
    }

    override fun observeUsers(): Observable<Set<UiMode>> {
        return uiModes
    }

    override fun getActivityIntents(): Array<Intent> {
        return emptyArray()
    }

    override fun createIntent(): Intent? {
        super.createIntent()
        return null
    }

    /**
     * Nulling the scope makes later scope?.launch calls in event handlers and sign-in actions do
     * nothing, so work arriving after stop is dropped.
     */
    override fun stop() {
        val scope1 = scope
        if (scope1 != null) {
            scope1.cancel()
        }
        scope = null
        client?.unsubscribeFromMdaEvents()
        client?.disconnect()
        client = null
        connected = false
        disposables.dispose()
    }

    private fun clearReadyCallback() {
        readyCallback = null
    }

    private fun onSubscribed() {
        environment.logger.logInfo("(MDA) Subscribed")

        // Local copy allows a smart cast, because the mutable property could change between reads.
        val client = client
        if (client != null) {
            connected = true
            uiModes.onNext(setOf(UiMode.zwSignIn, UiMode.zwShared, UiMode.fastSignIn))

            environment.links.apply {
                disposables.add(subscribe(1) { onSignInCancelled() })
                disposables.add(subscribe(2) {
                    // A payload that is not a ResultEvent maps to -1, which is not among
                    // onStatusChanged's codes, so it is ignored.
                    val result = (it as? ResultEvent)?.getResultCode() ?: -1
                    onStatusChanged(result)
                })

                disposables.add(subscribe(12) { onCredentialsChanged() })
            }

            environment.logger.logInfo("(MDA) Attempting to sign the stored account in")
            // Stored credentials are read before subscribing, so an account already stored in MDA
            // can sign in without waiting for a userDataReady event.
            loadStoredCredentials()
            client.subscribeForMdaEvents(object : IMdaEventsListener {
                override fun onEvent(mdaEvent: MdaEvent?) {
                    // MDA events are handled inside the plugin's MainScope; any event other than
                    // sign-in or logout is ignored.
                    scope?.launch {
                        when (mdaEvent) {
                            MdaEvent.userDataReady -> {
                                environment.logger.logInfo("(MDA) User signed in")
                                onUserSignedIn()
                            }
                            MdaEvent.userLogout -> {
                                environment.logger.logInfo("(MDA) User signed out")
                                onUserSignedOut()
                            }
                            else -> {}
                        }
                    }
                }
            })
        }
    }

    private fun onUserSignedIn() {
        loadStoredCredentials()
    }

    private fun onUserSignedOut() {
        // The sign-in action is cleared only while the environment has a handler.
        if (environment.handler != null) {
            environment.accountService.setSignInAction(null)
        }
    }

    private fun onSignInCancelled() {
        // Credentials are pushed again first, then the missing-credentials warning is hidden.
        pushCredentials()

        // Hide "no valid credentials" warning notification.
        warningDialog?.setVisible(false)
    }

    private fun onCredentialsChanged() {
        pushCredentials()
    }

    /**
     * Guards run in order: subscribed, client present, active call-enabled account, and MDA
     * allowing updates; any failure returns without pushing.
     */
    private fun pushCredentials() {
        // Check that the plugin is subscribed to MDA events.
        if (!connected) return
        val client = client ?: return

        // Check that the account is active.
        val account = environment.account ?: return
        if (!account.isEnabledForCalls || !account.isActive) return

        // Check that user credentials can be updated.
        val result = client.checkCanSetUserCredentials()
        if (result != MdaSdkResult.success) return

        // Format credentials.
        val credentials: MutableMap<CredentialField, SecureString> = EnumMap(CredentialField::class.java)
        // A blank account server name falls back to the country string; if both are blank, nothing
        // is pushed.
        val serverName = if (account.serverName.isNullOrBlank()) environment.strings.getCountry() else account.serverName
        if (!serverName.isNullOrBlank()) {
            // The username is stored as "user/server" with the server trimmed, e.g. username "u1"
            // and server " host " give "u1/host", the form CredentialParser.split reads back.
            credentials[CredentialField.username] = SecureString("${account.username}/${serverName.trim()}")
            credentials[CredentialField.password] = SecureString(account.authToken)

            // Push credentials into Zenvovo MDA.
            try {
                client.setUserCredentials(credentials)
                environment.logger.logInfo("(MDA) Updated user credentials")
            } catch (ex: MdaSdkException) {
                environment.logger.logError("(MDA) Failed to update user credentials", ex)
            }
        }
    }

    private fun loadStoredCredentials() {
        val client = client ?: return
        try {
            // Obtain credentials stored in Zenvovo MDA.
            val credentials = client.getUserCredentials(*arrayOf(CredentialField.username, CredentialField.password))
            val (storedUsername, resource) = CredentialParser.split(credentials[CredentialField.username]?.toInsecureString())
            val storedPassword = credentials[CredentialField.password]?.toInsecureString()

            // Check if the credentials are valid.
            if (!storedUsername.isNullOrEmpty() && !storedPassword.isNullOrEmpty() && !resource.isNullOrEmpty()) {
                environment.logger.logInfo("(MDA) Obtained user credentials")
                environment.accountService.setSignInAction {
                    // The action may run long after it is set, so it rechecks the client and
                    // handler at run time before signing in.
                    scope?.launch {
                        if (this@ZenvovoPlugin.client == null) return@launch
                        val handler = environment.handler ?: return@launch
                        handler.signInWithPasswordHash(resource, storedUsername, storedPassword, true, true, false)
                    }
                }
            } else {
                showCredentialWarning()
                environment.logger.logWarning("(MDA) User credentials are missing")
                environment.accountService.setSignInAction(null)
            }
        } catch (ex: MdaSdkException) {
            environment.logger.logError("(MDA) Failed to obtain user credentials", ex)
            // Only a message containing the noUserAppCredentials result name, matched
            // case-insensitively, triggers the warning; other failures are just logged and the
            // current sign-in action is kept.
            if (ex.message?.contains(MdaSdkResult.noUserAppCredentials.toString(), true) == true) {
                showCredentialWarning()
                environment.logger.logWarning("(MDA) User credentials are not available")
                environment.accountService.setSignInAction(null)
            }
        }
    }

    private fun showCredentialWarning() {
        if (warningDialog == null) {
            warningDialog = environment.notificationManager.createStatusBar(false)
        }
        // Title, message and action are set again on every call, so a reused notification always
        // shows the current text.
        warningDialog?.apply {
            setTitle(environment.fileSystem.getString("sso_no_valid_credentials_warning_text"))
            setMessage(environment.fileSystem.getString("sso_no_valid_credentials_warning_info"))
            setAction { environment.navigator.openMainActivity(true, false) }
        }
        warningDialog?.setVisible(true)
    }

    private fun onStatusChanged(status: Int) {
        when (status) {
            // Only the listed status codes fall through; for example 20 clears the sign-in action
            // and shows the warning, while -1 returns early.
            1, 2, 20, 21, 28, 29, 30, 31, 32, 33 -> {}
            else -> return
        }

        environment.accountService.setSignInAction(null)

        // Show an alert to the user.
        showCredentialWarning()
    }

    private object CredentialParser {
        /**
         * Splits at the first '/', for example "a/b/c" gives ("a", "b/c"), "a" gives ("a", null)
         * and a blank or null input gives (null, null).
         */
        fun split(credentials: String?): Pair<String?, String?> {
            if (credentials.isNullOrBlank()) return Pair(null, null)
            val n = credentials.indexOf('/')
            return if (n >= 0) {
                val user = credentials.substring(0, n)
                val resource = credentials.substring(n + 1)
                Pair(user, resource)
            } else {
                Pair(credentials, null)
            }
        }
    }
}
