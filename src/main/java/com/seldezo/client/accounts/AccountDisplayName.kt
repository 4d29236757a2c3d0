/*
 * Picks a label for an account: its contact list path, or else its current channel name, or else
 * its username.
 */
package com.seldezo.client.accounts

import com.seldezo.core.Labeled
import com.seldezo.platform.StringUtils
import app.roster.ContactList
import com.seldezo.client.accounts.BaseAccount
class AccountDisplayName(private val account: BaseAccount, private val contactList: ContactList?) : Labeled
{
	override fun getDisplayName(): CharSequence?
	{
		// The path wins only for an active account with a non-empty path; a null contact list or
		// an empty path falls through.
		if (account.isActive() && contactList?.path?.isNotEmpty() == true)
			return contactList?.path

		return StringUtils.emptyToNull(account.currentChannel.name) ?: account.username
	}
}
