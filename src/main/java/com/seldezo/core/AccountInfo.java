package com.seldezo.core;

public interface AccountInfo
{
    String getId();
    String getNetworkName();
    void setNetworkName(String value);
    String getHostName();
    int[] getPorts();
    String getPath();
    boolean isSecure();
    String buildUrl(String host, String path, int options);

    boolean isCustom();
    ServerAddress[] getServers();
    ServerAddress[] getAllServers();
    ServerAddress[] getDefaultServers();
    ServerAddress[] getBackupServers();
    int getServerCount();
    ServerAddress getPrimaryServer();
    String getUserId();
    String getPassword();
    String getAuthKey();
    String getToken();
    void setToken(String Value);
    String getEmail();
    String getPhoneNumber();

    String getCountry();
    String getVersion();
    String getLanguage();
    String getLocale();
    String getRegionCode();
    boolean isRegistered();
    boolean isEnabled();
    boolean isLoaded();
    boolean isActive();
    boolean isOnline();
    void reset();
    /**
     * ConnectionParams.parse returns null when no item is present.
     */
    void applyParams(ConnectionParams params);
    /**
     * Returns nothing, so errors reach the caller through errorHandler.
     */
    void requestAuth(String suffix, ErrorHandler errorHandler);
    String getSecret();
    String getNickname();

    String resolveName(String value);
}
