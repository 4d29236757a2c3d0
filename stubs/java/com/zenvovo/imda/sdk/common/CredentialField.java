// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): credential
// fields that an app stores in and reads from the identity service.
package com.zenvovo.imda.sdk.common;

public enum CredentialField {
    username("username"),
    password("password");

    private final String mId;

    CredentialField(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
