/*
 * Loads address book contacts on a background task, keeps full and recent lists plus their
 * filtered copies, and reports them to a weakly held UpdateListener. startImport fills
 * recentUsers, starts the load and schedules a five-second fallback that shows loadRecentUsers
 * results if no users have arrived yet. onSearchTextChanged rebuilds the filtered lists on another
 * task. Results are applied on the UI thread only when the task that produced them is still the
 * current one, so cancelImport or a newer call discards them. createInviteCallback turns
 * invitation results into a link, sends the invitations and updates the contact.
 */
package com.seldezo.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.seldezo.client.core.InvitationSender
import com.seldezo.client.core.analytics.AnalyticsEvent
import com.seldezo.platform.App
import com.seldezo.platform.ArrayStringList
import com.seldezo.platform.StringUtils
import com.seldezo.platform.TimerManager
import com.seldezo.platform.environment.AppEnvironment
import app.invite.InviteLinks
import app.ptt.addressbook.Contact
import app.contacts.avatar.ContactRecord
import app.device.BackgroundTask
import app.session.ObjectArrayList
import java.lang.ref.WeakReference

/**
 * Contact picker allows to select a user from the address book and invite it.
 * It contains general logic and helpers to load address book contents.
 */
abstract class AddressBookContactPicker: ActionBarController.SearchHost {

    /**
     * Guards users, which both the import result and the fallback runnable may replace.
     */
    private val lock = Any()
    /**
     * Held weakly so the picker does not keep the listener alive; once it is collected, every
     * notification is skipped.
     */
    var listenerRef = WeakReference<UpdateListener>(null)
    private val handler = Handler(Looper.getMainLooper())
    private var importTask: BackgroundTask? = null
    /**
     * Fallback posted by startImport; it is removed when the import finishes or is cancelled.
     */
    private var importRunnable: Runnable? = null
    var filterText: String? = null
        private set
    private var filterTask: BackgroundTask? = null
    /**
     * When true, startImport seeds recentUsers from the client's pending queue snapshot.
     */
    private var useCache = false

    /**
     * users and recentUsers hold the loaded contacts; the filtered pair below is what listeners
     * receive.
     */
    private var users: ObjectArrayList = ArrayStringList()
    private var recentUsers: ObjectArrayList = ArrayStringList()
    private var filteredUsers: ObjectArrayList = ArrayStringList()
    private var filteredRecentUsers: ObjectArrayList = ArrayStringList()

    /**
     * Reports loading while the import task runs, otherwise the current filtered lists.
     */
    fun notifyListener() {
        if (importTask?.isRunning == true) {
            listenerRef.get()?.onLoadingStarted()
        } else {
            listenerRef.get()?.onUsersUpdated(filteredUsers, filteredRecentUsers)
        }
    }

    protected abstract fun loadUsers(): ObjectArrayList

    protected abstract fun loadRecentUsers(): ObjectArrayList

    /**
     * Unhides the contact and lets the listener redraw it; used after an invite succeeds or fails.
     */
    fun resetInviteState(contact: Contact, updateListener: UpdateListener) {
        contact.isHidden = false
        updateListener.onContactUpdated()
    }

    abstract fun invite(activity: Activity, contact: Contact, updateListener: UpdateListener)

    fun clearFilterText(s: String?) {
        filterText = null
    }

    fun setUseCache(value: Boolean) {
        useCache = value
    }

    /**
     * Hint to show in the search text box.
     */
    override fun getHint(): String? {
        return App.getNetworkFactory().getString("search_in_users")
    }

    /**
     * Maximum length of the search text.
     */
    override fun getMaxLength(): Int {
        return 40
    }

    /**
     * User changed the content of the text box. Filter existing users accordingly.
     */
    override fun onSearchTextChanged(text: String?) {
        filterText = text
        // Stops the previous filter; its result would also be dropped by the identity check below.
        filterTask?.stop()
        filterTask = object : BackgroundTask("filter users") {
            override fun doWork() {
                // A null text becomes empty, which every name contains, so all contacts pass.
                val lowerCaseText = text?.lowercase() ?: ""
                val filteredUsers2 = filterContacts(users, lowerCaseText)
                val filteredRecentUsers2 = filterContacts(recentUsers, lowerCaseText)
                val z = SeldezoBaseApplication.getInstance()
                z.runOnUiThread(Runnable {
                    // Only the latest filter task may publish its lists.
                    if (this == filterTask) {
                        filteredUsers = filteredUsers2
                        filteredRecentUsers = filteredRecentUsers2
                        listenerRef.get()?.onUsersUpdated(filteredUsers2, filteredRecentUsers2)
                    }
                })
            }
        }.also { it.start() }
    }

    open fun cancelImport() {
        importTask?.interrupt()
        importTask = null
        importRunnable?.also { handler.removeCallbacks(it) }
        // Clearing the reference makes any running filter fail its identity check and drop its
        // result.
        filterTask = null
    }

    fun createInviteCallback(
        activity: Activity,
        contact: Contact,
        updateListener: UpdateListener,
        inviteType: InviteLinks.InviteType,
        command: ContactRecord?
    ): InvitationSender {
        // The activity is held weakly for the asynchronous link and failure callbacks.
        val ref = WeakReference<Activity>(activity)
        return object : InvitationSender() {
            override fun onInvitationsReady(requestId: String?, emails: ObjectArrayList?, phones: ObjectArrayList?) {
                // The API key is looked up by resource name in the activity's package.
                val invites = InviteLinks(AppEnvironment(activity.packageName), activity.getString(activity.resources.getIdentifier("google_api_key", "string", activity.packageName)))
                invites.createInviteLink(requestId, inviteType, object : InviteLinks.LinkCallback {
                    override fun onLink(url: String?) {
                        ref.get()?.runOnUiThread {
                            // Re-checks the activity inside the runnable because it may be gone by
                            // the time it runs.
                            val act = ref.get() ?: return@runOnUiThread
                            if (!StringUtils.isEmpty(requestId)) {
                                // Counts every recipient, e.g. 2 emails and 3 phones report 5
                                // invites sent.
                                val count = (emails?.size ?: 0) + (phones?.size ?: 0)
                                App.getClient()?.also { client ->
                                    client.runWhenReady {
                                        client.notifyInvitesSent(requestId, count)
                                    }
                                }
                            }
                            Clickify.sendInvitations(act, url, emails, phones, AnalyticsEvent.ChannelSource.ADDRESS_BOOK)
                            // Marks the contact as invited before resetInviteState unhides it and
                            // notifies the listener.
                            contact.isFlagged = true
                            resetInviteState(contact, updateListener)
                        }
                    }
                }, command)
            }

            override fun onInvitationFailed() {
                ref.get()?.runOnUiThread {
                    val service = App.getNetworkFactory()
                    // On failure the contact is only unhidden, not flagged.
                    Svc.showToast(service.getString("invite_friends_invitation_service_error"), null)
                    contact.isHidden = false
                    updateListener.onContactUpdated()
                }
            }
        }
    }

    fun isImporting(): Boolean {
        return importTask?.isRunning == true
    }

    fun startImport() {
        val client = App.getClient()
        val snapshot = client?.pendingQueue?.copySnapshot()
        // Without the cache or a client, the recent list starts empty.
        recentUsers = if (useCache && snapshot != null) {
            snapshot
        } else {
            ArrayStringList()
        }
        listenerRef.get()?.onLoadingStarted()
        val importTaskInstance = object : BackgroundTask("address book") {
            override fun doWork() {
                try {
                    val loadUsersResult: ObjectArrayList = loadUsers()
                    val z = SeldezoBaseApplication.getInstance()

                    z.runOnUiThread(Runnable {

                        synchronized(lock) {

                            val task = importTask
                            // Applies the result only if this task is still current, so a
                            // cancelled or superseded import cannot overwrite newer state.
                            if (this === task) {

                                users = loadUsersResult

                                // Appends into the existing filtered lists rather than replacing
                                // them.
                                filteredUsers.appendAll(users)
                                filteredRecentUsers.appendAll(recentUsers)

                                listenerRef.get()?.onUsersUpdated(filteredUsers, filteredRecentUsers)
                                listenerRef.get()?.onLoadingFinished()

                                App.getClient()?.also { client ->
                                    client.runWhenReady {
                                        client.syncAddressBookKnownNames()
                                    }
                                }

                                // The full list has arrived, so the fallback is no longer needed.
                                importRunnable?.also { handler.removeCallbacks(it) }
                            }

                        }

                    })

                    TimerManager.getInstance().setUserName("import users")
                } catch (ignore: InterruptedException) {
                    // Do nothing
                }
            }
        }
        // Shows the quickly loaded list if the import hasn't delivered any users in time
        val importRunnable = Runnable {
            // Runs on the main thread after five seconds; loadRecentUsers is called even when its
            // result is then unused.
            val usersTemp = loadRecentUsers()
            synchronized(lock) {
                // Fills in only when the import has delivered nothing yet, and reports loading
                // finished although the import may still complete later.
                if (users.isEmpty()) {
                    this.users = usersTemp
                    listenerRef.get()?.onUsersUpdated(usersTemp, recentUsers)
                    listenerRef.get()?.onLoadingFinished()
                    return@Runnable
                }
            }
        }
        // Fields are set before start, so the UI-thread identity check recognises this task.
        importTask = importTaskInstance
        this.importRunnable = importRunnable
        TimerManager.getInstance().setStatus("import users")
        importTaskInstance.start()
        handler.postDelayed(importRunnable, 5000L)
    }

    fun reload() {
        // Cancelling first makes the old task's result fail the identity check before the lists
        // are cleared.
        cancelImport()
        users = ArrayStringList()
        recentUsers = ArrayStringList()
        startImport()
    }

    /**
     * Matches when the normalized name contains text; otherwise, for contacts with entries, the
     * first entry name; without entries, the digits of the key or, if there is no key, any number.
     * Example: text "55" with key "+1 555-0100" matches because "15550100" contains "55".
     */
    private fun filterContacts(all: ObjectArrayList?, text: String): ObjectArrayList {
        val result = ArrayStringList()
        if (all != null) {
            for (i in 0 until all.size) {
                val contact = all[i] as Contact
                var name = contact.getName()
                if (name == null) {
                    name = ""
                }
                name = StringUtils.toLowerCaseNormalized(name)
                if (name.contains(text)) {
                    result.add(contact)
                } else {
                    if (contact.hasEntries()) {
                        val first = contact.firstEntryName
                        if (first.lowercase().contains(text)) {
                            result.add(contact)
                        }
                    }
                    // check phone numbers and email addresses
                    if (!contact.hasEntries()) {
                        // Text without digits skips the key check, e.g. "anna" gives an empty
                        // digit string.
                        val textDigits = app.session.StringUtils.digitsOnly(text)
                        var found = false
                        val key = contact.getKey()
                        if (textDigits.isNotEmpty() && key != null) {
                            var numbers = app.session.StringUtils.digitsOnly(key)
                            if (numbers.contains(textDigits)) {
                                result.add(contact)
                                found = true
                            }
                        }
                        // Numbers are searched only for contacts without a key, so each contact is
                        // added at most once.
                        if (!found && key == null) {
                            val list = contact.numbers
                            if (list != null) {
                                for (j in 0 until list.size) {
                                    val number = list.get(j) as String
                                    // Stops at the first matching number.
                                    if (number.lowercase().contains(text)) {
                                        result.add(contact)
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Receives loading state, list updates and single-contact changes from the picker.
     */
    interface UpdateListener {
        fun onLoadingStarted()
        fun onUsersUpdated(users: ObjectArrayList, recentUsers: ObjectArrayList)
        fun onContactUpdated()
        fun onLoadingFinished()
    }
}
