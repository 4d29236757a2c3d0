/*
 * Roster entry for one user, built on Contact. It adds an auth token, an awaiting-auth flag, a job
 * title, tags, a ChannelUser settings object, an alternate server address and a busy counter. It
 * overrides Contact's display-name, text search, JSON, clone, state-copy and reset behaviour. The
 * display name and the search both read the same text sources: fullName, the UserInfo profile
 * description and the username, with the search also checking the job title. setBusy and reset
 * both take the instance lock for busyCount.
 */
package app.roster;

import com.seldezo.platform.ImageUtils;

import app.cache.ContactBase;
import app.contacts.avatar.ContactRecord;
import app.cache.UserInfo;
import app.session.BooleanHolder;
import app.session.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends Contact {
    private String authToken;
    private boolean awaitingAuth;

    private ChannelUser settings;
    private String jobTitle;
    private JSONArray tags;
    /**
     * A nesting counter, not a flag: each setBusy(true) must be matched by a setBusy(false) before
     * isIdle returns true again.
     */
    private int busyCount;
    /**
     * Set once, from ContactList.isSpecialContact in the constructor. isSpecial returns it and
     * reset clears it.
     */
    private boolean validName;

    public User() {
        super(0);
    }

    public User(String username) {
        this(username, "", 0);
    }

    public User(String username, String displayName, int state) {
        super(0);
        this.name = username;
        this.fullName = displayName;
        setStatus(state);
        this.validName = ContactList.isSpecialContact(username);
        // The profile may be absent here. When it exists, it is kept in step with the username.
        if (this.profile != null) {
            this.profile.setName(username);
        }
    }

    @Override
    public Contact clone() {
        User clone = new User(this.name, this.fullName, this.state);
        super.copyTo(clone);
        clone.authToken = this.authToken;
        clone.authToken = this.authToken;
        clone.awaitingAuth = this.awaitingAuth;
        clone.profile = this.profile;
        clone.jobTitle = this.jobTitle;
        clone.tags = this.tags;
        clone.cachedState = this.cachedState;
        clone.cachedExtras = this.cachedExtras;
        return clone;
    }

    @Override
    public boolean copyStateTo(Contact to) {
        // Only another User receives the state, and only then is the Contact state copied. For any
        // other target, nothing is copied and the method returns false.
        if (to instanceof User) {
            super.copyStateTo(to);
            ((User) to).authToken = this.authToken;
            return true;
        }
        return false;
    }

    @Override
    public ContactBase createProfile() {
        // getDisplayName and matchesText cast the profile to UserInfo, so they depend on profiles
        // coming from this method.
        return new UserInfo();
    }

    @Override
    public synchronized void setBusy(boolean isVisible) {
        if (isVisible) {
            this.busyCount++;
        } else if (this.busyCount > 0) {
            this.busyCount--;
        }
    }

    /**
     * Order: the alias that a rename gave, then fullName unless flagged, then the profile full name,
     * then the username, then "". Never null.
     */
    @Override
    public String getDisplayName() {
        String s;
        if (!ImageUtils.isEmpty(this.alias)) {
            return this.alias;
        }
        // A set isFlagged bit makes the display name skip fullName and fall through to the profile
        // description or username.
        if (!ImageUtils.isEmpty(this.fullName) && !isFlagged()) {
            return this.fullName;
        }
        String s2 = null;
        if (this.profile != null) {
            s2 = ((UserInfo) this.profile).getDescription();
        }
        if (!ImageUtils.isEmpty(s2)) {
            return s2;
        }
        if (this.name != null) {
            s = this.name;
        } else {
            s = "";
        }
        return s;
    }

    @Override
    public boolean isIdle() {
        return this.busyCount == 0;
    }

    @Override
    public JSONObject toJson() {
        // full_name is always written, using "" for null. awaiting_auth is written as the string
        // "true" and only when set. job_title and tags appear only when non-empty.
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("name", this.name);
            jSONObject.put("full_name", this.fullName != null ? this.fullName : "");
            if (this.awaitingAuth) {
                jSONObject.put("awaiting_auth", "true");
            }
            if (!ImageUtils.isEmpty(this.jobTitle)) {
                jSONObject.put("job_title", this.jobTitle);
            }
            if (this.tags != null && this.tags.length() > 0) {
                jSONObject.put("tags", this.tags);
            }
        } catch (JSONException e) {
        }
        return jSONObject;
    }

    @Override
    public boolean isAccepted() {
        return !this.awaitingAuth;
    }

    @Override
    public boolean matchesText(String search, BooleanHolder fullMatch) {
        boolean fullMatchResult;
        boolean result2;
        String s;
        // Sources are checked in order, fullName, jobTitle, profile description, then name,
        // stopping at the first case-insensitive hit. result2 decides what fullMatch receives.
        // Example: fullName "Ann Lee" with search "lee" leaves result2 true, so fullMatch gets
        // false. A hit only on the username of a user with a non-empty fullName and no description
        // leaves result2 false, so fullMatch gets true.
        if (search != null) {
            boolean result;
            if (!ImageUtils.isEmpty(this.fullName)) {
                fullMatchResult = StringUtils.indexOfIgnoreCase(this.fullName, search) > -1;
                result2 = fullMatchResult;
                result = false;
            } else {
                fullMatchResult = false;
                result2 = false;
                result = true;
            }
            if (!fullMatchResult && !ImageUtils.isEmpty(this.jobTitle) && StringUtils.indexOfIgnoreCase(this.jobTitle, search) > -1) {
                fullMatchResult = true;
                result2 = true;
            }
            if (!fullMatchResult) {
                if (this.profile != null) {
                    s = ((UserInfo) this.profile).getDescription();
                } else {
                    s = null;
                }
                if (!ImageUtils.isEmpty(s)) {
                    if (StringUtils.indexOfIgnoreCase(s, search) > -1) {
                        fullMatchResult = true;
                    } else {
                        result = result2;
                    }
                    result2 = result;
                    result = false;
                }
            }
            if (!fullMatchResult && this.name != null) {
                fullMatchResult = StringUtils.indexOfIgnoreCase(this.name, search) > -1;
                result2 = result;
            }
        } else {
            // A null search matches every user and sets fullMatch to false.
            fullMatchResult = true;
            result2 = true;
        }
        if (fullMatch != null) {
            fullMatch.setEnabled(!result2);
        }
        return fullMatchResult;
    }

    public void setAwaitingAuth(boolean awaitingAuth) {
        this.awaitingAuth = !awaitingAuth;
        if (!awaitingAuth) {
            this.authToken = null;
            setStatus(0);
        }
    }

    // The "alt_location" of the user's last status update, or null.
    private com.seldezo.core.ServerAddress altLocation;

    public void setAltLocation(com.seldezo.core.ServerAddress altLocation) {
        this.altLocation = altLocation;
    }

    public com.seldezo.core.ServerAddress getAlternateAddress() {
        return this.altLocation;
    }

    /**
     * Marks a user shown outside the contact list as online, as setOnline does.
     */
    public void setAvailable(boolean available) {
        setOnline(available);
    }

    /**
     * The status message ("status_message"), held where setAuthToken keeps it.
     */
    public void setStatusMessage(String message) {
        setAuthToken(message);
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public void setSettings(ChannelUser settings) {
        this.settings = settings;
    }

    public ChannelUser getSettings() {
        return this.settings;
    }

    public String getLabel() {
        // Never null: it falls back to "" when the username is null.
        String s = this.showDisplayName ? getDisplayName() : this.name;
        return s != null ? s : "";
    }

    public String getJobTitle() {
        return this.jobTitle;
    }

    /**
     * Tests a single bit of flags. getDisplayName depends on it.
     */
    public boolean isFlagged() {
        return (this.flags & 16384) == 16384;
    }

    @Override
    public String getTypeName() {
        return "User";
    }

    @Override
    public boolean isUser() {
        return true;
    }

    @Override
    public boolean isSpecial() {
        return this.validName;
    }

    @Override
    public String toString() {
        return new StringBuilder("user ").append(this.name).toString();
    }

    @Override
    public void reset() {
        super.reset();
        this.authToken = null;
        this.awaitingAuth = false;
        this.validName = false;
        this.settings = null;
        this.jobTitle = null;
        this.tags = null;
        // Uses the same monitor as the synchronized setBusy, so a reset cannot interleave with a
        // counter update.
        synchronized (this) {
            this.busyCount = 0;
        }
    }

    public void setTags(JSONArray tags) {
        this.tags = tags;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    /**
     * Copies the record into this user's profile.
     */
    public void saveProfile(ContactRecord record) {
        ContactBase profile = getProfile();
        if (profile != null) {
            profile.copyTo(record);
        }
    }

    public boolean isSyncing() {
        return !isSynced();
    }
}
