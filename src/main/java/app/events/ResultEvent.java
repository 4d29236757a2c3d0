/*
 * Event of type 2 whose code is the result code and whose payload is the given string, paired with
 * an account.
 */
package app.events;

import com.seldezo.client.accounts.BaseAccount;

public class ResultEvent extends Event {
	private final BaseAccount account;

	public ResultEvent(int code, String s, BaseAccount account) {
		super(2, code, s);
		this.account = account;
	}

	public BaseAccount getAccount() {
		return this.account;
	}

	public int getResultCode() {
		return this.code;
	}
}
