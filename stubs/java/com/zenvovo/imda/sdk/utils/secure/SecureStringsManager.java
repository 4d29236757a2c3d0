// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): keeps the secure
// strings made since the last release and wipes them all on freeUpSecureStrings.
package com.zenvovo.imda.sdk.utils.secure;

import java.util.ArrayList;
import java.util.List;

public final class SecureStringsManager {

    private static final SecureStringsManager sInstance = new SecureStringsManager();

    private final List<SecureString> mStrings = new ArrayList<>();

    private SecureStringsManager() {
    }

    public static SecureStringsManager getInstance() {
        return sInstance;
    }

    synchronized void track(SecureString string) {
        mStrings.add(string);
    }

    public void freeUpSecureStrings() {
        List<SecureString> strings;
        synchronized (this) {
            strings = new ArrayList<>(mStrings);
            mStrings.clear();
        }
        for (SecureString string : strings) {
            string.wipe();
        }
    }
}
