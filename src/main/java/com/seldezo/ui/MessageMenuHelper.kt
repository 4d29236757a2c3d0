/*
 * Builds and runs the context menu for one history message. getItemCount rebuilds a list of menu
 * ids from the message type, the controller's contact and history state, and the hidden actions.
 * isItemEnabled and bindItem read that list by position, and onItemSelected passes the chosen id
 * to the controller. The rate row carries thumb buttons wired to RateVoteClickListener.
 * onCancelled registers an event listener that calls refreshItems on matching events, and
 * onDismissed removes it and releases the dialog.
 */
package com.seldezo.ui

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.events.Event
import app.history.AbstractItem
import app.history.AudioMessage
import app.history.ContactItem
import app.history.ImageMessage
import app.history.MessageItem
import app.history.VideoMessage
import app.roster.ChannelWithSettings
import app.text2.Strings
import com.lanrinex.pocid.R
import com.seldezo.client.core.incoming.MessageAction
import com.seldezo.client.core.packet.HistoryUpdateEvent
import com.seldezo.client.core.packet.StatusFilter
import com.seldezo.core.cache.IconFactory
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.ImageUtils

/**
 * Message item menu.
 */
class MessageMenuHelper internal constructor(
    internal val items: ArrayList<Int>,
    internal val owner: DetailsHistoryController,
    internal val message2: MessageItem,
    internal val hiddenMenuItems: List<MessageAction>,
    internal val loader: Strings
) : ContextMenu(true, true) {

    /**
     * Event listener set by onCancelled and cleared by onDismissed; it is null while none is
     * registered.
     */
    private var listener: ItemActions? = null

    /**
     * Positions index the ids built by the last getItemCount, so that call must come first.
     * Out-of-range positions and ids with no case here, such as the rate row, do nothing. All
     * three copy ids go to the same copyItem call.
     */
    override fun onItemSelected(view: View, position: Int) {
        if (position >= 0 && position < items.size) {
            when (items[position]) {
                R.id.menu_copy_location -> owner.copyItem(message2)
                R.id.menu_copy_message -> owner.copyItem(message2)
                R.id.menu_copy_text_message -> owner.copyItem(message2)
                R.id.menu_delete_all_messages -> owner.confirmDeleteHistory()
                R.id.menu_delete_message -> owner.deleteItem(message2)
                R.id.menu_open_location -> owner.openLocation(message2)
                R.id.menu_share_message -> owner.shareItem(message2)
            }
        }
    }

    override fun getItemCount(): Int {
        // The list is rebuilt on every call, so it follows the current contact, session and
        // history state. With no contact the menu is empty and 0 is returned.
        items.clear()
        val channel = owner.contact
        if (channel != null) {
            // Rate and share rows are offered only when the history is writable.
            if (!owner.history.isReadOnly) {
                if (message2 is AbstractItem) {
                    if ((message2 as AbstractItem).canRate()) {
                        // Rating needs a contact that is online and supports voice, as well as a
                        // message that can be rated.
                        if ((channel.isStatusOnline) && (channel.isVoiceSupported)) {
                            items.add(R.id.menu_rate_message)
                        }
                    }
                    if ((message2 as AbstractItem).isOpen()) {
                        if (!hiddenMenuItems.contains(MessageAction.SHARE)) {
                            items.add(R.id.menu_share_message)
                        }
                    }
                }
                else if (message2 is ImageMessage) {
                    if ((message2 as ImageMessage).canRate()) {
                        if ((channel.isStatusOnline) && (channel.isVoiceSupported)) {
                            items.add(R.id.menu_rate_message)
                        }
                    }
                }
                else {
                    if (message2 is AudioMessage) {
                        if ((message2 as AudioMessage).canRate()) {
                            if ((channel.isStatusOnline) && (channel.isVoiceSupported)) {
                                items.add(R.id.menu_rate_message)
                            }
                        }
                    }
                }
            }
            // Copy rows need a non-empty display name, and COPY in hiddenMenuItems suppresses
            // them. A ContactItem gives copy message, a VideoMessage gives copy location, and an
            // AudioMessage gives copy text message.
            if (message2 is ContactItem) {
                if (!ImageUtils.isEmpty(message2.displayName)) {
                    if (!hiddenMenuItems.contains(MessageAction.COPY)) {
                        items.add(R.id.menu_copy_message)
                    }
                }
            }
            else if (message2 is VideoMessage) {
                // Open location is added for every VideoMessage, whatever its display name or the
                // hidden actions.
                items.add(R.id.menu_open_location)
                if (!ImageUtils.isEmpty(message2.displayName)) {
                    if (!hiddenMenuItems.contains(MessageAction.COPY)) {
                        items.add(R.id.menu_copy_location)
                    }
                }
            }
            else if (message2 is AudioMessage) {
                // Add "Copy text message" menu item only if the message has non-empty display name.
                if (!ImageUtils.isEmpty(message2.displayName)) {
                    if (!hiddenMenuItems.contains(MessageAction.COPY)) {
                        items.add(R.id.menu_copy_text_message)
                    }
                }
            }
            // The two delete rows are added together, or neither is when the disabled flag is set
            // or DELETE is hidden. Example: writable history, an online voice contact, and an
            // open, ratable AbstractItem of none of the three types above, with nothing hidden,
            // gives rate, share, delete and delete all, for a count of 4.
            if (!owner.history.historyState.disabledFlag.value) {
                if (!hiddenMenuItems.contains(MessageAction.DELETE)) {
                    items.add(R.id.menu_delete_message)
                    items.add(R.id.menu_delete_all_messages)
                }
            }
        }
        return items.size
    }

    /**
     * Only the rate and share rows depend on state, and they are enabled while the history session
     * is active. Every other row, and any out-of-range position, is enabled.
     */
    override fun isItemEnabled(position: Int): Boolean {
        if (position >= 0 && position < items.size) {
            when (items[position]) {
                R.id.menu_rate_message -> {
                    return owner.history.isSessionActive()
                }
                R.id.menu_share_message -> {
                    return owner.history.isSessionActive()
                }
            }
        }
        return true
    }

    /**
     * Fills one row; item must be non-null. button1 is thumbs up and button2 thumbs down. Both
     * appear only on the rate row of a voice-capable ChannelWithSettings, and every other row hides them with
     * their dividers.
     */
    override fun bindItem(item: View?, position: Int) {
        val icon = item!!.findViewById<ImageView>(R.id.info_icon)
        val title = item.findViewById<TextView>(R.id.name_text)
        val details = item.findViewById<TextView>(R.id.info_text)
        val divider1 = item.findViewById<View>(R.id.separator1)
        val divider2 = item.findViewById<View>(R.id.separator2)
        val button1 = item.findViewById<ImageButton>(R.id.button1)
        val button2 = item.findViewById<ImageButton>(R.id.button2)
        // Every row starts with no title, details, buttons or styles. Each case below fills in
        // only what its row needs, and the shared code after the when hides anything still left
        // null.
        var titleText: String? = null
        var detailsText: CharSequence? = null
        var yes1Icon: String? = null
        var no1Icon: String? = null
        var yes2Icon: String? = null
        var no2Icon: String? = null
        var rateAvailable = false
        var enable1 = false
        var enable2 = false
        // The row icon is also enabled when rateAvailable is set below, so it is enabled if either
        // flag is true.
        val enabled = isItemEnabled(position)
        var yes2Style = IconStyle.DEFAULT
        var no2Style = IconStyle.DEFAULT
        var yes1Listener: RateVoteClickListener? = null
        var no1Listener: RateVoteClickListener? = null
        if ((position >= 0) and (position < items.size)) {
            when (items[position]) {
                R.id.menu_copy_location -> {
                    titleText = loader.getString("menu_copy_location")
                    yes2Icon = "ic_copy"
                }
                R.id.menu_copy_message -> {
                    titleText = loader.getString("menu_copy_message")
                    yes2Icon = "ic_copy"
                }
                R.id.menu_copy_text_message -> {
                    titleText = loader.getString("menu_copy_text_message")
                    yes2Icon = "ic_copy"
                }
                R.id.menu_delete_message -> {
                    titleText = loader.getString("menu_delete_message")
                    yes2Icon = "ic_delete"
                }
                R.id.menu_delete_all_messages -> {
                    titleText = loader.getString("menu_delete_all_messages")
                    yes2Icon = "ic_delete_all"
                }
                R.id.menu_rate_message -> {
                    titleText = loader.getString("menu_rate_message")
                    rateAvailable = owner.history.isSessionActive()
                    yes2Icon = "ic_rate_message"
                    val channel = owner.contact
                    if (channel != null) {
                        // Without a voice-capable ChannelWithSettings, the rate row shows only its title and
                        // icon.
                        if ((channel is ChannelWithSettings) && channel.isVoiceSupported) {
                            var upvote = 0
                            var vote = 0
                            // upvote stays 0 and no vote count text is shown unless the session is
                            // active.
                            val sessionActive = owner.history.isSessionActive()
                            if (sessionActive) {
                                upvote = (channel as ChannelWithSettings?)!!.lastSeq
                                detailsText = ContactActionsMenu.getVoteCountText(channel)
                            }
                            vote = message2.vote
                            // Both buttons share one condition: an active session plus either a
                            // cast vote or a positive lastSeq. Example: vote 0 and lastSeq 5 with
                            // an active session enables both, while an inactive session disables
                            // both whatever the vote.
                            enable2 = sessionActive and ((vote != 0) or (upvote > 0))
                            enable1 = sessionActive and ((vote != 0) or (upvote > 0))
                            // A vote of 1 or more colours thumb up green, and a vote of -1 or less
                            // colours thumb down red. A vote of 0 leaves both default, so at most
                            // one button is ever coloured.
                            if (vote < 1) {
                                yes2Style = IconStyle.DEFAULT
                            }
                            else {
                                yes2Style = IconStyle.GREEN
                            }
                            if (vote > -1) {
                                no2Style = IconStyle.DEFAULT
                            }
                            else {
                                no2Style = IconStyle.RED
                            }
                            // Kind 0 casts a thumbs up and kind 1 a thumbs down. A disabled button
                            // receives a null listener, so a reused row keeps no earlier handler.
                            if (enable2) {
                                yes1Listener = RateVoteClickListener(0, owner, message2, this)
                            }
                            if (enable1) {
                                no1Listener = RateVoteClickListener(1, owner, message2, this)
                            }
                            yes1Icon = "ic_thumb_up"
                            no1Icon = "ic_thumb_down"
                            yes2Icon = "ic_rate_message"
                        }
                    }
                }
                R.id.menu_open_location -> {
                    titleText = loader.getString("menu_open_location")
                    yes2Icon = "ic_location"
                }
                R.id.menu_share_message -> {
                    titleText = loader.getString("menu_share_message")
                    yes2Icon = "ic_share"
                }
            }
        }

        title.text = titleText
        details.text = detailsText
        // Details show only on the rate row of a voice-capable channel while the session is
        // active; every other row leaves them empty and hidden.
        details.visibility = if (ImageUtils.isEmpty(detailsText)) View.GONE else View.VISIBLE
        icon.visibility = if (yes2Icon != null) View.VISIBLE else View.GONE
        IconFactory.setIcon(icon, yes2Icon, IconStyle.DEFAULT, 0)
        icon.isEnabled = enabled or rateAvailable

        button1.visibility = if (yes1Icon != null) View.VISIBLE else View.GONE
        divider1.visibility = if (yes1Icon != null) View.VISIBLE else View.GONE
        // Thumb up takes enable2 and yes2Style, and thumb down below takes enable1 and no2Style.
        // The two enable flags are computed the same way.
        button1.isEnabled = enable2
        IconFactory.setIcon(button1, yes1Icon, yes2Style, 0)
        button1.setOnClickListener(yes1Listener)
        button1.isClickable = enable2

        button2.visibility = if (no1Icon != null) View.VISIBLE else View.GONE
        divider2.visibility = if (no1Icon != null) View.VISIBLE else View.GONE
        button2.isEnabled = enable1
        IconFactory.setIcon(button2, no1Icon, no2Style, 0)
        button2.setOnClickListener(no1Listener)
        button2.isClickable = enable1

        item.isEnabled = enabled
    }

    /**
     * Releases the menu's dialog and unregisters the event listener so that it stops refreshing a
     * closed menu.
     */
    override fun onDismissed() {
        owner.dismissProgress(alertDialog)
        SeldezoBaseApplication.removeListener(listener)
        listener = null
    }

    /**
     * Registers a new listener on each call, and onDismissed removes it. Several event type codes
     * always refresh the menu. 103 refreshes for the current contact's channel, 43 for updates
     * that contain this message, and 7 for status changes of a type-1 contact when the message can
     * be rated.
     */
    override fun onCancelled() {
        listener = object : ItemActions {
            override fun setData(e: Event){
                when (e.getType2()) {
                    0, 1,
                    21, 22, 23, 24,
                    54, 100 -> refreshItems()

                    103 -> {
                        // Any payload other than ChannelWithSettings becomes null before the match.
                        val channel = (e.payload as? ChannelWithSettings)
                        val related = owner.contact
                        if (related != null && related.matchesChannel(channel)) {
                            refreshItems()
                        }
                    }

                    43 -> {
                        if ((e as HistoryUpdateEvent).containsItem(message2,
                                        false, true, true)) {
                            refreshItems()
                        }
                    }

                    7 -> {
                        val r = owner.contact
                        // A status event refreshes the menu only for a ratable message on a type-1
                        // contact, and only when the filter includes that contact.
                        if (message2.canRate() && (r != null) && (r.type == 1)) {
                            if ((e as StatusFilter).contains(r)) {
                                refreshItems()
                            }
                        }
                    }
                }
            }

            // This and the remaining ItemActions members hand this listener to ItemActionsHelper.
            override fun setText2(text: String?) {
                ItemActionsHelper.setItemText(this, text)
            }

            override fun reset() {
                ItemActionsHelper.selectItem(this)
            }

            override fun onShown() {
                ItemActionsHelper.resetItem(this)
            }

            override fun close2() {
                ItemActionsHelper.clickItem(this)
            }

            override fun refresh() {
                ItemActionsHelper.refreshItem(this)
            }

            override fun setActive2(value: Boolean) {
                ItemActionsHelper.setItemFlag(this, value)
            }
        }

        SeldezoBaseApplication.addListener(listener)
    }
}
