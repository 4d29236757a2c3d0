package com.seldezo.client.core.packet;

import com.seldezo.client.accounts.Account2;
import app.session.ObjectList2;

/**
 * Account error (code 36) for an email that is assigned to multiple accounts.
 */
public class DuplicateEmailException extends AccountException {

	/**
	 * Kept apart from the Account2 handed to the base class.
	 */
	private final ObjectList2 account;

	public DuplicateEmailException(ObjectList2 account, Account2 accountError) {
		// No reason text is passed, so the fixed text here serves as the localized reason.
		super(36, null,
		      "multiple accounts assigned to an email", accountError);
		this.account = account;
	}

	public ObjectList2 getAccount() {
		return account;
	}

}
