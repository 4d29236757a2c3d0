/*
 * A Binder-style callback that reports errors and progress.
 */
package app.remote;

import android.os.IInterface;

public interface Callback extends IInterface {
    void onError(int i2, String str);

    void onProgress(long j2, int i2, String str);
}
