/*
 * Gives fixed fallback answers for Channel operations as static methods that take the channel but
 * never read it. Only notifyValidationError has an effect, passing ERROR_VALIDATION to a non-null
 * handler; the setters and reset do nothing, the object getters return null and getCount returns
 * zero. The boolean checks are split: isSupported, isAllowed and isReady answer true, while
 * isActive, isMuted, isLocked and isBusy answer false.
 */
package app.session;

import com.seldezo.core.ConnectionParams;
import com.seldezo.core.ErrorHandler;
import com.seldezo.core.ServerAddress;

public final class ConnectionStubs {
	/**
	 * The action string is ignored, and a null handler makes the call a no-op, so the caller then
	 * gets no error signal at all.
	 */
	public static void notifyValidationError(Channel channel, String action, ErrorHandler errorHandler) {
		if (errorHandler != null) {
			errorHandler.onError(ErrorHandler.ErrorType.ERROR_VALIDATION);
		}
	}

	public static String getLabel(Channel channel) {
		return null;
	}

	public static boolean isActive(Channel channel) {
		return false;
	}

	public static boolean isSupported(Channel channel) {
		return true;
	}

	public static boolean isMuted(Channel channel) {
		return false;
	}

	public static boolean isLocked(Channel channel) {
		return false;
	}

	public static boolean isAllowed(Channel channel) {
		return true;
	}

	/**
	 * Answers true without checking anything, so a caller that waits on readiness proceeds at
	 * once.
	 */
	public static boolean isReady(Channel channel) {
		return true;
	}

	public static boolean isBusy(Channel channel) {
		return false;
	}

	public static void reset(Channel channel) {
	}

	public static void setStatus(Channel channel, String value) {
	}

	public static void setStream(Channel channel, ConnectionParams params) {
	}

	public static void setToken(Channel channel, String token) {
	}

	public static String getTitle(Channel channel) {
		return null;
	}

	public static String getUserName(Channel channel) {
		return null;
	}

	/**
	 * Callers get null here, not an empty array, and the same holds for the other array getters,
	 * so they must check for null before indexing or looping.
	 */
	public static ServerAddress[] getContacts(Channel channel) {
		return null;
	}

	public static String getDisplayName(Channel channel) {
		return null;
	}

	public static String getEmail(Channel channel) {
		return null;
	}

	/**
	 * Takes display name before status, the reverse of Channel.formatName; every argument, options
	 * included, is ignored.
	 */
	public static String formatName(Channel channel, String displayName, String status, int options) {
		return null;
	}

	public static String lookupId(Channel channel, String id) {
		return null;
	}

	public static String getCountry(Channel channel) {
		return null;
	}

	public static String getPhone(Channel channel) {
		return null;
	}

	public static String getNote(Channel channel) {
		return null;
	}

	public static ServerAddress[] getMembers(Channel channel) {
		return null;
	}

	public static String getDescription(Channel channel) {
		return null;
	}

	public static int getCount(Channel channel) {
		return 0;
	}

	public static String getUrl(Channel channel) {
		return null;
	}

	public static String getAvatarUrl(Channel channel) {
		return null;
	}

	public static String getStatusMessage(Channel channel) {
		return null;
	}

	public static ServerAddress[] getGroups(Channel channel) {
		return null;
	}

	public static String getLocation(Channel channel) {
		return null;
	}

	public static String getNickname(Channel channel) {
		return null;
	}

	public static ServerAddress getOwner(Channel channel) {
		return null;
	}

	public static int[] getFlags(Channel channel) {
		return null;
	}

	public static ServerAddress[] getChannels(Channel channel) {
		return null;
	}

	public static String getSecret(Channel channel) {
		return null;
	}

	public static String getPassword(Channel channel) {
		return null;
	}

	public static String getSessionKey(Channel channel) {
		return null;
	}
}
