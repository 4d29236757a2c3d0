/*
 * Describes an account or customization profile to the rest of the client: display and naming
 * text, credentials and contact details, four arrays of ServerAddress entries plus a single
 * contact address, flag and state queries, and a few mutators for status, token and stream.
 * requestAction returns void, so the ErrorHandler passed to it, with its onMessage and onError
 * callbacks, is the only channel in the signature for reporting back.
 */
package com.seldezo.core;

public interface AccountInfo
{
    String getDisplayName();
    String getTitle();
    void setStatus(String value);
    String getLocation();
    int[] getFlags();
    String getChannelName();
    boolean isReady();
    String formatName(String status, String displayName, int lineNumber);

    boolean isCustom();
    /**
     * True when the app is locked to this customization's network (getCountry), so sign-in codes
     * for another network are refused.
     */
    boolean isRestricted();
    ServerAddress[] getContacts();
    ServerAddress[] getChannels();
    ServerAddress[] getGroups();
    ServerAddress[] getMembers();
    int getCount();
    ServerAddress getContact();
    String getUserName();
    String getPassword();
    String getDescriptionText();
    String getSessionKey();
    void setToken(String Value);
    String getEmail();
    String getPhone();

    String getCountry();
    String getNote();
    String getTopic();
    String getStatus();
    String getAddress();
    boolean isMuted();
    boolean isConnected();
    boolean isBusy();
    boolean isActive();
    boolean isOwner();
    void reset();
    void setStream(ConnectionParams params);
    void requestAction(String action, ErrorHandler errorHandler);
    String getUrl();
    String getAvatarUrl();

    String lookupId(String params);
}
