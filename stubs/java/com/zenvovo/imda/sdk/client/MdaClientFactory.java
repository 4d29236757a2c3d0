// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): makes the
// package-private clients of this package for MdaSdk.
package com.zenvovo.imda.sdk.client;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenvovo.imda.sdk.common.MdaSdkResult;

import java.security.InvalidParameterException;

public final class MdaClientFactory {

    /** Package of the identity service app that MdaClient binds to. */
    static final String MDA_PACKAGE = "com.zenvovo.imda";

    private MdaClientFactory() {
    }

    public static IMdaClient create(Context context) {
        if (context == null) {
            throw new InvalidParameterException("Null parameter: context");
        }
        try {
            context.getPackageManager().getPackageInfo(MDA_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new MdaStubClient(MdaSdkResult.mdaIsNotInstalled);
        }
        return new MdaClient(context);
    }
}
