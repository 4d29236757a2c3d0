/*
 * A Binder interface in the usual Android Stub/Proxy form that declares no operations of its own.
 * Stub registers itself under a descriptor string, and asInterface returns the local object when
 * the binder lives in this process and a Proxy wrapping it otherwise. The Proxy only exposes the
 * binder it wraps.
 */
package app.ptt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PttRemote extends IInterface {
    abstract class Stub extends Binder implements PttRemote {
        public Stub() {
            attachInterface(this, "com.seldezo.IPtt");
        }

        public static PttRemote asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.seldezo.IPtt");
            if (iin == null || !(iin instanceof PttRemote)) {
                return new Proxy(obj);
            }
            return (PttRemote) iin;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only this one transaction code is answered, by writing the descriptor into reply;
            // all other codes fall through to Binder.
            if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeString("com.seldezo.IPtt");
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements PttRemote {
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }
        }
    }
}
