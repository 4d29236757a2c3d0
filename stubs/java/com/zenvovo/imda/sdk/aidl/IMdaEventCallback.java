// Stand-in for the AIDL interface of the Zenvovo IMDA SDK (outside code that no registry serves):
// the callback through which the identity service app delivers events to this client.
package com.zenvovo.imda.sdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMdaEventCallback extends IInterface {

    void onEvent(int event) throws RemoteException;

    abstract class Stub extends Binder implements IMdaEventCallback {

        static final String DESCRIPTOR = "com.zenvovo.imda.sdk.aidl.IMdaEventCallback";
        static final int TRANSACTION_onEvent = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onEvent) {
                data.enforceInterface(DESCRIPTOR);
                onEvent(data.readInt());
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
