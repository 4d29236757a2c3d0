// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): keys of the user
// identity map that the identity service returns.
package com.zenvovo.imda.sdk.common;

public enum MdaUserInfo {
    username,
    displayName,
    domain
}
