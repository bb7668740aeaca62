/*
 * Defines a Binder IPC contract with a single call, checkApp, which sends a package name and
 * version code to another process and returns an int action. On the service side, Stub.onTransact
 * unpacks the arguments from a Parcel and calls the subclass's checkApp. On the client side,
 * asInterface returns the in-process object if there is one; otherwise it wraps the binder in
 * Proxy, which writes the same fields in the same order. Both sides must agree on the descriptor
 * token, the transaction code and the string-then-int argument order. If the remote end does not
 * handle the call, Proxy falls back to an implementation registered once through setDefaultImpl.
 */
package com.pelsavio.tmmssuite.gpblocker;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * com.pelsavio.tmmssuite.gpblocker.IGpBlockerService
 *
 * Remote service that decides whether an app requested from Google Play should be
 * permitted or blocked, given its package name and version code.
 */

public interface IGpBlockerService extends IInterface {
    /**
     * @param pkname package name of the app taken from the url
     * @param version version code of the app taken from the url
     *
     * @return the action decided for the app
     */
    public int checkApp(String pkname, int version) throws RemoteException;


    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IGpBlockerService {
        /**
         * Interface token that Proxy writes before the arguments and onTransact checks with
         * enforceInterface. queryLocalInterface also matches on it, so both ends must use the same
         * string.
         */
        private static final java.lang.String DESCRIPTOR = "com.pelsavio.tmmssuite.gpblocker.IGpBlockerService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface return it in the
            // same process, so asInterface can skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.pelsavio.tmmssuite.gpblocker.IGpBlockerService interface,
         * generating a proxy if needed.
         */
        public static IGpBlockerService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // The result is non-null only when the binder lives in this process; calls then go
            // straight to the object without parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IGpBlockerService))) {
                return ((IGpBlockerService) iin);
            }
            // The binder belongs to another process, so it is wrapped and each checkApp call
            // becomes a transaction.
            return new IGpBlockerService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Reads the arguments in exactly the order Proxy.checkApp writes them, the string and then
         * the int, so the two must change together.
         */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_checkApp: {
                    // Throws SecurityException if the token written by writeInterfaceToken differs
                    // from DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _result = this.checkApp(_arg0, _arg1);
                    // The no-exception header must precede the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default: {
                    // Binder handles codes it does not know and returns false for them, which
                    // Proxy sees as an unhandled call.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IGpBlockerService {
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
            public int checkApp(java.lang.String packageName, int versionCode) throws android.os.RemoteException {
                // The Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(versionCode);
                    // transact returns false when the remote did not handle the code; only then,
                    // and only if a default was registered, the call is answered locally.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_checkApp, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().checkApp(packageName, versionCode);
                    }
                    // Rethrows any exception the remote side reported, before the result int is
                    // read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Shared by every Proxy instance in the process and set at most once.
             */
            public static IGpBlockerService sDefaultImpl;
        }

        /**
         * Only the first non-null implementation is stored. A null argument returns false and
         * leaves the field unset, so a later non-null call can still succeed, while a second
         * non-null call throws.
         */
        public static boolean setDefaultImpl(IGpBlockerService impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IGpBlockerService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * The first user transaction code; Proxy and onTransact both use this constant to identify
         * checkApp.
         */
        static final int TRANSACTION_checkApp = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /** @hide */
    class Default implements IGpBlockerService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int checkApp(String pkname, int version) throws RemoteException {
            // Returns 0, which is neither ACTION_PERMIT (1) nor ACTION_BLOCK (2) as defined in
            // PlugTmmsJni.
            return 0;
        }
    }
}
