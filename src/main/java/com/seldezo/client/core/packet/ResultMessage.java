/*
 * Event of code 22 carrying a result flag and an account reference; the ext argument is dropped.
 */
package com.seldezo.client.core.packet;

import com.seldezo.client.accounts.Account;
import app.events.Event;

public class ResultMessage extends Event {

	public ResultMessage(boolean result, boolean ext, Account ref) {
		super(22);
		flag = result;
		this.ref = ref;
	}

	public Account getRef() {
		return ref;
	}

	public boolean isFlag() {
		return flag;
	}

	private boolean flag;
	private final Account ref;
}
