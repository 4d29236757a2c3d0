package app.roster;

import app.cache.ContactBase;
import app.session.ObjectArrayList;
import com.seldezo.platform.StringHelper;
import app.transport.api.Authenticator;

/**
 * A channel contact (type 1), and the base of groups and ad hoc conversations: ChannelContact
 * with the channel's public key, its server options and the client settings of a hotspot
 * channel.
 */
public class ChannelWithSettings extends ChannelContact {
	/**
	 * Whether members may talk; changed through Contact.beginVoiceChange.
	 */
	public boolean allowVoice = true;
	private int readOnlyUsers;
	private int channelOptions;
	private boolean noDisconnect;
	// A search result that is already in the contact list.
	private boolean added;
	private boolean hidePowerButton;
	private boolean listenOnly;
	private boolean allowAlerts;
	private boolean allowLocations = true;
	private int maxVoiceMessageDuration;
	private int alertLevel = -1;
	private boolean priorityTalk;
	// Whether the title has changes not yet applied; SetTitleRunnable clears it as it applies one.
	private boolean dirty;

	public ChannelWithSettings(String name) {
		super(name);
	}

	protected ChannelWithSettings(String name, String fullName, boolean justForSending, boolean connected, int type) {
		super(name, fullName, justForSending, connected, type);
	}

	/** The channel's key is the contact's key, which the senders (getMediaState) encrypt with. */
	public Authenticator getPublicKey() {
		return getMediaState();
	}

	public void setPublicKey(Authenticator publicKey) {
		setAuthenticator(publicKey);
	}

	/**
	 * Whether this is the given contact, such as the one selected for talking.
	 */
	public boolean isOwnedBy(contact.Contact contact) {
		return isSameContact(contact);
	}

	/**
	 * The image mode the server reports: 1 none, 2 open, 3 premoderated, 4 admins only.
	 */
	public void setMode(int mode) {
		setSelectedMode(mode);
	}

	public boolean getImagesEnabled() {
		return allowsImages();
	}

	public boolean allowsMessages() {
		return allowsTextMessages();
	}

	public void setPending(boolean pending) {
		hasPendingRequest = pending;
	}

	public boolean isWaiting() {
		return isPasswordProtected();
	}

	public ContactBase getChannelInfo() {
		return profile;
	}

	public int getVoteCount() {
		return getLastSeq();
	}

	public void setSubscriberCount(int count) {
		setSubscribers(count);
	}

	public void setLastSeenTime(int time) {
		lastSeenTime = time;
	}

	public int getUsersCount() {
		return getUserCount();
	}

	public int getUsersTotal() {
		return getSubscribers();
	}


	public void setReadOnlyUsers(int count) {
		readOnlyUsers = count;
	}

	public void setChannelOptions(int options) {
		channelOptions = options;
	}

	/**
	 * Channel option bit 1: only listed users may connect.
	 */
	public boolean isRestricted() {
		return (channelOptions & 1) != 0;
	}

	public void setRestricted(boolean restricted) {
		channelOptions = restricted ? channelOptions | 1 : channelOptions & ~1;
	}

	/**
	 * Flag 2 of the own user puts the name on the voice list.
	 */
	public void allow(String name) {
		addToVoiceList(name);
	}

	/**
	 * Flag 4 of the own user puts the name on the allow list.
	 */
	public void addSubscriber(String name) {
		addToAllowList(name);
	}

	public void mute(String name) {
		muteUser(name);
	}

	public boolean isNoDisconnect() {
		return noDisconnect;
	}

	public void setNoDisconnect(boolean value) {
		noDisconnect = value;
	}


	public void setHidePowerButton(boolean value) {
		hidePowerButton = value;
	}

	public boolean isListenOnly() {
		return listenOnly;
	}

	public void setListenOnly(boolean value) {
		listenOnly = value;
	}


	public void setAllowAlerts(boolean value) {
		allowAlerts = value;
	}


	public void setAllowLocations(boolean value) {
		allowLocations = value;
	}

	/**
	 * In seconds; 0 means no limit.
	 */
	public int getMaxVoiceMessageDuration() {
		return maxVoiceMessageDuration;
	}

	public void setMaxVoiceMessageDuration(int seconds) {
		maxVoiceMessageDuration = seconds;
	}


	public void setPriorityTalk(boolean value) {
		priorityTalk = value;
	}

	public boolean isJoined() {
		return isSubscribed();
	}

	public void setAdded(boolean added) {
		this.added = added;
	}

	public boolean areImagesAllowed() {
		return allowsImages();
	}

	/**
	 * The channel's images can be voted on and rated where the channel takes images.
	 */
	@Override
	public boolean isVotingEnabled() {
		return allowsImages();
	}

	@Override
	public boolean isRatingEnabled() {
		return allowsImages();
	}

	public boolean areTextsAllowed() {
		return allowsTextMessages();
	}

	public boolean isTextMessagingEnabled() {
		return isAllowTextMessages();
	}

	public boolean isAlertsEnabled() {
		return allowAlerts;
	}

	/**
	 * The alert level the server last confirmed for this channel (0-3); -1 while unknown.
	 */
	public int getAlertLevel() {
		return alertLevel;
	}

	public void setAlertLevel(int value) {
		alertLevel = value;
	}

	/**
	 * No channel here carries a setting that turns its emergencies off; one that is not connected
	 * is connected by the emergency (EmergencyManager) before its start goes out.
	 */
	public boolean isEmergencyDisabled() {
		return false;
	}

	/**
	 * Type 1 channels let only moderators talk (see canTalk).
	 */
	public boolean isModeratorOnly() {
		return isChannelTypeOne();
	}

	/**
	 * Types 2 and 3 let only trusted users (user flag 4) talk.
	 */
	public boolean isTrustedOnly() {
		return isModeTwoOrThree();
	}

	public boolean isTrusted() {
		return hasUserFlag4();
	}

	/** Any staff role (user flags 1, 0x80 or 2) may gag, kick, block and trust users. */
	public boolean canModerate() {
		return hasAnyUserFlag();
	}

	public boolean canManageUsers() {
		return hasAnyUserFlag();
	}

	/** Moderators are managed by the roles above them (user flags 1 and 0x80). */
	public boolean canManageModerators() {
		return isUserFlagSet();
	}

	/** Administrators are managed by the owner (user flag 1) only. */
	public boolean canManageAdministrators() {
		return hasUserFlagOne();
	}

	@Override
	public boolean isLocationEnabled() {
		return allowLocations;
	}

	/**
	 * A password-protected channel with no stored password hash: the password was refused or is
	 * still needed.
	 */
	public boolean isPasswordInvalid() {
		return isPasswordProtected() && !hasPassword();
	}

	/**
	 * The time left, in ms, before the own user may post to the channel again ("mts" of the
	 * status); 0 when no limit is set. Fills %time% of the gagged toasts (38 texts, 39 images).
	 */
	public long getRestrictionInfo() {
		return getPauseRemaining();
	}

	/**
	 * An alert goes out through the channel like a voice message, so whoever may talk may send
	 * one.
	 */
	public boolean canSendAlerts() {
		return canTalk();
	}

	/**
	 * A network administrator may alert any channel that is not set to listen only.
	 */
	public boolean canSendAlertsAsAdmin() {
		return !isListenOnly();
	}

	/**
	 * The own user's role from the channel's user flags: 3 owner or administrator (1, 0x80),
	 * 2 moderator (2), 1 trusted (4), 0 none.
	 */
	public int getUserRole() {
		int flags = getUserFlags();
		if (ChannelUser.isOwnerRole(flags) || ChannelUser.isAdminRole(flags))
			return 3;
		if (ChannelUser.isModeratorRole(flags))
			return 2;
		if (ChannelUser.isTrustedRole(flags))
			return 1;
		return 0;
	}

	/**
	 * The channel's full name, as shown where no alias is set.
	 */
	public void setTitle(String title) {
		fullName = title;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Flag 1 of the own user (see ChannelUser.isOwnerRole) makes the name the channel's owner.
	 */
	public void addModerator(String name) {
		if (!StringHelper.isEmpty(name))
			setOwner(name);
	}

	/**
	 * Replaces the loaded users; null empties the list (after unsubscribing).
	 */
	public void setMembers(ObjectArrayList members) {
		setUsers(members);
	}
}
