// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): the credentials
// that the identity service returns, keyed by credential field id.
package com.zenvovo.imda.sdk.client;

import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.models.IMdaUserCredentials;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import java.util.HashMap;
import java.util.Map;

class MdaUserCredentials implements IMdaUserCredentials {

    private final Map<String, SecureString> mFields;

    MdaUserCredentials(Map<String, SecureString> fields) {
        mFields = fields == null ? new HashMap<String, SecureString>() : fields;
    }

    @Override
    public SecureString get(CredentialField field) {
        return field == null ? null : mFields.get(field.getId());
    }
}
