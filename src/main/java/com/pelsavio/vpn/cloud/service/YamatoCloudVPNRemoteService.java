/*
 * Defines the Binder contract between clients and the cloud VPN service, along with both ends of
 * its transport. A caller turns a binder into this interface with Stub.asInterface. If the service
 * object lives in the same process, the caller gets that object back; otherwise the binder is
 * wrapped in Proxy. Each Proxy method writes the interface token and its arguments into a Parcel,
 * sends them under one of the TRANSACTION_ codes, and reads back an exception marker and any
 * result. On the service side, onTransact checks the token, reads the arguments in the same order,
 * calls the abstract method the service overrides, and writes the reply. Descriptor, codes and
 * field order are the whole wire format, so both sides must change together.
 */
package com.pelsavio.vpn.cloud.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.pelsavio.vpn.common.TmVPNStateCallback;

/**
 * Binder interface of YamatoCloudVpnService, bound with action "&lt;package&gt;.YAMATO_CLOUD_VPN_SERVICE".
 */
public interface YamatoCloudVPNRemoteService extends IInterface {
    /**
     * The VPN engine reports each state change here; detail carries "VPN_ERROR_CODE".
     */
    public void setVpnConnect(boolean connect, int errorCode, android.os.Bundle detail) throws RemoteException;

    /**
     * The stub writes the result into the reply as a string, and Proxy reads it back with
     * readString, so a null gateway reaches the caller as null.
     */
    public java.lang.String getGateway() throws RemoteException;

    public java.lang.String getP12CertPwd() throws RemoteException;

    /**
     * The two ints travel in the order productType then statType, and the stub reads them in that
     * same order, so swapping them on one side silently swaps the meaning.
     */
    public float getDeviceStat(int productType, int statType) throws RemoteException;

    /**
     * cb crosses the process boundary as a binder, so the service receives a proxy to the client's
     * callback object rather than the object itself.
     */
    public void registerCallback(java.lang.String clientId, TmVPNStateCallback cb) throws RemoteException;

    public void unregisterCallback(java.lang.String clientId) throws RemoteException;

    /**
     * The reply parcel carries this as an int, 1 for true and 0 for false.
     */
    public boolean isVpnConnected() throws RemoteException;

    /**
     * Returns VpnStateService.State.ordinal(); clients decode it with State.values().
     */
    public int getState() throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements YamatoCloudVPNRemoteService {
        /**
         * Every request starts with this token, and enforceInterface checks it; it is also the key
         * that queryLocalInterface looks up. Both processes must use the exact same string or
         * every call fails the check.
         */
        private static final java.lang.String DESCRIPTOR =
                "com.pelsavio.vpn.cloud.service.YamatoCloudVPNRemoteService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object, which is how
            // asInterface skips the Proxy for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.pelsavio.vpn.cloud.service.YamatoCloudVPNRemoteService
         * interface, generating a proxy if needed.
         */
        public static YamatoCloudVPNRemoteService asInterface(android.os.IBinder obj) {
            // A null binder, as before the service connection is made, yields null instead of a
            // proxy.
            if ((obj == null)) {
                return null;
            }
            // This is non-null only when the binder is a Stub in this process; calls then go
            // straight to the service object with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && iin instanceof YamatoCloudVPNRemoteService)) {
                return ((YamatoCloudVPNRemoteService) iin);
            }
            // The binder belongs to another process, so every call is marshalled through Proxy.
            return new com.pelsavio.vpn.cloud.service.YamatoCloudVPNRemoteService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The stub is itself the binder the service hands out, so it returns itself.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
                // The descriptor query is answered without enforceInterface, because that request
                // carries no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Arguments are read in the order Proxy wrote them: connect as an int where any
                // non-zero value is true, then errorCode, then a presence flag for detail.
                case TRANSACTION_setVpnConnect: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean arg0;
                    arg0 = (0 != data.readInt());
                    int arg1;
                    arg1 = data.readInt();
                    android.os.Bundle arg2;
                    // A flag of 0 means the caller passed a null Bundle; no Bundle bytes follow
                    // and detail arrives as null.
                    arg2 = ((0 != data.readInt()) ? android.os.Bundle.CREATOR.createFromParcel(data) : null);
                    this.setVpnConnect(arg0, arg1, arg2);
                    // writeNoException puts the success marker first in the reply, and
                    // Proxy.readException consumes it before reading anything else.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getGateway: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getGateway();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getP12CertPwd: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getP12CertPwd();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getDeviceStat: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0;
                    arg0 = data.readInt();
                    int arg1;
                    arg1 = data.readInt();
                    float _result = this.getDeviceStat(arg0, arg1);
                    reply.writeNoException();
                    reply.writeFloat(_result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    TmVPNStateCallback arg1;
                    // The strong binder is wrapped as a TmVPNStateCallback so the service can call
                    // back into the client's process later.
                    arg1 = TmVPNStateCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    this.unregisterCallback(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isVpnConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isVpnConnected();
                    reply.writeNoException();
                    // The boolean goes out as 1 or 0, and Proxy turns any non-zero int back into
                    // true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Codes not handled above go to Binder.onTransact, which answers the system-reserved
            // codes and returns false for anything else.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements YamatoCloudVPNRemoteService {
            /**
             * This is the remote service's binder; every call is sent through it, and asBinder
             * returns it.
             */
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
            public void setVpnConnect(boolean connect, int errorCode, android.os.Bundle detail) throws RemoteException {
                // Request and reply parcels come from a shared pool and are returned in the
                // finally block, even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((connect) ? (1) : (0)));
                    _data.writeInt(errorCode);
                    // This writes the presence flag the stub checks before creating the Bundle: 1
                    // is followed by the Bundle's contents, 0 by nothing.
                    if ((detail != null)) {
                        _data.writeInt(1);
                        detail.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a blocking two-way call, so the caller waits until the
                    // service's onTransact has written its reply.
                    mRemote.transact(Stub.TRANSACTION_setVpnConnect, _data, _reply, 0);
                    // Any exception the service wrote into the reply is rethrown here; otherwise
                    // reading continues after the marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getGateway() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getGateway, _data, _reply, 0);
                    _reply.readException();
                    // The result must be copied out before the finally block recycles the reply
                    // parcel.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getP12CertPwd() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getP12CertPwd, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public float getDeviceStat(int productType, int statType) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                float _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(productType);
                    _data.writeInt(statType);
                    mRemote.transact(Stub.TRANSACTION_getDeviceStat, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readFloat();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerCallback(java.lang.String clientId, TmVPNStateCallback cb) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientId);
                    // A null cb is sent as a null binder.
                    _data.writeStrongBinder(((((cb) != null)) ? (cb.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(java.lang.String clientId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientId);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isVpnConnected() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isVpnConnected, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int reads as true, matching the 1 or 0 the stub writes.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getState() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, so setVpnConnect is 1 and getState is
         * 8. Both processes must agree on this numbering, because reordering the constants would
         * send a call to a different method on a peer built with the old order.
         */
        static final int TRANSACTION_setVpnConnect = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getGateway = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getP12CertPwd = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getDeviceStat = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_isVpnConnected = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 7);
    }
}
