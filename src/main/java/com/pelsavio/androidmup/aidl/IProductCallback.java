/*
 * Defines a one-method Binder callback, onResult, that carries a single string, with the same Stub
 * and Proxy layout as IMupProductService but its own DESCRIPTOR and code. A receiver subclasses
 * Stub and implements onResult; a sender wraps the received IBinder with asInterface and calls
 * onResult, which blocks until the receiver's method returns because transact is called with flags
 * 0. Within one process asInterface hands back the Stub itself, so onResult runs directly on the
 * calling thread.
 */
package com.pelsavio.androidmup.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IProductCallback extends IInterface {

    public void onResult(java.lang.String result) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IProductCallback {
        /**
         * Distinct from IMupProductService's token, so a callback binder used as that service
         * fails enforceInterface.
         */
        private static final java.lang.String DESCRIPTOR =
                "com.pelsavio.androidmup.aidl.IProductCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.pelsavio.androidmup.aidl.IProductCallback interface,
         * generating a proxy if needed.
         */
        public static IProductCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && iin instanceof IProductCallback)) {
                return ((IProductCallback) iin);
            }
            return new com.pelsavio.androidmup.aidl.IProductCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // The only call code besides the descriptor query; the string passes through
                // unchanged, null included, since writeString and readString carry null as null.
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    this.onResult(arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IProductCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onResult(java.lang.String result) throws RemoteException {
                // Both parcels are recycled in finally, also when transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(result);
                    mRemote.transact(Stub.TRANSACTION_onResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Has the same numeric value as IMupProductService's pushCommand code; DESCRIPTOR alone
         * tells the two interfaces apart.
         */
        static final int TRANSACTION_onResult = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

}
