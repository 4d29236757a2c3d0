/*
 * Turns channel-knob broadcasts into contact selection. Up and down actions step to the next or
 * previous entry in a sorted list of contacts whose display names begin with a two-digit number.
 * Set-channel actions pick the first such contact whose name starts with the requested number,
 * zero-padded to two digits. The channel list is rebuilt from the client's contacts on every
 * broadcast. A selection activates the contact and then notifies the client's selection listener,
 * if one is set.
 */
package com.seldezo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.seldezo.platform.AppGlobals
import app.roster.Contact

class ChannelKnobReceiver : BroadcastReceiver() {
    private class DisplayNameComparator : Comparator<Contact> {

        override fun compare(obj1: Contact, obj2: Contact): Int {
            return compareValues(obj1.displayName, obj2.displayName)
        }
    }

    /**
     * Holds the items list's monitor while the indexed loop reads it. A contact with a null
     * display name throws at the !! check.
     */
    private fun getSortedChannels(): List<Contact> {
        val client = AppGlobals.getClient() ?: return emptyList()
        val contactList = client.getContacts() ?: return emptyList()
        val contacts = contactList.getItems()
        val result = mutableListOf<Contact>()
        synchronized(contacts) {
            for (i in 0 until contacts.size) {
                val contact = contacts[i] as Contact
                val displayName = contact.displayName!!
                val frequencyText = if (displayName.length >= 2) displayName.substring(0, 2) else null
                val frequencyNum = frequencyText?.toIntOrNull()
                // Keeps names whose first two characters parse as an integer of at least 10, or
                // below 10 with a '0' in them. For example, "12 Ops" and "05 Ops" are kept, while
                // "5 Ops" (from "5 ") and "-5 x" (from "-5") are skipped.
                if (frequencyNum == null || frequencyNum < 10 && frequencyText?.contains("0") != true) {
                    continue
                }
                result.add(contact)
            }
        }
        if (result.size == 0) {
            return emptyList()
        }
        // Natural String order, so "05" sorts before "12", and the first match for a prefix is the
        // lowest name.
        return result.sortedWith(DisplayNameComparator())
    }

    private fun selectContact(contact: Contact) {
        val zas = SeldezoBaseApplication.getInstance()
        val client = SeldezoClientHelper.getClient()
        // The contact is activated first, and the selection listener, if the client has one, is
        // told only afterwards.
        client.activateContact(contact, null, null)
        val q = client.getContactSelectionListener()
        if (q == null) {
            return
        }
        q.onContactSelected(contact)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }
        val action = intent.getAction()
        if (channelDownActions.contains(action)) {
            // Select previous channel
            val zas = SeldezoBaseApplication.getInstance()
            val client = SeldezoClientHelper.getClient()
            val channels = getSortedChannels()
            if (!channels.isEmpty()) {
                val current = client.getWorkQueue().contact
                // indexOf gives -1 when the current contact is not a channel. Both -1 and -2 wrap
                // to the last entry: with 3 channels, stepping down from the first gives index 2.
                var index = channels.indexOf(current) - 1
                if (index < 0) {
                    index = channels.size - 1
                }
                selectContact(channels.get(index))
            }
            return
        }
        if (channelUpActions.contains(action)) {
            // Select next channel
            val zas = SeldezoBaseApplication.getInstance()
            val client = SeldezoClientHelper.getClient()
            val channels = getSortedChannels()
            if (!channels.isEmpty()) {
                val current = client.getWorkQueue().contact
                // From the last entry, or from a contact not in the list (indexOf -1 gives 0),
                // this lands on index 0.
                var index = channels.indexOf(current) + 1
                if (index >= channels.size) {
                    index = 0
                }
                selectContact(channels.get(index))
            }
            return
        }
        if (setChannelActions.contains(action)) {
            // Select channel
            val extras = intent.getExtras()
            if (extras != null && (extras.containsKey("frequencyNum") || extras.containsKey("com.seldezo.extra.channel"))) {
                // The "frequencyNum" key wins when both keys exist. Bundle.getInt yields 0 if the
                // value is not an int.
                val frequencyNum = if (extras.containsKey("frequencyNum")) extras.getInt("frequencyNum") else extras.getInt("com.seldezo.extra.channel")
                // Pads to two digits, so 7 becomes "07" and 12 stays "12". Three-digit values keep
                // their length and match only names that begin with all three digits.
                val requiredDisplayNamePrefix = String.format("%02d", frequencyNum)
                val channels = getSortedChannels()
                for (i in 0 until channels.size) {
                    val c = channels.get(i)
                    val displayName = c.displayName!!
                    // The name must start with the prefix, and the first match in sorted
                    // order is chosen.
                    if (displayName.startsWith(requiredDisplayNamePrefix)) {
                        selectContact(c)
                        break
                    }
                }
            }
            return
        }
    }

    /**
     * Only these actions are handled. Any other action, or a null one, passes through onReceive
     * without effect.
     */
    companion object {
        private val channelDownActions = arrayOf("com.seldezo.intent.channelDown",
                "android.intent.action.CHANNELDOWN.down",
                "android.intent.action.pttDown.down"
        )
        private val channelUpActions = arrayOf("com.seldezo.intent.channelUp",
                "android.intent.action.CHANNELUP.down",
                "android.intent.action.pttUp.down"
        )
        private val setChannelActions = arrayOf("com.seldezo.intent.setChannel",
                "com.dfl.knob"
        )
    }
}
