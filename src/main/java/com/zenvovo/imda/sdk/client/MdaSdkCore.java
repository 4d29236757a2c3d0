/*
 * Process-wide singleton that posts runnables to the main thread and keeps the most recently
 * registered MdaServiceConnection. log forwards a record only while a connection is registered.
 * The package-private methods register and clear that connection, and clearing only takes effect
 * for the instance that is currently stored.
 */
package com.zenvovo.imda.sdk.client;

import android.os.Handler;
import android.os.Looper;

import com.zenvovo.imda.sdk.common.MdaLogSeverity;

import java.security.InvalidParameterException;

/**
  Class to communicate with MDA service
 */
public final class MdaSdkCore {

    /**
     * Copied into a local variable in log, so the null check and the call use the same reference.
     */
    private MdaServiceConnection mMdaServiceConnection;
    /**
     * Tied to the main looper, so posted runnables run on the UI thread whatever thread posts
     * them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns SDK common core instance
     * @return SDK instance
     */
    public static MdaSdkCore getInstance(){
        return Singleton.sInstance;
    }

    /**
     * Forwards a log record to the connected MDA service, if any
     * @param severity of log record
     * @param message value to save
     */
    public void log(MdaLogSeverity severity, String message) {
        if (severity == null) {
            throw new InvalidParameterException("Null parameter: severity");
        }
        else if (message == null) {
            throw new InvalidParameterException("Null parameter: message");
        }

        MdaServiceConnection mdaServiceConnection = mMdaServiceConnection;
        if (mdaServiceConnection != null) {
            mdaServiceConnection.log(severity, message);
        }
    }

    void onMdaServiceConnectionClosed(MdaServiceConnection mdaServiceConnection) {
        // Identity comparison, so closing an older connection does not clear a newer one.
        if (mMdaServiceConnection == mdaServiceConnection) {
            mMdaServiceConnection = null;
        }
    }

    void onMdaServiceConnectionEstablished(MdaServiceConnection mdaServiceConnection) {
        // A null argument is ignored, so this method can never clear the stored connection.
        if (mdaServiceConnection == null) {
            return;
        }

        mMdaServiceConnection = mdaServiceConnection;
    }

    public void runOnMainThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class Singleton {
        private static final MdaSdkCore sInstance = new MdaSdkCore();
    }

    private MdaSdkCore() {

    }

    /**
     * The delay is given in milliseconds, as Handler.postDelayed expects.
     */
    public void runOnMainThread(Runnable runnable, long delay) {
        mHandler.postDelayed(runnable, delay);
    }
}
