package com.seldezo.client.accounts;

/**
 * An account the client builds itself: empty, or from a user name, password and network.
 */
public class ClientAccount extends BaseAccount {

	public ClientAccount() {
		super();
	}

	/** A copy of another account. */
	public ClientAccount(Account account) {
		super(account);
	}

	public ClientAccount(String username, String password, String network) {
		super(username, password, network);
	}
}
