package app.events;

import com.seldezo.client.accounts.Account2;

/**
 * Event type 2; the string is stored as the payload.
 */
public class ResultEvent extends Event {
	private final Account2 account;

	public ResultEvent(int code, String s, Account2 account) {
		super(2, code, s);
		this.account = account;
	}

	public Account2 getAccount() {
		return this.account;
	}

	public int getResultCode() {
		return this.code;
	}
}
