/*
 * Defines the Binder contract for five calls and the code that carries them across processes:
 * Proxy runs in the caller, Stub in the receiver. Proxy writes the interface token and arguments
 * into a Parcel, calls transact with a fixed code, then reads an exception slot and any result.
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the real method
 * and writes those slots back. Both processes must agree on DESCRIPTOR, the codes and the argument
 * order, so changing any of them breaks calls to peers built with the old layout.
 */
package com.pelsavio.androidmup.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMupProductService extends IInterface {
    /**
     * MUP pushes commands to corresponding product here.
     */
    public void pushCommand(java.lang.String cmd) throws RemoteException;

    /**
     * MUP fetches product's init info. The function returns a string in a json format
     * such like the following: {"PackageName":"<Android package name>", ...}
     */
    public java.lang.String getProductInitInfo() throws RemoteException;

    /**
     * MUP updates account information to product here. The return value identifies whether product
     * handles successful
     */
    public boolean syncAccountInfo(java.lang.String mupInfo) throws RemoteException;

    /**
     * MUP syncs the hashed password. Cache it if user leave MUP session. Set null
     * if user sign out
     */
    public void syncHashedPassword(java.lang.String account, java.lang.String hashedPwd)
            throws RemoteException;

    /**
     * MUP syncs authentication key form MUP
     */
    public void syncAuthkey(java.lang.String account, java.lang.String authKey)
            throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IMupProductService {
        /**
         * Token written first in every request; enforceInterface on the receiving side throws
         * SecurityException when it differs.
         */
        private static final java.lang.String DESCRIPTOR =
                "com.pelsavio.androidmup.aidl.IMupProductService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns it and
            // asInterface can skip the Proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.pelsavio.androidmup.aidl.IMupProductService
         * interface, generating a proxy if needed.
         */
        public static IMupProductService asInterface(android.os.IBinder obj) {
            // Returns null for a null binder.
            if ((obj == null)) {
                return null;
            }
            // Non-null only when the binder is a Stub in this process; a binder from another
            // process yields null here and is wrapped in a Proxy below.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && iin instanceof IMupProductService)) {
                return ((IMupProductService) iin);
            }
            return new com.pelsavio.androidmup.aidl.IMupProductService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
                // Framework query for the interface name; it is answered without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_pushCommand: {
                    // Each case checks the token first, then reads arguments in the exact order
                    // Proxy wrote them.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    this.pushCommand(arg0);
                    // The exception slot always precedes the result, because Proxy calls
                    // readException before reading any value.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getProductInitInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getProductInitInfo();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_syncAccountInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    boolean _result = this.syncAccountInfo(arg0);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 or 0; Proxy treats any nonzero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_syncHashedPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    java.lang.String arg1;
                    arg1 = data.readString();
                    this.syncHashedPassword(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_syncAuthkey: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    java.lang.String arg1;
                    arg1 = data.readString();
                    this.syncAuthkey(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMupProductService {
            /**
             * Binder of the receiving process; every call goes through its transact.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the wrapped remote binder, so passing this interface on sends the
                // original binder.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void pushCommand(java.lang.String cmd) throws RemoteException {
                // Both parcels come from Parcel's pool, and the finally block returns them on
                // every path, including a RemoteException.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cmd);
                    // Flags 0 makes this a blocking two-way call that waits for the remote method
                    // to finish.
                    mRemote.transact(Stub.TRANSACTION_pushCommand, _data, _reply, 0);
                    // Rethrows in this process an exception the remote side reported in the
                    // exception slot.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getProductInitInfo() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getProductInitInfo, _data, _reply, 0);
                    _reply.readException();
                    // Reads the String before the finally block recycles _reply, so _result stays
                    // valid after return.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean syncAccountInfo(java.lang.String mupInfo) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(mupInfo);
                    mRemote.transact(Stub.TRANSACTION_syncAccountInfo, _data, _reply, 0);
                    _reply.readException();
                    // Decodes Stub's 1 or 0 back to true or false.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void syncHashedPassword(java.lang.String account, java.lang.String hashedPwd)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // account is written before hashedPwd, the order in which Stub's case reads
                    // arg0 and arg1.
                    _data.writeString(hashedPwd);
                    mRemote.transact(Stub.TRANSACTION_syncHashedPassword, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void syncAuthkey(java.lang.String account, java.lang.String authKey)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(authKey);
                    mRemote.transact(Stub.TRANSACTION_syncAuthkey, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order, 0 to 4; the number, not
         * the name, identifies the call on the wire.
         */
        static final int TRANSACTION_pushCommand = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getProductInitInfo = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_syncAccountInfo = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_syncHashedPassword = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_syncAuthkey = (IBinder.FIRST_CALL_TRANSACTION + 4);
    }
}
