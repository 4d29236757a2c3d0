// Stand-in for the AIDL interface of the Zenvovo IMDA SDK (outside code that no registry serves):
// the calls that this client makes on the identity service app it binds to. That app is not part
// of this project, so only the calling side (asInterface and its binder proxy) is here.
package com.zenvovo.imda.sdk.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

public interface IMdaIdentityService extends IInterface {

    long checkCanSetUserCredentials() throws RemoteException;

    long getMdaState() throws RemoteException;

    long getServerApiVersion() throws RemoteException;

    /** Fills credentials with the requested fields and returns a result id. */
    long getUserCredentials(List<String> fields, Map credentials) throws RemoteException;

    Map getUserIdentity() throws RemoteException;

    void log(int severity, String message) throws RemoteException;

    long setUserCredentials(Map credentials) throws RemoteException;

    void subscribeForMdaEvents(IMdaEventCallback callback) throws RemoteException;

    void unsubscribeFromMdaEvents(IMdaEventCallback callback) throws RemoteException;

    abstract class Stub {

        static final String DESCRIPTOR = "com.zenvovo.imda.sdk.aidl.IMdaIdentityService";

        private Stub() {
        }

        public static IMdaIdentityService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMdaIdentityService) {
                return (IMdaIdentityService) local;
            }
            return new Proxy(binder);
        }

        private static final class Proxy implements IMdaIdentityService {

            private static final int CHECK_CAN_SET = IBinder.FIRST_CALL_TRANSACTION;
            private static final int GET_STATE = IBinder.FIRST_CALL_TRANSACTION + 1;
            private static final int GET_VERSION = IBinder.FIRST_CALL_TRANSACTION + 2;
            private static final int GET_CREDENTIALS = IBinder.FIRST_CALL_TRANSACTION + 3;
            private static final int GET_IDENTITY = IBinder.FIRST_CALL_TRANSACTION + 4;
            private static final int LOG = IBinder.FIRST_CALL_TRANSACTION + 5;
            private static final int SET_CREDENTIALS = IBinder.FIRST_CALL_TRANSACTION + 6;
            private static final int SUBSCRIBE = IBinder.FIRST_CALL_TRANSACTION + 7;
            private static final int UNSUBSCRIBE = IBinder.FIRST_CALL_TRANSACTION + 8;

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends one call; the reply is read by the caller and then recycled. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private long callLong(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return reply.readLong();
                } finally {
                    reply.recycle();
                }
            }

            private void callVoid(int code, Parcel data) throws RemoteException {
                call(code, data).recycle();
            }

            @Override
            public long checkCanSetUserCredentials() throws RemoteException {
                return callLong(CHECK_CAN_SET, start());
            }

            @Override
            public long getMdaState() throws RemoteException {
                return callLong(GET_STATE, start());
            }

            @Override
            public long getServerApiVersion() throws RemoteException {
                return callLong(GET_VERSION, start());
            }

            @SuppressWarnings("unchecked")
            @Override
            public long getUserCredentials(List<String> fields, Map credentials) throws RemoteException {
                Parcel data = start();
                data.writeStringList(fields);
                Parcel reply = call(GET_CREDENTIALS, data);
                try {
                    long result = reply.readLong();
                    reply.readMap(credentials, getClass().getClassLoader());
                    return result;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Map getUserIdentity() throws RemoteException {
                Parcel reply = call(GET_IDENTITY, start());
                try {
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void log(int severity, String message) throws RemoteException {
                Parcel data = start();
                data.writeInt(severity);
                data.writeString(message);
                callVoid(LOG, data);
            }

            @Override
            public long setUserCredentials(Map credentials) throws RemoteException {
                Parcel data = start();
                data.writeMap(credentials);
                return callLong(SET_CREDENTIALS, data);
            }

            @Override
            public void subscribeForMdaEvents(IMdaEventCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                callVoid(SUBSCRIBE, data);
            }

            @Override
            public void unsubscribeFromMdaEvents(IMdaEventCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                callVoid(UNSUBSCRIBE, data);
            }
        }
    }
}
