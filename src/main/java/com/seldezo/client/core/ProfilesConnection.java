/*
 * Fetches user and channel metadata from the server in batches over the secondary network core.
 * Constructors collect the names; onStart, for a primary connection, first waits on the disk cache
 * and removes names it can serve locally, then appendNames splits what remains into JSON fragments
 * that become get_metadata requests. The requests wait in pendingRequests, and dispatchNext hands
 * them one at a time to the attempt list, the next one going out after a reply that left the
 * connection unfailed or after a read error. Each reply's profiles and the requested entries left
 * over go to the core through postProfiles.
 */
package com.seldezo.client.core;

import com.seldezo.core.AudioUtils;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.AppInfo;
import com.seldezo.platform.ImageUtils;

import app.cache.ChannelInfo;
import app.cache.ContactBase;
import app.cache.DiskProfileCache;
import app.cache.UserInfo;
import app.device.Gate;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.roster.Contact;
import app.session.BooleanHolder;
import app.session.StringUtils;
import app.text.TextBuilders;
import app.transport.api.Authenticator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfilesConnection extends BaseConnection {

    /**
     * The latest transport made by createTransport, kept so cancel can disconnect it.
     */
    private TcpConnection connection;
    private List<String> profileNames;
    private List<String> channelNames;
    /**
     * Set only for primary connections; while present, onStart reads the disk cache first and
     * close signals it.
     */
    private Gate profileLock;
    /**
     * True once any reply came back without an error field; wasSuccessful also needs failed to be
     * clear.
     */
    private boolean succeeded;
    private String error;
    /**
     * Batches not yet handed to the attempt list; null when onStart found nothing to send or no
     * server address.
     */
    private List<ProfilesRequest> pendingRequests;

    public ProfilesConnection(ClientCore client, Contact contact) {
        this(client, contact != null ? contact.getName() : null, contact == null ? -1 : contact.getType(), contact != null && contact.isSystem());
    }

    /**
     * A name is kept only for type 0 (users) or 1 (channels); any other type, or an empty name,
     * leaves both lists null.
     */
    public ProfilesConnection(ClientCore client, String contact, int contactType, boolean primary) {
        super(client, NetworkCore.SecondaryNetworkCore.getInstance());
        if (primary)
            profileLock = new Gate();
        if (!ImageUtils.isEmpty(contact)) {
            if (contactType == 0) {
                profileNames = new ArrayList<>();
                profileNames.add(contact);
            }
            else if (contactType == 1) {
                channelNames = new ArrayList<>();
                channelNames.add(contact);
            }
        }
    }

    /**
     * Takes the two lists as given; this form never sets profileLock, so the disk cache is not
     * consulted.
     */
    public ProfilesConnection(ClientCore client, List<String> profileNames, List<String> channelNames) {
        super(client, NetworkCore.SecondaryNetworkCore.getInstance());
        this.profileNames = profileNames;
        this.channelNames = channelNames;
    }

    // Splits the names into request fragments of at most 50 names each.
    protected static void appendNames(List<String> names, int type, BooleanHolder namesJustStarted, List<String> requests, List<List<ContactBase>> requestContacts) {
        // requests and requestContacts grow in step: entry i of the first is a JSON fragment and
        // entry i of the second holds the name-only placeholders it asks for.
        if ((names == null) || names.isEmpty())
            return;
        String request = null;
        List<ContactBase> list = null;
        if (type != 1 && type != 0)
            return;
        // A later call continues the last open fragment, so channels are added to the same
        // fragment as the users before them.
        if (requests.size() > 0) {
            request = requests.get(requests.size() - 1);
            list = requestContacts.get(requestContacts.size() - 1);
        }
        int count = 0;
        boolean first = true;
        for (String name : names) {
            // A new fragment starts when none exists yet and after every 50 names of this call,
            // closing the full one with ] first; 120 users give fragments of 50, 50 and 20.
            if ((request == null) || (count == 50)) {
                if ((request != null) && (request.length() > 0)) {
                    request = TextBuilders.concatPair(request, "]");
                    requests.set(requests.size() - 1, request);
                    requestContacts.set(requestContacts.size() - 1, list);
                }
                // The shared flag tells whether a key is the first in its fragment, so a comma
                // goes before "channels" only when users came earlier in that fragment.
                namesJustStarted.setEnabled(true);
                request = "";
                first = true;
                count = 0;
                list = new ArrayList<ContactBase>();
                // An empty placeholder is stored now and replaced by the finished text when the
                // fragment closes.
                requests.add("");
                requestContacts.add(list);
            }
            if (first) {
                if (!namesJustStarted.isEnabled())
                    request = TextBuilders.concatPair(request, ",");
                else
                    namesJustStarted.setEnabled(false);
                // For example, users a and b then channel c in one fragment give
                // "users":["a","b"],"channels":["c"].
                request = TextBuilders.concatPair(
                    TextBuilders.newBuilderWith(TextBuilders.concatPair(request, "\""))
                        .append(type == 1 ? "channels" : "users")
                        .toString(),
                    "\":[");
            }
            else
                request = TextBuilders.concatPair(request, ",");
            request = TextBuilders.newBuilderWith(request).append(JSONObject.quote(name)).toString();
            ContactBase info;
            if (type == 1)
                info = new ChannelInfo();
            else
                info = new UserInfo();
            info.setName(name);
            list.add(info);
            count++;
            first = false;
        }
        // first is false only if this call added a name, so only then is the open fragment closed
        // and stored.
        if (!first) {
            request = TextBuilders.concatPair(request, "]");
            requests.set(requests.size() - 1, request);
            requestContacts.set(requestContacts.size() - 1, list);
        }
    }

    /**
     * Moves the oldest pending batch onto the attempt list; it is synchronized because onStart,
     * onResponse and onReadError all reach it.
     */
    private synchronized void dispatchNext() {
        AttemptList attempts = this.attempts;
        List<ProfilesRequest> pendingRequests = this.pendingRequests;
        if ((attempts == null) || (pendingRequests == null) || (pendingRequests.size() <= 0))
            return;
        attempts.add(pendingRequests.remove(0));
    }

    /**
     * Removes from names every entry the ready disk cache holds for this account and posts those
     * profiles as local; names left in the list are fetched from the server.
     */
    private void resolveLocalProfiles(List<String> names, int contactType) {
        if (names == null)
            return;
        DiskProfileCache cache = session.getDiskProfileCache();
        if ((cache == null) || !cache.isReady())
            return;
        List<ContactBase> profiles = null;
        // i advances only on a miss, since removing a hit shifts the next name into slot i.
        for (int i = 0; i < names.size();) {
            String username = names.get(i);
            ContactBase info = cache.read(username, session.getAccount().getId(), contactType);
            if (info == null) {
                i++;
                continue;
            }
            names.remove(i);
            if (profiles == null)
                profiles = new ArrayList<ContactBase>();
            profiles.add(info);
        }
        if (profiles != null)
            postProfiles(profiles, null, true);
    }

    private void setError(String error) {
        // Only the first error is kept and logged.
        if (this.error != null)
            return;
        this.error = error;
        LogKt.logWarning("(PROFILES) Failed to get profiles (" + error + ")");
    }

    @Override
    public void cancel() {
        super.cancel();
        TcpConnection connection = this.connection;
        // Also disconnects the latest TCP transport, if one was made.
        if (connection != null)
            connection.disconnect();
    }

    @Override
    public void close() {
        // Signals the gate before the base close, so anything waiting on it is released.
        if (profileLock != null)
            profileLock.setAndSignal();
        super.close();
    }

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        // Each attempt gets a fresh TcpConnection, and the field keeps only the latest.
        connection = new TcpConnection();
        return connection;
    }

    @Override
    protected byte[] buildRequest(Attempt attempt) {
        if (attempt == null) {
            setError("unknown error");
            return null;
        }
        VoiceConnection connection = attempt.transport;
        if (connection == null) {
            setError("no connection");
            return null;
        }
        ProfilesRequest request = (ProfilesRequest)attempt;
        byte[] body = request.body;
        Authenticator auth = null;
        // Batches sent to a non-primary address carry the active talk stream as authenticator;
        // primary ones pass null.
        if (!attempt.contact.isPrimary())
            auth = session.getActiveTalkStream();
        // Admin sessions get an encrypted packet and all others a plain one. Both use the same
        // body; only the encrypted one seals it with the authenticator.
        if (session.isCurrentUserAdmin())
            return PacketBuilder.buildEncryptedPacket(
                true,
                body,
                authToken,
                connection.getProtocol(),
                connection.getStatusText(),
                host,
                null,
                null,
                null,
                null,
                auth,
                true);
        return PacketBuilder.buildPlainPacket(
            true,
            body,
            authToken,
            connection.getProtocol(),
            connection.getStatusText(),
            host,
            null,
            null,
            null,
            null,
            auth,
            true);
    }

    @Override
    protected void onResponse(Attempt attempt) {
        // Any reply other than type 0 marks the whole connection failed.
        ProtocolParser pp = attempt.response;
        if ((pp == null) || (pp.getType() != 0)) {
            failed = true;
            setError("bad response");
        }
        else {
            List<ContactBase> profiles = null;
            List<ContactBase> requestedProfiles = null;
            try {
                requestedProfiles = ((ProfilesRequest)attempt).contacts;
                // Sorted with the same comparator later passed to removeSorted for each returned
                // profile, so both use one order.
                Collections.sort(requestedProfiles, ContactBase.getComparator());
                JSONObject json = new JSONObject(pp.getBodyString());
                String error = json.optString("error", "");
                if (error.length() == 0) {
                    succeeded = true;
                    // Entries without a name, or that fromJsonObject can't read, are skipped; the
                    // entry's own name is set on each profile.
                    JSONArray users = json.optJSONArray("users");
                    JSONArray channels = json.optJSONArray("channels");
                    if (users != null) {
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject user = users.optJSONObject(i);
                            if (user == null)
                                continue;
                            String name = user.optString("user");
                            if (ImageUtils.isEmpty(name))
                                continue;
                            ContactBase info = UserInfo.fromJsonObject(user);
                            if (info == null)
                                continue;
                            info.setName(name);
                            AudioUtils.removeSorted(ContactBase.getComparator(), requestedProfiles, info);
                            if (profiles == null)
                                profiles = new ArrayList<ContactBase>();
                            profiles.add(info);
                        }
                    }
                    if (channels != null) {
                        for (int i = 0; i < channels.length(); i++) {
                            JSONObject channel = channels.optJSONObject(i);
                            if (channel == null)
                                continue;
                            String name = channel.optString("channel");
                            if (ImageUtils.isEmpty(name))
                                continue;
                            ContactBase info = ChannelInfo.fromJsonObject(channel);
                            if (info == null)
                                continue;
                            info.setName(name);
                            AudioUtils.removeSorted(ContactBase.getComparator(), requestedProfiles, info);
                            if (profiles == null)
                                profiles = new ArrayList<ContactBase>();
                            profiles.add(info);
                        }
                    }
                }
                else {
                    failed = true;
                    setError(error);
                }
                // Called for error replies too; profiles stays null when nothing came back, and
                // requestedProfiles is the list after the removals above.
                postProfiles(profiles, requestedProfiles, false);
            }
            catch (Throwable ex) {
                // Any exception, including one thrown by postProfiles, marks the connection
                // failed.
                failed = true;
                setError("bad json: " + ex);
            }
        }
        // The next batch goes out only while nothing has failed, so one bad reply stops the rest.
        if (!failed)
            dispatchNext();
    }

    @Override
    protected void onReadError(Attempt attempt) {
        // Unlike a send error, a read error does not set failed, and the next batch is queued
        // before the base handler runs.
        dispatchNext();
        setError("read error");
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(Attempt attempt) {
        failed = true;
        setError("send error");
        super.onSendError(attempt);
    }

    @Override
    protected void onStart() {
        // Primary connections wait on the disk cache through profileLock, then drop names it
        // already holds.
        if (profileLock != null) {
            session.getDiskProfileCache().awaitIdle(profileLock);
            resolveLocalProfiles(profileNames, 0);
            resolveLocalProfiles(channelNames, 1);
        }
        List<String> profileNames = this.profileNames;
        List<String> channelNames = this.channelNames;
        List<String> requests = new ArrayList<String>();
        List<List<ContactBase>> requestedProfiles = new ArrayList<List<ContactBase>>();
        BooleanHolder first = new BooleanHolder(true);
        // Users go first, and the shared flag lets channels continue the last user fragment.
        appendNames(profileNames, 0, first, requests, requestedProfiles);
        appendNames(channelNames, 1, first, requests, requestedProfiles);
        // A trailing empty fragment is dropped only when others exist; a lone empty one would be
        // sent as a bare get_metadata.
        if (requests.size() > 1) {
            String s = requests.get(requests.size() - 1);
            if ((s == null) || (s.length() == 0)) {
                requests.remove(requests.size() - 1);
                requestedProfiles.remove(requestedProfiles.size() - 1);
            }
        }
        List<ProfilesRequest> pendingRequests = null;
        // Without a server address nothing is queued; pendingRequests stays null and dispatchNext
        // returns at once.
        if ((requests.size() != 0) && (requestedProfiles.size() >= requests.size())) {
            ServerAddress address = session.getTalkSession().getServerAddress();
            ServerAddress rootProfile = session.getCurrentRoster().getContact();
            if (address != null) {
                pendingRequests = new ArrayList<ProfilesRequest>();
                for (int i = 0; i < requests.size(); i++) {
                    String request = requests.get(i);
                    // A fragment "users":["a"] becomes {"command":"get_metadata","users":["a"]}.
                    if ((request == null) || (request.length() <= 0))
                        request = "{\"command\":\"get_metadata\"";
                    else
                        request = TextBuilders.concatPair("{\"command\":\"get_metadata\",", request);
                    request = TextBuilders.concatPair(request, "}");
                    ProfilesRequest a = new ProfilesRequest();
                    // Each batch targets an address built from the roster's contact plus the talk
                    // server's primary flag and tag.
                    a.contact = new ServerAddress(rootProfile, address.isPrimary(), address.getTag());
                    a.body = StringUtils.toUtf8Bytes(request);
                    a.contacts = requestedProfiles.get(i);
                    pendingRequests.add(a);
                }
            }
        }
        // Replaces any earlier queue and starts the first batch; the rest follow one at a time.
        this.pendingRequests = pendingRequests;
        dispatchNext();
    }

    /**
     * Sorts contacts into user and channel name lists by type, using names as stored; with
     * localProfilesOnly, hidden contacts are left out, and other types are ignored.
     */
    public ProfilesConnection(ClientCore client, List<Contact> contacts, boolean localProfilesOnly) {
        super(client, NetworkCore.SecondaryNetworkCore.getInstance());
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (localProfilesOnly && contact.isHidden())
                    continue;
                int type = contact.getType();
                if (type == 0) {
                    if (this.profileNames == null)
                        this.profileNames = new ArrayList<String>();
                    this.profileNames.add(contact.getName());
                }
                else if (type == 1) {
                    if (this.channelNames == null)
                        this.channelNames = new ArrayList<String>();
                    this.channelNames.add(contact.getName());
                }
            }
        }
    }

    /**
     * Collects the own username when includeLocal is set, plus every contact's name, with user
     * names lowercased and normalized.
     */
    public ProfilesConnection(ClientCore client, ConfigStore config, boolean includeLocal) {
        super(client, NetworkCore.SecondaryNetworkCore.getInstance());
        String current = session.getOwnUsername();
        if (current == null)
            current = "";
        current = ImageUtils.toLowerCaseNormalized(current);
        if (includeLocal && !ImageUtils.isEmpty(current)) {
            profileNames = new ArrayList<>();
            profileNames.add(current);
        }
        List<Contact> contacts = client.getContacts().snapshot();
        String appVersionName = AppInfo.getVersionName();
        // Hidden contacts are included only when compareVersions of the stored
        // lastProfilesGetVersion against the running version is positive; the running version is
        // stored right after, so the next call compares against it.
        boolean getHidden = StringUtils.compareVersions(config.getStringValue("lastProfilesGetVersion"), appVersionName) > 0;
        config.setStringValue("lastProfilesGetVersion", appVersionName);
        for (Contact contact : contacts) {
            if (contact == null)
                continue;
            if (!getHidden && contact.isHidden())
                continue;
            switch (contact.getType()) {
                case 0: {
                    if (profileNames == null)
                        profileNames = new ArrayList<String>();
                    String username = contact.getName();
                    if (username == null)
                        username = "";
                    username = ImageUtils.toLowerCaseNormalized(username);
                    // The own name is skipped here even when includeLocal is false, in which case
                    // it is not requested at all.
                    if (ImageUtils.isEmpty(current) || !current.equals(username))
                        profileNames.add(username);
                } break;
                case 1: {
                    if (channelNames == null)
                        channelNames = new ArrayList<>();
                    channelNames.add(contact.getName());
                } break;
            }
        }
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    /**
     * True only when some reply succeeded and failed was never set.
     */
    public boolean wasSuccessful() {
        return succeeded && !failed;
    }

    /**
     * One batch: the encoded get_metadata body and the placeholder profiles it asks for.
     */
    private static class ProfilesRequest extends Attempt {
        public byte[] body;
        public List<ContactBase> contacts;
    }

    /**
     * Defers the roster update until the core is ready; local is true for disk cache hits, which
     * pass a null requested list.
     */
    protected void postProfiles(final List<ContactBase> profiles, final List<ContactBase> requestedProfiles, final boolean local) {
        final ClientCore core = session;
        Runnable action = new Runnable() {
            @Override
            public void run() {
                core.onRosterUpdated(profiles, requestedProfiles, local);
            }
        };
        core.runWhenReady(action);
    }
}
