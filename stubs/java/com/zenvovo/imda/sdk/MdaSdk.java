// Stand-in for the entry point of the Zenvovo IMDA single sign-on SDK (outside code that no
// registry serves): it hands out a client bound to the identity service app, or a client that
// fails every call when that app is not installed.
package com.zenvovo.imda.sdk;

import android.content.Context;

import com.zenvovo.imda.sdk.client.IMdaClient;
import com.zenvovo.imda.sdk.client.MdaClientFactory;

public final class MdaSdk {

    private MdaSdk() {
    }

    public static IMdaClient createClient(Context context) {
        return MdaClientFactory.create(context);
    }
}
