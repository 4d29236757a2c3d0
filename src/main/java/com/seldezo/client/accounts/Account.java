package com.seldezo.client.accounts;

import app.contacts.avatar.ContactRecord;
import app.roster.Contact;
import com.seldezo.core.AccountInfo;

import org.json.JSONObject;

/**
 * A user account on a network: its name, server, status and settings, kept as JSON. BaseAccount is
 * the implementation.
 */
public interface Account {
	/**
	 * Server callbacks that change the account.
	 */
	interface Callbacks {
		void onPasswordChanged(String password);

		void onServerConfig(String serversConfig, String network);

		void onDataReceived(byte[][] pictureData, long version);

		void onMdmChanged(boolean mdm);
	}

	Account clone();

	boolean isEnabledForCalls();

	String getId();

	String getLabel();

	int getStatus();

	String getUsername();

	String getServerName();

	String getHost();

	Callbacks getSettings();

	boolean isValid();

	boolean isConnected();

	boolean isMuted();

	boolean isSyncing();

	void setMuted(boolean pendingAuth);

	void setAutoSignIn(boolean autoLogin);

	void setOnline(boolean guest);

	Contact getContact(String name, boolean match);

	void recordMessage(String name, boolean channel, long time, int type);

	void applyServerConfig(JSONObject config);

	JSONObject toJsonStatus();

	boolean isActive();

	boolean needsUpdate();

	boolean matches(String name);

	boolean isRegistered();

	String getNetworkUrl();

	AccountInfo getCustomization();

	boolean isAdmin();

	String getDisplayName();

	boolean isSameAccount(Account account);

	String getDomain();

	String getAuthToken();

	JSONObject getExtras();

	void setExtras(JSONObject extras);

	ContactRecord getCurrentChannel();

	boolean canLogin(String username, String password);

	boolean login(String username, String password, String server);

	boolean isEquivalent(Account account);

	void setNetworkUrl(String url);

	JSONObject toJson();
}
