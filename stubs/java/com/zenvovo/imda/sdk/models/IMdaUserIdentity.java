// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): identity of the
// user signed in to the device.
package com.zenvovo.imda.sdk.models;

public interface IMdaUserIdentity {

    String get(String field);

    String getDisplayName();

    String getDomain();

    String getUsername();
}
