/*
 * Event of type 1 bundling an account, an enabled flag, a sign-in context and session info, all
 * fixed at construction; the inherited code and payload stay 0 and null.
 */
package app.events;

import com.seldezo.client.accounts.BaseAccount;

import com.seldezo.core.SessionInfo;
import com.seldezo.core.signin.SignInContext;

public class StateEvent extends Event {
	private final BaseAccount account;
	private final SignInContext contact;
	private final boolean enabled;
	private final SessionInfo session;

	public StateEvent(BaseAccount account, boolean isEnabled, SignInContext contact, SessionInfo session) {
		super(1);
		this.account = account;
		this.enabled = isEnabled;
		this.contact = contact;
		this.session = session;
	}

	public BaseAccount getAccount() {
		return this.account;
	}

	public SignInContext getContact() {
		return this.contact;
	}

	public SessionInfo getSession() {
		return this.session;
	}

	public boolean isEnabled() {
		return this.enabled;
	}
}
