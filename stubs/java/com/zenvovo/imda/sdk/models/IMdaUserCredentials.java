// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): credentials read
// from the identity service.
package com.zenvovo.imda.sdk.models;

import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

public interface IMdaUserCredentials {

    SecureString get(CredentialField field);
}
