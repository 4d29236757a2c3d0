/*
 * A Binder-style service interface for access checks, text reads, status queries and callback
 * registration.
 */
package app.remote;

import android.os.IInterface;

public interface RemoteService extends IInterface {
    boolean canAccess(String str, String str2);

    String readText(String str, long j2, int i2, String str2);

    int queryStatus(String blobID, long callID);

    int registerCallback(String str, Callback callBack);

    int unregisterCallback(String str, Callback callBack);
}
