/*
 * Tracks which primary and secondary key pair a PictureCache run is working for, and starts the
 * run over storage prefixed for that pair. isMatching returns true for any pair when nothing is
 * running.
 */
package app.cache;

import app.device.PrefixedStorage;
import app.session.StringUtils;
import com.seldezo.platform.AppGlobals;

public class LookupQueue extends PictureCache {
    private String primaryKey;
    private String secondaryKey;

    public LookupQueue() {
        super(100, 4, 1, false);
    }

    public boolean isMatching(String pk, String sk) {
        synchronized (this) {
            if (!isRunning()) {
                return true;
            }
            return StringUtils.compareNullSafe(pk, this.primaryKey) == 0 &&
                    StringUtils.compareNullSafe(sk, this.secondaryKey) == 0;
        }
    }

    public void request(String pk, String sk) {
        synchronized (this) {
            this.primaryKey = pk;
            this.secondaryKey = sk;
        }

        // Storage is scoped by PictureKeys.accountPrefix, so different key pairs use different
        // prefixes; start is called outside the lock.
        PrefixedStorage persistent = new PrefixedStorage(
                AppGlobals.getPersistentStorageFactory().get(),
                PictureKeys.accountPrefix(pk, sk));
        start(persistent);
    }
}
