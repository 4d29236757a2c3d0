package com.seldezo.client.core.packet;

import com.seldezo.client.accounts.BaseAccount;
import app.session.ObjectArrayList;

/**
 * Account error (code 36) for an email that is assigned to multiple accounts.
 */
public class DuplicateEmailException extends AccountException {

	/**
	 * Kept apart from the BaseAccount handed to the base class.
	 */
	private final ObjectArrayList account;

	public DuplicateEmailException(ObjectArrayList account, BaseAccount accountError) {
		// No reason text is passed, so the fixed text here serves as the localized reason.
		super(36, null,
		      "multiple accounts assigned to an email", accountError);
		this.account = account;
	}

	public ObjectArrayList getAccount() {
		return account;
	}

}
