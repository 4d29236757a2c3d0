/*
 * Routes an incoming push-notification Bundle to an on-screen alert, a contact sync, a user check
 * or a broadcast that starts the app. handlePush is the entry point. It drops the push when there
 * is no client or the plug-in users include the locked-out mode. It sends pushes for other known
 * accounts straight to dispatchByType, and for the current account it chooses between client
 * actions and dispatchByType. dispatchByType switches on the "type" string, and each branch checks
 * settings and resolves the account through getAccountName before calling the notifier, with
 * parseMessageId supplying the ID and handleTextPush serving both "j" and "t".
 */
package com.seldezo.ui.notifications

import android.content.Intent
import android.os.Bundle
import com.seldezo.core.SignInMode
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.StringUtils
import com.seldezo.platform.plugins.PlugInRegistry
import com.seldezo.client.accounts.BaseAccount
import app.roster.ChannelUser
import app.roster.NetworkProfile

/**
 * A handler of incoming push notifications.
 */

object PushHandler {

    /**
     * Parses and validates account name parameter.
     * Returns null if there is no account.
     */

    private fun getAccountName(bundle: Bundle): String? {
        // An empty "pn" value is turned into null, so a blank name and a missing one take the same
        // path below.
        val accountName: String? = StringUtils.emptyToNull(bundle.getString("pn"))
        val client = AppGlobals.getClient()
        if (StringUtils.isEmpty(accountName)) {
            // With no name in the bundle, the host of the client's current account is used
            // instead; the result is null when there is no client or account, or the host is
            // empty.
            val account: BaseAccount? = client?.getAccount()
            return StringUtils.emptyToNull(if (account == null) null else account.getHost())
        }
        // A given name is accepted if it matches the current account or is a key in the client's
        // account map. Otherwise null is returned, which every caller treats as "no account" and
        // skips the alert. Example: pn="work", the current account does not match and
        // getAccounts() has no "work" entry, so the result is null.
        val matches: Boolean = client?.getAccount()?.matches(accountName) == true
        if (!matches && ((client == null) || (client.getAccounts()?.get(accountName!!) == null))) {
            return null
        }
        return accountName
    }

    /**
     * Parses and validates message ID parameter.
     * Returns 0 if there is no message ID.
     */

    private fun parseMessageId(bundle: Bundle): Long {
        // A missing "id" yields 0 at once, without trying to parse.
        val idString: String? = bundle.getString("id") ?: return 0
        // Any parse failure also yields 0, for example "abc" or a number beyond the Long range, so
        // callers always get a value and never an exception.
        return try { idString?.toLong() ?: 0 } catch (e: Throwable) { 0 }
    }

    /**
     * Processes incoming push notification data.
     * Skips it when the app is locked out or the notification belongs to an unknown account.
     * Notifications for other known accounts are shown right away.
     * When signed in, checks the user or refreshes contacts; otherwise shows the notification
     * if the client is ready for it.
     */

    @JvmStatic
    fun handlePush(notification: Bundle) {
        // Without a client nothing can be checked or shown, so the push is dropped without
        // logging.
        val client = AppGlobals.getClient()
        if (client == null) {
            return
        }
        // The lock-out check runs before the bundle is read; a null value in the users holder
        // counts as not locked out.
        val isLockedOut = PlugInRegistry.getPlugIns().getUsers().value?.contains(SignInMode.lockedOut) == true
        if (isLockedOut) {
            AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming push (app locked out)")
            return
        }
        // Uses the same empty-to-null rule as getAccountName, so an empty "pn" is treated as
        // addressed to the current account.
        val accountName: String? = StringUtils.emptyToNull(notification.getString("pn"))
        val account: BaseAccount = client.getAccount()
        // A push for another account skips the signed-in logic below, which acts only on the
        // current account. Unknown names are dropped, and known ones go straight to
        // dispatchByType.
        if (accountName != null && !account.matches(accountName)) {
            if (client.getAccounts().get(accountName) == null) {
                return // Ignore push for an unknown account
            }
            dispatchByType(notification)
            return
        }
        val client2 = AppGlobals.getClient()
        if (client2 != null) {
            val type = notification.getString("type") ?: ""
            // Type "j" marks an accepted invitation. It is kept out of the signed-in path, so it
            // reaches dispatchByType and is shown as a text alert instead of starting a sync.
            val isJustSignedIn = ((type != null) && type.equals("j"))
            // When signed in, the push only triggers client work and no alert is shown.
            // "check_user" calls checkUser, and any other command or none schedules syncContacts
            // through runWhenReady. Example: signed in, type "t", no command leads to a contact
            // sync only.
            if (client2?.isSignedIn() == true && !isJustSignedIn) {
                val commandString: String? = notification.getString("command")
                if (!StringUtils.isEmpty(commandString) && "check_user".equals(commandString)) {
                    client2.checkUser()
                } else {
                    client2.runWhenReady(object : Runnable {
                        override fun run() {
                            client2?.syncContacts()
                        }
                    })
                }
            } else if (client2?.isReadyForPush() == true) {
                dispatchByType(notification)
            }
        }
    }

    /**
     * Shows or handles the notification according to its type.
     */

    private fun dispatchByType(notification: Bundle) {
        // A missing type becomes "", which matches no listed case and falls to the else branch, so
        // it is handled as a voice push.
        val type = notification.getString("type") ?: ""
        when (type) {
            "l" -> {
                val usernameString: String? = notification.getString("username")
                if (StringUtils.isEmpty(usernameString)) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming user location (no name)")
                    return
                }
                // Location alerts need the global push switch; when it is off the alert is skipped
                // and logged.
                val usePushNotifications = AppGlobals.getConfig().getEnablePush().value
                if (!usePushNotifications) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming location from user $usernameString (push disabled)")
                    return
                }
                val accountName: String? = getAccountName(notification)
                if (accountName == null) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming location from user $usernameString (no account)")
                    return
                }
                val message: String? = notification.getString("message")
                AppGlobals.getCoreSettings().error("(PUSH) Incoming location from user "+usernameString)
                // The first NotificationItem argument differs by branch: 512 here, 8 for images, 2
                // for user and channel alerts, 4096 for texts and 1 for audio.
                AppGlobals.getNotifier().showAlert(NotificationItem(512, null, parseMessageId(notification), message, AppGlobals.getNetworkFactory()), usernameString!!, accountName)
            }
            "i" -> {
                val userString: String? = notification.getString("username")
                if (StringUtils.isEmpty(userString)) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming user alert (no name)")
                    return
                }
                val config = AppGlobals.getConfig()
                val usePN = config.getEnablePush().value
                if (!usePN) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming alert from user $userString (push disabled)")
                    return
                }
                // Image alerts need both push and image messages enabled; if either is off, the
                // alert is skipped before the account is resolved.
                val isVisible = config.getAllowImageMessage().value
                if (!isVisible) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming alert from user $userString (images disabled)")
                    return
                }
                val accountName: String? = getAccountName(notification)
                if (accountName == null) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming image from user $userString (no account)")
                    return
                }
                AppGlobals.getCoreSettings().error("(PUSH) Incoming image from user ${userString}")
                // Image alerts pass no message text, unlike location, user and channel alerts.
                AppGlobals.getNotifier().showAlert(NotificationItem(8, null, parseMessageId(notification), null, AppGlobals.getNetworkFactory()), userString!!, accountName)
            }
            "a" -> {
                val userString: String? = notification.getString("username")
                if (StringUtils.isEmpty(userString)) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming user alert (no name)")
                    return
                }
                val usePN = AppGlobals.getConfig().getEnablePush().value
                if (!usePN) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming alert for user $userString (push disabled)")
                    return
                }
                val accountName: String? = getAccountName(notification)
                if (accountName == null) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming user alert as there's no account")
                    return
                }
                val text: String? = notification.getString("message")
                AppGlobals.getCoreSettings().error("(PUSH) Incoming alert from user ${userString}")
                AppGlobals.getNotifier().showAlert(NotificationItem(2, null, parseMessageId(notification), text, AppGlobals.getNetworkFactory()), userString!!, accountName)
            }
            "c" -> {
                // Channel alerts are keyed by the channel name, which is also the target passed to
                // showAlert; the username is optional here.
                val channelString: String? = notification.getString("channel")
                if (StringUtils.isEmpty(channelString)) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming channel alert (no name)")
                    return
                }
                val usePN = AppGlobals.getConfig().getEnablePush().value
                if (!usePN) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming alert from channel $channelString (push disabled)")
                    return
                }
                val accountName: String? = getAccountName(notification)
                if (accountName == null) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming alert from channel $channelString (no account)")
                    return
                }
                val userString: String? = notification.getString("username")
                var from: ChannelUser? = null
                // Without a username the alert carries no sender, and from stays null.
                if (!StringUtils.isEmpty(userString)) {
                    val displayedName: String? = notification.getString("author_full_name")
                    var networkInfo: NetworkProfile? = null
                    var originalSender: String? = null
                    val crossLink = notification.getString("crosslink")
                    // The network profile and original sender are filled in only when "crosslink"
                    // is non-empty; otherwise both stay null in the ChannelUser.
                    if (!StringUtils.isEmpty(crossLink)) {
                        networkInfo = NetworkProfile.create(crossLink, notification.getString("company_name"), notification.getString("company_logo"))
                        originalSender = notification.getString("original_sender")
                    }
                    // The two zero arguments are passed as fixed values; the bundle supplies
                    // nothing for them.
                    from = ChannelUser.createDetailed(userString, displayedName, 0, 0, networkInfo, originalSender)
                }
                val text: String? = notification.getString("message")
                AppGlobals.getCoreSettings().error("(PUSH) Incoming alert from channel ${channelString}")
                AppGlobals.getNotifier().showAlert(NotificationItem(2, from, parseMessageId(notification), text, AppGlobals.getNetworkFactory()), channelString!!, accountName)
            }
            "j" -> { handleTextPush(notification, true) }
            "t" -> { handleTextPush(notification, false) }
            else -> {
                // Any unlisted type, including the "" default, is handled here as a voice push.
                val userString: String? = notification.getString("username")
                if (StringUtils.isEmpty(userString)) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming user voice (no name)")
                    return
                }
                // In this branch the account is resolved before the push setting is read; when
                // either check fails, the push is skipped with its own log line.
                val accountName: String? = getAccountName(notification)
                if (accountName == null) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming voice from user $userString (no account)")
                    return
                }
                val config = AppGlobals.getConfig()
                val usePN = config.getEnablePush().value
                if (!usePN) {
                    AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming voice from user $userString (push disabled)")
                    return
                }
                val client = AppGlobals.getClient()
                val currentAccount: BaseAccount? = client?.getAccount()
                // The push must be for the current account to start the app directly. A null
                // client or account counts as no match.
                val matches: Boolean = ((currentAccount != null) && (currentAccount?.matches(accountName) == true))
                // Direct start needs a matching account, a client that is not busy and
                // start-on-audio enabled; if any one fails, an audio alert (type 1) is shown
                // instead. Example: the account matches but isBusy() is true, so the alert is
                // shown.
                if (!matches || client?.isBusy() == true || !config.getStartOnAudioPush().value) {
                    AppGlobals.getCoreSettings().error("(PUSH) Incoming audio from user $userString")
                    AppGlobals.getNotifier().showAlert(NotificationItem(1, null, parseMessageId(notification), null, AppGlobals.getNetworkFactory()), userString!!, accountName)
                } else {
                    AppGlobals.getCoreSettings().error("(PUSH) Incoming voice from user $userString")
                    val context = AppGlobals.getAppContext()
                    // The broadcast is limited to this app's package, so only its own receivers
                    // get the start action with the username extra.
                    val intent: Intent = Intent("com.seldezo.intent.start")
                    intent.setPackage(context.packageName)
                    intent.putExtra("com.seldezo.pushUsername", userString)
                    // A failing broadcast is only logged, and no alert is shown in its place.
                    try {
                        context.sendBroadcast(intent)
                    } catch (e: Throwable) {
                        AppGlobals.getCoreSettings().error("(PUSH) Failed to start the app", e)
                    }
                }
            }
        }
    }

    /**
     * Shows an incoming text notification; [accepted] marks an accepted invitation.
     */

    private fun handleTextPush(notification: Bundle, accepted: Boolean) {
        // Checks run in order: username, push switch, text setting, then account; the first
        // failure logs and returns.
        val userString: String? = notification.getString("username")
        if (StringUtils.isEmpty(userString)) {
            AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming text voice (no name)")
            return
        }
        val config = AppGlobals.getConfig()
        val usePN = config.getEnablePush().value
        if (!usePN) {
            AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming text from user $userString (push disabled)")
            return
        }
        // Both plain texts and accepted invitations are gated by the text-message setting.
        val useTexts = config.getAllowTextMessage().value
        if (!useTexts) {
            AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming text from user $userString (texts disabled)")
            return
        }
        val accountName: String? = getAccountName(notification)
        if (accountName == null) {
            AppGlobals.getCoreSettings().error("(PUSH) Skipping incoming text from user $userString (no account)")
            return
        }
        val text: String? = notification.getString("message")
        // The accepted flag changes only the log line and the item's flagged field; the type 4096
        // and the message text are the same in both cases.
        if (accepted) {
            AppGlobals.getCoreSettings().error("(PUSH) User $userString accepted invitation")
        } else {
            AppGlobals.getCoreSettings().error("(PUSH) Incoming text from user ${userString}")
        }
        val item = NotificationItem(4096, null, parseMessageId(notification), text, AppGlobals.getNetworkFactory())
        // flagged is set after construction, so the accepted state reaches showAlert with the
        // item.
        item.flagged = accepted
        AppGlobals.getNotifier().showAlert(item, userString!!, accountName)
    }
}
