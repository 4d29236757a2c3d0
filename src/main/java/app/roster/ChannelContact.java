/*
 * Represents one channel in the roster: its metadata (owner, description, type, password), four
 * name lists plus a per-user repository, and live session state (current user, current speaker,
 * active stream, audio source). Per-name operations update two places. The user's role bits are
 * set in channelRepository when that user is present, and the matching name list is changed in
 * every case. Lookups check the repository first and fall back to the lists. Options are packed
 * into the userFlags, stateFlags, permissions and channelFlags bit fields, and several setters
 * clear conflicting bits. State moves between instances through clone, copyStateTo and syncTo, and
 * through fromJson and toJson. setSortOrder starts the timers for stall and timeout checks and
 * also clears session state.
 */
package app.roster;

import android.os.SystemClock;

import app.cache.ChannelInfo;
import app.cache.ContactBase;
import app.device.Clock;
import app.device.ObservableCounter;
import app.dispatch.CallList;
import app.dispatch.DispatchChannel;
import app.history.PendingMessage;
import app.session.BooleanHolder;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import com.seldezo.core.AudioUtils;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.StringHelper;
import com.seldezo.platform.audio.AudioParams;
import contact.ContactBadge;

import org.json.JSONException;
import org.json.JSONObject;

/** Contains data for a channel. */
public class ChannelContact extends Contact implements DispatchChannel
{
    /**
     * Creates a connected channel with no full name, not marked for sending only, using type 1.
     */
    public ChannelContact(String name)
    {
        this(name, null, false, true, 1);
    }
    
    public ChannelContact(String name, boolean justForSending, boolean connected)
    {
        this(name, null, justForSending, connected, 1);
    }
    
    /**
     * The base class receives the type. justForSending becomes bit 1 of userFlags, which canTalk
     * and isUserFlagSet later treat as permission to talk.
     */
    protected ChannelContact(String name, String fullName, boolean justForSending, boolean connected, int type)
    {
        super(type);

        this.name = name;
        this.fullName = fullName;
        userFlags = (justForSending ? 1 : 0);
        this.connected = connected;

        // These list objects are final and are never replaced. Other methods clear, fill or copy
        // them in place, and lock on each list object while doing so.
        channelRepository = new UserList();
        contactsRepository = new ButtonList();
        accountManager = new ButtonList();
        channelName = new ButtonList();
        channelUserState = new ButtonList();

        // If the base constructor left a profile in place, the profile takes the channel name so
        // the two stay consistent.
        ContactBase profile = this.profile;
        if (profile != null)
            profile.setName(name);
    }

    /**
     * Per-user records keyed by name. Their role bits (2 voice, 4 allow, 64 mute, 128 block)
     * mirror the four name lists below.
     */
    protected final UserList channelRepository;
    /**
     * Voice list, returned by getVoiceList. Names enter through addToVoiceList or setContacts and
     * leave through removeFromVoiceList or block.
     */
    protected final ObjectArrayList contactsRepository;
    /**
     * Blocked list, returned by getBlockedList. block fills it. unblock and addToVoiceList remove
     * from it.
     */
    protected final ObjectArrayList accountManager;
    /**
     * Allow list, maintained by addToAllowList and removeFromAllowList, and read by isSilenced.
     */
    protected final ObjectArrayList channelName;
    /**
     * Muted list, maintained by muteUser and unmuteUser, read by isMutedUser, and emptied of a
     * name by block or addToVoiceList.
     */
    protected final ObjectArrayList channelUserState;
    protected boolean connected = true;
    /**
     * Set by setSortOrder(6). applyStallCheck measures its 30-second limit from this time, on the
     * elapsedRealtime clock.
     */
    protected long lastActivityTime;
    /**
     * Set by setSortOrder(6) and zeroed by setSortOrder(2). getRemainingTimeout counts a 5000 ms
     * window from it, and a value of 0 means no window is running.
     */
    protected long lastSeenTime;
    protected int onlineCount;
    protected int sortIndex;
    protected int subscribers;
    protected String description = "";
    protected String owner = "";
    protected String passwordHash = null;
    protected boolean temporary = false;
    protected boolean hidden = false;
    protected boolean ignoreUntrusted = false;
    protected boolean hasPendingRequest;
    protected boolean allowImages = true;
    protected boolean allowAttachments = true;
    protected boolean allowTextMessages = true;
    protected int selectedMode = -1;
    protected boolean hasUnread;
    protected long lastMessageId;
    /**
     * Integer.MIN_VALUE marks "no sequence seen yet". getLastSeq reports that state as 0, and both
     * reset and setSortOrder(0) restore it.
     */
    protected int lastSeq = Integer.MIN_VALUE;
    protected ChannelUser currentUser;
    protected ChannelUser currentSpeaker;
    protected PendingMessage activeStream;
    protected NetworkProfile hotspot;
    protected ObjectArrayList requestQueue;
    protected CallList audioSource;
    protected boolean passwordProtected;
    protected int channelType = 0;
    protected int userFlags;
    protected long pauseUntil;
    protected int channelFlags;
    protected int permissions;
    /**
     * The low 16 bits hold session flags (FLAG_STATE_*). The high bits hold FLAG_EXTRA_*. Only the
     * high bits survive syncTo and copyStateTo.
     */
    protected int stateFlags = 0;
    protected int dispatchState = 0;
    protected int userCount;
    
    /**
     * The two state flags live in the low half of stateFlags and are dropped when state is copied.
     * clearSessionState turns both off.
     */
    private static final int FLAG_STATE_ONE = 0x00000001;
    private static final int FLAG_STATE_TWO = 0x00000002;
    /**
     * The extra flags live in the high half, so copies keep them. For example, stateFlags
     * 0x00030003 is copied as 0x00030000.
     */
    private static final int FLAG_EXTRA_ONE = 0x00010000;
    private static final int FLAG_EXTRA_TWO = 0x00020000;

    /**
     * Builds a channel from stored JSON. It returns null for a null object, a missing or empty
     * name, or an ad hoc conversation id. It goes through the setters, so
     * setPasswordProtected(false) leaves no hash, and a description in the profile replaces the
     * top-level one.
     */
    public static ChannelContact fromJson(JSONObject js)
    {
        if (js == null)
            return null;
        String name = js.optString("name", null);
        if (StringHelper.isEmpty(name))
            return null;
        if (AdhocConversation.isAdhocId(name))
            return null;
        // The single-argument constructor makes the channel connected, type 1 in the base, and
        // without user flag 1. None of these are read from the JSON.
        ChannelContact c = new ChannelContact(name);
        c.subscribers = js.optInt("subscribers");
        c.setOwner(js.optString("owner"));
        c.setChannelType(js.optInt("channelType"));
        c.setPasswordProtected(js.optBoolean("passwordProtected"));
        c.setDescription(js.optString("description"));
        c.onlineCount = js.optInt("onlineCount");
        // profileTime is reset to 0 first, so it keeps that value when no valid profile is
        // present.
        c.profileTime = 0;
        c.priorityMode = js.optBoolean("priorityMode");
        JSONObject pf = js.optJSONObject("profile");
        if (pf != null)
        {
            ContactBase px = ChannelInfo.fromJsonObject(pf);
            ContactBase py = c.profile;
            if (px != null)
            {
                // When a profile already exists, the parsed one is merged into it. If the merge
                // changed anything the name is set again, because the parsed profile may carry a
                // different name.
                if (py != null)
                {
                    boolean dirty = py.updateFrom(px);
                    c.profileTime = px.getCreatedTime();
                    if (dirty)
                        py.setName(c.name);
                }
                else
                {
                    // With no existing profile, the parsed profile is not attached. Only its
                    // creation time is kept.
                    long pxt = px.getCreatedTime();
                    if (pxt != c.profileTime)
                        c.profileTime = pxt;
                }
            }

            // The profile is read again after the merge. Its description, or "" when it is null,
            // replaces the description set from the top-level field.
            py = c.profile;
            if (py instanceof ChannelInfo)
            {
                String vpd = py.getDescription();
                c.description = (vpd == null) ? "" : vpd;
            }
        }
        return c;
    }
    
    /**
     * This is called while the channel waits to connect (state 6). The holder is set only while
     * the wait is still under the limit, so a caller can tell "still waiting" apart from "not
     * applicable", where the holder is left untouched.
     */
    @Override
    public boolean applyStallCheck(BooleanHolder stalledHolder)
    {
        // A pending connection is reported as stalled after 30 seconds
        if (state != 6 || !connected)
            return false;
        if ((SystemClock.elapsedRealtime() - lastActivityTime) >= 30000L)
        {
            return true;
        }
        else
        {
            stalledHolder.setEnabled(true);
            return false;
        }
    }
    
    /**
     * Reads bit 0x10 of the raw channelFlags word that setFlags stored.
     */
    @Override
    public boolean isSubscribed()
    {
        return ((channelFlags & 0x10) != 0);
    }

    public ObjectArrayList getBlockedList()
    {
        return accountManager;
    }

    /**
     * Compares names without regard to case. A null owner counts as "", so an empty or null
     * accountId never matches.
     */
    public boolean isOwner(String accountId)
    {
        if (StringHelper.isEmpty(accountId))
            return false;
        String owner = this.owner;
        if (owner == null)
            owner = "";
        return owner.equalsIgnoreCase(accountId);
    }

    @Override
    public boolean isChannel()
    {
        return true;
    }
    
    @Override
    public boolean hasMultipleUsers()
    {
        return true;
    }

    @Override
    public boolean isGroup()
    {
        return true;
    }

    /**
     * True only when an audio source has been attached and permission bit 1 is set.
     */
    public boolean hasActiveProfile()
    {
        return ((audioSource != null) && hasPermissionOne());
    }

    @Override
    public ContactBase createProfile()
    {
        return new ChannelInfo();
    }
    
    /**
     * The constructor carries the name, user flag 1 and connected. copyBaseTo and copyStateTo then
     * overwrite the rest, including all of userFlags, and copy the name lists into the new
     * instance.
     */
    @Override
    public Contact clone()
    {
        ChannelContact c = new ChannelContact(name, hasUserFlagOne(), connected);
        copyBaseTo(c);
        copyStateTo(c);
        return c;
    }

    public int getSelectedMode()
    {
        return selectedMode;
    }

    /**
     * A known user's role bit 4 decides the answer. The allow list (channelName) is consulted only
     * when the name is not in the repository.
     */
    public boolean isSilenced(String name)
    {
        ChannelUser user = channelRepository.findUser(name);
        if (user != null)
            return (user.getRoles() & 4) != 0;
        synchronized (channelName)
        {
            return !channelName.empty() ? AudioUtils.containsSortedString(channelName, name) : false;
        }
    }

    /**
     * Changes flags only on the current speaker, and only when state is nonzero and the name
     * matches. Other users' records are untouched.
     */
    public void setContactFlag(String name, int flag, boolean set)
    {
        if (state == 0 || StringHelper.isEmpty(name))
            return;
        ChannelUser currentSpeaker = this.currentSpeaker;
        if ((currentSpeaker != null) && currentSpeaker.isSameName(name))
            this.currentSpeaker.updateFlags(flag, set);
    }

    @Override
    public String getTypeName()
    {
        return "Channel";
    }
    
    public AudioParams getAudioSink()
    {
        return audioRoute;
    }

    /**
     * Marks the name as blocked (role 128) and removes it from the voice and muted lists. Then it
     * adds the name to the blocked list, and clears the current speaker if that speaker has this
     * name. An empty name does nothing.
     */
    public void block(String name)
    {
        if (!StringHelper.isEmpty(name))
        {
            ChannelUser user = channelRepository.findUser(name);
            if (user != null)
                user.updateFlags(128, true);
            // Each list is locked separately, so no two list locks are held at once.
            synchronized (contactsRepository)
            {
                if (!contactsRepository.empty())
                    AudioUtils.removeSortedString(contactsRepository, name);
            }
            synchronized (channelUserState)
            {
                if (!channelUserState.empty())
                    AudioUtils.removeSortedString(channelUserState, name);
            }
            synchronized (accountManager)
            {
                AudioUtils.addStringIfAbsent(accountManager, name);
            }
            ChannelUser currentSpeaker = this.currentSpeaker;
            if ((currentSpeaker != null) && currentSpeaker.isSameName(name))
                this.currentSpeaker = null;
        }
    }

    /**
     * Clears role 128 and removes the name from the blocked list. It does not put the name back on
     * the voice list.
     */
    public void unblock(String name)
    {
        if (!StringHelper.isEmpty(name))
        {
            ChannelUser user = channelRepository.findUser(name);
            if (user != null)
                user.updateFlags(128, false);
            synchronized (accountManager)
            {
                if (!accountManager.empty())
                    AudioUtils.removeSortedString(accountManager, name);
            }
        }
    }

    public int getChannelType()
    {
        return channelType;
    }

    /**
     * Reverses muteUser: clears role 64 and removes the id from the muted list.
     */
    public void unmuteUser(String userId)
    {
        if (!StringHelper.isEmpty(userId))
        {
            ChannelUser user = channelRepository.findUser(userId);
            if (user != null)
                user.updateFlags(64, false);
            synchronized (channelUserState)
            {
                if (!channelUserState.empty())
                    AudioUtils.removeSortedString(channelUserState, userId);
            }
        }
    }

    /**
     * The base copy runs only for ChannelContact targets. Any other contact type receives nothing
     * from this method.
     */
    @Override
    protected void copyBaseTo(Contact target)
    {
        if (target instanceof ChannelContact)
            super.copyBaseTo(target);
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Clears the voice role bit 2 and removes the name from the voice list. Unlike block, it
     * leaves the current speaker in place.
     */
    public void removeFromVoiceList(String contactName)
    {
        if (!StringHelper.isEmpty(contactName))
        {
            ChannelUser user = channelRepository.findUser(contactName);
            if (user != null)
                user.updateFlags(2, false);
            synchronized (contactsRepository)
            {
                if (!contactsRepository.empty())
                    AudioUtils.removeSortedString(contactsRepository, contactName);
            }
        }
    }

    /**
     * With no profile, voice counts as supported. Otherwise the profile's rep setting decides.
     */
    @Override
    public boolean isVoiceSupported()
    {
        ContactBase profile = this.profile;
        return (profile == null) || ((ChannelInfo)profile).isRepEnabled();
    }
    
    /**
     * Copies channel fields into another ChannelContact and returns true only when connected
     * changed. All other fields are copied without affecting the result. Unlike copyStateTo, it
     * does not copy channelFlags, permissions, hotspot, requestQueue or the name lists.
     */
    @Override
    public boolean syncTo(Contact target)
    {
        super.syncTo(target);
        if (!(target instanceof ChannelContact))
            return false;

        boolean changed = false;
        ChannelContact chan = (ChannelContact)target;
        if (chan.connected != connected)
        {
            chan.connected = connected;
            changed = true;
        }
        chan.onlineCount = onlineCount;
        chan.sortIndex = sortIndex;
        chan.subscribers = subscribers;
        chan.description = description;
        chan.owner = owner;
        chan.passwordHash = passwordHash;
        chan.temporary = temporary;
        chan.hidden = hidden;
        chan.passwordProtected = passwordProtected;
        chan.channelType = channelType;
        chan.userFlags = userFlags;
        chan.pauseUntil = pauseUntil;
        // Clearing the low 16 bits drops FLAG_STATE_ONE and FLAG_STATE_TWO and keeps the
        // FLAG_EXTRA bits.
        chan.stateFlags = (stateFlags & (~0xffff));
        chan.profile = profile;
        chan.ignoreUntrusted = ignoreUntrusted;
        chan.hasPendingRequest = hasPendingRequest;
        chan.allowImages = allowImages;
        chan.allowAttachments = allowAttachments;
        chan.allowTextMessages = allowTextMessages;
        chan.selectedMode = selectedMode;
        chan.hasUnread = hasUnread;
        chan.lastMessageId = lastMessageId;
        chan.lastSeq = lastSeq;
        chan.currentUser = currentUser;
        chan.currentSpeaker = currentSpeaker;
        chan.activeStream = activeStream;
        chan.dispatchState = dispatchState;
        chan.priorityMode = priorityMode;
        chan.audioRoute = audioRoute;
        chan.userCount = userCount;
        chan.audioSource = audioSource;
        return changed;
    }

    /**
     * Runs the base clear. ignoreUntrusted is also turned off when value is false. Both session
     * state flags always go off, and selectedMode returns to -1, meaning no mode.
     */
    @Override
    public void clearSessionState(boolean value)
    {
        super.clearSessionState(value);
        if (!value)
            ignoreUntrusted = false;
        setStateFlagOne(false);
        setStateFlagTwo(false);
        selectedMode = -1;
    }
    
    public boolean isFavorite2()
    {
        return ignoreUntrusted;
    }

    /**
     * Reverses addToAllowList: clears role bit 4 and removes the name from channelName.
     */
    public void removeFromAllowList(String contactName)
    {
        if (!StringHelper.isEmpty(contactName))
        {
            ChannelUser user = channelRepository.findUser(contactName);
            if (user != null)
                user.updateFlags(4, false);
            synchronized (channelName)
            {
                if (!channelName.empty())
                    AudioUtils.removeSortedString(channelName, contactName);
            }
        }
    }

    public boolean isAdhoc()
    {
        return false;
    }

    /**
     * Besides the base flags, copies the whole userFlags word when the target is a channel.
     */
    @Override
    public void copyFlagsTo(Contact contact)
    {
        super.copyFlagsTo(contact);
        if (contact instanceof ChannelContact)
            ((ChannelContact)contact).userFlags = userFlags;
    }

    public boolean allowsImages()
    {
        return allowAttachments;
    }

    public void clearPartialUsers()
    {
        channelRepository.clearPartial();
    }

    public NetworkProfile getHotspot()
    {
        return hotspot;
    }

    /**
     * Turning 0x80 on also clears 0x40 and 0x02. For example, 0x43 becomes 0x81. Turning it off
     * clears only 0x80.
     */
    public void setStateFlag80(boolean enabled)
    {
        if (enabled)
            userFlags = (userFlags | 0x80) & (~0x42);
        else
            userFlags = userFlags & (~0x80);
    }

    public boolean allowsTextMessages()
    {
        return allowTextMessages;
    }

    /**
     * A null or empty argument empties the list. Otherwise the accounts are appended and the whole
     * list is sorted without regard to case, which the sorted-string lookups rely on.
     */
    public void setAccounts(ObjectArrayList accounts)
    {
        synchronized (accountManager)
        {
            if ((accounts == null) || accounts.empty())
                accountManager.reset();
            else
            {
                accountManager.addAll(accounts);
                accountManager.sort(StringUtils.getCaseInsensitiveOrder());
            }
        }
    }

    public ChannelUser getCurrentSpeaker()
    {
        return currentSpeaker;
    }

    public void setSelectedMode(int mode)
    {
        selectedMode = mode;
    }

    public ChannelUser getCurrentUser()
    {
        return currentUser;
    }

    protected AudioParams audioRoute;

    public void setAudioRoute(AudioParams sink)
    {
        audioRoute = sink;
    }

    /**
     * Checks the stream each time it is read. Once the stream is no longer signed in, the field is
     * cleared and null is returned, so later calls skip the check.
     */
    public PendingMessage getActiveStream()
    {
        PendingMessage activeStream = this.activeStream;
        if (activeStream == null)
            return null;
        if (!activeStream.isSignedIn())
        {
            this.activeStream = null;
            return null;
        }
        return activeStream;
    }

    /**
     * Stores the raw word and derives two things from it. Bit 1 sets password protection. The type
     * follows a priority order: bit 2 gives 1, else bit 8 gives 3, else bit 4 gives 2, else 0. For
     * example, 0x0E gives type 1, 0x0C gives 3, and 0x10 gives 0.
     */
    public void setFlags(int flags)
    {
        channelFlags = flags;
        setPasswordProtected((flags & 1) != 0);
        setChannelType(((flags & 2) != 0) ? 1 : ((flags & 8) != 0) ? 3 : ((flags & 4) != 0) ? 2 : 0);
    }

    public String getPasswordHash()
    {
        return passwordHash;
    }

    /**
     * The user repository is cleared when the type crosses between the {2,3} group and the others.
     * For example, 0 to 2 clears it, while 2 to 3 or 1 to 0 keeps it.
     */
    public void setChannelType(int value)
    {
        if (((channelType == 2) || (channelType == 3)) != ((value == 2) || (value == 3)))
            channelRepository.clear();
        channelType = value;
    }

    public int getUserCount()
    {
        return userCount;
    }

    public void setDescription(String description)
    {
        this.description = (description == null) ? "" : description;
    }

    public ObjectArrayList getVoiceList()
    {
        return contactsRepository;
    }

    public void setUserFlag64(boolean enabled)
    {
        if (enabled)
            userFlags |= 0x40;
        else
            userFlags &= ~0x40;
    }
    
    public int getOnlineCount()
    {
        return onlineCount;
    }
    
    /**
     * Affects only bit 0x2 of stateFlags. hasStateFlagTwo reads it, and clearSessionState turns it
     * off.
     */
    public void setStateFlagTwo(boolean enabled)
    {
        if (enabled)
            stateFlags |= FLAG_STATE_TWO;
        else
            stateFlags &= ~FLAG_STATE_TWO;
    }

    /**
     * Keeps the manager and state pair for this channel. An audio source that is already attached
     * is pointed at the new state counter right away. setState repeats this for later sources.
     */
    @Override
    public void setAudioPair(ObservableCounter manager, ObservableCounter state)
    {
        super.setAudioPair(manager, state);
        channelManager = manager;
        channelState = state;
        CallList audioSource = this.audioSource;
        if (audioSource != null)
            audioSource.setCounter(state);
    }

    /**
     * Looks up the contact's name in this channel's user repository. Returns null for a null
     * contact or an unknown name.
     */
    public ChannelUser getSpeakerFor(User contact)
    {
        return (contact != null) ? getUserByName(contact.name) : null;
    }

    public void setStateFlagOne(boolean enabled)
    {
        if (enabled)
            stateFlags |= FLAG_STATE_ONE;
        else
            stateFlags &= ~FLAG_STATE_ONE;
    }

    /**
     * Returns null for an empty id. Unlike the other lookups in this class, it holds the
     * repository lock during findUser.
     */
    public ChannelUser getUserByName(String userId)
    {
        if (!StringHelper.isEmpty(userId))
        {
            synchronized (channelRepository)
            {
                return channelRepository.findUser(userId);
            }
        }
        return null;
    }

    public void markPartialUsers()
    {
        channelRepository.markPartial();
    }

    public UserList getUserList()
    {
        return channelRepository;
    }
    
    public void setIgnoreUntrusted(boolean value)
    {
        ignoreUntrusted = value;
    }

    public boolean hasPermissionFour()
    {
        return ((permissions & 4) != 0);
    }

    public void setAllowAttachments(boolean allowAttachments)
    {
        this.allowAttachments = allowAttachments;
    }

    public boolean hasPermissionEight()
    {
        return (permissions & 8) != 0;
    }

    public void setAllowImages(boolean allowImages)
    {
        this.allowImages = allowImages;
    }
    
    public boolean hasPermission32()
    {
        return (permissions & 0x20) != 0;
    }

    public void setTemporary(boolean b)
    {
        temporary = b;
    }

    public boolean hasPermissionTwo()
    {
        return (permissions & 2) != 0;
    }

    /**
     * Ignored when state is 0 or currentUser is null. The current user is always replaced. The
     * speaker changes only when that user is not muted, so a muted user leaves the previous
     * speaker in place.
     */
    public void updateActiveStream(ChannelUser currentUser, String source, ChannelUser currentSpeaker, PendingMessage stream)
    {
        if ((state == 0) || (currentUser == null))
            return;
        this.currentUser = currentUser;
        if (!currentUser.isMuted())
            this.currentSpeaker = currentUser;
        // The stream is kept only if every condition holds: it is signed in, source is empty, no
        // speaker was passed in, and in type 2 or 3 the user has role bit 4. For example, a
        // signed-in stream with source "x" is dropped.
        if ((stream == null) || !stream.isSignedIn() || (!StringHelper.isEmpty(source) || (currentSpeaker != null)) || 
            (((channelType == 2) || (channelType == 3)) && (currentUser.getRoles() & 4) == 0))
            stream = null;
        activeStream = stream;
    }

    /**
     * Adds the audio source's pending count to the base badge. Without an audio source, null is
     * passed to merge.
     */
    @Override
    public ContactBadge getBadge()
    {
        ContactBadge badge = super.getBadge();
        CallList callList = audioSource;
        return badge.merge(((callList != null) ? new ContactBadge(callList.getPendingCount(), null) : null));
    }

    public boolean hasPermissionOne()
    {
        return ((permissions & 1) != 0);
    }

    public void setHidden(boolean value)
    {
        hidden = value;
    }

    public String getOwner()
    {
        return owner;
    }

    /**
     * An empty hash is stored as null, so hasPassword and toJson treat "" the same as "no hash".
     */
    public void setPasswordHash(String passwordHash)
    {
        if (!StringHelper.isEmpty(passwordHash))
            this.passwordHash = passwordHash;
        else
            this.passwordHash = null;
    }

    public boolean isPasswordProtected()
    {
        return passwordProtected;
    }

    public void setUserCount(int value)
    {
        userCount = value;
    }
    
    public int getDispatchState()
    {
        return dispatchState;
    }

    /**
     * Setting bit 1 also clears 0x40. The result says whether the word actually changed. For
     * example, from 0x41 enabling gives 0x01 and true, and enabling again gives false.
     */
    public boolean setUserFlagOne(boolean enabled)
    {
        int oldFlags = userFlags;
        if (enabled)
            userFlags = (userFlags | 1) & (~0x40);
        else
            userFlags = userFlags & (~1);
        return (userFlags != oldFlags);
    }

    public boolean hasExtraFlagTwo()
    {
        return ((stateFlags & FLAG_EXTRA_TWO) != 0);
    }
    
    /**
     * Setting bit 2 clears both 0x40 and 0x80. For example, 0xC0 becomes 0x02.
     */
    public void setUserFlagTwo(boolean enabled)
    {
        if (enabled)
            userFlags = (userFlags | 2) & (~0xc0);
        else
            userFlags = userFlags & (~2);
    }

    public boolean hasExtraFlagOne()
    {
        return ((stateFlags & FLAG_EXTRA_ONE) != 0);
    }

    /**
     * Same contract as setAccounts, but for the voice list. Contacts are appended and then sorted
     * without regard to case, or the list is emptied when given nothing.
     */
    public void setContacts(ObjectArrayList contacts)
    {
        synchronized (contactsRepository)
        {
            if ((contacts == null) || contacts.empty())
                contactsRepository.reset();
            else
            {
                contactsRepository.addAll(contacts);
                contactsRepository.sort(StringUtils.getCaseInsensitiveOrder());
            }
        }
    }

    /**
     * Passing null twice in a row is a no-op, and null detaches the source. The first non-null
     * list is adopted by reference. Later ones are copied into that same object instead of
     * replacing it. Either way, the source's counter is then set to the channelState stored by
     * setAudioPair.
     */
    @Override
    public void setState(CallList set)
    {
        CallList audioSource = this.audioSource;
        if ((audioSource == null) && (set == null))
            return;
        if (set == null)
        {
            this.audioSource = null;
            return;
        }
        if (audioSource == null)
            this.audioSource = set;
        else
            audioSource.copyFrom(set);
        this.audioSource.setCounter(channelState);
    }

    /**
     * pauseUntil is an absolute time on Clock.getBaseTime's scale, and 0 means no pause. For
     * example, pauseUntil 10 000 at now 7 500 gives 2 500. Once now reaches pauseUntil the result
     * is 0.
     */
    public long getPauseRemaining()
    {
        long result = 0;
        if (pauseUntil > 0)
        {
            long now = Clock.getBaseTime();
            if (now < pauseUntil)
                result = pauseUntil - now;
        }
        return result;
    }

    public void setOnlineCount(int onlineCount)
    {
        this.onlineCount = onlineCount;
    }

    @Override
    public CallList getState()
    {
        return audioSource;
    }
    
    /**
     * After the base call, 6 stamps the stall and timeout clocks, and 2 stops the timeout window.
     * 0 drops the users, the current user, the speaker, the stream and any pause.
     */
    @Override
    public void setSortOrder(int value)
    {
        super.setSortOrder(value);
        if (value == 6)
        {
            lastActivityTime = SystemClock.elapsedRealtime();
            lastSeenTime = SystemClock.elapsedRealtime();
        }
        else if (value == 0)
        {
            channelRepository.clear();
            currentUser = null;
            currentSpeaker = null;
            activeStream = null;
            pauseUntil = 0;
            // state is read after the base call, so whether lastSeq resets depends on the state
            // that setSortOrder left.
            if (state != 0)
                lastSeq = Integer.MIN_VALUE;
        }
        else if (value == 2)
            lastSeenTime = 0L;
    }
    
    public boolean isHasUnread()
    {
        return hasUnread;
    }

    /**
     * Ignored while state is 0, which keeps the user list empty until the channel is active.
     */
    public void setUsers(ObjectArrayList users)
    {
        if (state != 0)
        {
            synchronized (channelRepository)
            {
                channelRepository.setUsers(users);
            }
        }
    }

    /**
     * Counts down a 5000 ms window from lastSeenTime. For example, 1 200 ms elapsed gives 3 800.
     * It returns 0 when no window is running, and the full 5000 when elapsed time is negative or
     * beyond 5000.
     */
    public int getRemainingTimeout()
    {
        if (lastSeenTime == 0)
            return 0;
        long period = SystemClock.elapsedRealtime() - lastSeenTime;
        if (period < 0)
            return 5000;
        if (period <= 5000)
            return (int)(5000 - period);
        return 5000;
    }

    public void setPermissionFour(boolean enabled)
    {
        if (enabled)
            permissions |= 4;
        else
            permissions &= ~4;
    }

    public int getUserFlags()
    {
        return userFlags;
    }
    
    public void setPermissionSixteen(boolean enabled)
    {
        if (enabled)
            permissions |= 0x10;
        else
            permissions &= ~0x10;
    }

    @Override
    public int getStatus()
    {
        return state;
    }

    /**
     * Returns null unless both the stored hash and seq are non-empty. Otherwise it appends seq,
     * converted to upper case, to the hash and passes the result through StringUtils.encode.
     */
    public String getSignedPasswordHash(String seq)
    {
        String hash = passwordHash;
        if (StringHelper.isEmpty(hash) || StringHelper.isEmpty(seq))
            return null;
        return StringUtils.encode(new StringBuilder().append(hash).append(StringHelper.toUpperChars(seq)).toString());
    }
    
    public void setPermissionEight(boolean enabled)
    {
        if (enabled)
            permissions |= 8;
        else
            permissions &= ~8;
    }

    public boolean isAllowTextMessages()
    {
        return allowTextMessages;
    }
    
    public void setPermission32(boolean enabled)
    {
        if (enabled)
            permissions |= 0x20;
        else
            permissions &= ~0x20;
    }

    /**
     * A JSONException is swallowed, so the caller may get a partly filled object. fromJson here
     * reads back only name, owner, subscribers, onlineCount, description, channelType,
     * passwordProtected, priorityMode and profile.
     */
    @Override
    public JSONObject toJson()
    {
        JSONObject js = new JSONObject();
        try
        {
            js.put("type", 1);
            js.put("name", name);
            js.put("full_name", (fullName == null) ? "" : fullName);
            js.put("channel", true);
            js.put("connected", connected);
            // The optional keys (the password hash, "images", "ignore_untrusted") are written only
            // when they differ from the defaults. "images" follows allowAttachments.
            if (passwordHash != null)
                js.put("passwordonlyhash", passwordHash);
            if (!allowAttachments)
                js.put("images", false);
            js.put("allow_text_messages", allowTextMessages);
            if (ignoreUntrusted)
                js.put("ignore_untrusted", true);

            js.put("owner", owner);
            js.put("subscribers", getSubscribers());
            js.put("onlineCount", getOnlineCount());
            js.put("description", getDescription());
            js.put("channelType", channelType);
            js.put("passwordProtected", passwordProtected);
            js.put("priorityMode", priorityMode);

            ContactBase profile = this.profile;
            if (profile != null)
                js.put("profile", profile.toJson());
        }
        catch (JSONException e)
        {
        }
        return js;
    }
    
    public int getSubscribers()
    {
        return subscribers;
    }

    public void setPermissionTwo(boolean enabled)
    {
        if (enabled)
            permissions |= 2;
        else
            permissions &= ~2;
    }

    /**
     * Converts the Integer.MIN_VALUE sentinel to 0 for callers.
     */
    public int getLastSeq()
    {
        return (lastSeq == Integer.MIN_VALUE) ? 0 : lastSeq;
    }

    public void setPermissionOne(boolean k1)
    {
        if (k1)
            permissions |= 1;
        else
            permissions &= ~1;
    }

    public boolean hasPassword()
    {
        return !StringHelper.isEmpty(passwordHash);
    }

    /**
     * Returns true only when Contact.namesEqual reports a difference. null can be stored, and
     * isOwner treats it as "".
     */
    public boolean setOwner(String owner)
    {
        if (!Contact.namesEqual(owner, this.owner))
        {
            this.owner = owner;
            return true;
        }
        return false;
    }

    public boolean isChannelTypeOne()
    {
        return (channelType == 1);
    }

    /**
     * Turning protection off also drops the stored hash, so isProtected becomes false. Turning it
     * on leaves any hash as it is.
     */
    public void setPasswordProtected(boolean protectedByPassword)
    {
        this.passwordProtected = protectedByPassword;
        if (!protectedByPassword)
            setPasswordHash(null);
    }

    /**
     * Clears the speaker only when its name matches. An empty name changes nothing.
     */
    public void clearSpeakerIfMatches(String name)
    {
        if (StringHelper.isEmpty(name))
            return;
        ChannelUser currentSpeaker = this.currentSpeaker;
        if ((currentSpeaker != null) && currentSpeaker.isSameName(name))
        {
            this.currentSpeaker = null;
        }
    }
    
    public boolean isConnected()
    {
        return connected;
    }

    public void setDispatchState(int dispatchState)
    {
        this.dispatchState = dispatchState;
    }

    public boolean hasUserFlag64()
    {
        return ((userFlags & 0x40) != 0);
    }

    public boolean hasUserFlagOne()
    {
        return ((userFlags & 1) != 0);
    }

    /**
     * Two contacts match only if both are channels with equal state and identical userFlags words.
     * Other fields are ignored.
     */
    @Override
    public boolean isSameState(Contact contact)
    {
        if ((contact == null) || (contact.state != state))
            return false;
        if (!(contact instanceof ChannelContact))
            return false;
        return userFlags == ((ChannelContact)contact).userFlags;
    }

    /**
     * Sets role bit 64 and adds the id to the muted list even when the user is not in the
     * repository, so isMutedUser can still answer from the list.
     */
    public void muteUser(String userId)
    {
        if (!StringHelper.isEmpty(userId))
        {
            ChannelUser user = channelRepository.findUser(userId);
            if (user != null)
                user.updateFlags(64, true);
            synchronized (channelUserState)
            {
                AudioUtils.addStringIfAbsent(channelUserState, userId);
            }
        }
    }

    public boolean hasStateFlagTwo()
    {
        return ((stateFlags & FLAG_STATE_TWO) != 0);
    }

    public void setPriorityMode(boolean priorityMode)
    {
        this.priorityMode = priorityMode;
    }

    /**
     * The channel counts as pending until setState attaches an audio source.
     */
    @Override
    public boolean isPending()        
    {
        return (audioSource == null);
    }
    
    /**
     * The voice list excludes the blocked and muted lists. Adding a name removes it from both and
     * clears a matching current speaker.
     */
    public void addToVoiceList(String contactName)
    {
        if (!StringHelper.isEmpty(contactName))
        {
            ChannelUser user = channelRepository.findUser(contactName);
            if (user != null)
                user.updateFlags(2, true);
            synchronized (contactsRepository)
            {
                AudioUtils.addStringIfAbsent(contactsRepository, contactName);
            }
            synchronized (accountManager)
            {
                if (!accountManager.empty())
                    AudioUtils.removeSortedString(accountManager, contactName);
            }
            synchronized (channelUserState)
            {
                if (!channelUserState.empty())
                    AudioUtils.removeSortedString(channelUserState, contactName);
            }
            if ((currentSpeaker != null) && currentSpeaker.isSameName(contactName))
                currentSpeaker = null;
        }
    }

    public boolean hasStateFlagOne()
    {
        return ((stateFlags & FLAG_STATE_ONE) != 0);
    }

    public void setSortIndex(int i)
    {
        sortIndex = i;
    }

    /**
     * Sets role bit 4 and records the name in channelName. isSilenced then reports it for users
     * who are not in the repository.
     */
    public void addToAllowList(String contactName)
    {
        if (!StringHelper.isEmpty(contactName))
        {
            ChannelUser user = channelRepository.findUser(contactName);
            if (user != null)
                user.updateFlags(4, true);
            synchronized (channelName)
            {
                AudioUtils.addStringIfAbsent(channelName, contactName);
            }
        }
    }

    public boolean isHidden()
    {
        return hidden;
    }
    
    /**
     * Returns whether stateFlags changed. For example, enabling an extra flag that is already set
     * returns false.
     */
    public boolean setExtraFlagTwo(boolean enabled)
    {
        int prevFlags = stateFlags;
        if (enabled)
            stateFlags |= FLAG_EXTRA_TWO;
        else
            stateFlags &= ~FLAG_EXTRA_TWO;
        return stateFlags != prevFlags;
    }

    public boolean hasUserFlag4()
    {
        return (userFlags & 4) != 0;
    }

    public void setHasUnread(boolean hasUnread)
    {
        this.hasUnread = hasUnread;
    }

    /**
     * True when user bit 1 or bit 0x80 is set. Bit 2 alone does not count here, unlike
     * hasAnyUserFlag.
     */
    public boolean isUserFlagSet()
    {
        return (userFlags & 1) != 0 || (userFlags & 0x80) != 0;
    }

    public boolean isTemporary()
    {
        return temporary;
    }

    /**
     * Normalises conflicting bits in priority order. With bit 1 set, 0x40 is cleared. Else, with
     * 0x80 set, 0x42 is cleared. Else, with 2 set, 0x40 is cleared. For example, 0xC3 becomes 0x83
     * and 0xC2 becomes 0x80.
     */
    public void setUserFlags(int flags)
    {
        if ((flags & 1) != 0)
            flags &= ~0x40;
        else if ((flags & 0x80) != 0)
            flags &= ~0x42;
        else if ((flags & 2) != 0)
            flags &= ~0x40;
        userFlags = flags;
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append("channel ").append(name).toString();
    }
    
    /**
     * Affects only the FLAG_EXTRA_ONE bit in the upper half. The result reports whether stateFlags
     * changed.
     */
    public boolean setExtraFlagOne(boolean enabled)
    {
        int prevFlags = stateFlags;
        if (enabled)
            stateFlags |= FLAG_EXTRA_ONE;
        else
            stateFlags &= ~FLAG_EXTRA_ONE;
        return stateFlags != prevFlags;
    }

    public boolean hasAnyUserFlag()
    {
        return ((userFlags & 1) != 0) || ((userFlags & 0x80) != 0) || ((userFlags & 2) != 0);
    }

    /**
     * True when the protection flag is set or a non-empty hash is stored. Either alone is enough.
     */
    public boolean isProtected()
    {
        return passwordProtected || hasPassword();
    }
    
    public void setAllowTextMessages(boolean allowTextMessages)
    {
        this.allowTextMessages = allowTextMessages;
    }

    /**
     * When sending, only permission bit 0x10 decides. Otherwise the channel's ChannelInfo profile
     * must exist and allow locations.
     */
    @Override
    public boolean isMeshAllowed(boolean canSend)
    {
        if (canSend)
            return ((permissions & 0x10) != 0);
        ChannelInfo info = (ChannelInfo)profile;
        return (info != null) && info.isAllowLocations();
    }
    
    /**
     * Any of user bits 1, 0x80 or 2 grants talking. Otherwise the profile must be a ChannelInfo
     * that allows talking to admins. Types 2 and 3 then also require user bit 4, type 1 is
     * refused, and other types are allowed.
     */
    public boolean canTalk()
    {
        if (hasAnyUserFlag())
            return true;
        ContactBase profile = this.profile;
        if (!(profile instanceof ChannelInfo) || (!((ChannelInfo)profile).isAllowTalkingToAdmins()))
            return false;
        if (isModeTwoOrThree())
            return hasUserFlag4();
        return !isChannelTypeOne();
    }
    
    protected boolean priorityMode;

    public boolean isPriorityMode()
    {
        return priorityMode;
    }
    
    public void setSubscribers(int subscribers)
    {
        this.subscribers = subscribers;
    }

    /**
     * Called by clone. The name lists are copied before the null check, which is safe because
     * swapListsWith itself ignores null. Unlike syncTo, it also carries channelFlags, permissions,
     * hotspot and requestQueue.
     */
    protected void copyStateTo(ChannelContact target)
    {
        swapListsWith(target);
        if (target == null)
            return;
        target.onlineCount = onlineCount;
        target.sortIndex = sortIndex;
        target.subscribers = subscribers;
        target.description = description;
        target.owner = owner;
        target.passwordHash = passwordHash;
        target.temporary = temporary;
        target.hidden = hidden;
        target.passwordProtected = passwordProtected;
        target.channelType = channelType;
        target.userFlags = userFlags;
        target.pauseUntil = pauseUntil;
        // As in syncTo, only the FLAG_EXTRA half of stateFlags reaches the target.
        target.stateFlags = (stateFlags & (~0xffff));
        target.connected = connected;
        target.profile = profile;
        target.ignoreUntrusted = ignoreUntrusted;
        target.hasPendingRequest = hasPendingRequest;
        target.allowImages = allowImages;
        target.allowAttachments = allowAttachments;
        target.allowTextMessages = allowTextMessages;
        target.selectedMode = selectedMode;
        target.hasUnread = hasUnread;
        target.lastMessageId = lastMessageId;
        target.lastSeq = lastSeq;
        target.currentUser = currentUser;
        target.currentSpeaker = currentSpeaker;
        target.activeStream = activeStream;
        target.channelFlags = channelFlags;
        target.permissions = permissions;
        target.hotspot = hotspot;
        target.requestQueue = requestQueue;
        target.dispatchState = dispatchState;
        target.priorityMode = priorityMode;
        target.audioRoute = audioRoute;
        target.userCount = userCount;
        target.audioSource = audioSource;
    }
    
    public boolean isModeTwoOrThree()
    {
        return (channelType == 2) || (channelType == 3);
    }

    public void setUserFlag4(boolean enabled)
    {
        if (enabled)
            userFlags |= 4;
        else
            userFlags &= ~4;
    }

    /**
     * Restores this class's fields to their constructor defaults and empties every list under its
     * own lock. lastSeenTime, hasUnread, priorityMode, hotspot, requestQueue, audioRoute and
     * audioSource are not touched here.
     */
    @Override
    public void reset()
    {
        super.reset();
        onlineCount = 0;
        sortIndex = 0;
        subscribers = 0;

        channelRepository.clear();
        synchronized (channelUserState)
        {
            channelUserState.reset();
        }
        synchronized (channelName)
        {
            channelName.reset();
        }
        synchronized (accountManager)
        {
            accountManager.reset();
        }
        synchronized (contactsRepository)
        {
            contactsRepository.reset();
        }

        connected = true;
        lastActivityTime = 0;
        description = "";
        owner = "";
        passwordHash = null;
        temporary = false;
        hidden = false;
        stateFlags = 0;
        ignoreUntrusted = false;
        allowImages = true;
        allowAttachments = true;
        allowTextMessages = true;
        selectedMode = -1;
        lastMessageId = 0;
        lastSeq = Integer.MIN_VALUE;
        currentUser = null;
        currentSpeaker = null;
        activeStream = null;
        passwordProtected = false;
        channelType = 0;
        userFlags = 0;
        pauseUntil = 0;
        channelFlags = 0;
        permissions = 0;
        dispatchState = 0;
        userCount = 0;
    }
    
    /**
     * Despite the name, this contact's lists are not changed. Snapshots of its five lists are
     * taken first, each under its own lock, and then appended to the target's lists under the
     * target's locks. Only one lock is held at a time. The target's user repository is filled with
     * copyFrom.
     */
    public void swapListsWith(ChannelContact channel)
    {
        if (channel == null)
            return;

        ButtonList chanUserState = new ButtonList();
        ButtonList chanName = new ButtonList();
        ButtonList chanAccounts = new ButtonList();
        ButtonList chanContacts = new ButtonList();
        UserList chanNames = new UserList();

        synchronized (channelUserState)
        {
            chanUserState.addAll(channelUserState);
        }
        synchronized (channelName)
        {
            chanName.addAll(channelName);
        }
        synchronized (accountManager)
        {
            chanAccounts.addAll(accountManager);
        }
        synchronized (contactsRepository)
        {
            chanContacts.addAll(contactsRepository);
        }
        synchronized (channelRepository)
        {
            chanNames.copyFrom(channelRepository);
        }

        synchronized (channel.channelUserState)
        {
            channel.channelUserState.addAll(chanUserState);
        }
        synchronized (channel.channelName)
        {
            channel.channelName.addAll(chanName);
        }
        synchronized (channel.accountManager)
        {
            channel.accountManager.addAll(chanAccounts);
        }
        synchronized (channel.contactsRepository)
        {
            channel.contactsRepository.addAll(chanContacts);
        }
        synchronized (channel.channelRepository)
        {
            channel.channelRepository.copyFrom(chanNames);
        }
    }

    /**
     * Reports whether the user is blocked. A known user's role bit 0x80 decides. Otherwise the
     * blocked list is searched.
     */
    public boolean isAllowedForList(String userId)
    {
        if (StringHelper.isEmpty(userId))
            return false;
        ChannelUser u = channelRepository.findUser(userId);
        if (u != null)
            return (u.getRoles() & 0x80) != 0;
        synchronized (accountManager)
        {
            return !accountManager.empty() ? AudioUtils.containsSortedString(accountManager, userId) : false;
        }
    }

    /**
     * Zero and negative values become 0, meaning no pause, which getPauseRemaining treats as
     * nothing remaining.
     */
    public void setPauseUntil(long pauseUntil)
    {
        this.pauseUntil = (pauseUntil > 0) ? pauseUntil : 0;
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;    
    }

    /**
     * A known user's own muted state wins. Otherwise the muted list is searched. Unlike the other
     * checks, a null or empty id is passed straight to findUser.
     */
    public boolean isMutedUser(String userId)
    {
        ChannelUser u = channelRepository.findUser(userId);
        if (u != null)
            return u.isMuted();
        synchronized (channelUserState)
        {
            return !channelUserState.empty() ? AudioUtils.containsSortedString(channelUserState, userId) : false;
        }
    }

    /**
     * Only moves forward: a smaller or equal id is ignored and false is returned. For example,
     * from 10, passing 12 gives true and passing 11 afterwards gives false.
     */
    public boolean updateLastMessageId(long messageId)
    {
        if (lastMessageId < messageId)
        {
            lastMessageId = messageId;
            return true;
        }
        return false;
    }

    /**
     * Reports voice-list membership. A known user's role bit 2 decides. Otherwise the voice list
     * is searched.
     */
    public boolean isFavoriteUser(String userId)
    {
        if (StringHelper.isEmpty(userId))
            return false;
        ChannelUser u = channelRepository.findUser(userId);
        if (u != null)
            return (u.getRoles() & 2) != 0;
        synchronized (contactsRepository)
        {
            return !contactsRepository.empty() ? AudioUtils.containsSortedString(contactsRepository, userId) : false;
        }
    }

    /**
     * Unlike updateLastMessageId, any different value is accepted, including a lower one. Only an
     * equal value returns false.
     */
    public boolean updateLastSeq(int messageSeq)
    {
        if (lastSeq != messageSeq)
        {
            lastSeq = messageSeq;
            return true;
        }
        return false;
    }
}
