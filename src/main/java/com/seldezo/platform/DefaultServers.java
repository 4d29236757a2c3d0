/*
 * Supplies the default network's server endpoints and web and content URLs through the Channel
 * interface. Backup hosts arrive through setStream and sit in static fields, so every instance
 * sees the most recent call. joinUrl builds each service URL and lets a backup or custom host
 * replace the built-in default. resolveWebUrl moves fixed web pages onto the backup web host once
 * one is set. getContacts tries the backup login host from getMembers first and falls back to the
 * fixed login endpoints from getGroups.
 */
package com.seldezo.platform;

import android.net.Uri;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.ConnectionParams;
import com.seldezo.core.ErrorHandler;
import com.seldezo.core.ServerAddress;
import com.seldezo.ui.SeldezoBaseApplication;

import app.session.Channel;
import app.session.ConnectionStubs;
import app.session.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class DefaultServers implements Channel {
    /**
     * Backup hosts from the last setStream call. They are static, so they are shared by all
     * instances, and a null params clears all of them to null.
     */
    private static String loginHost;
    private static String webAddr;
    /**
     * Parsed form of webAddr. It is null when webAddr is null or is not a valid URL, and only
     * resolveWebUrl callers read it.
     */
    private static URL webUrl;
    private static String profileHost;
    private static String searchHost;
    private static String contentHost;
    private static String repHost;

    /**
     * getFlags hands out this same array object on every call.
     */
    private static final int[] ports = new int[]{ 443, 28225, 80 };

    /**
     * Set by setStatus. getContact uses it as the second choice for the profile host.
     */
    protected String customHost;
    /**
     * Returned by getChannels. It starts empty, and setStream empties it again.
     */
    protected ServerAddress[] supernodes = new ServerAddress[0];

    protected static String buildLangUrl(String domain, String host, String path, String lang) {
        String url = joinUrl(domain, host, path);
        url = url + "?" + "lang" + "=" + (ImageUtils.isEmpty(lang) ? "en" : lang);
        return url;
    }

    public static String categoriesUrl(String language) {
        return buildLangUrl("https://content.pttapp.example", contentHost, "/categories/list", language);
    }

    public static String languagesUrl(String userLanguage) {
        return buildLangUrl("https://content.pttapp.example", contentHost, "/languages/list",
            userLanguage);
    }

    public static String findChannelsUrl(String host, String channelName, boolean online,
        boolean getThumbs, boolean getProfile, boolean typoDetect, String language) {
        if (ImageUtils.isEmpty(host)) {
            host = DefaultServers.searchHost;
        }
        StringBuilder builder = new StringBuilder(DefaultServers.joinUrl("search.pttapp.example", host,
            "/find_channels"));
        builder.append("?name=");
        // A null channel name is sent as an empty name rather than the text "null".
        builder.append(Uri.encode(((channelName == null) ? "" : channelName)));
        if (online) {
            builder.append("&get_online=true");
        }
        if (getThumbs) {
            builder.append("&get_thumbs=true");
        }
        if (getProfile) {
            builder.append("&get_profile_ts=true");
        }
        if (typoDetect) {
            builder.append("&typo_detect=true");
        }
        if (!ImageUtils.isEmpty(language)) {
            builder.append("&language=");
            // The language is appended as given, with no URL encoding, unlike the name.
            builder.append(language);
        }
        return builder.toString();
    }

    /**
     * SUGGEST builds suggest_query with both the name and the languages. Every other type builds
     * search_trending with the languages only. A null or empty languages array becomes "en", and
     * otherwise the entries are joined with commas, e.g. {"de","fr"} gives "languages=de,fr".
     */
    public static String searchUrl(String s, String name, String[] languages, SearchType type) {
        switch (type) {
            case SUGGEST:
                if (ImageUtils.isEmpty(s)) {
                    s = DefaultServers.searchHost;
                }
                s = DefaultServers.joinUrl("search.pttapp.example", s, "/suggest_query");
                s += "?name=" + Uri.encode(((name == null) ? "" : name));
                s += "&languages=" + ((languages == null || languages.length == 0)
                    ? "en"
                    : ImageUtils.join(languages, ","));
                return s;
            default:
                if (ImageUtils.isEmpty(s)) {
                    s = DefaultServers.searchHost;
                }
                s = DefaultServers.joinUrl("search.pttapp.example", s, "/search_trending");
                s += "?languages="
                    + ((languages == null || languages.length == 0 ? "en" : ImageUtils
                    .join(languages, ",")));
                return s;
        }
    }

    protected static String resolveWebUrl(String url, URL webUrl) {
        if (ImageUtils.isEmpty(url)) {
            return null;
        }

        if (webUrl != null) {
            try {
                URL url2 = new URL(url);
                String host = url2.getHost();
                if (!ImageUtils.isEmpty(host)) {
                    url2 = new URL(webUrl.getProtocol(), webUrl.getHost(), url2.getPort(),
                        url2.getFile());
                    return url2.toString();
                }
            } catch (MalformedURLException ignored) {
            }
        }

        return url;
    }

    /**
     * A null handler drops the error silently, so callers may pass null.
     */
    protected static void reportError(final ErrorHandler onError, ErrorHandler.ErrorType reason) {
        if (onError == null) {
            return;
        }
        onError.onError(reason);
    }

    /**
     * Sets port 443 only when the host string does not carry a valid port.
     */
    public static ServerAddress endpointFor(String host) {
        ServerAddress result = new ServerAddress(host);
        if (!result.hasValidPort()) {
            result.setPort(443);
        }
        return result;
    }

    protected static String joinUrl(String base, String custom, String filename) {
        StringBuilder url = new StringBuilder();

        // Prefer our custom base URL to the default one.
        String baseUrl = base;
        if (!ImageUtils.isEmpty(custom)) {
            baseUrl = custom;
        }

        // A scheme is required.
        int pos = baseUrl.indexOf("://");
        if (pos < 0) {
            url.append("http://");
        }

        // The filename is appended only when the base has no path of its own; otherwise the
        // base is kept as is and made to end with a slash.
        url.append(baseUrl);
        if (filename != null) {
            // Starts the slash search after "://" so the scheme's own slashes are not mistaken for
            // a path.
            pos = pos < 0 ? 0 : pos + 3;
            pos = baseUrl.indexOf("/", pos);
            if (pos < 0) {
                url.append(filename);
                return url.toString();
            }
        }
        // Also reached when filename is null, which only makes sure the base ends with a slash.
        if (!baseUrl.endsWith("/")) {
            url.append("/");
        }

        return url.toString();
    }

    /**
     * Every address is answered with ERROR_VALIDATION, and nothing is downloaded.
     */
    @Override
    public void requestAction(String s, ErrorHandler onError) {
        reportError(onError, ErrorHandler.ErrorType.ERROR_VALIDATION);
    }

    /**
     * Picks the first non-empty host in this order: the static backup profile host, then
     * customHost, then the built-in profile server. Port 443 is added when the chosen host gives
     * none.
     */
    @Override
    public ServerAddress getContact() {
        String profileHost = DefaultServers.profileHost;
        if (ImageUtils.isEmpty(profileHost)) {
            profileHost = this.customHost;
        }
        if (ImageUtils.isEmpty(profileHost)) {
            profileHost = "profiles.pttapp.example";
        }
        ServerAddress result = new ServerAddress(profileHost);
        if (!result.hasValidPort()) {
            result.setPort(443);
        }
        return result;
    }

    @Override
    public String getDisplayName() {
        // Like the other fixed pages below, this goes through resolveWebUrl, so it follows the
        // backup web host whenever setStream supplied one.
        return resolveWebUrl("https://pttapp.example/forgot_password/", webUrl);
    }

    @Override
    public String getEmail() {
        return resolveWebUrl("https://pttapp.example/terms/", webUrl);
    }

    @Override
    public String formatName(String topic, String sessionKey, int idle) {
        StringBuilder sb = new StringBuilder(buildLangUrl("https://content.pttapp.example", contentHost,
            "/consumerupsell/content.json", topic));
        sb.append("&");
        sb.append("deviceName");
        sb.append("=");
        sb.append(sessionKey);
        sb.append("&");
        sb.append("theme");
        sb.append("=");
        sb.append(idle);
        return sb.toString();
    }

    @Override
    public void setStatus(String status) {
        this.customHost = status;
    }

    @Override
    public String getTitle() {
        return resolveWebUrl("https://pttapp.example/update/", webUrl);
    }

    @Override
    public String getUserName() {
        return resolveWebUrl("https://pttapp.example/report/", webUrl);
    }

    @Override
    public String getChannelName() {
        // This is not passed through resolveWebUrl. Only the backup content host can redirect it.
        return joinUrl("https://content.pttapp.example", contentHost, "/bluetoothle/list");
    }

    @Override
    public String getDescriptionText() {
        return resolveWebUrl("https://support.teamradio.example/", webUrl);
    }

    /**
     * A non-null result from getMembers wins even when it holds a single entry. Since both calls
     * are overridable, a subclass's versions decide the outcome.
     */
    @Override
    public ServerAddress[] getContacts() {
        ServerAddress[] result = getMembers();
        if (result != null) {
            return result;
        }
        return getGroups();
    }

    @Override
    public String getAddress() {
        return resolveWebUrl("https://pttapp.example/", webUrl);
    }

    /**
     * A null params resets every backup host to null. A web address that does not parse still
     * stays in webAddr, which getUrl uses, while webUrl stays null, so resolveWebUrl leaves URLs
     * unchanged.
     */
    @Override
    public void setStream(ConnectionParams params) {
        DefaultServers.loginHost = params != null ? params.getCurrentItem() : null;
        DefaultServers.webAddr = params != null ? params.getUrl() : null;
        URL tempWebUrl = null;
        if (DefaultServers.webAddr != null) {
            try {
                tempWebUrl = new URL(DefaultServers.webAddr);
            } catch (MalformedURLException ignored) {
            }
        }
        DefaultServers.webUrl = tempWebUrl;
        DefaultServers.profileHost = params != null ? params.getPhone() : null;
        DefaultServers.searchHost = params != null ? params.getServer() : null;
        DefaultServers.contentHost = params != null ? params.getContact() : null;
        DefaultServers.repHost = params != null ? params.getRegion() : null;
        if (params == null) {
            LogKt.logVerbose("Resetting backup servers");
        } else {
            LogKt.logVerbose(new StringBuilder("Setting backup servers: login host [")
                .append(DefaultServers.loginHost).append("], web addr [")
                .append(DefaultServers.webAddr).append("], profile host [")
                .append(DefaultServers.profileHost).append("], search addr [")
                .append(DefaultServers.searchHost)
                .append("], content addr [").append(DefaultServers.contentHost)
                .append("], rep addr [").append(DefaultServers.repHost).append("]").toString());
        }

        // Any supernodes set earlier are dropped on every call, with or without params.
        this.supernodes = new ServerAddress[0];
    }

    @Override
    public ServerAddress[] getGroups() {
        // These are two fixed login endpoints, each given port 443 by endpointFor when its name
        // carries no valid port.
        return new ServerAddress[]{
            endpointFor("login.voicehub.example"),
            endpointFor("login6.voicehub.example") };
    }

    @Override
    public String lookupId(String tag) {
        // The tag is added to the path without encoding.
        return DefaultServers.joinUrl("https://content.pttapp.example", contentHost,
            "/consumerupsell/" + tag);
    }

    @Override
    public String getUrl() {
        // This reads the raw webAddr string, not the parsed webUrl, so it holds even when webAddr
        // is not a valid URL. Each "%lang%" in it is then replaced by DeviceInfo.getLanguage2().
        String url = ImageUtils.isEmpty(DefaultServers.webAddr)
            ? "https://www.pttapp.example"
            : DefaultServers.webAddr;
        return StringUtils.replaceAll(url, "%lang%", DeviceInfo.getLanguage2());
    }

    @Override
    public String getAvatarUrl() {
        return resolveWebUrl("https://pttapp.example/privacy/", webUrl);
    }

    @Override
    public ServerAddress[] getChannels() {
        return this.supernodes;
    }

    @Override
    public int[] getFlags() {
        return ports;
    }

    @Override
    public String getSessionKey() {
        return SeldezoBaseApplication.getInstance().getBrandName();
    }

    @Override
    public String getPassword() {
        return SeldezoBaseApplication.getInstance().getBrandName();
    }

    /**
     * Returns null when no backup login host is set. getContacts takes that null as its cue to use
     * getGroups.
     */
    @Override
    public ServerAddress[] getMembers() {
        if (loginHost != null) {
            ServerAddress[] result = new ServerAddress[1];
            result[0] = endpointFor(loginHost);
            return result;
        }
        return null;
    }

    @Override
    public boolean isActive() {
        return ConnectionStubs.isActive(this);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public String getTopic() {
        return ConnectionStubs.getAvatarUrl(this);
    }

    @Override
    public void reset() {
        ConnectionStubs.reset(this);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public String getStatus() {
        return ConnectionStubs.getEmail(this);
    }

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public String getCountry() {
        return null;
    }

    @Override
    public String getPhone() {
        return null;
    }

    @Override
    public boolean isCustom() {
        return false;
    }

    @Override
    public String getNote() {
        return ConnectionStubs.getNote(this);
    }

    @Override
    public String getLocation() {
        return "tls.pttapp.example";
    }

    @Override
    public boolean isOwner() {
        return true;
    }

    /**
     * The public servers accept sign-in codes of any network.
     */
    @Override
    public boolean isRestricted() {
        return false;
    }

    @Override
    public void setToken(String value) {
        // Do nothing
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    /*===================================================================================*/
    /* ENUMS                                                                             */
    /*===================================================================================*/

    public enum SearchType {
        /**
         * Chooses the suggest_query endpoint in searchUrl. Any other value falls through to
         * search_trending.
         */
        SUGGEST,
        TRENDING
    }
}
