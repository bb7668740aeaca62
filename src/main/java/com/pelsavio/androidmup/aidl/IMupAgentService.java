/*
 * Binder contract with the MUP agent service: Stub.asInterface turns the service's IBinder into an
 * IMupAgentService, giving the local object in the same process or a Proxy otherwise. Each Proxy
 * method writes the interface token and its arguments into a Parcel, sends them under a fixed
 * transaction code and waits for the reply. Stub.onTransact on the receiving side checks the
 * token, reads the arguments in the same order and calls the implementation. Both processes must
 * agree on the descriptor, the codes and the argument order.
 */
package com.pelsavio.androidmup.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The MUP launcher's agent service, bound with action MupConsts.BIND_MUP_AGENT_ACTION. IMupProductService is the product side.
 */
public interface IMupAgentService extends IInterface {
    /**
     * Sent as a string and then the callback's binder; a null cb travels as a null binder and
     * reaches the service as null. The reply carries only the exception header.
     */
    public void startActivation(java.lang.String appInfo, IProductCallback cb) throws RemoteException;

    /**
     * Same parcel shape as startActivation: a package name string followed by the callback binder,
     * nothing returned.
     */
    public void startGetLicense(java.lang.String pkgName, IProductCallback cb) throws RemoteException;

    /**
     * Returns the account info JSON; null or empty when there is none.
     */
    public java.lang.String getAccountInfo(java.lang.String pkgName) throws RemoteException;

    /**
     * Takes no arguments, so the parcel holds just the interface token; the reply holds the
     * exception header and then one string.
     */
    public java.lang.String getJBDeviceInfo() throws RemoteException;

    /**
     * Parcel shape matches startActivation: one string and a callback binder, nothing returned.
     */
    public void notifyMupSignOut(java.lang.String pkgName, IProductCallback cb) throws RemoteException;

    /**
     * This and the next four methods each send one string with no callback and return nothing, yet
     * the proxy still waits for the reply.
     */
    public void notifyAuthkeyExpired(java.lang.String accInfo) throws RemoteException;

    public void notifyAuthkeyInvalid(java.lang.String accInfo) throws RemoteException;

    public void sendAccountTypeInfo(java.lang.String accInfo) throws RemoteException;

    public void sendProductStatusInfo(java.lang.String statusInfo) throws RemoteException;

    public void sendProductInitInfo(java.lang.String appInfo) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IMupAgentService {
        /**
         * Every proxy call writes this string first and every Stub case checks it with
         * enforceInterface, which throws SecurityException on a mismatch; changing it on one side
         * only breaks every call.
         */
        private static final java.lang.String DESCRIPTOR =
                "com.pelsavio.androidmup.aidl.IMupAgentService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface find it,
            // so asInterface returns the object itself to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.pelsavio.androidmup.aidl.IMupAgentService
         * interface, generating a proxy if needed.
         */
        public static IMupAgentService asInterface(android.os.IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result
            // before use.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns an object only when the binder lives in this process;
            // calls on it then run directly with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && iin instanceof IMupAgentService)) {
                return ((IMupAgentService) iin);
            }
            // Otherwise the binder is wrapped in a Proxy and each call is sent as a Binder
            // transaction.
            return new com.pelsavio.androidmup.aidl.IMupAgentService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is itself the Binder, so it returns this; the Proxy instead returns the
            // remote binder it wraps.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws RemoteException {
            // Dispatches on the transaction code the Proxy sent; each case must read the parcel
            // exactly as the matching Proxy method wrote it.
            switch (code) {
                // The framework's descriptor query is answered with DESCRIPTOR and needs no
                // interface token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startActivation: {
                    // The token is the first value in the parcel, so it must be checked before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    IProductCallback arg1;
                    // readStrongBinder gives null for a null callback and asInterface then returns
                    // null, so an implementation may receive a null cb.
                    arg1 = IProductCallback.Stub.asInterface(data.readStrongBinder());
                    this.startActivation(arg0, arg1);
                    // A void call's reply holds only this success header, which the Proxy's
                    // readException consumes.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startGetLicense: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    IProductCallback arg1;
                    arg1 = IProductCallback.Stub.asInterface(data.readStrongBinder());
                    this.startGetLicense(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAccountInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    java.lang.String _result = this.getAccountInfo(arg0);
                    reply.writeNoException();
                    // The result follows the success header, in the order the Proxy reads them:
                    // readException first, then readString.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getJBDeviceInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // No argument to read: the parcel holds only the interface token.
                    java.lang.String _result = this.getJBDeviceInfo();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_notifyMupSignOut: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    IProductCallback arg1;
                    arg1 = IProductCallback.Stub.asInterface(data.readStrongBinder());
                    this.notifyMupSignOut(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyAuthkeyExpired: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    // One string and no callback; the remaining cases follow this same shape.
                    this.notifyAuthkeyExpired(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyAuthkeyInvalid: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    this.notifyAuthkeyInvalid(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendAccountTypeInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    this.sendAccountTypeInfo(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendProductStatusInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    this.sendProductStatusInfo(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendProductInitInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    this.sendProductInitInfo(arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not matched above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side view of a service in another process: each method obtains two pooled
         * Parcels, writes the token and arguments, transacts, reads the reply, and recycles both
         * parcels in finally.
         */
        private static class Proxy implements IMupAgentService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of IMupAgentService; it returns the same token the calls write.
             */
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void startActivation(java.lang.String appInfo, IProductCallback cb) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token goes first because the Stub's enforceInterface reads it before any
                    // argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appInfo);
                    // A null callback is sent as a null binder instead of failing here.
                    _data.writeStrongBinder(((((cb) != null)) ? (cb.asBinder()) : (null)));
                    // Flags 0 make this a two-way call: the calling thread blocks until the
                    // service returns, and a dead service process surfaces as a RemoteException.
                    mRemote.transact(Stub.TRANSACTION_startActivation, _data, _reply, 0);
                    // Rethrows here any exception the service side reported in the reply; on
                    // success it just consumes the header.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool whether the call
                    // returned or threw; they must not be used afterwards.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startGetLicense(java.lang.String pkgName, IProductCallback cb) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    _data.writeStrongBinder(((((cb) != null)) ? (cb.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_startGetLicense, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getAccountInfo(java.lang.String pkgName) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    mRemote.transact(Stub.TRANSACTION_getAccountInfo, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException, matching the order in which the Stub wrote
                    // the header and then the result.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getJBDeviceInfo() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is written, since the call has no arguments.
                    mRemote.transact(Stub.TRANSACTION_getJBDeviceInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void notifyMupSignOut(java.lang.String pkgName, IProductCallback cb) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    _data.writeStrongBinder(((((cb) != null)) ? (cb.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_notifyMupSignOut, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyAuthkeyExpired(java.lang.String accInfo) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accInfo);
                    mRemote.transact(Stub.TRANSACTION_notifyAuthkeyExpired, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyAuthkeyInvalid(java.lang.String accInfo) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accInfo);
                    mRemote.transact(Stub.TRANSACTION_notifyAuthkeyInvalid, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendAccountTypeInfo(java.lang.String accInfo) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accInfo);
                    mRemote.transact(Stub.TRANSACTION_sendAccountTypeInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendProductStatusInfo(java.lang.String statusInfo) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(statusInfo);
                    mRemote.transact(Stub.TRANSACTION_sendProductStatusInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendProductInitInfo(java.lang.String appInfo) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appInfo);
                    mRemote.transact(Stub.TRANSACTION_sendProductInitInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, and follow declaration order, so
         * getAccountInfo is 1 + 2 = 3; both processes must agree on every code, and reordering or
         * inserting a method shifts every code after it.
         */
        static final int TRANSACTION_startActivation = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_startGetLicense = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getAccountInfo = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getJBDeviceInfo = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_notifyMupSignOut = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_notifyAuthkeyExpired = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_notifyAuthkeyInvalid = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_sendAccountTypeInfo = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_sendProductStatusInfo = (IBinder.FIRST_CALL_TRANSACTION + 8);
        /**
         * Last of the ten codes, 1 + 9 = 10, one for each method of the interface.
         */
        static final int TRANSACTION_sendProductInitInfo = (IBinder.FIRST_CALL_TRANSACTION + 9);
    }
}
