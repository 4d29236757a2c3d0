/*
 * Restates methods from AccountInfo as a channel contract: state checks, profile strings, address
 * arrays, and setters for status, stream parameters and token. Each method carries @Override, so
 * the compiler rejects any entry whose signature no longer matches a supertype method.
 */
package app.session;

import com.seldezo.core.AccountInfo;
import com.seldezo.core.ErrorHandler;
import com.seldezo.core.ConnectionParams;
import com.seldezo.core.ServerAddress;

public interface Channel extends AccountInfo {
	@Override
	boolean isActive();

	/**
	 * Failure is reported through the given handler, not a return value;
	 * ConnectionStubs.notifyValidationError shows one such report.
	 */
	@Override
	void requestAction(String action, ErrorHandler errorHandler);

	@Override
	int getCount();

	@Override
	String getDisplayName();

	@Override
	String getEmail();

	/**
	 * The parameter order is status, then display name, then line number;
	 * ConnectionStubs.formatName takes display name before status, so arguments must be reordered
	 * when delegating between them.
	 */
	@Override
	String formatName(String status, String displayName, int lineNumber);

	@Override
	void setStatus(String value);

	@Override
	String getTitle();

	@Override
	String getChannelName();

	@Override
	String getDescriptionText();

	@Override
	boolean isReady();

	@Override
	boolean isMuted();

	@Override
	String getCountry();

	@Override
	String getPhone();

	@Override
	String getNote();

	@Override
	ServerAddress[] getMembers();

	@Override
	String getUserName();

	@Override
	ServerAddress getContact();

	@Override
	ServerAddress[] getContacts();

	@Override
	String getTopic();

	@Override
	boolean isCustom();

	@Override
	boolean isConnected();

	@Override
	void reset();

	@Override
	boolean isBusy();

	@Override
	String getStatus();

	@Override
	void setStream(ConnectionParams params);

	@Override
	String getAddress();

	@Override
	String getUrl();

	@Override
	ServerAddress[] getGroups();

	@Override
	String getAvatarUrl();

	@Override
	String lookupId(String params);

	@Override
	ServerAddress[] getChannels();

	@Override
	String getLocation();

	@Override
	boolean isOwner();

	@Override
	int[] getFlags();

	@Override
	void setToken(String token);

	@Override
	String getSessionKey();

	@Override
	String getPassword();
}
