/*
 * Binder interface through which a VPN service can call back into a registered client, either to
 * request a restart with a mode value or to ask for the client's class name. The client extends
 * Stub, which unpacks incoming transactions, while Proxy, returned by asInterface for a binder
 * from another process, packs calls into parcels. Both sides must agree on the descriptor, the two
 * transaction codes and the order of values in each parcel. Default gives no-op answers and can be
 * installed once as the fallback for calls the remote side does not handle.
 */
package com.pelsavio.vpn.common;

/**
 * VPNService aidl for module communication
 */
public interface TmVPNServiceCallback extends android.os.IInterface {
    /**
     * notify need to restart connection
     */
    void restartVpnService(int mode) throws android.os.RemoteException;

    /**
     * get client class name
     * 
     * @return class name
     */
    public java.lang.String getClsName() throws android.os.RemoteException;

    /**
     * Default implementation for TmVPNServiceCallback.
     */
    public static class Default implements TmVPNServiceCallback {
        @Override
        public void restartVpnService(int mode) throws android.os.RemoteException {
        }

        @Override
        public java.lang.String getClsName() throws android.os.RemoteException {
            return null;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends android.os.Binder implements TmVPNServiceCallback {
        private static final java.lang.String DESCRIPTOR = "com.pelsavio.vpn.common.TmVPNServiceCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can hand it back directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an
         * com.pelsavio.vpn.common.TmVPNServiceCallback interface,
         * generating a proxy if needed.
         */
        public static TmVPNServiceCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from the same process yields this object itself with no parceling; any
            // other binder gets wrapped in a new Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof TmVPNServiceCallback))) {
                return ((TmVPNServiceCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_restartVpnService: {
                    // Checks the interface token the Proxy wrote; a parcel carrying a different
                    // descriptor is rejected before the mode is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.restartVpnService(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getClsName: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getClsName();
                    // The no-exception marker goes before the string, matching the Proxy's
                    // readException followed by readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements TmVPNServiceCallback {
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
            public void restartVpnService(int mode) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                // The token is written before the mode, which is the order onTransact reads them
                // in.
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_restartVpnService, _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code; the
                    // call then goes to the installed default, if any, and no reply is read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().restartVpnService(mode);
                        return;
                    }
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool on every path, including exceptions and the
                    // default fallback.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getClsName() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getClsName, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getClsName();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public static TmVPNServiceCallback sDefaultImpl;
        }

        /**
         * Codes are fixed offsets from FIRST_CALL_TRANSACTION; peers that number the methods
         * differently would invoke the wrong method.
         */
        static final int TRANSACTION_restartVpnService = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getClsName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Accepts only the first non-null default: a second call throws IllegalStateException, and
         * null is refused with false.
         */
        public static boolean setDefaultImpl(TmVPNServiceCallback impl) {
            if ((Proxy.sDefaultImpl != null)) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static TmVPNServiceCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
