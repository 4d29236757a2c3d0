/*
 * Applies one JSON status payload from the server to the client's roster, treating it as a channel
 * update when it carries "users_online" and as a user update otherwise. Tasks are taken from a
 * static pool by obtain, which binds the client, its account and the channel name current at that
 * moment. run checks that this name still matches, updates the user or channel, then clears its
 * fields and returns itself to the pool. The user path handles status, keys, permissions,
 * invitations and authorization. The channel path handles mode, role flags, user lists, settings
 * and dispatch calls. A shared tail updates codecs and capabilities and resumes retries when a
 * contact's locations change.
 */
package com.seldezo.client.core;

import static com.seldezo.client.core.LogKt.logVerbose;
import static com.seldezo.client.core.LogKt.logWarning;
import static com.seldezo.platform.StringUtils.isEmpty;

import com.seldezo.client.core.dispatch.MessageDownloader;
import com.seldezo.client.core.incoming.ImageMessageHandler;
import com.seldezo.client.core.packet.ChatEvent;
import com.seldezo.client.core.packet.ContactRequest;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.App;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.audio.MutableAudioParams;

import com.seldezo.client.accounts.BaseAccount;
import app.cache.ChannelInfo;
import app.dispatch.CallList;
import app.dispatch.DispatchCallTracker;
import app.device.Clock;
import app.events.Event;
import app.expiry.PacketBuilder;
import app.history.HistoryManager;
import app.history.MessageFactory;
import app.history.TaskQueue;
import app.roster.AccessCode;
import app.roster.AdhocConversation;
import app.roster.ChannelWithSettings;
import app.roster.ChannelInvite;
import app.roster.Contact;
import app.roster.ContactList;
import app.roster.User;
import app.session.ObjectArrayList;
import app.transport.api.Authenticator;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * run needs the fields that obtain sets and clears them at its end, so each run must be preceded
 * by its own obtain.
 */
class StatusUpdateTask implements Runnable {
    private JSONObject payload;
    private ClientCore client;
    private BaseAccount state;
    private String accountName;
    /**
     * Set at the start of run; above 500 contacts it turns off the per-status verbose log lines.
     */
    private boolean largeContactList;
    /**
     * All reads and writes of the pool are synchronized on the pool object itself, in clearPool,
     * obtain and run.
     */
    private static final ObjectArrayList POOL = new ButtonList();

    // Finished tasks are kept in this pool (up to 20) and re-used.

    public static void clearPool() {
        // Takes the same lock as obtain and run, so a reset cannot interleave with a take or a
        // return.
        synchronized (POOL) {
            POOL.reset();
        }
    }

    private StatusUpdateTask() {
    }

    /**
     * Reuses the most recently returned task (LIFO) or creates one when the pool is empty. The
     * channel name captured here is what run later compares against to drop payloads that arrive
     * after the client switched accounts.
     */
    public static StatusUpdateTask obtain(ClientCore client, JSONObject payload) {
        StatusUpdateTask task = null;
        synchronized (POOL) {
            if (!POOL.empty()) {
                // Reading and removing the last index keeps the take O(1) and avoids shifting the
                // remaining entries.
                task = (StatusUpdateTask) POOL.get(POOL.size() - 1);
                POOL.remove(POOL.size() - 1);
            }
        }

        if (task == null)
            task = new StatusUpdateTask();

        task.client = client;
        task.state = client.getAccount();
        task.accountName = client.getChannelName();
        task.payload = payload;
        return task;
    }

    /**
     * Completion callback for an incoming invite-list edit. It logs only when the edit failed,
     * this task still has a client, and that client is online with the same channel name that was
     * captured when the request was sent. Once run has released the task, client is null and
     * nothing is logged.
     */
    public void logFailedInviteEdit(ListEditRequest command, String accountName) {
        if ((client == null) || !command.failed)
            return;
        if (!client.isOnline() || !accountName.equals(client.getChannelName()))
            return;

        logWarning(new StringBuilder("(SMART) Failed to edit out user invitation (").append(command.getFailure()).append(")").toString());
    }

    @Override
    public void run() {
        JSONObject payload = this.payload;
        final String accountName = client.getChannelName();
        // A stale task (no payload, no current channel name, or a name that differs from the one
        // captured in obtain) touches nothing in the roster. It is only cleared and recycled.
        if (payload == null || accountName == null || !accountName.equals(this.accountName)) {
            this.accountName = null;
            this.payload = null;
            this.client = null;
            this.state = null;
            synchronized (POOL) {
                // The pool holds at most 20 tasks; a task returned while it is full is simply not
                // kept.
                if (POOL.size() < 20) {
                    POOL.add(this);
                }
                return;
            }
        }

        ContactList cl = client.getContacts();
        HistoryManager manager = client.getHistoryManager();

        largeContactList = (cl.getCount() > 500);
        // A missing "users_online" defaults to -1, so only payloads that carry a value of 0 or
        // more take the channel path. For example, {"users_online":0} is a channel, and
        // {"username":"a"} is a user.
        boolean isChannel = payload.optInt("users_online", -1) >= 0;
        String name = payload.optString(isChannel ? "name" : "username");
        // Users are looked up with removeContact(name) and channels with findContactByName(name).
        // Either lookup may return null, which the branches below treat as an unknown user or
        // channel.
        final Contact contact = isChannel ? cl.findContactByName(name) : cl.removeContact(name);
        int reportedStatus = PacketBuilder.statusFromName(payload.optString("status"));
        ArrayList<ServerAddress> locations = null;
        // Locations are read only for a status other than 0. Invalid addresses are skipped, and
        // the list stays null, not empty, when no valid address exists.
        if (reportedStatus != 0) {
            JSONArray list = payload.optJSONArray("location");
            if (list != null) {
                ServerAddress a;
                for (int i = 0; i < list.length(); i++) {
                    a = new ServerAddress(list.optString(i));
                    if (a.isValid()) {
                        if (locations == null) {
                            locations = new ArrayList<ServerAddress>();
                        }
                        locations.add(a);
                    }
                }
            }
        }
        // "codec" may be a single name or an array of names; each name maps to bit flags that are
        // OR-ed together. A missing value or any other type leaves 0.
        Object obj = payload.opt("codec");
        int codec = 0;
        if (obj != null) {
            if (obj instanceof String)
                codec |= PacketBuilder.codecFromName((String)obj);
            else if (obj instanceof JSONArray) {
                JSONArray array = (JSONArray)obj;
                for (int i = 0; i < array.length(); i++)
                    codec |= PacketBuilder.codecFromName(array.optString(i));
            }
        }
        int cr = payload.optInt("cr", 0);
        // Computed before setLocations so that it compares the new list with the contact's
        // previous addresses.
        boolean locationsChanged = (contact != null) && !ServerAddress.sameAddresses(locations, contact.getAddresses());
        // Addresses are replaced only when new valid locations arrived or the contact's stored
        // status is 0. A status without locations therefore keeps the old addresses of a contact
        // whose stored status is not 0.
        if (contact != null && (locations != null || contact.getStatus() == 0))
            contact.setLocations(locations);

        if (!isChannel) {
            if (contact != null) {
                // The user path casts every non-channel contact to User.
                User user = (User)contact;
                final ContactList contacts = client.getContacts();
                final int oldStatus = user.getStatus();
                String statusName = payload.optString("status");
                int status = PacketBuilder.statusFromName(statusName);
                if (!largeContactList) {
                    String details = payload.optString("details");
                    if (!isEmpty(details)) {
                        logVerbose("(STATUS) " + user + ": " + statusName + "; details " + details);
                    } else {
                        logVerbose("(STATUS) " + user + ": " + statusName);
                    }
                }
                Authenticator authenticator = null;
                String publicKey = payload.optString("public_key");
                // An empty "public_key" leaves the user's authenticator unchanged. A key that
                // fails checkUser stores null. A key that passes is kept, and later triggers
                // flushPendingPackets(user, true).
                if (publicKey.length() > 0) {
                    authenticator = ClientState.getInstance().getAuthenticator();
                    if (!authenticator.checkUser(publicKey)) {
                        logWarning("(STATUS) Failed to deserialize public key for " + user);
                        authenticator = null;
                    }
                    user.setAuthenticator(authenticator);
                }
                // Read before setAwaitingAuth(true) below; it decides whether the acceptance
                // branch runs and whether the contact list is saved again later.
                boolean wasAwaitingAuth = user.isAuthorized();
                int platform = 0;
                obj = payload.opt("platform");
                if (obj != null) {
                    if (obj instanceof String) {
                        platform |= PacketBuilder.deviceTypeFromName((String)obj);
                    } else {
                        JSONArray array = (JSONArray)obj;
                        for (int i = 0; i < array.length(); i++) {
                            platform |= PacketBuilder.deviceTypeFromName(array.optString(i));
                        }
                    }
                }
                String sAlt = payload.optString("alt_location");
                // An empty "alt_location" yields null; an address that parses but is invalid is
                // also stored as null at setAltLocation.
                ServerAddress bestAlt = isEmpty(sAlt) ? null : new ServerAddress(sAlt);
                int version = payload.optInt("v", 0);

                user.setAwaitingAuth(true);
                // Invitation and authorization bookkeeping runs only while the account is not
                // active.
                if (!state.isActive()) {
                    AccessCode invite = contacts.removeContactInvite(user.getName());
                    if (invite != null) {
                        logVerbose(new StringBuilder("(STATUS) User ").append(user.getName()).append(" confirmed invitation ").append(invite.getCode()).toString());
                        // On protocol versions above 1, the confirmed invite is also removed from
                        // the server's outgoing invite list; older protocols send a
                        // SubscribeRequest instead when the user accepts.
                        if (LoginServerConnector.getProtocolVersion() > 1) {
                            (ListEditRequest.outgoingContactInviteList(client, null, new ButtonList(invite))).execute(null, null);
                        }
                    }

                    // User confirmed the authorization
                    if (!wasAwaitingAuth) {
                        logVerbose(new StringBuilder("(STATUS) User ").append(user.getName()).append(" accepted authorization request").toString());
                        contacts.save();
                        if (LoginServerConnector.getProtocolVersion() < 2)
                            (new SubscribeRequest(client, user, 0)).execute(null, null);
                    }
                }

                // Status, alternate location, platform, version and token are applied on every
                // user update, whatever the account state.
                user.setStatus(status);
                user.setAltLocation((bestAlt == null || !bestAlt.isValid()) ? null : bestAlt);
                user.setPlatform(platform);
                user.setVersion(version);
                user.setAuthToken(payload.optString("status_message"));
                // Permissions are updated only for a status other than 0. images is 0 when the key
                // is absent, 1 when it is false and 2 when it is true, and the sizes default to 0.
                if (status != 0) {
                    int images = 0;
                    if (payload.has("images"))
                        images = payload.optBoolean("images") ? 2 : 1;
                    long maxFileSize = payload.optLong("f", 0L);
                    long downSize = payload.optLong("df", 0L);
                    user.setImagesPermission(images);
                    // "allow_locations": the user takes locations (contact flag 8, which isMeshAllowed reads).
                    user.setFlags(payload.optBoolean("allow_locations") ? user.getFlags() | 8L : user.getFlags() & ~8L);
                    user.setFileSize(maxFileSize);
                    user.setDownloadSize(downSize);

                    ClientSession account = AppGlobals.getCurrentAccount();
                    String id = user.getName();
                    if (id == null) {
                        id = "";
                    }
                    // Mirrors the permissions into the current account's record, keyed by the
                    // user's name, with a null name replaced by "".
                    account.updateContact(id, user.getType(), images, maxFileSize, downSize);
                }
                // The callback fires only when both the locations and the status changed. Statuses
                // 0 and 1 count as offline, so an old status of 1 and a new status of 2 give
                // wasOnline = false. It runs later through runWhenReady, not inline.
                if (locationsChanged && status != oldStatus) {
                    final ClientCore core = client;
                    final boolean wasOnline = oldStatus != 0 && oldStatus != 1;
                    core.runWhenReady(() -> core.onContactStatusChanged(wasOnline, user));
                }
                // A present "profile_ts" is stored, with -1 if it is not a number, and a profile
                // update is signalled when the user then lacks profile info.
                if (payload.has("profile_ts")) {
                    user.setProfileTimestamp(payload.optLong("profile_ts", -1));
                    if (!user.hasProfileInfo()) {
                        client.onProfileUpdated(user);
                    }
                }
                if (authenticator != null)
                    client.flushPendingPackets(user, true);
                // Sent for every known user update, after all fields above are applied.
                client.sendChannelStatus(false, user);
                
                if (!state.isActive()) {
                    // On a transition from status 0 or 1 to any other status, queued channel
                    // invites for this user are sent one by one. On protocol versions above 1 they
                    // are then removed from the server list in one edit.
                    if ((oldStatus == 0 || oldStatus == 1) && status != 0 && status != 1) {
                        ObjectArrayList outgoingInvites = contacts.removeOutgoingChannelInvites(user.getName());
                        if (outgoingInvites != null) {
                            for (int i = 0; i < outgoingInvites.size(); i++) {
                                ChannelInvite queuedInvite = (ChannelInvite) outgoingInvites.get(i);
                                (new SendChannelInviteTask(client, user, queuedInvite.getChannelName(), queuedInvite.getPasswordHash())).execute(null, null);
                            }
                            if (LoginServerConnector.getProtocolVersion() > 1)
                                (ListEditRequest.outgoingChannelInviteList(client, null, outgoingInvites)).execute(null, null);
                        }
                    }
    
                    // Saves again for a user who was not already awaiting authorization on
                    // protocols below 2, covering fields set after the first save at acceptance.
                    if (!wasAwaitingAuth && LoginServerConnector.getProtocolVersion() < 2) {
                        contacts.save();
                    }
                }
            } else {
                // A status for a user not in the list is treated as an authorization request, and
                // only while the account is not active.
                if (!state.isActive()) {
                    final ContactList contacts = client.getContacts();

                    // Unknown user
                    boolean shared = contacts.isSharedName(name);
                    if (!shared && !contacts.isMutedName(name)) {
                        logVerbose("(STATUS) Authorization request for user " + name);
                        // "ts" is in seconds and is converted to milliseconds plus the clock
                        // offset. For example, ts 1000 becomes 1,000,000 ms plus the offset. A
                        // missing or zero ts falls back to the local current time.
                        long msTimeUtc = payload.optLong("ts") * 1000;
                        long currentUtcTimeMs = (msTimeUtc != 0) ? msTimeUtc + Clock.getTimeOffset() : System.currentTimeMillis();
                        String invite = payload.optString("invite");
                        ButtonList list = null;
                        AccessCode code = null;
                        // The matching invite is removed by its code. The list that collects
                        // server-side entries exists only on protocol versions above 1 and is null
                        // otherwise.
                        if (!isEmpty(invite)) {
                            if (LoginServerConnector.getProtocolVersion() > 1)
                                list = new ButtonList();
                            code = contacts.removeContactInviteByCode(invite, list);
                        }
                        if (code != null) {
                            // Automatically add the invited user
                            logVerbose("(STATUS) Incoming contact invite " + invite + " from user " + name);
                            User existing = contacts.removeContact(name);
                            User user = null;
                            // An existing contact is later notified with sendChannelStatus, and a
                            // newly created one with sendContactNotification.
                            boolean updateContactImage = existing != null ? true : false;
                            if (existing != null) {
                                // An existing contact is reused only when it is not authorized and
                                // the protocol is 1 or lower. Otherwise user stays null, and no
                                // subscribe or notification follows.
                                if (!existing.isAuthorized() && LoginServerConnector.getProtocolVersion() <= 1) {
                                    user = existing;
                                    user.setAwaitingAuth(true);
                                    contacts.save();
                                }
                            } else {
                                if (LoginServerConnector.getProtocolVersion() > 1) {
                                    logVerbose("(SMART) Adding authorized user " + name);
                                    user = client.createContact(name, true, null, false, false, null);
                                } else {
                                    logVerbose("Adding authorized user " + name);
                                    user = new User(name, "", 0);
                                    contacts.addContact(user);
                                }
                                client.sendPendingChannelEvent(name);
                            }
    
                            if (LoginServerConnector.getProtocolVersion() > 1) {
                                final String ownChannelName = client.getChannelName();
                                // The used code is sent back only while isUsable() holds. The own
                                // channel name is captured so that the callback can detect an
                                // account switch before logging.
                                ButtonList authList = code.isUsable() ? new ButtonList(code) : null;
                                final ListEditRequest editRequest = ListEditRequest.incomingContactInviteList(client, authList, list);
                                editRequest.execute(null, () -> logFailedInviteEdit(editRequest, ownChannelName));
                            }
    
                            if (user != null) {
                                if (LoginServerConnector.getProtocolVersion() < 2) {
                                    (new SubscribeRequest(client, user, 0)).execute(null, null);
                                }
                                client.getContactImageManager().clear();
                                if (updateContactImage)
                                   client.sendChannelStatus(true, user);
                                else
                                   client.sendContactNotification(true, user);
                            }
                        } else
                            client.sendIfAccepted(new ContactRequest(name, currentUtcTimeMs));
                    } else {
                        logVerbose(new StringBuilder("(STATUS) Ignoring authorization request for ").append(shared ? "declined user " : "blocked user ").append(name).toString());
                    }
                }
            }
            

            // A dirty contact list is synced later through runWhenReady; this runs only on the
            // user path.
            if (cl.isDirty()) {
                final ClientCore core = client;
                core.runWhenReady(() -> core.syncContacts());
            }
            
        } else {
            if (contact != null) {
                // Channel status update
                ChannelWithSettings channel = (ChannelWithSettings)contact;
                final ContactList contacts = client.getContacts();
                HistoryManager history = client.getHistoryManager();
                final int oldStatus = channel.getStatus();
                String statusName = payload.optString("status");
                int status = PacketBuilder.statusFromName(statusName);
                boolean hadProfileTs = payload.has("profile_ts");
                long profileTs = payload.optLong("profile_ts", -1);
                // Status 2 is accepted only for a connected channel, an ad-hoc channel (type 4) or
                // protocol versions above 1. Otherwise the client unsubscribes from the channel.
                if ((status != 2) || channel.isConnected() || (channel.getType() == 4) || (LoginServerConnector.getProtocolVersion() > 1)) {
                    int oldFlags = channel.getUserFlags();
                    int usersOnline = payload.optInt("users_online", -1);
                    int readOnlyUsers = payload.optInt("users_readonly", -1);
                    int flags = payload.optInt("role", -1);
                    String details = payload.optString("details");
                    if (!largeContactList) {
                        // Role bits 0x10 (read only) and 0x20 (status only) change only the logged
                        // status text; 0x10 wins when both are set.
                        if (flags >= 0) {
                            if ((flags & 0x10) != 0) {
                                statusName = statusName + " (read only)";
                            } else if ((flags & 0x20) != 0) {
                                statusName = statusName + " (status only)";
                            }
                        }
                        if (!isEmpty(details)) {
                            logVerbose("(STATUS) " + channel + ": " + statusName + "; users " + usersOnline + "; " + details);
                        } else {
                            logVerbose("(STATUS) " + channel + ": " + statusName + "; users " + usersOnline);
                        }
                    }
                    Authenticator authenticator = null;
                    String publicKey = payload.optString("public_key");
                    if (publicKey.length() > 0) {
                        authenticator = ClientState.getInstance().getAuthenticator();
                        // A key that fails to deserialize forces the channel to status 0 with zero
                        // users, and the channel stores a null key.
                        if (!authenticator.checkUser(publicKey)) {
                            logWarning("(STATUS) Failed to deserialize public channel key for " + channel);
                            authenticator = null;
                            usersOnline = 0;
                            status = 0;
                            readOnlyUsers = 0;
                        }
                        channel.setPublicKey(authenticator);
                    }
                    // A status of 2 with neither a stored nor a fresh key is ignored entirely, and
                    // none of the updates below run.
                    if (status == 2 && channel.getPublicKey() == null && authenticator == null) {
                        logWarning("(STATUS) Ignoring status because there's no public channel key for " + channel);
                    } else {
                        // pending starts true only when not signed in and either the status moves
                        // from 6 to 2 or the channel is of type 3 or 4. handleUserError or a
                        // "channel_closed" error may overwrite it below.
                        boolean pending = !client.isSignedIn() && ((oldStatus == 6 && status == 2) || channel.getType() == 3 || channel.getType() == 4);
                        if (status == 0) {
                            // Block and kick events are posted only when the work queue has no
                            // contact or that contact owns this channel; history entries are
                            // written regardless.
                            Contact owner = client.getWorkQueue().getContact();
                            if ("blocked".equals(payload.optString("error"))) {
                                if (oldStatus == 2) {
                                    // "duration" is in seconds and converted to milliseconds
                                    // before it is recorded.
                                    long msTimeUtc = payload.optLong("duration") * 1000;
                                    if (history != null) {
                                        history.addBlockEvent(channel, null, client.getOwnUsername(), true, msTimeUtc);
                                    }
                                    if (owner == null || channel.isOwnedBy(owner)) {
                                        client.postEvent(new ChatEvent(16, channel, null, null, msTimeUtc));
                                    }
                                    logVerbose("Admin blocked us in " + channel);
                                } else if (oldStatus == 6) {
                                    if (owner == null || channel.isOwnedBy(owner)) {
                                        long msTimeUtc = payload.optLong("release") * 1000;
                                        // "release" is converted from seconds to milliseconds and
                                        // made relative to the clock's base time; a missing or
                                        // zero value gives 0.
                                        client.postEvent(new ChatEvent(37, channel, null, null, (msTimeUtc > 0) ? (msTimeUtc - Clock.getBaseTime()) : 0));
                                    }
                                }
                            } else if ("kicked".equals(payload.optString("error"))) {
                                if (oldStatus == 2) {
                                    if (history != null) {
                                        history.addKickEvent(channel, null, client.getOwnUsername());
                                    }
                                    if (owner == null || channel.isOwnedBy(owner)) {
                                        client.postEvent(new ChatEvent(35, channel, null, null, 0));
                                    }
                                    logVerbose("Admin kicked us from " + channel);
                                }
                            }
                        }
                        // The sort order follows the raw status value, and is set even for status
                        // 0.
                        channel.setSortOrder(status);
                        if (status != 0) {
                            // Set channel mode and pause duration
                            int chImages = 1;
                            if (channel.getType() == 4) {
                                chImages = 2;
                            } else {
                                String chImagesString = payload.optString("img");
                                if (chImagesString.equalsIgnoreCase("open")) {
                                    chImages = 2;
                                } else if (chImagesString.equalsIgnoreCase("premod")) {
                                    chImages = 3;
                                } else if (chImagesString.equalsIgnoreCase("admin")) {
                                    chImages = 4;
                                }
                            }
                            channel.setMode(chImages);
                            if (!state.isActive()) {
                                if (payload.has("votes"))
                                    channel.updateLastSeq(payload.optInt("votes", Integer.MIN_VALUE));
                            }
                            // "mts" is in seconds; a missing value gives a pause-until of 0.
                            channel.setPauseUntil(payload.optLong("mts") * 1000);
                            // "allow_locations": members may send locations (the profile's flag, which isMeshAllowed reads;
                            // an ad-hoc group has no profile).
                            if (channel.getProfile() instanceof ChannelInfo) {
                                ((ChannelInfo) channel.getProfile()).setAllowLocations(payload.optBoolean("allow_locations"));
                            }
                        }

                        // usersOnline is at least 0 here, because the channel path requires it or
                        // the failed-key case set it to 0. Both the user count and the online
                        // count take this value.
                        if (status != 0) {
                            channel.setPending(false);
                            channel.setUserCount(usersOnline);
                            channel.setOnlineCount(usersOnline);
                            channel.setReadOnlyUsers(readOnlyUsers);
                            channel.setHidden(false);
                            if (channel.getType() == 4) {
                                client.getAdhocConversations().applyAdhocDetails((AdhocConversation)channel, payload);
                            }
                        } else {
                            // Going to status 0 stops talking on the channel and flushes its
                            // pending packets with false. On protocols below 2, an admin whose
                            // channel was connected or permitted is also reported as unexpectedly
                            // disconnected.
                            client.getTalkState().stopForContact(channel, true);
                            client.flushPendingPackets(channel, false);
                            if (client.isCurrentUserAdmin() && (channel.isConnected() || channel.hasPermissionOne()) && LoginServerConnector.getProtocolVersion() < 2)
                                client.onUnexpectedDisconnect(channel);
                        }
                        // A missing "channel_options" (default -1) leaves the current options
                        // unchanged.
                        int options = payload.optInt("channel_options", -1);
                        if (options >= 0) {
                            channel.setChannelOptions(options);
                        }
                        // Role bits applied to the own user: 0x01 adds moderator, 0x80 mutes and
                        // otherwise unblocks, 0x02 without 0x80 allows voice and otherwise removes
                        // from the voice list, and 0x04 adds subscriber.
                        if (flags >= 0) {
                            channel.setUserFlags(flags);
                            if ((flags & 1) != 0) {
                                channel.addModerator(client.getOwnUsername());
                            }
                            boolean isAdmin = (flags & 0x80) != 0;
                            if (isAdmin) {
                                channel.mute(client.getOwnUsername());
                            } else {
                                channel.unblock(client.getOwnUsername());
                            }

                            if ((flags & 2) != 0 && !isAdmin) {
                                channel.allow(client.getOwnUsername());
                            } else {
                                channel.removeFromVoiceList(client.getOwnUsername());
                            }

                            if ((flags & 4) != 0) {
                                channel.addSubscriber(client.getOwnUsername());
                            }

                            // Refreshes only when the channel stays at status 2 and gains any of
                            // the bits in 0x83 after having none of them. For example, oldFlags 0
                            // and flags 2 trigger a refresh, while oldFlags 1 and flags 3 do not.
                            if (status == 2 && status == oldStatus && ((oldFlags & 0x83) == 0) && ((flags & 0x83) != 0)) {
                                client.refreshChannel(channel.getName());
                            }
                        }
                        if (hadProfileTs) {
                            channel.setProfileTimestamp(profileTs);
                            if (!channel.hasProfileInfo()) {
                                client.onProfileUpdated(channel);
                            }
                        }
                        if (authenticator != null) {
                            client.flushPendingPackets(channel, true);
                        }

                        // For status 0 with an "error" key, handleUserError's result replaces
                        // pending.
                        if (status == 0 && payload.has("error")) {
                            pending = client.handleUserError(channel, payload.optString("error"), payload, false, null);
                        }

                        // "channel_closed" always forces pending to true and posts an event unless
                        // the channel is muted. On protocols below 2 it also disconnects a
                        // non-ad-hoc channel and saves.
                        if (payload.optString("error").equalsIgnoreCase("channel_closed")) {
                            if (!contacts.isChannelMuted(channel.getName())) {
                                client.postEvent(new ChatEvent(14, channel, null, null, 0));
                            }
                            if (!(channel instanceof AdhocConversation) && LoginServerConnector.getProtocolVersion() < 2) {
                                channel.setConnected(false);
                                contacts.save();
                            }

                            pending = true;
                        }

                        String listHash = payload.optString("listhash");
                        JSONArray connected = payload.optJSONArray("connected");
                        JSONArray disconnected = payload.optJSONArray("disconnected");
                        // The member set of an ad-hoc channel is updated with no hash and with the
                        // disconnected array passed before the connected one, the reverse of the
                        // user-list call; either change marks the list as changed.
                        boolean userListChanged = channel.getUserList().applyUpdate(listHash, connected, disconnected, contacts, channel);
                        boolean isAdHoc = channel instanceof AdhocConversation;
                        if (isAdHoc) {
                            userListChanged |= ((AdhocConversation)channel).getMemberSet().applyUpdate(null, disconnected, connected, contacts, channel);
                        }


                        // When the client settings are missing, no_disconnect defaults to whether
                        // the channel is of type 3, text messages and locations default to
                        // allowed, and the other switches default to off.
                        if (channel.getHotspot() != null) {
                            JSONObject clientSettings = payload.optJSONObject("client_settings");
                            boolean noDisconnect = channel.getType() == 3;
                            channel.setNoDisconnect(clientSettings != null ? clientSettings.optBoolean("no_disconnect", noDisconnect) : noDisconnect);
                            channel.setHidePowerButton(clientSettings != null && clientSettings.optBoolean("hide_power_button", false));
                            channel.setListenOnly(clientSettings != null && clientSettings.optBoolean("listen_only", false));
                            channel.setAllowAlerts(clientSettings != null && clientSettings.optBoolean("allow_alerts", false));
                            channel.setAllowTextMessages(clientSettings == null || clientSettings.optBoolean("allow_text_messages", true));
                            channel.setAllowLocations(clientSettings == null || clientSettings.optBoolean("allow_locations", true));
                        }


                        JSONObject settings = payload.optJSONObject("settings");
                        if (settings != null) {
                            // A missing "maxVoiceMessageDuration" resets the limit to 0 rather
                            // than keeping the old one.
                            channel.setMaxVoiceMessageDuration(settings.has("maxVoiceMessageDuration") ? settings.optInt("maxVoiceMessageDuration", 0) : 0);
                            JSONObject codecSettings = settings.optJSONObject("codec");
                            if (codecSettings != null) {
                                // Defaults used when codec keys are absent: sample rate 8000,
                                // bitrate -1, frame size 60 and frames per packet 2.
                                MutableAudioParams desiredSpeechParams = new MutableAudioParams();
                                desiredSpeechParams.setSampleRate(codecSettings.optInt("sampleRate", 8000));
                                desiredSpeechParams.setHoldMillis(codecSettings.optInt("bitrate", -1));
                                desiredSpeechParams.setFrameMillis(codecSettings.optInt("frameSize", 60));
                                desiredSpeechParams.setChannelCount(codecSettings.optInt("framesPerPacket", 2));
                                channel.setAudioRoute(desiredSpeechParams);
                            }
                            channel.setPriorityTalk(settings.optBoolean("priorityTalk", false));
                        }

                        // A channel whose status carries calls is a dispatch channel: it gets its call list before the
                        // calls load, and the dispatch plug-in lists it. The user is its dispatcher when his role has 0x100.
                        if (payload.has("calls") && channel.getState() == null) {
                            channel.setState(new CallList());
                            ((com.seldezo.client.core.dispatch.CallEnvironment) App.getCallEnvironment()).onDispatchChannel();
                        }
                        // The role bit 0x100 updates the dispatch state only when a role was sent
                        // (flags at least 0); otherwise the previous value stays.
                        if (channel.getState() != null) {
                            if (flags >= 0) {
                                channel.getState().setActive((flags & 0x100) != 0);
                            }
                            JSONArray calls = payload.optJSONArray("calls");
                            if (calls != null) {
                                // The calls are loaded into the channel first, and then a message
                                // download is started for that channel.
                                DispatchCallTracker tracker = new DispatchCallTracker(new com.seldezo.client.core.incoming.MessageFactory(
                                    client.getContacts(), Objects.requireNonNull(AppGlobals.getRoster())), AppGlobals.getCoreSettings()
                                );
                                tracker.loadCalls(channel, calls);
                                ImageMessageHandler messageHandler = new ImageMessageHandler(
                                    AppGlobals.getRoster(), Objects.requireNonNull(AppGlobals.getContactList()),
                                    null, null, MessageFactory.DefaultMessageFactory.INSTANCE
                                );
                                MessageDownloader messageDownloader = new MessageDownloader(
                                    client.getHistoryManager(), TaskQueue.getInstance(), messageHandler
                                );
                                messageDownloader.startDownload(channel);
                            }
                        }

                        // Sent with the final pending value after all channel fields are applied.
                        client.sendChannelStatus(pending, channel);

                        if (userListChanged) {
                            client.postEvent(new Event(37, channel));
                        }
                        channel.clearStatus();
                        // For ad-hoc channels and protocol 2 and above, the connected flag is made
                        // to match whether the status is 2. On a change, ad-hoc channels reload
                        // the contact list and others save it.
                        if (isAdHoc || LoginServerConnector.getProtocolVersion() >= 2) {
                            if (channel.isConnected() != (status == 2)) {
                                channel.setConnected(!channel.isConnected());
                                if (isAdHoc) {
                                    contacts.load();
                                } else {
                                    contacts.save();
                                }
                            }
                        }
                    }
                } else {
                    // Reached for status 2 on a disconnected, non-ad-hoc channel under protocol 1
                    // or lower.
                    logWarning("(STATUS) Unexpected status for " + channel + ": " + statusName + "; unsubscribing");
                    (new PartUnsubscribeRequest(client, channel)).execute(null, null);
                }
            } else {
                logWarning("(STATUS) Status for an unknown channel " + name);
            }
        }

        // Applies to known contacts of both kinds. A refresh is skipped when the reported status
        // is 1, and codecs and capabilities are always overwritten, with 0 when they are absent.
        if (contact != null) {
            if (reportedStatus != 1 && contact.needsRefresh())
                contact.refresh();
            contact.setCodecs(codec);
            contact.setCapabilities(cr);

            if (locationsChanged) {
                // Resume previously postponed retries
                if (locations != null && !locations.isEmpty() && (manager != null)) {
                    manager.resumeRetries(contact);
                    ObjectArrayList pendingItems = contact.drainItems();
                    if (pendingItems != null) {
                        manager.enqueueRetries(pendingItems);
                        logVerbose("(RETRY) " + contact + " signed in with locations [" + locations + "], retrying items: " + pendingItems.size());
                    }
                }
            }
        }

        // Clears every reference before pooling, so that a pooled task keeps no client, account or
        // payload alive; this mirrors the stale-payload exit above.
        this.accountName = null;
        this.payload = null;
        this.client = null;
        this.state = null;
        synchronized (POOL) {
            if (POOL.size() < 20) {
                POOL.add(this);
            }
        }
    }
}
