/*
 * Routes incoming notification items to one MessageNotification per account, kind (channel or
 * user) and name, kept in a concurrent map under a newline-joined key. addNotification filters
 * items against the system-notification setting, records the message with the matching account and
 * creates the per-key notification on demand. Each notification's hooks schedule and cancel work
 * on a lazily created SoundTimerManager under the same key. Every path that adds or drops map
 * entries publishes the new entry count through a BehaviorSubject. Lifecycle callbacks refresh the
 * presenter and, on start and resume, prune what the current setting no longer allows.
 */
package com.seldezo.ui.notifications

import app.events.StateEvent
import app.session.StringUtils
import com.seldezo.client.core.ActivityLifecycle
import com.seldezo.client.core.NotificationHandler
import com.seldezo.core.ContentKind
import com.seldezo.core.signin.SignInMethod
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.events.EventBus
import com.seldezo.ui.notifications.timers.SoundTimerManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.ConcurrentHashMap

class NotificationCenter(private val notificationChannel: String) : NotificationHandler,
    ActivityLifecycle {
    private var presenterInstance: SoundTimerManager? = null
    private val notificationsByKey =
        ConcurrentHashMap<String, MessageNotification>()
    /**
     * Seeded with 0 so a new subscriber immediately receives the current value. It counts map
     * entries, not items.
     */
    private val countSubject: Subject<Int> = BehaviorSubject.create<Int>().also { it.onNext(0) }

    /**
     * Built on first access, so no CallAlertDelivery exists until a hook or lifecycle callback
     * needs one.
     */
    private val presenter: SoundTimerManager
        get() {
            if (presenterInstance == null) {
                presenterInstance = CallAlertDelivery()
            }
            return presenterInstance!!
        }

    private fun addNotification(item: NotificationItem, name: String, accountId: String) {
        val client = AppGlobals.getClient() ?: return
        val context = AppGlobals.getAppContext()
        val itemType = item.type
        val author = item.author
        val currentClient = AppGlobals.getClient()
        // Type 2 items are never filtered out. For other types, the setting none blocks everything
        // and the setting users blocks items that have an author. Remaining items for the current
        // client's host account ask isNotificationAllowed, while items for other accounts pass.
        // For example, with users, an authored type 1 item is dropped, but one without an author
        // reaches the host check.
        val suppress = if (currentClient != null) {
            if (itemType != 2) {
                val filter = AppGlobals.getConfig().getSystemNotifications().value
                if (author != null && StringUtils.compareIgnoreCaseNullSafe(filter, "users") == 0 ||
                    StringUtils.compareIgnoreCaseNullSafe(filter, "none") == 0
                ) {
                    true
                } else if (StringUtils.compareIgnoreCaseNullSafe(
                        accountId,
                        currentClient.account.host
                    ) == 0
                ) {
                    !currentClient.isNotificationAllowed(name, author != null)
                } else {
                    false
                }
            } else {
                false
            }
        } else {
            true
        }
        if (suppress) {
            return
        }
        // Built on every call but only used when a new entry is created.
        val factory =
            ContactNotificationFactory(
                client.username,
                client.contactList,
                AppGlobals.getNetworkFactory(),
                AppGlobals.getConfig()
            )
        // For example, the name lobby, an authored item and the account acct1 give the key acct1,
        // channel and lobby joined by newlines.
        val key = makeKey(name, item.author != null, accountId)
        // Read only when the entry is created; later items do not change it.
        val connectChannel = item.hasLinkedSource()
        var wrapper = notificationsByKey[key]
        if (wrapper == null) {
            val isChannel = item.author != null
            val nameConflicts = SenderGroupingFilter(AppGlobals.getConfig())
            wrapper = object : MessageNotification(
                context,
                name,
                isChannel,
                connectChannel,
                accountId,
                factory,
                nameConflicts,
                notificationChannel
            ) {
                // Both hooks reach the shared presenter under this entry's map key.
                override fun onItemTypeChanged(type: Int) {
                    presenter.schedule(key, item, isChannel)
                }

                override fun onDismiss() {
                    presenter.cancel(key)
                }
            }
            notificationsByKey[key] = wrapper
            // The count is published only when a new entry appears. Adding to an existing entry
            // leaves it unchanged.
            countSubject.onNext(count)
        }
        // A zero timestamp skips recording. Copies made by showContactNotification carry 0, so
        // they are never recorded here.
        if (item.timestamp != 0L) {
            // For the current account the message is recorded directly. For another account,
            // flagged items wait for a switch, and other items are recorded on that account's
            // entry.
            if (client.account.matches(accountId)) {
                AppGlobals.getCurrentAccount()
                    ?.addMessage(name, item.author != null, item.timestamp, item.type)
            } else {
                if (item.flagged) {
                    // Open the contact once the switch to its account has completed
                    EventBus.subscribeOnce(1) { event ->
                        if (event is StateEvent) {
                            // Acts only on an account switch that landed on this item's account.
                            // The contact is then looked up by name and selected.
                            if (event.contact?.method == SignInMethod.ACCOUNT_SWITCH) {
                                if (AppGlobals.getClient()?.account?.matches(accountId) == true) {
                                    val contact =
                                        AppGlobals.getClient()?.contactList?.findByName(
                                            name,
                                            0
                                        )
                                    if (contact != null) {
                                        AppGlobals.getClient()
                                            ?.selectContactFromSource(
                                                contact,
                                                null,
                                                null,
                                                ContentKind.None
                                            )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    val dynamicAccount = client.accounts.get(accountId)
                    dynamicAccount?.recordMessage(
                        name,
                        item.author != null,
                        item.timestamp,
                        item.type
                    )
                }
            }
        }
        // The item is added last, so the entry is already in the map before its notification is
        // rebuilt.
        wrapper.addItem(item)
    }

    private fun removeByPolicy() {
        val policy = AppGlobals.getConfig().getSystemNotifications().value
        // The setting none prunes every entry, and users prunes only channel entries. Pruning
        // drops all items except type 2 ones.
        val removeAll = StringUtils.compareIgnoreCaseNullSafe(policy, "none") == 0
        val removeUsers = removeAll || StringUtils.compareIgnoreCaseNullSafe(policy, "users") == 0
        if (!removeAll && !removeUsers) {
            // Keep all notifications when this setting is off.
            return
        }
        val i = notificationsByKey.entries.iterator()
        while (i.hasNext()) {
            val item = i.next().value
            if (removeAll || (item.isChannel() && removeUsers)) {
                item.removeTransientItems()
            }
            // Entries left empty leave the map, including ones that were already empty.
            if (item.count < 1) {
                i.remove()
            }
        }
        // Published even when nothing changed.
        countSubject.onNext(count)
    }

    override val count: Int
        get() = notificationsByKey.size

    /**
     * A null account id yields the same key as an empty one. The newlines keep the account, kind
     * and name from running together.
     */
    private fun makeKey(name: String, isChannel: Boolean, accountId: String?): String {
        val sb = StringBuilder()
        sb.append(accountId ?: "")
        sb.append('\n')
        sb.append(if (isChannel) "channel" else "user")
        sb.append('\n').append(name)
        return sb.toString()
    }

    fun removeItem(item: NotificationItem, contactName: String, accountId: String) {
        // Items without an id cannot be matched and are ignored. The kind comes from whether the
        // item has an author.
        val id = item.id ?: return
        val key = makeKey(contactName, item.author != null, accountId)
        val wrapper = notificationsByKey[key] ?: return
        wrapper.removeItem(id)
        // The entry leaves the map only once its last item is gone. Removing that item has already
        // hidden the notification and cancelled its presenter entry through onDismiss.
        if (wrapper.count < 1) {
            notificationsByKey.remove(key)
            countSubject.onNext(count)
        }
    }

    override fun showAlert(item: NotificationItem, contactName: String?, accountId: String?) {
        // A missing contact name drops the item, and a missing account becomes the empty account.
        addNotification(item, contactName ?: return, accountId ?: "")
    }

    /**
     * Behaves exactly like showAlert.
     */
    override fun showNotification(item: NotificationItem, contactName: String?, accountId: String?) =
        showAlert(item, contactName, accountId)

    /**
     * Clears the whole notification for that contact; a null name or account becomes an empty
     * string.
     */
    override fun showChannelAlert(contactName: String?, channel: Boolean, accountId: String?) =
        removeNotification(contactName ?: "", channel, accountId ?: "")

    fun removeNotification(contactName: String, fromChannel: Boolean, accountId: String) {
        val key = makeKey(contactName, fromChannel, accountId)
        val wrapper =
            notificationsByKey[key]
        // An unknown key is only logged, with its newlines shown as spaces.
        if (wrapper == null) {
            AppGlobals.getCoreSettings()
                .logWarning(
                    "(NOTIFICATION) No notification found for $contactName with id ${
                        key.replace('\n', ' ')
                    }"
                )
            return
        }
        // clear hides the notification before the entry is dropped and the new count is published.
        wrapper.clear()
        notificationsByKey.remove(key)
        countSubject.onNext(count)
    }

    override fun showContactNotification(item: NotificationItem, name: String?) {
        if (name.isNullOrEmpty()) {
            return
        }
        val client = AppGlobals.getClient() ?: return
        // Only a current account that explicitly declines suppresses the item. With no current
        // account, the item goes through.
        if (item.timestamp != 0L && AppGlobals.getCurrentAccount()?.shouldNotifyMessage(
                name,
                item.author != null,
                item.timestamp,
                item.type
            ) == false
        ) {
            return
        }
        // The copy's zero timestamp keeps addNotification from recording the message again. The
        // message field is copied separately.
        val copy =
            NotificationItem(
                item.type,
                item.author,
                0L,
                item.text,
                AppGlobals.getNetworkFactory(),
                item.id
            )
        copy.message = item.message
        // Filed under the current client's host, or under the empty account when there is none.
        addNotification(copy, name, client.account.host ?: "")
    }

    override fun reset() {
        // Each notification is cleared before the map is emptied, so none stays visible.
        val i = notificationsByKey.entries.iterator()
        while (i.hasNext()) {
            i.next().value.clear()
        }
        notificationsByKey.clear()
        countSubject.onNext(0)
    }

    fun refreshNotifications() {
        // Rebuilds each notification in place without changing the map or the count.
        for (entry in notificationsByKey.entries) {
            entry.value.refreshNotification()
        }
    }

    override fun countChanges(): Observable<Int> {
        return countSubject
    }

    override fun clearNotifications(accountId: String?) {
        val i = notificationsByKey.entries.iterator()
        while (i.hasNext()) {
            val item = i.next().value
            // Account ids are compared ignoring case.
            if (StringUtils.compareIgnoreCaseNullSafe(accountId, item.getAccountId()) == 0) {
                item.clear()
                i.remove()
            }
        }
        countSubject.onNext(count)
    }

    override fun onStart() {
        removeByPolicy()
    }

    override fun onPause() {
        // Pausing, stopping and resuming refresh the presenter. Starting and resuming also prune
        // by the current setting.
        presenter.refresh()
    }

    override fun onStop() {
        presenter.refresh()
    }

    override fun onResume() {
        presenter.refresh()
        removeByPolicy()
    }
}
