/*
 * Lets the user invite an address-book contact. A contact that already has entries is posted
 * straight to the engine. Any other contact gets a menu of its phone numbers and email addresses.
 * Choosing a menu row shows a progress dialog that cannot be cancelled, then delivers the contact
 * to PendingContactPicker under the request code from the launching intent. The result is passed
 * to inviteCoroutine on the main thread. The requestCode field links sendInvite to cancelImport,
 * so a cancel targets the request code read by the latest send.
 */
package com.seldezo.ui

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ptt.addressbook.Contact
import app.session.ObjectArrayList
import contact.picker.PendingContactPicker
import com.lanrinex.pocid.R
import com.seldezo.core.cache.IconFactory
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.ButtonList
import com.seldezo.platform.addressbook.ContactsAddressBook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ContactInviteFragment : AddressBookContactPicker() {

	/**
	 * Stays 0 until sendInvite runs, and becomes -1 when the intent has no extra_request_code.
	 */
	private var requestCode = 0
	/**
	 * Reused across invites and cleared before each splitNames call, so a previous contact's
	 * addresses never reach a new menu.
	 */
	private val emailAddresses = ButtonList()
	private val phoneNumbers = ButtonList()

	fun sendInvite(context: Activity, contact: Contact, updateListener: AddressBookContactPicker.UpdateListener) {
		val networkFactory = AppGlobals.getNetworkFactory()
		val text = networkFactory.getString("invite_sending")
		val sendingList = ProgressDialogController()
		sendingList.showProgressDialog(context, text, null, false, false, IconFactory.getIcon("ic_accept"))
		sendingList.setCancelable(false)
		requestCode = context.intent.getIntExtra("extra_request_code", -1)
		// Handling of the result is moved onto Dispatchers.Main, whatever thread the callback runs
		// on.
		PendingContactPicker.deliverResult(requestCode, contact) { result ->
			GlobalScope.launch(Dispatchers.Main) {
				inviteCoroutine(result, sendingList, contact, this@ContactInviteFragment, updateListener)
			}
		}
	}

	override fun cancelImport() {
		super.cancelImport()
		PendingContactPicker.cancelRequest(requestCode)
	}

	override fun loadUsers(): ObjectArrayList {
		val list = ButtonList()
		return Contact.loadContacts(SeldezoBaseApplication.getInstance().getClient(), list, null)
	}

	override fun loadRecentUsers(): ObjectArrayList {
		return ContactsAddressBook().getEntries()
	}

	public override fun invite(context: Activity, contact: Contact, updateListener: AddressBookContactPicker.UpdateListener) {
		// The contact is flagged and reset right after posting, without waiting for the engine to
		// act. If there is no engine, nothing is sent but the contact is still flagged.
		if (contact.hasEntries()) {
			AppGlobals.getEngine()?.let { engine ->
				val list = ButtonList(contact)
				engine.post {
					engine.inviteContacts(list)
				}
			}
			contact.isFlagged = true
			resetInviteState(contact, updateListener)
		}
		else {
			emailAddresses.clear()
			phoneNumbers.clear()
			// Only the last two lists are filled; the name outputs are passed as null and ignored.
			Contact.splitNames(ButtonList(contact), null, null, emailAddresses, phoneNumbers)
			val menuItems = ArrayList<InviteMenuItem>()
			// Phone numbers are listed before emails. Entries that are not Strings are skipped.
			for (email in phoneNumbers) {
				if (email is String) {
					menuItems.add(InviteMenuItem(email, true))
				}
			}
			for (email in emailAddresses) {
				if (email is String) {
					menuItems.add(InviteMenuItem(email, false))
				}
			}
			val inviteMenu = InviteMenuDialog(menuItems, context, contact, updateListener)
			val networkFactory = AppGlobals.getNetworkFactory()
			// The !! throws if the string is missing. Every %name% in the title is replaced by the
			// display name.
			val title = networkFactory.getString("invite_popup_title")!!
					.replace("%name%", contact.displayName)
			inviteMenu.showMenu(context, title, R.layout.menu_check)
		}
	}

	inner class InviteMenuDialog(
			private val items: List<InviteMenuItem>,
			private val context: Activity,
			private val contact: Contact,
			private val updateListener: AddressBookContactPicker.UpdateListener
	) : ContextMenu(true, true) {

		/**
		 * The index is not used: any row leads to the same sendInvite for the whole contact.
		 */
		override fun onItemSelected(view: View?, index: Int) {
			AppGlobals.getLogger().e("item")
			sendInvite(context, contact, updateListener)
		}

		override fun getItemCount(): Int {
			return items.size
		}

		override fun bindItem(view: View?, index: Int) {
			val infoIcon: ImageView?
			val header: TextView?
			infoIcon = view?.findViewById(R.id.info_icon)
			header = view?.findViewById(R.id.name_text)
			// A row with no name_text view is left unbound. The icon view may be null when it
			// reaches setIcon.
			if (header == null) {
				return
			}
			header.text = items[index].label
			if (items[index].phone) {
				IconFactory.setIcon(infoIcon, "ic_phone")
			}
			else {
				IconFactory.setIcon(infoIcon, "ic_email")
			}
		}

		override fun onDismissed() {
			super.onDismissed()
			// Dismissing the menu unhides the contact and resets its invite state, just as the
			// direct path does.
			contact.isHidden = false
			resetInviteState(contact, updateListener)
		}

	}

	/**
	 * phone selects the phone icon over the email icon in bindItem.
	 */
	data class InviteMenuItem(val label: String, val phone: Boolean)

}
