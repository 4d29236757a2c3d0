package com.zenvovo.imda.sdk.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.zenvovo.imda.sdk.aidl.IMdaEventCallback;
import com.zenvovo.imda.sdk.aidl.IMdaIdentityService;
import com.zenvovo.imda.sdk.client.callbacks.IMdaEventsListener;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaLogSeverity;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.common.MdaState;
import com.zenvovo.imda.sdk.common.MdaUserInfo;
import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.exceptions.MdaSdkInternalException;
import com.zenvovo.imda.sdk.models.IMdaUserIdentity;
import com.zenvovo.imda.sdk.utils.AidlSafeRoutine;
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;
import com.zenvovo.imda.sdk.utils.secure.SecureString;
import com.zenvovo.imda.sdk.utils.secure.SecureStringsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// An interface class between Mobile Device Access Client API and IMDA SDK Application Service.
// It remotely calls methods exposed by Application Service AIDL API.
class MdaServiceConnection implements ServiceConnection {

    // A listener to notify client application about IMDA Service connection state changes
    private IMdaServiceConnectionListener mServiceConnectionListener;

    // AIDL interface of the remotely bound Application Service
    private IMdaIdentityService mBoundServiceInterface;

    // Lists of client application listeners to notify about IMDA events
    private List<IMdaEventsListener> mMdaAllEventListeners = new ArrayList<>();
    /**
     * Per-event lists are created on first subscription and only removed by clear(), so get()
     * returns null for an event nobody has subscribed to.
     */
    private Map<MdaEvent, List<IMdaEventsListener>> mMdaSpecificEventListeners = new EnumMap<>(MdaEvent.class);

    // Current IMDA Service connection status
    private boolean mServiceConnected = false;

    // Global callback registered in Application Service to receive events from IMDA SDK
    private IMdaEventCallback mEventsCallback = new IMdaEventCallback.Stub() {
        @Override
        public void onEvent(int eventId) {
            // All callbacks (from main and background threads) must be called only on main thread
            final MdaEvent event = MdaEvent.fromInt(eventId);
            // Event ids that map to unknown are dropped here, before anything is posted, so
            // listeners never receive unknown.
            if (event == MdaEvent.unknown) {
                return;
            }
            // Listeners are invoked through runOnMainThread rather than directly on the thread
            // that delivered onEvent.
            MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Notify all listeners subscribed for all IMDA SDK events
                    for (IMdaEventsListener listener : new ArrayList<>(mMdaAllEventListeners)) {
                        listener.onEvent(event);
                    }
                    // Notify all listeners subscribed for specific IMDA SDK event
                    List<IMdaEventsListener> listeners = mMdaSpecificEventListeners.get(event);
                    if (listeners != null) {
                        for (IMdaEventsListener listener : new ArrayList<>(listeners)) {
                            listener.onEvent(event);
                        }
                    }
                    // Free up all SecureStrings
                    SecureStringsManager.getInstance().freeUpSecureStrings();
                }
            });
        }
    };

    // Converts secure user identity map from AIDL API structure into native structures
    private static Map<String, SecureString> checkedAidlUserIdentityMap(Map aidlMap) throws MdaSdkInternalException {
        // Internal IMDA SDK exception shall be thrown in case any errors in IMDA SDK code
        Map<String, SecureString> map = new HashMap<String, SecureString>();
        // The map comes from the AIDL layer as a raw Map, so every key and value type is checked
        // before copying. Any mismatch aborts the whole conversion.
        for (Object rawEntry : aidlMap.entrySet()) {
            Map.Entry<String, SecureString> entry = null;
            try {
                // Because of erasure, this cast checks only Map.Entry at runtime. The key and
                // value types are verified separately below.
                entry = (Map.Entry<String, SecureString>) rawEntry;
            } catch(ClassCastException e) {
                MdaSdkLogger.x("UserIdentity Map contains wrong Entry", e);
                throw new MdaSdkInternalException("UserIdentity Map contains wrong Entry");
            }
            if (!(entry.getKey() instanceof String)) {
                throw new MdaSdkInternalException("UserIdentity Map contains wrong Key type");
            } else if (!(entry.getValue() instanceof SecureString)) {
                // The key is known to be a String at this point, so it can go into the message.
                throw new MdaSdkInternalException("UserIdentity Map contains wrong Value type for Key: " + entry.getKey().toString());
            }
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    // Checks if client application has subscribed for IMDA events
    private boolean hasMdaEventsListeners() {
        // Once any listener is added, this stays true until unsubscribeFromMdaEvents() clears both
        // collections. It is used to register the remote callback only once.
        return !mMdaAllEventListeners.isEmpty() || !mMdaSpecificEventListeners.isEmpty();
    }

    // Converts user identity map of SecureStrings into MdaUserIdentity object
    private static IMdaUserIdentity parseUserIdentity(Map<String, SecureString> userInfo) {
        if (userInfo == null) {
            return null;
        }

        // Fields missing from the map stay empty rather than null, so the MdaUserIdentity
        // constructor's null checks pass.
        String username = "";
        String displayName = "";
        String domain = "";
        Map<String, String> custom = new HashMap<String, String>();

        for (Map.Entry<String, SecureString> entry : userInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toInsecureString();
            // Only the key is logged, never the value.
            MdaSdkLogger.i("Received user identity info key: " + key);
            // valueOf throws IllegalArgumentException for a key that is not an MdaUserInfo
            // constant name. Custom fields are therefore the remaining constants, not arbitrary
            // keys.
            MdaUserInfo userInfoField = MdaUserInfo.valueOf(key);
            switch (userInfoField) {
                case username:
                    username = value;
                    break;
                case displayName:
                    displayName = value;
                    break;
                case domain:
                    domain = value;
                    break;
                default:
                    // Custom fields
                    custom.put(key, value);
                    break;
            }
        }

        return new MdaUserIdentity(username, displayName, domain, custom);
    }

    // Checks if application user credentials could be set
    MdaSdkResult checkCanSetUserCredentials() {
        // On failure this reports exceptionOnSdkClientSide as a result instead of throwing.
        return MdaSdkResult.fromId(AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<Long>() {
            @Override
            public Long run() throws RemoteException {
                return mBoundServiceInterface.checkCanSetUserCredentials();
            }
        }, MdaSdkResult.exceptionOnSdkClientSide.getId()));
    }

    // Gets the current MDA state
    MdaState getMdaState() throws MdaSdkException {
        return AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<MdaState>() {
            @Override
            public MdaState run() throws RemoteException {
                return MdaState.fromId(mBoundServiceInterface.getMdaState());
            }
        }, new AidlSafeRoutine.IMdaSdkRoutine() {
            @Override
            public void run() {
                // sneakyThrow lets the checked MdaSdkException escape a run() that does not
                // declare it.
                throw sneakyThrow(new MdaSdkException("Failed to get MDA state"));
            }
        });
    }

    // Gets IMDA Service API version
    long getServerVersion() throws MdaSdkException {
        return AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<Long>() {
            @Override
            public Long run() throws RemoteException {
                return mBoundServiceInterface.getServerApiVersion();
            }
        }, new AidlSafeRoutine.IMdaSdkRoutine() {
            @Override
            public void run() {
                throw sneakyThrow(new MdaSdkException("Failed to get MDA SDK version"));
            }
        });
    }

    // Gets current credentials for selected user credentials fields
    // This method is blocking
    Map<String, SecureString> getUserCredentials(String... fields) {
        final Map<String, SecureString> credentialsMap = new HashMap<String, SecureString>();
        // This is a growable ArrayList copy, not the fixed-size view returned by Arrays.asList.
        final List<String> credentialFields = new ArrayList<String>(Arrays.asList(fields));
        MdaSdkResult result = MdaSdkResult.fromId(AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<Long>() {
            @Override
            public Long run() throws RemoteException {
                // The service fills credentialsMap in place. The returned long is a result id.
                return mBoundServiceInterface.getUserCredentials(credentialFields, credentialsMap);
            }
        }, new AidlSafeRoutine.IMdaSdkRoutine() {
            @Override
            public void run() {
                throw sneakyThrow(new MdaSdkException("Failed to get user credentials."));
            }
        }));
        // Any result other than success throws, so the map is handed back only on success.
        if (result != MdaSdkResult.success) {
            throw sneakyThrow(new MdaSdkException("Failed to get user app credentials. Result: " + result.name()));
        }
        MdaSdkLogger.i("Get user credentials result: " + result.name());
        return credentialsMap;
    }

    // Gets current identity of logged in user
    IMdaUserIdentity getUserIdentity() {
        return AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNullableRoutine<IMdaUserIdentity>() {
            @Override
            public IMdaUserIdentity run() throws RemoteException, MdaSdkInternalException {
                // A null map from the service is not accepted: entrySet() in
                // checkedAidlUserIdentityMap throws before parseUserIdentity's null check runs.
                return parseUserIdentity(checkedAidlUserIdentityMap(mBoundServiceInterface.getUserIdentity()));
            }
        });
    }

    boolean isServiceConnected() {
        return mServiceConnected;
    }

    // Sends log message to IMDA Service
    void log(final MdaLogSeverity severity, final String message) {
        AidlSafeRoutine.run(new AidlSafeRoutine.IAidlVoidRoutine() {
            @Override
            public void run() throws RemoteException {
                mBoundServiceInterface.log(severity.getId(), message);
            }
        });
    }

    // IMDA Service connection callback. Called on main thread.
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The proxy is assigned first, so MdaSdkCore and the listeners can issue calls from here
        // on.
        mBoundServiceInterface = IMdaIdentityService.Stub.asInterface(iBinder);

        MdaSdkCore.getInstance().onMdaServiceConnectionEstablished(this);
        // The flag is set after MdaSdkCore is told, so isServiceConnected() still returns false
        // during that call.
        mServiceConnected = true;

        // Listeners added before this connection need the remote callback registered again on the
        // new binder.
        if (hasMdaEventsListeners()) {
            try {
                subscribeForMdaEvents(); // Init subscription only in case listeners are registered but not subscribed yet
            } catch (Exception e) {
                // Only a failed subscription (MdaSdkException) is logged, anything else goes on
                if (!(e instanceof MdaSdkException)) {
                    // Only unchecked exceptions can reach here, and they are rethrown unchanged.
                    throw e;
                }
                MdaSdkLogger.x(e.getMessage(), e);
            }
        }

        // onConnected is posted, so it runs after this method has returned and after any
        // subscription attempt.
        MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // setServiceConnectionListener must have been called before the service connects.
                mServiceConnectionListener.onConnected();
            }
        });
    }

    // IMDA Service disconnection callback. Called on main thread.
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        mBoundServiceInterface = null;

        // Mirrors onServiceConnected: MdaSdkCore is told before the flag changes.
        MdaSdkCore.getInstance().onMdaServiceConnectionClosed(this);
        mServiceConnected = false;

        MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Secure strings are freed only after the listener has handled the disconnection.
                mServiceConnectionListener.onDisconnected();
                // Free up all SecureStrings as IMDA Service API is already closed
                SecureStringsManager.getInstance().freeUpSecureStrings();
            }
        });
    }

    void setServiceConnectionListener(IMdaServiceConnectionListener connectionListener) {
        mServiceConnectionListener = connectionListener;
    }

    // Sets application user credentials.
    void setUserCredentials(final Map<String, SecureString> credentials) {
        long resultId = AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<Long>() {
            @Override
            public Long run() throws RemoteException {
                return mBoundServiceInterface.setUserCredentials(credentials);
            }
        }, new AidlSafeRoutine.IMdaSdkRoutine() {
            @Override
            public void run() {
                throw sneakyThrow(new MdaSdkException("Failed to set user credentials."));
            }
        });
        MdaSdkResult result = MdaSdkResult.fromId(resultId);
        if (result != MdaSdkResult.success) {
            throw sneakyThrow(new MdaSdkException("Failed to set user credentials. Error: " + result.name()));
        }
        // This logs the raw numeric result id, not the enum name.
        MdaSdkLogger.i("Set user credentials result: " + resultId);
    }

    // Subscribes to IMDA event
    void subscribeForMdaEvent(MdaEvent event, IMdaEventsListener eventsListener) {
        // The remote callback is registered only when the first listener arrives. If registration
        // throws, this listener is not stored.
        if (!hasMdaEventsListeners()) {
            subscribeForMdaEvents(); // Invokes only in case no listeners are subscribed yet
        }

        List<IMdaEventsListener> eventListeners = mMdaSpecificEventListeners.get(event);
        if (eventListeners == null) {
            eventListeners = new ArrayList<>();
            mMdaSpecificEventListeners.put(event, eventListeners);
        }
        // Duplicates are not filtered here, so a listener added twice for one event is notified
        // twice. The all-events list below skips duplicates.
        eventListeners.add(eventsListener);
    }

    // Subscribes to all IMDA events
    void subscribeForMdaEvents(IMdaEventsListener eventsListener) {
        if (!hasMdaEventsListeners()) {
            subscribeForMdaEvents(); // Invokes only in case no listeners are subscribed yet
        }
        if (!mMdaAllEventListeners.contains(eventsListener)) {
            mMdaAllEventListeners.add(eventsListener);
        }
    }

    // Unsubscribes from all IMDA events
    void unsubscribeFromMdaEvents() {
        // The local lists are cleared only after the remote unsubscribe returns. If that call
        // throws, the listeners are kept.
        AidlSafeRoutine.run(new AidlSafeRoutine.IAidlVoidRoutine() {
            @Override
            public void run() throws RemoteException {
                mBoundServiceInterface.unsubscribeFromMdaEvents(mEventsCallback);
                mMdaAllEventListeners.clear();
                mMdaSpecificEventListeners.clear();
            }
        });
    }

    // Subscribes global callback to receive IMDA SDK notifications
    private void subscribeForMdaEvents() {
        AidlSafeRoutine.run(new AidlSafeRoutine.IAidlVoidRoutine() {
            @Override
            public void run() throws RemoteException {
                mBoundServiceInterface.subscribeForMdaEvents(mEventsCallback);
            }
        }, new AidlSafeRoutine.IMdaSdkRoutine() {
            @Override
            public void run() {
                throw sneakyThrow(new MdaSdkException("Failed to subscribe to MDA SDK"));
            }
        });
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so the compiler needs no throws clause.
        // The declared return type only allows "throw sneakyThrow(...)"; the method never returns.
        throw (T) thrown;
    }
}
