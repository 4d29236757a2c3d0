/*
 * Loads a network's server configuration from JSON and serves its endpoints and web URLs in place
 * of the built-in defaults of DefaultServers. The no-argument constructor tries the bundled
 * "servers.config" asset first, then the JSON stored in AppStorage under "servers". The string
 * constructor parses the JSON it is given. loadConfig fills webBase, logins, supernodes, network,
 * the update URL, realm and usingAlternate. requestAction downloads a config in the background,
 * and for the known domains a failed download is retried at most once on the alternate domain from
 * LoginServerConnector's backup parameters. Backup hosts from setStream live in separate static
 * fields, and web URLs move to the backup web host only while usingAlternate is true.
 */
package com.seldezo.platform;

import com.seldezo.client.core.LogKt;
import com.seldezo.client.core.LoginServerConnector;
import com.seldezo.core.AudioUtils;
import com.seldezo.core.ConnectionParams;
import com.seldezo.core.ErrorHandler;
import com.seldezo.core.ServerAddress;
import com.seldezo.ui.SeldezoBaseApplication;

import app.device.StringHelpers;
import app.expiry.Callback;
import app.expiry.HttpRequestClient;
import app.expiry.Link;
import app.session.JsonUtils;
import app.session.StringUtils;

import com.seldezo.platform.handler.CallbackHandler;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig extends DefaultServers {
    /**
     * Taken from the "update" key and returned by getTitle.
     */
    private String updateUrl = "";
    /**
     * Must be non-empty for loadConfig to accept a config. isConnected and getCountry read it.
     */
    private String network = "";
    /**
     * The "web" key after normalizeServer, so it ends with "/". It is an empty string when
     * normalizeServer returns null.
     */
    private String webBase = "";
    /**
     * Comes from the "logins" array, or from the single legacy "login" key when the array is
     * absent. Every entry has a port after loadConfig.
     */
    private ServerAddress[] logins;
    /**
     * null when the JSON has no "realm" key. It is "" when the key is absent and "domain" names
     * one of the known domains.
     */
    private String realm;
    /**
     * Turns on the backup web host rewriting and the backup login host in getMembers. loadConfig
     * and requestAction both assign it, and handleDownloadFailure retries only while it is true.
     */
    private boolean usingAlternate;
    /**
     * true only when the bundled asset loaded. isOwner and isRestricted report it.
     */
    private boolean builtIn;
    /**
     * Assigned only by the string constructor, so it stays false after the no-argument one.
     */
    private boolean valid;

    /**
     * These are kept apart from the base class's statics. Calls to setStream here leave
     * DefaultServers' searchHost untouched, and findChannelsUrl and searchUrl still read that
     * field.
     */
    private static String loginHost2;
    private static String webAddr2;
    private static URL webUrl2;
    private static String profileHost2;
    private static String contentHost2;

    private final static int[] ports2 = new int[]{ 28225, 443, 110, 1080 };

    /**
     * Known domains, matched case-insensitively by isKnownDomain, by the realm rule in loadConfig,
     * and by the host rewrite in handleDownloadFailure.
     */
    private static final String[] domains = new String[]{ "teamradio.example", "voicenet.example",
        "radiolink.example" };

    public ServerConfig() {
        String templateJson = "";
        InputStream templateIn = null;
        JSONObject template = null;
        try {
            templateIn = SeldezoBaseApplication.getInstance().getAssets().open("servers.config");
            // The buffer is sized by available() and filled by a single read. A read of zero or
            // fewer bytes leaves template null.
            byte[] data = AudioUtils.allocateBytes(templateIn.available());
            int len = templateIn.read(data);
            if (len > 0) {
                templateJson = new String(data, 0, len, "UTF-8");
                template = parseJson(templateJson);
            }
        } catch (Throwable ignored) {
        } finally {
            ImageUtils.closeQuietly(templateIn);
        }

        boolean loaded = false;
        if (!loadConfig(template)) {
            LogKt.logVerbose("(OEM) Failed to load a built-in config");
        } else {
            LogKt.logVerbose("(OEM) Loaded built-in config");
            builtIn = true;
            // While nothing is stored under "servers", the asset's JSON is queued on the
            // CallbackHandler to be saved through setToken.
            if (!this.isActive()) {
                // templateJson is reassigned above, so the lambda needs this final copy.
                final String json = templateJson;
                ((CallbackHandler) TimerManager.getInstance().getState()).submit(() ->
                    setToken(json));
            }
            loaded = true;
        }

        if (!loaded) {
            // Fallback to a previously stored config. A missing or unparsable value leaves the
            // field defaults, with builtIn false.
            String downloadedJson = ((AppStorage) AppStorage.getInstance()).getOptionalString("servers");
            template = parseJson(downloadedJson);
            if (!loadConfig(template)) {
                LogKt.logVerbose("(OEM) Failed to load a downloaded config");
            } else {
                LogKt.logVerbose("(OEM) Loaded a downloaded config");
                builtIn = false;
            }
        }
    }

    /**
     * The loadConfig result is kept for isValid; null or invalid JSON leaves the field defaults.
     */
    public ServerConfig(String json) {
        JSONObject template = parseJson(json);
        valid = loadConfig(template);
    }

    /**
     * Whether loadConfig accepted the JSON given to the constructor.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Joins the bytes into a string and parses it as JSON. On success it passes the re-serialized
     * JSON to onMessage and returns true. loadConfig overwrites the fields before it judges the
     * config, so a rejected download still replaces webBase, logins and the rest. Unparsable data
     * returns false without any log.
     */
    static boolean parseDownloadedConfig(final String url, ErrorHandler onError,
                                         byte[][] value, ServerConfig config) {
        LogKt.logVerbose("(OEM) Downloaded a config from " + url);
        JSONObject json = parseJson(StringHelpers.joinBytesToString(value));
        if (json != null) {
            String s = json.toString();
            if (ImageUtils.isEmpty(s)) {
                LogKt.logWarning("(OEM) Config is empty");
            } else if (!config.loadConfig(json)) {
                LogKt.logWarning("(OEM) Failed to load the config");
            } else {
                LogKt.logVerbose("(OEM) Loaded config");
                if (onError != null) {
                    onError.onMessage(s);
                }
                return true;
            }
        }
        return false;
    }

    static boolean handleDownloadFailure(final String url,
        final ErrorHandler onError, int statusCode, final String errorDescription,
        final boolean tryHttp, final boolean goToDefault, ServerConfig config) {
        LogKt.logWarning("(OEM) Failed to download a config from " + url +
            " (" + statusCode + "; " + errorDescription + ")");

        if (!goToDefault || !config.usingAlternate) {
            return false;
        }

        LogKt.logVerbose("(OEM) Trying to download alternate config");
        String config2url = null;
        ConnectionParams params = LoginServerConnector.getBackupServers(config, null);
        if (params == null) {
            LogKt.logWarning("(OEM) Failed to get alternate config");
            return false;
        }

        LogKt.logVerbose("(OEM) Downloaded alternate config");
        String domain = params.getDisplayName();
        if (domain == null) {
            LogKt.logWarning("(OEM) Alternate config does not contain the domain name");
            return false;
        }

        try {
            if (!ImageUtils.isEmpty(url) && !ImageUtils.isEmpty(domain)) {
                URL url2 = new URL(url);
                String host = url2.getHost();
                if (host != null) {
                    // Replace the first known domain found in the host with the alternate one
                    for (String s : domains) {
                        String result = null;
                        // Skips the known domain that equals the alternate, so a host is never
                        // rewritten to itself.
                        if (StringUtils.compareIgnoreCaseNullSafe(s, domain) != 0) {
                            int pos = StringUtils.indexOfIgnoreCase(host, s);
                            if (pos >= 0) {
                                result = host.substring(0, pos) + domain + host
                                    .substring(pos + s.length());
                            }
                        }

                        if (result != null) {
                            config2url = new URL(url2.getProtocol(), result, url2.getPort(),
                                url2.getFile()).toString();
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ignored) { }

        if (config2url == null) {
            return false;
        }

        downloadConfig(config2url, onError, true, false, config);
        return true;
    }

    /**
     * Returns null for null or empty text and for invalid JSON, so callers only need a null check.
     */
    private static JSONObject parseJson(String s) {
        if (ImageUtils.isEmpty(s)) {
            return null;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(s);
        } catch (JSONException ignored) {
        }

        return json;
    }

    private static void downloadConfig(final String url, final ErrorHandler onError,
        final boolean tryHttp, final boolean goToDefault, final ServerConfig config) {
        // Data that does not load is treated as a failure with status -1. Only when no alternate
        // retry starts is ERROR_NETWORK reported.
        Callback callback = new Callback() {
            @Override
            public void onSuccess(Link link, byte[][] value) {
                if (!parseDownloadedConfig(url, onError, value, config)) {
                    if (!handleDownloadFailure(url, onError, -1, "invalid data", tryHttp,
                        goToDefault, config)) {
                        reportError(onError, ErrorHandler.ErrorType.ERROR_NETWORK);
                    }
                }
            }

            @Override
            public void onError(Link link, int statusCode, String errorDescription) {
                if (!handleDownloadFailure(url, onError, statusCode, errorDescription, tryHttp,
                    goToDefault, config)) {
                    reportError(onError, ErrorHandler.ErrorType.ERROR_NETWORK);
                }
            }
        };

        HttpRequestClient request = new HttpRequestClient();
        request.setMaxRetries(30000);
        request.setListener(callback);
        String url2 = url + "download/android-" + "servers.config";
        LogKt.logVerbose("Downloading " + url2);
        request.sendControl(url2, null, true, true, null);
    }

    /**
     * Accepts a bare name with no dot, slash or colon. For example, "radio1" is true, while
     * "radio1:443" and "a.example" are false.
     */
    public static boolean isShortName(String s) {
        if (ImageUtils.isEmpty(s)) {
            return false;
        }

        if (s.contains(".") || s.contains("/") || s.contains("://")) {
            return false;
        }

        // Only names without any colon qualify
        int colonCount = StringUtils.countChar(s, ':');
        if (colonCount == 1) {
            return false;
        }

        return colonCount <= 1;
    }

    public static boolean isKnownDomain(String s) {
        if (s == null) {
            return false;
        }

        s = s.trim();
        try {
            if (!s.contains("://")) {
                s = "http://" + s;
            }

            URL url = new URL(s);
            if (url.getHost() == null) {
                return false;
            }
            for (String domain : domains) {
                if (StringUtils.indexOfIgnoreCase(url.getHost(), domain) >= 0) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    public static String normalizeServer(String s) {
        if (s == null) {
            return null;
        }

        s = s.trim();
        if (isShortName(s)) {
            s = s + "." + "teamradio.example";
        }

        s = StringUtils.bracketIpv6(s);
        if (s == null) {
            return null;
        }

        boolean hasScheme = s.contains("://");
        try {
            URL url = new URL(hasScheme ? s : "http://" + s);
            if (!hasScheme) {
                String host = url.getHost();
                if (ImageUtils.isEmpty(host)) {
                    return null;
                }
                // Removes the brackets added for IPv6 so the address validator can recognize the
                // literal.
                String scheme = new InetAddressValidator().isValid(StringUtils.stripBrackets(host))
                        ? "http" : "https";
                url = new URL(scheme, host, url.getPort(), url.getFile());
            }

            s = url.toString();
        } catch (Throwable ignored) {
            return null;
        }

        if (!s.endsWith("/")) {
            s = s + "/";
        }

        return s;
    }

    /**
     * A null template returns false and leaves every field as it was.
     */
    private boolean loadConfig(JSONObject template) {
        if (template == null) {
            return false;
        }

        String webBase = normalizeServer(template.optString("web"));
        this.webBase = webBase == null ? "" : webBase;

        ServerAddress[] logins = JsonUtils.toContactArray(template, "logins");
        if (logins == null) {
            String legacyLogin = template.optString("login");
            // optString yields "" for a missing key, so the legacy login is skipped when absent.
            // It is also ignored when the address has no host.
            if (legacyLogin.length() > 0) {
                ServerAddress address = new ServerAddress(legacyLogin);
                if (address.hasHost()) {
                    logins = new ServerAddress[]{ address };
                }
            }
        }
        if (logins != null) {
            for (ServerAddress container : logins) {
                if (!container.hasValidPort()) {
                    container.setPort(443);
                }
            }
        }
        this.logins = logins;

        this.supernodes = JsonUtils.toContactArray(template, "supernodes");
        this.network = template.optString("network");
        this.updateUrl = template.optString("update");
        this.realm = template.has("realm")
            ? template.optString("realm")
            : null;
        String domain = template.optString("domain");
        // When the realm is absent and the domain is known, the realm becomes "" and the alternate
        // mode turns on. Otherwise the mode follows whether HostCaTrustManager knows the realm,
        // which may be null.
        if (this.realm == null && AudioUtils.indexOfStringIgnoreCase(domains, domain) > -1) {
            this.realm = "";
            this.usingAlternate = true;
        } else {
            this.usingAlternate = HostCaTrustManager.isKnownHost(this.realm);
        }

        // Accepts a config only when network is non-empty, logins exist and at least one supernode
        // is present.
        return !ImageUtils.isEmpty(this.network)
            && logins != null
            && this.supernodes != null
            && this.supernodes.length > 0;
    }

    /**
     * true once any config JSON is stored under "servers".
     */
    @Override
    public boolean isActive() {
        return ((AppStorage) AppStorage.getInstance()).hasKey("servers");
    }

    /**
     * An empty address reports ERROR_VALIDATION without downloading. Otherwise the
     * alternate-domain retry is armed only for addresses on a known domain.
     */
    @Override
    public void requestAction(final String address, ErrorHandler onError) {
        if (ImageUtils.isEmpty(address)) {
            reportError(onError, ErrorHandler.ErrorType.ERROR_VALIDATION);
            return;
        }

        usingAlternate = isKnownDomain(address);
        downloadConfig(address, onError, true, true, this);
    }

    @Override
    public int getCount() {
        return App.getConfig().getPasswordsMinLength().getValue();
    }

    /**
     * Uses the same order as the base class, but with this class's backup profile host and a
     * different built-in default.
     */
    @Override
    public ServerAddress getContact() {
        String profileHost = profileHost2;
        if (ImageUtils.isEmpty(profileHost)) {
            profileHost = this.customHost;
        }
        if (ImageUtils.isEmpty(profileHost)) {
            profileHost = "profiles.voicenet.example";
        }
        ServerAddress result = new ServerAddress(profileHost);
        if (!result.hasValidPort()) {
            result.setPort(443);
        }
        return result;
    }

    @Override
    public String getDisplayName() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.webBase);
        builder.append("?forgot_password=1");
        return this.usingAlternate ? resolveWebUrl(builder.toString(), webUrl2) : builder.toString();
    }

    @Override
    public String formatName(String topic, String sessionKey, int idle) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildLangUrl("https://content.pttapp.example", contentHost2,
            "/consumerupsell/content.json", topic));
        builder.append("&");
        builder.append("deviceName");
        builder.append("=");
        builder.append(sessionKey);
        builder.append("&");
        builder.append("theme");
        builder.append("=");
        builder.append(idle);
        return builder.toString();
    }

    @Override
    public String getTitle() {
        String s = this.updateUrl;
        return this.usingAlternate ? resolveWebUrl(s, webUrl2) : s;
    }

    @Override
    public String getChannelName() {
        return joinUrl("https://content.pttapp.example", contentHost2, "/bluetoothle/list");
    }

    @Override
    public String getTopic() {
        return StringUtils.getHost(this.webBase);
    }

    @Override
    public String getDescriptionText() {
        String url = "https://support.teamradio.example/";
        return this.usingAlternate ? resolveWebUrl(url, webUrl2) : url;
    }

    /**
     * Removing the stored config makes isActive false.
     */
    @Override
    public void reset() {
        ((AppStorage) AppStorage.getInstance()).remove("servers");
    }

    /**
     * This can be true even after a rejected config, since loadConfig sets network before it
     * checks the other fields.
     */
    @Override
    public boolean isConnected() {
        return !ImageUtils.isEmpty(this.network);
    }

    @Override
    public String getStatus() {
        String s = ((AppStorage) AppStorage.getInstance()).getOptionalString("servers");
        return s == null ? "" : s;
    }

    @Override
    public String getCountry() {
        return this.network;
    }

    @Override
    public String getPhone() {
        return this.webBase;
    }

    @Override
    public String getAddress() {
        String url = this.webBase;
        return this.usingAlternate ? resolveWebUrl(url, webUrl2) : url;
    }

    @Override
    public String getNote() {
        String url = this.usingAlternate ? resolveWebUrl(this.webBase, webUrl2) : this.webBase;
        return normalizeServer(url) + "user/invite";
    }

    /**
     * Unlike the base class, this takes no search or rep host and leaves supernodes as loadConfig
     * set them.
     */
    @Override
    public void setStream(ConnectionParams params) {
        loginHost2 = params != null ? params.getCurrentItem() : null;
        webAddr2 = params != null ? params.getUrl() : null;
        URL tempWebUrl = null;
        if (webAddr2 != null) {
            try {
                tempWebUrl = new URL(webAddr2);
            } catch (MalformedURLException ignored) {
            }
        }
        webUrl2 = tempWebUrl;
        profileHost2 = params != null ? params.getPhone() : null;
        contentHost2 = params != null ? params.getContact() : null;
        if (params == null) {
            LogKt.logVerbose("Resetting backup servers");
        } else {
            LogKt.logVerbose(new StringBuilder("Setting backup servers: login host [")
                .append(loginHost2).append("], web addr [").append(webAddr2)
                .append("], profile host [").append(profileHost2)
                .append("], content addr [").append(contentHost2).append("]").toString());
        }
    }

    /**
     * Returns a copy of the array, so callers cannot replace the stored entries. With no logins
     * this is null, and getContacts then returns null when no backup login is set.
     */
    @Override
    public ServerAddress[] getGroups() {
        return this.logins != null ? this.logins.clone() : null;
    }

    @Override
    public String lookupId(String s) {
        return joinUrl("https://content.pttapp.example", contentHost2, "/consumerupsell/" + s);
    }

    @Override
    public ServerAddress[] getChannels() {
        return this.supernodes;
    }

    @Override
    public String getLocation() {
        return this.realm;
    }

    @Override
    public boolean isOwner() {
        return this.builtIn;
    }

    /**
     * A config built into the app locks it to that config's network.
     */
    @Override
    public boolean isRestricted() {
        return this.builtIn;
    }

    @Override
    public int[] getFlags() {
        return ports2;
    }

    /**
     * putStringIfAbsent keeps any config that is already stored.
     */
    @Override
    public void setToken(String value) {
        ((AppStorage) AppStorage.getInstance()).putStringIfAbsent("servers", value);
    }

    @Override
    public boolean isReady() {
        return this.usingAlternate;
    }

    /**
     * true when the realm is null or empty.
     */
    @Override
    public boolean isBusy() {
        return ImageUtils.isEmpty(this.realm);
    }

    /**
     * The backup login host is used only in alternate mode. Otherwise the null result sends
     * getContacts to the configured logins.
     */
    @Override
    public ServerAddress[] getMembers() {
        if (this.usingAlternate && loginHost2 != null) {
            ServerAddress[] result = new ServerAddress[1];
            result[0] = endpointFor(loginHost2);
            return result;
        }
        return null;
    }

    @Override
    public boolean isMuted() {
        return true;
    }
}
