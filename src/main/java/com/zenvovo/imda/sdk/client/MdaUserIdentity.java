package com.zenvovo.imda.sdk.client;

import com.zenvovo.imda.sdk.models.IMdaUserIdentity;

import java.security.InvalidParameterException;
import java.util.Locale;
import java.util.Map;

// Safely stores user info details in general purpose structure
public class MdaUserIdentity implements IMdaUserIdentity {

    // Username of logged in user
    private String mUsername;

    // Display name of logged in user
    private String mDisplayName;

    // Domain name of logged in user
    private String mDomain;

    // Custom info fields of logged in user
    private Map<String, String> mCustom;

    /**
     * Username, display name and domain must not be null. custom may be null.
     */
    MdaUserIdentity(String username, String displayName, String domain, Map<String, String> custom) {
        if (username == null) {
            throw new InvalidParameterException("Null parameter: username");
        } else if (displayName == null) {
            throw new InvalidParameterException("Null parameter: displayName");
        } else if (domain == null) {
            throw new InvalidParameterException("Null parameter: domain");
        }
        mUsername = username;
        mDisplayName = displayName;
        mDomain = domain;
        mCustom = custom;
    }

    public static MdaUserIdentity createEmpty() {
        // custom is null here, so get() returns null for every field.
        return new MdaUserIdentity("", "", "", null);
    }

    @Override
    public boolean equals(Object obj) {
        boolean res = false;
        if (obj != null && getClass() == obj.getClass()) {
            MdaUserIdentity other = (MdaUserIdentity) obj;
            // Equality compares only username and domain, ignoring case. Display name and custom
            // fields are ignored.
            res = other.getUsername().equalsIgnoreCase(mUsername) && other.getDomain().equalsIgnoreCase(mDomain);
        }
        return res;
    }

    @Override
    public String get(String field) {
        if (field == null) {
            throw new InvalidParameterException("Null parameter: field");
        }
        // Returns null both for an absent field and when there are no custom fields.
        return mCustom == null ? null : mCustom.get(field);
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public String getDomain() {
        return mDomain;
    }

    @Override
    public String getUsername() {
        return mUsername;
    }

    @Override
    public int hashCode() {
        final int prime = 17;
        int result = 1;
        // Each step computes 17 * result + result + hash, i.e. 18 * result + hash. Starting from
        // 1, the first step gives 18 + the username hash. Only what equals compares is hashed,
        // ignoring case.
        result = prime * result + result + mUsername.toLowerCase(Locale.ROOT).hashCode();
        result = prime * result + result + mDomain.toLowerCase(Locale.ROOT).hashCode();
        return result;
    }
}
