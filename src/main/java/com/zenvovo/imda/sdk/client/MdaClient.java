/*
 * Implements the MDA client by checking the connection before most calls and handing the work to
 * one MdaServiceConnection, which is created in the constructor and reused. connect() starts and
 * binds the MDA identity service, and posts its outcome to the listener on the main thread through
 * MdaSdkCore. The client counts as connected only when the bind succeeded and the service
 * connection also reports itself connected. Credential reads and writes, unsubscribing and
 * disconnecting all free the secure strings held by SecureStringsManager.
 */
package com.zenvovo.imda.sdk.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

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
import com.zenvovo.imda.sdk.utils.secure.SecureStringsManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of functions to communicate with the MDA service
 */
class MdaClient implements IMdaClient {

    /**
     * Used to start, bind and unbind the service; the constructor rejects null.
     */
    private Context mContext;
    /**
     * Holds the result of the last bindService call and is cleared by disconnect before unbinding;
     * isConnected needs it and the connection's own state to both be true.
     */
    private boolean mServiceBound = false;
    /**
     * Read by the posted runnables only when they run, so a later connect call changes which
     * listener a pending callback reaches.
     */
    private IMdaServiceConnectionListener mServiceConnectionListener;
    private MdaServiceConnection mServiceConnection;

    /**
     * Creates MDA client
     * @param context context used to start and bind the MDA service
     */
    MdaClient(Context context) {
        if (context == null) {
            throw new InvalidParameterException("Null parameter: context");
        }
        mContext = context;
        mServiceConnection = new MdaServiceConnection();
    }

    /**
     * Because this method declares no throws clause, MdaSdkException must be unchecked, so callers
     * of the guarded methods are not forced to catch it.
     */
    private void checkConnection() {
        if (!isConnected()) {
            throw new MdaSdkException("Client not connected to MDA");
        }
    }

    @Override
    public MdaSdkResult checkCanSetUserCredentials() {
        // Unlike the other guarded methods, a missing connection becomes a result code here
        // instead of an exception.
        try {
            checkConnection();
        } catch (MdaSdkException sdkException) {
            MdaSdkLogger.x(sdkException);
            return MdaSdkResult.exceptionOnSdkClientSide;
        }

        return mServiceConnection.checkCanSetUserCredentials();
    }

    @Override
    public void connect(IMdaServiceConnectionListener listener) {
        if (listener == null) {
            throw new InvalidParameterException("Null parameter: listener");
        }

        // Stored before the connected check so the runnables posted below use this listener; it is
        // also handed to the service connection.
        mServiceConnectionListener = listener;
        mServiceConnection.setServiceConnectionListener(listener);

        // When already connected, no new bind is made and onConnected is reported at once.
        if (isConnected()) {
            MdaSdkLogger.i("Already bound to MDA service");
            // Posted rather than called directly, so the listener runs on the main thread and only
            // after connect has returned, even when connect is called on the main thread.
            MdaSdkCore.getInstance().runOnMainThread(
                    new Runnable() {
                        public void run() {
                            mServiceConnectionListener.onConnected();
                        }
                    }
            );
        }
        else {
            try {
                Intent intent = new Intent();
                intent.setPackage(mContext.getPackageName());
                intent.setComponent(new ComponentName("com.zenvovo.imda", "com.zenvovo.imda.sdk.MdaIdentityService"));

                // Starting the service before binding keeps it running under Android's rules for
                // started services after this client unbinds.
                mContext.startService(intent);

                // A true result only means the bind was requested; isConnected stays false until
                // the service connection reports the service as connected.
                mServiceBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                MdaSdkLogger.i("MdaIdentityService binding result: " + mServiceBound);
                if (!mServiceBound) {
                    MdaSdkCore.getInstance().runOnMainThread(
                            new Runnable() {
                                public void run() {
                                    mServiceConnectionListener.onConnectionFailed(MdaSdkResult.serviceBindingFailed);
                                }
                            }
                    );
                }
            }
            catch (Exception e) {
                // Any exception from building the intent, starting or binding lands here and is
                // reported as exceptionConnectingToService.
                final String message = "SecurityException: can't bind to  AIDL MDA Service, check permission in Manifest";
                MdaSdkLogger.x(message, e);
                MdaSdkCore.getInstance().runOnMainThread(
                        new Runnable() {
                            public void run() {
                                mServiceConnectionListener.onConnectionFailed(MdaSdkResult.exceptionConnectingToService);
                            }
                        }
                );
            }
        }
    }

    @Override
    public void disconnect() {
        // A bind may have succeeded without the service having connected yet, so the client
        // unbinds whenever the flag is set; secure strings are freed on both paths.
        if (!isConnected()) {
            MdaSdkLogger.i("MDA client is not connected to MDA");
            if (mServiceBound) {
                mServiceBound = false;
                mContext.unbindService(mServiceConnection);
            }
            SecureStringsManager.getInstance().freeUpSecureStrings();
            return;
        }

        // The flag is cleared first so isConnected turns false at once, and event subscriptions
        // are dropped before unbinding.
        mServiceBound = false;
        mServiceConnection.unsubscribeFromMdaEvents();
        mContext.unbindService(mServiceConnection);
        SecureStringsManager.getInstance().freeUpSecureStrings();
    }

    @Override
    protected void finalize() throws Throwable {
        // Secure strings are also freed when the garbage collector finalizes a client that was
        // never disconnected.
        super.finalize();
        SecureStringsManager.getInstance().freeUpSecureStrings();
    }

    @Override
    public MdaState getMdaState() throws MdaSdkException {
        checkConnection();
        return mServiceConnection.getMdaState();
    }

    @Override
    public long getServerApiVersion() throws MdaSdkException {
        checkConnection();
        return mServiceConnection.getServerVersion();
    }

    @Override
    public IMdaUserCredentials getUserCredentials(CredentialField... fields) {
        checkConnection();

        // Each field is turned into its string id; a null array or a null element throws
        // NullPointerException, and no fields gives an empty id array.
        List<String> fieldIds = new ArrayList<>();
        for (CredentialField field : fields) {
            fieldIds.add(field.getId());
        }

        // Strings held by the manager are freed before the new credentials are fetched and
        // wrapped.
        SecureStringsManager.getInstance().freeUpSecureStrings();
        return new MdaUserCredentials(mServiceConnection.getUserCredentials(fieldIds.toArray(new String[0])));
    }

    @Override
    public IMdaUserIdentity getUserIdentity() {
        checkConnection();

        return mServiceConnection.getUserIdentity();
    }

    @Override
    public boolean isConnected() {
        // The connection alone is not enough; without a successful bind the client counts as
        // disconnected.
        return mServiceBound && mServiceConnection.isServiceConnected();
    }

    @Override
    public void log(MdaLogSeverity severity, String message) {
        // Null arguments throw even when disconnected, whereas a missing connection silently drops
        // the record.
        if (message == null) {
            throw new InvalidParameterException("Null parameter: message");
        }
        else if (severity == null) {
            throw new InvalidParameterException("Null parameter: severity");
        }

        try {
            checkConnection();
        }
        catch (MdaSdkException ignored) {
            return;
        }

        mServiceConnection.log(severity, message);
    }

    @Override
    public void setUserCredentials(Map<CredentialField, SecureString> credentials) {
        if (credentials == null) {
            throw new InvalidParameterException("Null parameter: credentials");
        }

        checkConnection();

        // Keys become string ids, and values are passed along unchanged; two fields that share an
        // id collapse to whichever entry is visited last.
        Map<String, SecureString> map = new HashMap<>();
        for (Map.Entry<CredentialField, SecureString> entry : credentials.entrySet()) {
            map.put(entry.getKey().getId(), entry.getValue());
        }

        mServiceConnection.setUserCredentials(map);
        // Here the secure strings are freed after the credentials are sent, not before.
        SecureStringsManager.getInstance().freeUpSecureStrings();
    }

    @Override
    public void subscribeForMdaEvent(MdaEvent event, IMdaEventsListener mdaEventsListener) {
        if (event == null) {
            throw new InvalidParameterException("Null parameter: event");
        }
        else if (mdaEventsListener == null) {
            throw new InvalidParameterException("Null parameter: listener");
        }

        checkConnection();
        mServiceConnection.subscribeForMdaEvent(event, mdaEventsListener);
    }

    @Override
    public void subscribeForMdaEvents(IMdaEventsListener mdaEventsListener) {
        if (mdaEventsListener == null) {
            throw new InvalidParameterException("Null parameter: listener");
        }

        // Null checks come first, so a bad argument is reported even when the client is
        // disconnected.
        checkConnection();
        mServiceConnection.subscribeForMdaEvents(mdaEventsListener);
    }

    @Override
    public void unsubscribeFromMdaEvents() {
        // No connection check is made, so this delegates even when the client is disconnected.
        mServiceConnection.unsubscribeFromMdaEvents();
        SecureStringsManager.getInstance().freeUpSecureStrings();
    }

    @Override
    public IMdaUserCredentials getUserCredentials() {
        checkConnection();

        SecureStringsManager.getInstance().freeUpSecureStrings();
        return new MdaUserCredentials(mServiceConnection.getUserCredentials());
    }

    @Override
    public IMdaUserCredentials getUserCredentials(String... fieldIds) {
        checkConnection();

        SecureStringsManager.getInstance().freeUpSecureStrings();
        // The ids are passed through as given, with no check against known credential fields.
        return new MdaUserCredentials(mServiceConnection.getUserCredentials(fieldIds));
    }
}
