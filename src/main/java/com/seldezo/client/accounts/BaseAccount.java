package com.seldezo.client.accounts;

import app.contacts.avatar.ContactRecord;
import app.roster.Contact;
import app.cache.UserInfo;
import app.device.ObjectComparator;
import app.session.StringUtils;
import com.seldezo.core.AccountInfo;
import com.seldezo.platform.AppInfo;
import com.seldezo.platform.AppStorage;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account holding user name, password, server host, status and profile. It is serialized to and
 * from JSON, and its per-account data is stored in AppStorage under keys built from the normalized
 * user and server.
 */
public class BaseAccount implements Account {
    private String username;
    private String password;
    private String customStatus;
    private int status;
    private boolean solo;
    protected String networkUrl;
    private AccountInfo serverSettings;
    protected String serversConfig;
    protected boolean directConnect;
    private boolean autoLogin;
    private boolean guest;
    private String description;
    private final UserInfo profile;
    private boolean pendingAuth;
    private String deviceId;
    private boolean mdmAccount;
    private static ObjectComparator sortComparator;
    
    /**
     * User name is trimmed and null password becomes empty. In single-network apps the server is
     * dropped and the account always counts as direct connect; otherwise directConnect is true
     * only when getHost yields a host.
     */
    public BaseAccount(String userName, String password, String server)
    {
        this.username = "";
        this.password = "";
        this.customStatus = "";
        this.status = 2;
        this.networkUrl = "";
        this.profile = new UserInfo();
        
        this.username = BaseAccount.trimOrEmpty(userName);
        this.password = (password == null ? "" : password);
        this.networkUrl = AppInfo.isSingleNetworkApp() ? "" : StringUtils.getHost(server);
        this.directConnect = AppInfo.isSingleNetworkApp() || !ImageUtils.isEmpty(this.networkUrl);
    }
    
    /**
     * Key is the user name passed through toLowerCaseNormalized, followed by a newline and the
     * normalized server when one is given, then encoded. With an empty server only the user part
     * is encoded.
     */
    public static String accountKey(String userName, String server) {
        String key = ImageUtils.toLowerCaseNormalized((userName == null) ? "" : userName);
        
        if (!ImageUtils.isEmpty(server))
            key = key + "\n" + ImageUtils.toLowerCaseNormalized(server);
        return StringUtils.encode(key);
    }
    
    public static String recentsKey(String userName, String server) {
        return buildKey(userName, server, "recents");
    }
    
    /**
     * Built on first use and cached in a static field; later calls return that same instance.
     */
    public static ObjectComparator accountComparator() {
        if (BaseAccount.sortComparator != null)
            return BaseAccount.sortComparator;
        
        return BaseAccount.sortComparator = new ObjectComparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // Null or non-Account objects compare as if user and server were empty strings.
                String userNameO1 = "";
                String serverO1 = "";
                
                if (o1 != null && o1 instanceof Account) {
                    Account ai = (Account)o1;
                    String s = ai.getUsername();
                    userNameO1 = ((s == null) ? "" : s);
                    s = ai.getServerName();
                    serverO1 = ((s == null) ? "" : s);
                }
                
                String userNameO2 = "";
                String serverO2 = "";
                
                if (o2 != null && o2 instanceof Account) {
                    Account ai = (Account)o2;
                    String s = ai.getUsername();
                    userNameO2 = ((s == null) ? "" : s);
                    s = ai.getServerName();
                    serverO2 = ((s == null) ? "" : s);
                }
                
                // Orders by normalized user name first, then by normalized server name.
                int d = ImageUtils.toLowerCaseNormalized(userNameO1).compareTo(ImageUtils.toLowerCaseNormalized(userNameO2));
                return (d != 0) ? d : ImageUtils.toLowerCaseNormalized(serverO1).compareTo(ImageUtils.toLowerCaseNormalized(serverO2));
            }
        };
    }
    
    @Override
    public Account clone() {
        return new BaseAccount(this);
    }
    
    @Override
    public boolean isEnabledForCalls() {
        return !ImageUtils.isEmpty(this.password) && !ImageUtils.isEmpty(this.username);
    }
    
    /**
     * Null becomes empty, newlines become spaces and carriage returns are dropped, so the status
     * stays on one line. Example: "a\r\nb" becomes "a b".
     */
    private static String cleanStatus(String s) {
        if (s == null)
            s = "";
        s = StringUtils.replaceAll(s, "\n", " ");
        s = StringUtils.replaceAll(s, "\r", "");
        return s;
    }
    
    public BaseAccount() {
        this.username = "";
        this.password = "";
        this.customStatus = "";
        this.status = 2;
        this.networkUrl = "";
        this.profile = new UserInfo();
    }
    
    public BaseAccount(Account account) {
        this.username = "";
        this.password = "";
        this.customStatus = "";
        this.status = 2;
        this.networkUrl = "";
        this.profile = new UserInfo();
        this.copyFrom(account);
    }
    
    public BaseAccount(Account account, String userName) {
        this.username = "";
        this.password = "";
        this.customStatus = "";
        this.status = 2;
        this.networkUrl = "";
        this.profile = new UserInfo();
        this.copyFrom(account);
        // The given user name overrides the copied one and is stored untrimmed.
        this.username = userName;
    }
    
    public static String trimOrEmpty(String s) {
        return (s == null) ? "" : s.trim();
    }
    
    /**
     * Compares only the getHost parts of both strings, ignoring case.
     */
    public static boolean sameUser(String first, String second) {
        return StringUtils.compareIgnoreCaseNullSafe(StringUtils.getHost(first), StringUtils.getHost(second)) == 0;
    }
    
    public static String pictureKey(String userName, String server) {
        return buildKey(userName, server, "picture");
    }
    
    public static String withHost(String username, String account) {
        account = StringUtils.getHost(account);
        // "@host" is appended only when the account string yields a non-empty host.
        return ImageUtils.isEmpty(account) ? username : username + "@" + account;
    }
    
    public static String settingsKey(String userName, String server) {
        return buildKey(userName, server, "settings");
    }
    
    public static String adhocsKey(String userName, String server) {
        return buildKey(userName, server, "adhocs");
    }
    
    /**
     * Returns null for an empty user name. Otherwise the result is accountKey(user, server) + "."
     * + ext, for example accountKey(...) + ".contacts".
     */
    private static String buildKey(String prefix, String suffix, String ext) {
        if (ImageUtils.isEmpty(prefix))
            return null;
        return accountKey(prefix, suffix) + "." + ext;
    }
    
    public static String contactsKey(String userName, String server) {
        return buildKey(userName, server, "contacts");
    }
    
    @Override
    public String getId() {
        return accountKey(this.username, this.networkUrl);
    }
    
    @Override
    public String getLabel() {
        return this.serversConfig;
    }
    
    @Override
    public int getStatus() {
        return this.status;
    }
    
    @Override
    public String getUsername() {
        return this.username;
    }
    
    @Override
    public String getServerName() {
        return this.networkUrl;
    }
    
    @Override
    public String getHost() {
        return this.deviceId;
    }
    
    @Override
    public Account.Callbacks getSettings() {
        return null;
    }
    
    @Override
    public boolean isValid() {
        return !ImageUtils.isEmpty(this.username) && !ImageUtils.isEmpty(this.password);
    }
    
    @Override
    public boolean isConnected() {
        return this.solo;
    }
    
    @Override
    public boolean isMuted() {
        return this.mdmAccount;
    }
    
    @Override
    public boolean isSyncing() {
        return this.pendingAuth;
    }
    
    @Override
    public void setMuted(final boolean pendingAuth) {
        this.pendingAuth = pendingAuth;
    }
    
    @Override
    public void setAutoSignIn(final boolean autoLogin) {
        this.autoLogin = autoLogin;
    }
    
    @Override
    public void setOnline(final boolean guest) {
        this.guest = guest;
    }
    
    @Override
    public Contact getContact(final String contactName, final boolean match) {
        return null;
    }
    
    @Override
    public void recordMessage(final String contactName, final boolean out, final long time, final int alreadyHeard) {
    }
    
    @Override
    public void applyServerConfig(final JSONObject jsonObject) {
        ((AppStorage) AppStorage.getInstance()).putStringIfAbsent(adhocsKey(this.username, this.networkUrl), jsonObject.toString());
    }
    
    @Override
    public JSONObject toJsonStatus() {
        // Yields null when the stored text does not parse as JSON.
        return jsonOrNull(((AppStorage) AppStorage.getInstance()).getOptionalString(adhocsKey(this.username, this.networkUrl)));
    }
    
    @Override
    public boolean isActive() {
        return this.directConnect;
    }

    /**
     * True for an account of the public network, false for one of a custom (work) network.
     */
    public boolean isMesh() {
        return !this.directConnect;
    }
    
    @Override
    public boolean needsUpdate() {
        return this.autoLogin;
    }
    
    @Override
    public boolean matches(final String deviceId) {
        return StringUtils.compareIgnoreCaseNullSafe(deviceId, this.deviceId) == 0;
    }
    
    @Override
    public boolean isRegistered() {
        return false;
    }
    
    @Override
    public String getNetworkUrl() {
        return this.customStatus;
    }
    
    @Override
    public AccountInfo getCustomization() {
        return this.serverSettings;
    }
    
    /**
     * The company the account works for: the name of its network, "" when none is known.
     */
    public String getCompanyName() {
        String name = this.serverSettings != null ? this.serverSettings.getTitle() : null;
        return name != null ? name : "";
    }
    
    @Override
    public boolean isAdmin() {
        return this.guest;
    }
    
    @Override
    public String getDisplayName() {
        return this.description;
    }
    
    @Override
    public boolean isSameAccount(final Account account) {
        String server = "";
        if (account != null)
            server = account.getServerName();
        // A null account is compared as an empty server and an empty user.
        return this.canLogin(server, (account == null) ? "" : account.getUsername());
    }
    
    @Override
    public String getDomain() {
        if (this.deviceId == null)
            return "";
        return this.deviceId;
    }
    
    @Override
    public String getAuthToken() {
        return this.password;
    }
    
    @Override
    public JSONObject getExtras() {
        return jsonOrNull(((AppStorage) AppStorage.getInstance()).getOptionalString(contactsKey(this.username, this.networkUrl)));
    }
    
    @Override
    public void setExtras(final JSONObject jsonObject) {
        ((AppStorage) AppStorage.getInstance()).putStringIfAbsent(contactsKey(this.username, this.networkUrl), jsonObject.toString());
    }
    
    /**
     * The id of the account's own profile picture (the profile's picture field).
     */
    public String getPictureId() {
        return this.profile.getEmail();
    }

    @Override
    public ContactRecord getCurrentChannel() {
        return this.profile;
    }
    
    @Override
    public boolean canLogin(final String server, final String userName) {
        // Argument order is server first, then user; both are compared case-insensitively and
        // null-safely.
        return StringUtils.compareIgnoreCaseNullSafe(this.username, userName) == 0 && StringUtils.compareIgnoreCaseNullSafe(this.networkUrl, server) == 0;
    }
    
    @Override
    public boolean login(final String server, final String userName, final String password) {
        // The password is compared with the same case-insensitive, null-safe comparison.
        return this.canLogin(server, userName) && StringUtils.compareIgnoreCaseNullSafe(this.password, password) == 0;
    }
    
    @Override
    public boolean isEquivalent(final Account account) {
        // Checks identity, password, custom status, status, solo, label and isMuted. Profile,
        // device id and the other flags do not take part.
        return account != null && this.isSameAccount(account) && this.password.equals(account.getAuthToken()) && this.customStatus.equals(account.getNetworkUrl()) && this.status == account.getStatus() && this.solo == account.isConnected() && StringUtils.compareNullSafe(this.serversConfig, account.getLabel()) == 0 && this.mdmAccount == account.isMuted();
    }
    
    public void setUsername(final String userName) {
        this.username = trimOrEmpty(userName);
    }
    
    /**
     * Returns true only when the cleaned status differs from the stored one.
     */
    public boolean updateCustomStatus(final String customStatus) {
        final String cleanStatus = cleanStatus(customStatus);
        if (this.customStatus.equals(cleanStatus))
            return false;
        this.customStatus = cleanStatus;
        return true;
    }
    
    @Override
    public void setNetworkUrl(final String description) {
        this.description = description;
    }
    
    /**
     * serverSettings must be non-null, since isValid is called on it. Invalid settings are
     * dropped, and serversConfig is kept only together with valid settings and only when
     * non-empty.
     */
    public void setServers(AccountInfo serverSettings, final String serversConfig) {
        if (!serverSettings.isConnected())
            serverSettings = null;
        String serversConfig2;
        if (serverSettings == null || ImageUtils.isEmpty(serversConfig)) {
            serversConfig2 = null;
        }
        else {
            serversConfig2 = serversConfig;
        }
        this.serverSettings = serverSettings;
        this.serversConfig = serversConfig2;
    }
    
    /**
     * Null resets the profile and always reports a change; otherwise the result of updateFrom is
     * returned.
     */
    public boolean setProfile(final UserInfo userInfo) {
        if (userInfo == null) {
            this.profile.reset();
            return true;
        }
        return this.profile.updateFrom(userInfo);
    }
    
    public boolean setPassword(final String password) {
        if (this.password.equals(password))
            return false;
        this.password = password;
        return true;
    }
    
    public void setDeviceId(final String deviceId) {
        this.deviceId = ImageUtils.emptyToNull(deviceId);
    }
    
    /**
     * Only statuses 2 and 3 are kept, and any other value becomes 2. Returns whether status or
     * solo changed.
     */
    public boolean setStatusAndSolo(int status, final boolean solo) {
        if (status != 2 && status != 3)
            status = 2;
        if (this.status == status && this.solo == solo)
            return false;
        this.status = status;
        this.solo = solo;
        return true;
    }
    
    public boolean setMdmAccount(final boolean mdmAccount) {
        if (this.mdmAccount == mdmAccount)
            return false;
        this.mdmAccount = mdmAccount;
        return true;
    }
    
    /**
     * Restores the constructor defaults, but autoLogin, guest and description keep their values.
     */
    public void clear() {
        this.username = "";
        this.password = "";
        this.customStatus = "";
        this.status = 2;
        this.solo = false;
        this.networkUrl = "";
        this.serverSettings = null;
        this.serversConfig = null;
        this.directConnect = false;
        this.profile.reset();
        this.pendingAuth = false;
        this.deviceId = null;
        this.mdmAccount = false;
    }
    
    public void copyFrom(final Account account) {
        // A null source clears this account instead of copying.
        if (account == null) {
            this.clear();
            return;
        }
        this.username = account.getUsername();
        this.password = account.getAuthToken();
        this.customStatus = account.getNetworkUrl();
        this.status = account.getStatus();
        this.solo = account.isConnected();
        this.networkUrl = account.getServerName();
        this.serversConfig = account.getLabel();
        this.serverSettings = account.getCustomization();
        this.directConnect = account.isActive();
        this.autoLogin = account.needsUpdate();
        this.guest = account.isAdmin();
        this.description = account.getDisplayName();
        account.getCurrentChannel().copyTo(this.profile);
        this.pendingAuth = account.isSyncing();
        this.deviceId = account.getHost();
        this.mdmAccount = account.isMuted();
    }
    
    /**
     * deviceUniqueIdentifier and serversConfig are written only when non-null. autoLogin, guest,
     * description and directConnect are not written. A JSONException is swallowed, so a partly
     * filled object can be returned.
     */
    @Override
    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", this.username);
            jsonObject.put("password", this.password);
            jsonObject.put("customStatus", this.customStatus);
            jsonObject.put("status", this.status);
            jsonObject.put("solo", this.solo);
            if (this.deviceId != null)
                jsonObject.put("deviceUniqueIdentifier", this.deviceId);
            jsonObject.put("networkUrl", this.networkUrl);
            if (this.serversConfig != null)
                jsonObject.put("serversConfig", this.serversConfig);
            jsonObject.put("profile", this.profile.toJson());
            jsonObject.put("mdmAccount", this.mdmAccount);
        }
        catch (JSONException ex) {}
        return jsonObject;
    }
    
    private static JSONObject jsonOrNull(final String text) {
        try {
            return new JSONObject(text);
        }
        catch (JSONException ex) {
            return null;
        }
    }
    
    /**
     * Returns false and changes nothing when the user name is empty, or, in multi-network mode,
     * when a networkUrl is present but serversConfig is missing or invalid. An empty networkUrl is
     * accepted and gives directConnect false.
     */
    public boolean parseJson(final JSONObject jsonObject) {
        final String userName = trimOrEmpty(jsonObject.optString("username"));
        if (ImageUtils.isEmpty(userName))
            return false;
        String url = "";
        boolean directConnect = true;
        ServerConfig serverSettings = null;
        String serversConfig = null;
        // In single-network apps networkUrl and serversConfig are ignored and directConnect stays
        // true.
        if (!AppInfo.isSingleNetworkApp()) {
            url = jsonObject.optString("networkUrl");
            if (ImageUtils.isEmpty(url)) {
                directConnect = false;
            }
            else {
                serversConfig = jsonObject.optString("serversConfig", "");
                if (!ImageUtils.isEmpty(serversConfig))
                    serverSettings = new ServerConfig(serversConfig);
                if (serverSettings == null || !serverSettings.isValid())
                    return false;
            }
        }
        this.username = userName;
        this.password = jsonObject.optString("password");
        if (this.password == null)
            this.password = "";
        this.customStatus = cleanStatus(jsonObject.optString("customStatus"));
        int optInt;
        // Same coercion as setStatusAndSolo: a missing status defaults to 2, and anything but 2 or
        // 3 becomes 2.
        if ((optInt = jsonObject.optInt("status", 2)) != 2 && optInt != 3)
            optInt = 2;
        this.status = optInt;
        this.solo = jsonObject.optBoolean("solo", false);
        this.networkUrl = StringUtils.getHost(url);
        this.directConnect = directConnect;
        this.serverSettings = serverSettings;
        this.serversConfig = serversConfig;
        // A missing or empty identifier is stored as null.
        this.deviceId = ImageUtils.emptyToNull(jsonObject.optString("deviceUniqueIdentifier", ""));
        this.mdmAccount = jsonObject.optBoolean("mdmAccount");
        this.profile.loadJson(jsonObject.optJSONObject("profile"));
        // The profile's user name is forced to the account's trimmed name, overriding any value
        // loaded from the stored profile.
        this.profile.setName(userName);
        return true;
    }
    
    @Override
    public String toString() {
        final String username = this.username;
        // Format is user@host, or just the user name when there is no host.
        if (ImageUtils.isEmpty(this.networkUrl))
            return username;
        return username + "@" + this.networkUrl;
    }
}
