/*
 * Collects the pending items for one user or channel on one account and shows them as a single
 * system notification through one reused BaseNotification builder. Every change to the item queue
 * (adding, removing, pruning or clearing) ends in updateNotification. When the queue is empty, it
 * hides the notification and fires onDismiss. Otherwise it rebuilds the ticker, icon, count, lines
 * and the tap and delete intents, then shows the notification again. The avatar is loaded by a
 * ProfileImageLoader whose callback re-enters updateNotification with the finished image.
 * Subclasses decide what onItemTypeChanged and onDismiss do.
 */
package com.seldezo.ui.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.RemoteException
import contact.Contact as ContactEntry
import app.contacts.avatar.ContactImageListener
import app.roster.Contact
import app.session.StringUtils
import com.lanrinex.pocid.R
import com.seldezo.client.core.ClientState
import com.seldezo.core.cache.IconNode
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.ImageUtils
import com.seldezo.ui.ProfileImageLoader
import com.seldezo.ui.ListViews
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.SeldezoClientHelper
import java.util.concurrent.ConcurrentLinkedQueue

abstract class MessageNotification(
    private val context: Context,
    private val username: String,
    private val isChannel: Boolean,
    private val connectChannel: Boolean,
    private val accountId: String,
    private val itemDisplayNames: ContactNotificationFactory,
    private val nameConflicts: SenderGroupingFilter,
    notificationChannel: String
) {
    private val builder: BaseNotification =
        BaseNotification.create(context, 0, notificationChannel)
    /**
     * Items stay in arrival order. That order sets the notification lines, and the first item
     * carrying a message decides which name is displayed.
     */
    internal val items = ConcurrentLinkedQueue<NotificationItem>()
    /**
     * Used as the notification time. It is set to now on each add and reset to 0 whenever items
     * are pruned or the queue empties.
     */
    private var lastEventTime: Long = 0
    /**
     * Set by the first type 2 item and reset only when the queue empties, so it outlasts the item
     * that set it.
     */
    private var alerting = false
    /**
     * Follows the flagged value of the most recently added item only. It selects the generic icon
     * and decides whether a tap opens the history screen.
     */
    private var messageMode = false
    /**
     * Created lazily in updateNotification while auto login is on. It is released when auto login
     * is off or the queue empties.
     */
    private var iconLoader: ProfileImageLoader? = null

    fun addItem(item: NotificationItem) {
        lastEventTime = System.currentTimeMillis()
        items.add(item)
        messageMode = item.flagged
        // Type 2 items always fire the hook. Other types fire it only when the contact resolves
        // and is not muted, so an unresolved contact stays silent.
        if (item.type == 2) {
            alerting = true
            onItemTypeChanged(item.type)
        } else {
            val contact = contact
            if (contact != null && !contact.isMuted) {
                onItemTypeChanged(item.type)
            }
        }
        // A null image makes updateNotification recompute the avatar.
        this.updateNotification(null)
    }

    fun clear() {
        // onDismiss runs before the queue is emptied. updateNotification then finds no items and
        // hides the notification.
        onDismiss()
        items.clear()
        lastEventTime = 0
        updateNotification(null)
    }

    abstract fun onItemTypeChanged(type: Int)

    abstract fun onDismiss()

    fun removeTransientItems() {
        val i = items.iterator()
        var any = false
        while (i.hasNext()) {
            // Only type 2 items survive. For example, a queue holding a type 1 and a type 2 item
            // keeps just the type 2 one.
            if (i.next().type != 2) {
                i.remove()
                any = true
            }
        }
        // If nothing was removed, the notification and its time are left untouched.
        if (!any) {
            return
        }
        lastEventTime = 0
        updateNotification(null)
    }

    fun getAccountId(): String {
        return accountId
    }

    fun isChannel(): Boolean {
        return isChannel
    }

    /**
     * Resolved again on every read. For the client's current account, the live contact list is
     * searched by name for channels and by user otherwise. For any other account, that account's
     * entry is added to the contact list and the result is returned. Null when there is no client
     * or no match.
     */
    val contact: Contact?
        get() {
            val contacts = AppGlobals.getClient()?.contactList ?: return null
            if (SeldezoClientHelper.getClient().account.matches(accountId)) {
                return if (isChannel) {
                    contacts.findContactByName(username)
                } else {
                    contacts.findUser(username)
                }
            }
            val accounts = AppGlobals.getClient()?.accounts
            val entry = accounts?.get(accountId)?.getContact(username, isChannel)
            return entry?.let { contacts.addContact(it) }
        }

    val count: Int
        get() = items.size

    /**
     * Returns the live queue itself, so any change a caller makes affects this notification
     * directly.
     */
    fun getItems(): ConcurrentLinkedQueue<NotificationItem> {
        return items
    }

    fun removeItem(id: String) {
        // An empty id matches nothing and is ignored.
        if (id.isEmpty()) {
            return
        }
        val i = items.iterator()
        while (i.hasNext()) {
            val item = i.next()
            // Every item with this id is removed, and the notification is rebuilt once per match.
            if (item.id == id) {
                i.remove()
                this.updateNotification(null)
            }
        }
    }

    fun refreshNotification() {
        updateNotification(null)
    }

    private fun updateNotification(image: IconNode?) {
        var image = image
        val count = this.count
        // For an empty queue: reset the state, hide the notification, release the avatar loader
        // and let the subclass react through onDismiss.
        if (count < 1) {
            AppGlobals.getCoreSettings().logWarning(
                "(NOTIFICATION) No items remain for " +
                        contact?.name +
                        ", removing notification"
            )
            lastEventTime = 0
            alerting = false
            items.clear()
            builder.hide()
            if (iconLoader != null) {
                iconLoader?.release()
                iconLoader = null
            }
            onDismiss()
            return
        }
        image?.parent
        val contact = contact
        // When grouping applies, any supplied image is discarded and a name-based image is used
        // instead.
        val stack = nameConflicts.shouldGroup(this)
        // Without a supplied image, or when grouped, the image is recomputed from the contact.
        // With no contact it stays null.
        if (image == null || stack) {
            image = null
            if (contact != null) {
                val autoLogin = AppGlobals.getClient()?.isAutoLogin() == true
                // The loader's callback calls back into this method with the finished image. On
                // that pass the image is used as is, unless grouping applies.
                if (autoLogin && iconLoader == null) {
                    iconLoader = ProfileImageLoader()
                    iconLoader
                        ?.prepare(
                            object : ContactImageListener {
                                override fun onImageReady(image: IconNode, contact: ContactEntry) {
                                    updateNotification(image)
                                }
                            },
                            ListViews.getDimensionPixelSize(R.dimen.notification_icon_size)
                        )
                } else if (!autoLogin) {
                    iconLoader?.release()
                    iconLoader = null
                }
                val loader = iconLoader
                image =
                    if (loader != null) {
                        if (stack) {
                            ProfileImageLoader.loadImageByName(contact.name, contact.type, true)
                        } else {
                            loader.createImage(
                                contact,
                                true,
                                !builder.isBasic,
                                0.0f,
                                0.0f
                            )
                        }
                    } else {
                        null
                    }
            }
        }
        // The first item with a message drives name resolution. The username is the fallback when
        // nothing resolves.
        val firstMessage = items.firstOrNull { it.message != null }
        val messageName =
            itemDisplayNames.resolveName(username, firstMessage?.message, stack)?.id
                ?: username
        // The %name% placeholder in the localized template is replaced by the resolved name.
        val text = StringUtils
            .replaceAll(AppGlobals.getNetworkFactory().getString("x_sent_you_a_message"), "%name%", messageName)
        builder.ticker = text
        // A single item shows no number. For example, three items show 3.
        builder.number = if (this.count < 2) 0 else this.count
        // Flagged mode uses the generic icon. Otherwise the alert icon is used once any type 2
        // item has arrived, and the text icon if not.
        if (messageMode) {
            builder.smallIcon = R.drawable.ic_notification
        } else {
            builder.smallIcon = if (alerting) R.drawable.ic_alert else R.drawable.ic_text
        }
        builder.color = SeldezoBaseApplication.getInstance().resources
            .getColor(R.color.ic_orange_light)
        builder.lightsOn = 2000
        builder.lightsArgb = 500
        builder.`when` = lastEventTime
        var lines: ArrayList<CharSequence>? = null
        // Builds one display line per item, in queue order. lines stays null if the queue is empty
        // by then.
        synchronized(items) {
            for (item in items) {
                val list = lines ?: ArrayList<CharSequence>().also { lines = it }
                list.add(
                    item.getDisplayText(
                        this.contact?.name,
                        this.contact?.isChannel() ?: false,
                        itemDisplayNames,
                        stack
                    )
                )
            }
        }
        builder.title = lines
        // A tap broadcasts to NotificationIconReceiver with the name, kind and account needed to
        // find the contact again. openHistoryScreen is the inverse of messageMode.
        val intent = Intent(context, NotificationIconReceiver::class.java)
        intent.putExtra("com.seldezo.fromNotification", true)
        intent.putExtra("com.seldezo.name", username)
        intent.putExtra("com.seldezo.channel", isChannel)
        intent.putExtra("com.seldezo.accountId", accountId)
        intent.putExtra("com.seldezo.connectChannel", connectChannel)
        intent.putExtra("com.seldezo.openHistoryScreen", !messageMode)
        val contentIntent = try {
            // Each pending intent takes a fresh request code so it does not replace one issued
            // earlier. FLAG_ONE_SHOT lets it fire only once.
            PendingIntent.getBroadcast(
                context,
                ClientState.getInstance().nextRequestCode(),
                intent,
                PendingIntent.FLAG_ONE_SHOT
            )
        } catch (ignored: RemoteException) {
            null
        }
        builder.setContentIntent2(contentIntent)
        // Add intent for when this notification is dismissed.
        val deleteIntent = Intent(context, NotificationIconReceiver::class.java)
        deleteIntent.putExtra("com.seldezo.fromNotification", true)
        deleteIntent.putExtra("com.seldezo.name", username)
        deleteIntent.putExtra("com.seldezo.channel", isChannel)
        deleteIntent.putExtra("com.seldezo.accountId", accountId)
        // A dismissal carries the clear flag and the contact id instead of the screen flags used
        // by the tap intent.
        deleteIntent.putExtra("com.seldezo.clear", true)
        deleteIntent.putExtra(
            "com.seldezo.id",
            contact?.id
        )
        val dismissIntent = try {
            PendingIntent.getBroadcast(
                context,
                ClientState.getInstance().nextRequestCode(),
                deleteIntent,
                PendingIntent.FLAG_ONE_SHOT
            )
        } catch (ignored: RemoteException) {
            null
        }
        builder.setDeleteIntent2(dismissIntent)
        builder.titleText = messageName
        val account = SeldezoClientHelper.getClient().accounts.get(accountId)
        // The account's username becomes the summary text. It is null when no account is stored
        // under accountId.
        builder.summaryText = if (account != null) ImageUtils.emptyToNull(account.username) else null
        builder.setImage(image)
        builder.show()
        image?.firstChild
    }
}
