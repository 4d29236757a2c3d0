/*
 * A client that reaches no service: each operation either reports the failure result given at
 * construction or does nothing. The connect method hands that result to the listener's
 * onConnectionFailed on the main thread. Getters and subscribe methods throw MdaSdkException
 * carrying a message built from it, and checkCanSetUserCredentials returns it directly. Where a
 * signature declares no checked exception, sneakyThrow still lets MdaSdkException escape.
 */
package com.zenvovo.imda.sdk.client;

import com.zenvovo.imda.sdk.client.callbacks.IMdaEventsListener;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaLogSeverity;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.common.MdaState;
import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.models.IMdaUserCredentials;
import com.zenvovo.imda.sdk.models.IMdaUserIdentity;
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import java.util.Map;

// IMDA Client stub that fails every call with a common failure reason
class MdaStubClient implements IMdaClient {

    /**
     * Set once in the constructor and never changed; a null reason is accepted and just appears as
     * "null" in messages.
     */
    private MdaSdkResult mCommonFailureReason;

    // Constructor with common failure reason which is reported by all methods
    MdaStubClient(MdaSdkResult commonFailureReason) {
        MdaSdkLogger.w("Created stub MdaClient instance. Reason: " + commonFailureReason);
        mCommonFailureReason = commonFailureReason;
    }

    /**
     * Shared text for every MdaSdkException thrown here, so all failures name the same reason.
     */
    private String getFailureReasonMessage() {
        return "MdaClient error: " + mCommonFailureReason;
    }

    @Override
    public MdaSdkResult checkCanSetUserCredentials() { return mCommonFailureReason; }

    @Override
    public void connect(final IMdaServiceConnectionListener listener) {
        // The listener only ever receives onConnectionFailed, never onConnected, and always on the
        // main thread.
        MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionFailed(mCommonFailureReason);
            }
        });
    }

    /**
     * Nothing was bound, so there is nothing to release.
     */
    @Override
    public void disconnect() {}

    @Override
    public MdaState getMdaState() throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    @Override
    public long getServerApiVersion() throws MdaSdkException { throw new MdaSdkException(getFailureReasonMessage()); }

    /**
     * This overload declares no checked exception, so sneakyThrow is needed to throw the checked
     * MdaSdkException anyway.
     */
    @Override
    public IMdaUserCredentials getUserCredentials(CredentialField... fields) {
        throw sneakyThrow(new MdaSdkException(getFailureReasonMessage()));
    }

    @Override
    public IMdaUserIdentity getUserIdentity() throws MdaSdkException { throw new MdaSdkException(getFailureReasonMessage());
    }

    /**
     * Always false, consistent with connect never succeeding.
     */
    @Override
    public boolean isConnected() { return false; }

    /**
     * Log messages are dropped silently instead of raising the failure.
     */
    @Override
    public void log(MdaLogSeverity severity, String message) {}

    @Override
    public void setUserCredentials(Map<CredentialField, SecureString> credentials) {
        throw sneakyThrow(new MdaSdkException(getFailureReasonMessage()));
    }

    @Override
    public void subscribeForMdaEvent(MdaEvent event, IMdaEventsListener eventsListener) throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    @Override
    public void subscribeForMdaEvents(IMdaEventsListener eventsListener) {
        throw sneakyThrow(new MdaSdkException(getFailureReasonMessage()));
    }

    /**
     * No subscription can exist, so unsubscribing is a no-op rather than an error.
     */
    @Override
    public void unsubscribeFromMdaEvents() {}

    @Override
    public IMdaUserCredentials getUserCredentials() throws MdaSdkException { throw new MdaSdkException(getFailureReasonMessage()); }

    @Override
    public IMdaUserCredentials getUserCredentials(String... fieldIds) throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original Throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
