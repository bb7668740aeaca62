/*
 * Defines a Binder callback through which one side reports a VPN status value or an error code,
 * each as a single int. Stub is the receiving side: it checks and decodes incoming transactions
 * and dispatches them to the abstract methods a subclass implements. Proxy is the sending side
 * that asInterface returns for a remote binder; each call writes the interface token and one int,
 * waits on transact, and rethrows any exception the receiver reported. Default gives empty
 * implementations.
 */
package com.pelsavio.vpn.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TmVPNStateCallback extends IInterface {
    /**
     * Written before every argument and checked by Stub.onTransact, so both sides must use exactly
     * the same string or the call is rejected.
     */
    String DESCRIPTOR = "com.pelsavio.vpn.common.TmVPNStateCallback";

    abstract class Stub extends Binder implements TmVPNStateCallback {
        /**
         * Proxy sends the literals 1 and 2, so these values, those literals and the onTransact
         * cases must stay in step.
         */
        static final int TRANSACTION_notifyChange = 1;
        static final int TRANSACTION_notifyError = 2;

        private static class Proxy implements TmVPNStateCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return TmVPNStateCallback.DESCRIPTOR;
            }

            public void notifyChange(int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TmVPNStateCallback.DESCRIPTOR);
                    _data.writeInt(status);
                    // Flags 0 makes this a synchronous call that waits for the receiver;
                    // readException then rethrows any exception the receiver wrote into the reply.
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Parcels come from a shared pool, so both are returned in finally even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void notifyError(int errorCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TmVPNStateCallback.DESCRIPTOR);
                    _data.writeInt(errorCode);
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, TmVPNStateCallback.DESCRIPTOR);
        }

        public static TmVPNStateCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // For a binder in the same process the local object is returned and calls skip
            // marshalling; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(TmVPNStateCallback.DESCRIPTOR);
            return (iin == null || !(iin instanceof TmVPNStateCallback)) ? new Proxy(obj) : (TmVPNStateCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes in the user-defined range must begin with the matching interface token, or
            // enforceInterface throws before any argument is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(TmVPNStateCallback.DESCRIPTOR);
            }
            // This fixed code is answered with the descriptor alone, so a caller can ask which
            // interface the binder implements.
            if (code == 1598968902) {
                reply.writeString(TmVPNStateCallback.DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1:
                    notifyChange(data.readInt());
                    reply.writeNoException();
                    return true;
                case 2:
                    notifyError(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    class Default implements TmVPNStateCallback {
        public IBinder asBinder() {
            return null;
        }

        public void notifyChange(int status) throws RemoteException {
        }

        public void notifyError(int errorCode) throws RemoteException {
        }
    }

    void notifyChange(int i) throws RemoteException;

    void notifyError(int i) throws RemoteException;
}
