/*
 * Defines the shared Binder contract through which products ask one service to run, switch and
 * configure the VPN, and carries both ends of its transport. Stub.asInterface gives callers either
 * the in-process service object or a Proxy over a remote binder. Each Proxy method writes the
 * interface token and its arguments to a Parcel, sends them under its TRANSACTION_ code, and reads
 * back an exception marker and any result. Stub.onTransact checks the token, reads the arguments
 * in the same order, calls the abstract method the service overrides, and writes the reply. Two
 * callback types travel as binders, TmVPNServiceCallback through register and TmVPNStateCallback
 * through registerCallback, so the service can later call into client processes. Descriptor, codes
 * and argument order must match in every app that binds the service.
 */
package com.pelsavio.vpn.common;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Shared VPN service interface, bound with action "&lt;package&gt;.SHARE_COMMON_SERVICE". TmVpnCommService implements it.
 */
public interface IRemoteTmVPNService extends IInterface {
    public int getLatestVersion() throws RemoteException;

    public void updateVersion(int newVersion) throws RemoteException;

    public void stopVpn() throws RemoteException;

    /**
     * The callback goes over as a binder so the service can call back into the caller's process;
     * uid travels beside it as a plain string.
     */
    public void register(java.lang.String uid, TmVPNServiceCallback callback) throws RemoteException;

    public void switchVpnService(java.lang.String currVpnOwner) throws RemoteException;

    public java.lang.String getCurrentVpnServiceOwner() throws RemoteException;

    public void setVpnServiceOwner(java.lang.String owner) throws RemoteException;

    public java.lang.String getTmCommVersionInfo(java.lang.String pkg) throws RemoteException;

    /**
     * A null info is sent as a 0 flag with no body and reaches the service as null.
     */
    public void updateTmVPNVersionInfo(TmVPNVersionInfo tmVPNVersionInfo) throws RemoteException;

    /**
     * isEnable travels as an int, 1 or 0, between the two strings, and the stub reads the three
     * values in that same order.
     */
    public void enableProductVPN(java.lang.String productPkgName, boolean isEnable, java.lang.String productVersion) throws RemoteException;

    public boolean isProductVPNEnable(java.lang.String productPkgName) throws RemoteException;

    public boolean isVpnConnected() throws RemoteException;

    public void enableWhiteList(boolean isEnabled) throws RemoteException;

    /**
     * State codes: 0 connected, 2 disconnected, 3 nginx reloaded, 4 error, 5 device not supported, 6 Android 5.0 issue, 7 unreachable, 8 permission denied.
     */
    public void registerCallback(java.lang.String packageName, TmVPNStateCallback callback) throws RemoteException;

    public void unregisterCallback(java.lang.String packageName) throws RemoteException;

    public void reloadNGX() throws RemoteException;

    public java.lang.String getRootCA() throws RemoteException;

    public void startYamatoLocalVPN() throws RemoteException;

    /**
     * Both booleans are packed as ints ahead of errorCode. The order isConnected, notifyNewVpn,
     * errorCode must be the same on both sides, because nothing in the parcel labels the values.
     */
    public void setVpnConnect(boolean isConnected, boolean notifyNewVpn, int errorCode) throws RemoteException;

    public void setNginxConf(java.lang.String dpServer, java.lang.String locale, java.lang.String deviceGUID) throws RemoteException;

    public void setVPNMode(int vpnMode) throws RemoteException;

    public void updateProductVpnMode(java.lang.String productPkgName, boolean isCloudMode) throws RemoteException;

    public void setCloudFeature(int featureCode, boolean isEnabled) throws RemoteException;

    public int getCloudFeatures() throws RemoteException;

    /**
     * This is the widest call in the interface: two strings, a boolean carried as an int, and the
     * features code, read back in that order.
     */
    public void enableProductVPNFeatures(java.lang.String productPkgName, boolean isEnable, java.lang.String productVersion, int featuresCode) throws RemoteException;

    /**
     * Returns 1 when the feature is enabled, else 0.
     */
    public int getIsFeatureEnable(int featureCode) throws RemoteException;

    public int isNeedSwitchToLocal(java.lang.String productPkg) throws RemoteException;

    public void requestFeatureAPI(int featureCode, int productCode) throws RemoteException;

    public java.lang.String getGateway() throws RemoteException;

    public java.lang.String getP12CertPwd() throws RemoteException;

    public void blockApp(java.lang.String pkgName) throws RemoteException;

    public void unblockApp(java.lang.String pkgName) throws RemoteException;

    /**
     * The parameter names differ from YamatoCloudVPNRemoteService.getDeviceStat, but the wire form
     * is the same, two ints in and a float out; only the transaction code differs.
     */
    public float getDeviceStat(int iProductType, int iStatType) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IRemoteTmVPNService {
        /**
         * Every request starts with this token, and enforceInterface checks it; it also keys the
         * local lookup in asInterface. It differs from the cloud service's descriptor, so a binder
         * of one interface fails the token check of the other.
         */
        private static final java.lang.String DESCRIPTOR =
                "com.pelsavio.vpn.common.IRemoteTmVPNService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering the descriptor is what lets queryLocalInterface find this object for
            // callers in the same process, so they skip parceling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.pelsavio.vpn.common.IRemoteTmVPNService
         * interface, generating a proxy if needed.
         */
        public static IRemoteTmVPNService asInterface(android.os.IBinder obj) {
            // Null in gives null out, as when the service connection has not been made yet.
            if ((obj == null)) {
                return null;
            }
            // This returns the stub only when the binder lives in the calling process. The
            // instanceof check refuses an object registered under this descriptor that does not
            // implement this interface.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && iin instanceof IRemoteTmVPNService)) {
                return ((IRemoteTmVPNService) iin);
            }
            // The binder is in another process, so each call will be parceled and sent through
            // Proxy.
            return new com.pelsavio.vpn.common.IRemoteTmVPNService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
                // The descriptor query is answered without enforceInterface, since that request
                // carries no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // There are no arguments to read; the int result follows the no-exception marker
                // in the reply.
                case TRANSACTION_getLatestVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getLatestVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Reads the single int that Proxy.updateVersion wrote after the token.
                case TRANSACTION_updateVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0;
                    arg0 = data.readInt();
                    this.updateVersion(arg0);
                    reply.writeNoException();
                    return true;
                }
                // This call has no arguments and no result, so the reply carries only the
                // exception marker.
                case TRANSACTION_stopVpn: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopVpn();
                    reply.writeNoException();
                    return true;
                }
                // The callback arrives as a raw binder and is wrapped by
                // TmVPNServiceCallback.Stub.asInterface before the service sees it, so the service
                // always gets the callback interface rather than a bare IBinder.
                case TRANSACTION_register: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    TmVPNServiceCallback arg1;
                    arg1 = TmVPNServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.register(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_switchVpnService: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    this.switchVpnService(arg0);
                    reply.writeNoException();
                    return true;
                }
                // A null owner is written as a null string and read back as null by Proxy.
                case TRANSACTION_getCurrentVpnServiceOwner: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getCurrentVpnServiceOwner();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setVpnServiceOwner: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    this.setVpnServiceOwner(arg0);
                    reply.writeNoException();
                    return true;
                }
                // pkg is read first, then the string result is written after the exception marker.
                case TRANSACTION_getTmCommVersionInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    java.lang.String _result = this.getTmCommVersionInfo(arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_updateTmVPNVersionInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    TmVPNVersionInfo arg0;
                    // The leading int is a presence flag. Only when it is non-zero is a
                    // TmVPNVersionInfo built from the following bytes through its CREATOR, so a 0
                    // flag delivers null to the service.
                    arg0 = ((0 != data.readInt()) ? TmVPNVersionInfo.CREATOR.createFromParcel(data) : null);
                    this.updateTmVPNVersionInfo(arg0);
                    reply.writeNoException();
                    return true;
                }
                // Reads the package name, the enable flag as an int, and the version string,
                // matching the write order in Proxy.enableProductVPN.
                case TRANSACTION_enableProductVPN: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    boolean arg1;
                    arg1 = (0 != data.readInt());
                    java.lang.String arg2;
                    arg2 = data.readString();
                    this.enableProductVPN(arg0, arg1, arg2);
                    reply.writeNoException();
                    return true;
                }
                // The boolean result is written as 1 or 0 for Proxy to turn back into true or
                // false.
                case TRANSACTION_isProductVPNEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    boolean _result = this.isProductVPNEnable(arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isVpnConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isVpnConnected();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                // Any non-zero int becomes true, so a caller sending 2 still enables the list.
                case TRANSACTION_enableWhiteList: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean arg0;
                    arg0 = (0 != data.readInt());
                    this.enableWhiteList(arg0);
                    reply.writeNoException();
                    return true;
                }
                // Wraps the incoming binder as a TmVPNStateCallback, paired with the package name
                // read just before it.
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    TmVPNStateCallback arg1;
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
                case TRANSACTION_reloadNGX: {
                    data.enforceInterface(DESCRIPTOR);
                    this.reloadNGX();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getRootCA: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getRootCA();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_startYamatoLocalVPN: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startYamatoLocalVPN();
                    reply.writeNoException();
                    return true;
                }
                // Three values are read in write order: isConnected and notifyNewVpn as ints, then
                // errorCode.
                case TRANSACTION_setVpnConnect: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean arg0;
                    arg0 = (0 != data.readInt());
                    boolean arg1;
                    arg1 = (0 != data.readInt());
                    int arg2;
                    arg2 = data.readInt();
                    this.setVpnConnect(arg0, arg1, arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads dpServer, locale and deviceGUID in that order. All three are strings, so
                // swapping two on either side would pass the wrong values without any error.
                case TRANSACTION_setNginxConf: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    java.lang.String arg1;
                    arg1 = data.readString();
                    java.lang.String arg2;
                    arg2 = data.readString();
                    this.setNginxConf(arg0, arg1, arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVPNMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0;
                    arg0 = data.readInt();
                    this.setVPNMode(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateProductVpnMode: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    boolean arg1;
                    arg1 = (0 != data.readInt());
                    this.updateProductVpnMode(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                // featureCode is read before the flag, matching Proxy.setCloudFeature.
                case TRANSACTION_setCloudFeature: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0;
                    arg0 = data.readInt();
                    boolean arg1;
                    arg1 = (0 != data.readInt());
                    this.setCloudFeature(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCloudFeatures: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCloudFeatures();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Four values in write order: package name, enable flag as an int, version string,
                // features code.
                case TRANSACTION_enableProductVPNFeatures: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    boolean arg1;
                    arg1 = (0 != data.readInt());
                    java.lang.String arg2;
                    arg2 = data.readString();
                    int arg3;
                    arg3 = data.readInt();
                    this.enableProductVPNFeatures(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    return true;
                }
                // The service's int is written unchanged; no conversion to a boolean happens on
                // either side.
                case TRANSACTION_getIsFeatureEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0;
                    arg0 = data.readInt();
                    int _result = this.getIsFeatureEnable(arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Unlike the boolean methods above, the result is a plain int and is passed
                // through as is.
                case TRANSACTION_isNeedSwitchToLocal: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    int _result = this.isNeedSwitchToLocal(arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_requestFeatureAPI: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0;
                    arg0 = data.readInt();
                    int arg1;
                    arg1 = data.readInt();
                    this.requestFeatureAPI(arg0, arg1);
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
                case TRANSACTION_blockApp: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    this.blockApp(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unblockApp: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0;
                    arg0 = data.readString();
                    this.unblockApp(arg0);
                    reply.writeNoException();
                    return true;
                }
                // The float result is written with writeFloat and read by Proxy with readFloat; it
                // is the only float in this interface.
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
            }
            // Unrecognised codes fall through to Binder.onTransact, which handles the
            // system-reserved codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Keeps no per-call state in fields: each method obtains its own parcels, so calls on one
         * proxy do not share buffers.
         */
        private static class Proxy implements IRemoteTmVPNService {
            /**
             * This is the remote service's binder; every method sends its transaction through it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same token every request from this proxy is stamped with.
             */
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getLatestVersion() throws RemoteException {
                // Parcels come from a shared pool and go back in finally, also when transact or
                // readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call that blocks until the service has run the
                    // method and written its reply.
                    mRemote.transact(Stub.TRANSACTION_getLatestVersion, _data, _reply, 0);
                    // Rethrows an exception the service wrote; otherwise it consumes the marker so
                    // the int can be read next.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // The value was copied out before the reply went back to the pool, so returning it
                // after finally is valid.
                return _result;
            }

            @Override
            public void updateVersion(int newVersion) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(newVersion);
                    mRemote.transact(Stub.TRANSACTION_updateVersion, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopVpn() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token, but the call still waits for the reply, so an
                    // exception thrown by the service surfaces here.
                    mRemote.transact(Stub.TRANSACTION_stopVpn, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void register(java.lang.String uid, TmVPNServiceCallback callback) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(uid);
                    // A null callback is sent as a null binder; otherwise its binder goes over so
                    // the service can call into this process.
                    _data.writeStrongBinder(((((callback) != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void switchVpnService(java.lang.String currVpnOwner) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(currVpnOwner);
                    mRemote.transact(Stub.TRANSACTION_switchVpnService, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getCurrentVpnServiceOwner() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentVpnServiceOwner, _data, _reply, 0);
                    _reply.readException();
                    // The string is read before recycle; readString gives null when the service
                    // returned a null owner.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setVpnServiceOwner(java.lang.String owner) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(owner);
                    mRemote.transact(Stub.TRANSACTION_setVpnServiceOwner, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getTmCommVersionInfo(java.lang.String pkg) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkg);
                    mRemote.transact(Stub.TRANSACTION_getTmCommVersionInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void updateTmVPNVersionInfo(TmVPNVersionInfo tmVPNVersionInfo) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The presence flag comes first: 1 followed by the object's own fields, or 0
                    // alone for null. The stub reads the flag before deciding whether to unparcel.
                    if ((tmVPNVersionInfo != null)) {
                        _data.writeInt(1);
                        tmVPNVersionInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_updateTmVPNVersionInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void enableProductVPN(java.lang.String productPkgName, boolean isEnable, java.lang.String productVersion) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(productPkgName);
                    // The boolean sits between the two strings, so its position must match the
                    // stub's reads.
                    _data.writeInt(((isEnable) ? (1) : (0)));
                    _data.writeString(productVersion);
                    mRemote.transact(Stub.TRANSACTION_enableProductVPN, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isProductVPNEnable(java.lang.String productPkgName) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(productPkgName);
                    mRemote.transact(Stub.TRANSACTION_isProductVPNEnable, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int in the reply reads as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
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
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void enableWhiteList(boolean isEnabled) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true goes as 1 and false as 0.
                    _data.writeInt(((isEnabled) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_enableWhiteList, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(java.lang.String packageName, TmVPNStateCallback callback) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // Same binder handling as register, applied to the state callback: a null
                    // callback becomes a null binder.
                    _data.writeStrongBinder(((((callback) != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(java.lang.String packageName) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reloadNGX() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments and no result; only the exception marker comes back.
                    mRemote.transact(Stub.TRANSACTION_reloadNGX, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getRootCA() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRootCA, _data, _reply, 0);
                    _reply.readException();
                    // The reply string is whatever the service returned, and null arrives as null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void startYamatoLocalVPN() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startYamatoLocalVPN, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVpnConnect(boolean isConnected, boolean notifyNewVpn, int errorCode) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((isConnected) ? (1) : (0)));
                    // Three values go in the order isConnected, notifyNewVpn, errorCode. For
                    // example, connected with notice and code 0 writes 1, 1, 0.
                    _data.writeInt(((notifyNewVpn) ? (1) : (0)));
                    _data.writeInt(errorCode);
                    mRemote.transact(Stub.TRANSACTION_setVpnConnect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setNginxConf(java.lang.String dpServer, java.lang.String locale, java.lang.String deviceGUID) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Three strings are written in sequence, and their order is the only thing
                    // that tells them apart on the service side.
                    _data.writeString(dpServer);
                    _data.writeString(locale);
                    _data.writeString(deviceGUID);
                    mRemote.transact(Stub.TRANSACTION_setNginxConf, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVPNMode(int vpnMode) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The mode is sent as a raw int with no check on this side.
                    _data.writeInt(vpnMode);
                    mRemote.transact(Stub.TRANSACTION_setVPNMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateProductVpnMode(java.lang.String productPkgName, boolean isCloudMode) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(productPkgName);
                    // isCloudMode follows the package name as 1 or 0.
                    _data.writeInt(((isCloudMode) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_updateProductVpnMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setCloudFeature(int featureCode, boolean isEnabled) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(featureCode);
                    // For example, featureCode 4 with isEnabled false writes 4 then 0 after the
                    // token.
                    _data.writeInt(((isEnabled) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_setCloudFeature, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCloudFeatures() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCloudFeatures, _data, _reply, 0);
                    _reply.readException();
                    // The int is passed through exactly as the service returned it.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void enableProductVPNFeatures(java.lang.String productPkgName, boolean isEnable, java.lang.String productVersion, int featuresCode) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(productPkgName);
                    _data.writeInt(((isEnable) ? (1) : (0)));
                    _data.writeString(productVersion);
                    // The features code is the last of four values, after the version string.
                    _data.writeInt(featuresCode);
                    mRemote.transact(Stub.TRANSACTION_enableProductVPNFeatures, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getIsFeatureEnable(int featureCode) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(featureCode);
                    mRemote.transact(Stub.TRANSACTION_getIsFeatureEnable, _data, _reply, 0);
                    _reply.readException();
                    // The value is kept as an int; unlike isVpnConnected, no conversion to a
                    // boolean is done here.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int isNeedSwitchToLocal(java.lang.String productPkg) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(productPkg);
                    mRemote.transact(Stub.TRANSACTION_isNeedSwitchToLocal, _data, _reply, 0);
                    _reply.readException();
                    // This is the raw int from the service, not reduced to true or false.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void requestFeatureAPI(int featureCode, int productCode) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(featureCode);
                    _data.writeInt(productCode);
                    // Two ints go out, featureCode then productCode, and the stub reads them in
                    // that order.
                    mRemote.transact(Stub.TRANSACTION_requestFeatureAPI, _data, _reply, 0);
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
                    // Same wire form as YamatoCloudVPNRemoteService.getGateway, but sent under
                    // this interface's code 29, which is FIRST_CALL_TRANSACTION 1 plus 28.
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
                    // The string is read while the reply parcel is still live and returned after
                    // it is recycled.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void blockApp(java.lang.String pkgName) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // pkgName is the only argument, and the reply carries just the exception
                    // marker.
                    _data.writeString(pkgName);
                    mRemote.transact(Stub.TRANSACTION_blockApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unblockApp(java.lang.String pkgName) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    mRemote.transact(Stub.TRANSACTION_unblockApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public float getDeviceStat(int iProductType, int iStatType) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                float _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iProductType);
                    _data.writeInt(iStatType);
                    // Sent as code 33, which is FIRST_CALL_TRANSACTION 1 plus 32.
                    mRemote.transact(Stub.TRANSACTION_getDeviceStat, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readFloat();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION, which is 1, so
         * getLatestVersion is 1 and getDeviceStat is 33. Every app binding this service must use
         * the same numbering, because inserting a method in the middle shifts every later code.
         */
        static final int TRANSACTION_getLatestVersion = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_updateVersion = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_stopVpn = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_register = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_switchVpnService = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getCurrentVpnServiceOwner = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_setVpnServiceOwner = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getTmCommVersionInfo = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_updateTmVPNVersionInfo = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_enableProductVPN = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_isProductVPNEnable = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_isVpnConnected = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_enableWhiteList = (IBinder.FIRST_CALL_TRANSACTION + 12);
        /**
         * registerCallback is 14 here but 5 in YamatoCloudVPNRemoteService, so a binder must be
         * wrapped with the Stub of the interface it really implements.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_reloadNGX = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_getRootCA = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_startYamatoLocalVPN = (IBinder.FIRST_CALL_TRANSACTION + 17);
        /**
         * setVpnConnect is 19 here and 1 in the cloud interface, and its argument list differs as
         * well.
         */
        static final int TRANSACTION_setVpnConnect = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_setNginxConf = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_setVPNMode = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_updateProductVpnMode = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_setCloudFeature = (IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_getCloudFeatures = (IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_enableProductVPNFeatures = (IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_getIsFeatureEnable = (IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_isNeedSwitchToLocal = (IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_requestFeatureAPI = (IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_getGateway = (IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_getP12CertPwd = (IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_blockApp = (IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_unblockApp = (IBinder.FIRST_CALL_TRANSACTION + 31);
        /**
         * This is the last code, 33; a method appended after it would take 34 without disturbing
         * existing callers.
         */
        static final int TRANSACTION_getDeviceStat = (IBinder.FIRST_CALL_TRANSACTION + 32);
    }
}
