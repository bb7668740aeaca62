/*
 * Base activity that starts the shared VPN communication service when created, binds to it, and
 * keeps the service's binder interface in mRemoteVpnService once the connection arrives. A
 * callback passed to registerTmCommServiceCallback is kept in vpncb. It is registered right away
 * if the service is already connected, or later from onServiceConnected if not. stopVpn unbinds
 * and, when this activity's class name is the recorded owner, clears the owner and stops the
 * service.
 */
package com.pelsavio.vpn.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelsavio.vpn.service.TmVpnCommService;
import com.pelsavio.vpn.utils.Log;

public class TmActivity extends Activity{
    /**
     * Null until onServiceConnected runs, and set back to null by stopVpn; each remote call checks
     * it first.
     */
    protected IRemoteTmVPNService mRemoteVpnService = null;
    protected boolean mIsBound;
    protected TmVPNServiceCallback vpncb;
    
    protected ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mRemoteVpnService = IRemoteTmVPNService.Stub.asInterface(service);
			// Covers the case where registerTmCommServiceCallback ran before the bind finished and
			// could only store the callback.
			if(vpncb != null){
				registerCallback(vpncb);
			}
        }

        public void onServiceDisconnected(ComponentName name) {
            
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startCommonService();
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    protected void startVpn(){
        
    }
    
    protected void updateTmCommVersion(TmVPNVersionInfo vpnInfo){
        
    }
    
    public void registerTmCommServiceCallback(TmVPNServiceCallback cb){
        vpncb = cb;
        
        if(mRemoteVpnService == null){
            Log.e("TmActivity", "RemoteVpnService is not ready or null");
            return;
        }
        
        registerCallback(cb);
    }
    
    private void startCommonService(){
        try{
            Intent startService = new Intent(this, TmVpnCommService.class);
            startService(startService);

            Intent serviceIntent = new Intent("com.tm.com.SHARE_COMMON_SERVICE");
            serviceIntent.setPackage(getPackageName());
            // Binds by action name, limited to this package; mIsBound is set only if neither
            // startService nor bindService threw.
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            
            mIsBound = true;
        }catch(Exception e){
            e.printStackTrace();
        }
            
    }
    
    private void registerCallback(TmVPNServiceCallback cb){
        
        if(mRemoteVpnService == null){
            Log.e("TmActivity", "remoteVpnService is null");
            return;
        }
            
        try {
            Log.e("TmActivity", "RegisterCallback");
            // Registers under the runtime class name, so each subclass gets its own entry; stopVpn
            // compares the service owner against this same name.
            mRemoteVpnService.register(this.getClass().getName(),cb);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    protected void stopVpn(){
        if(mIsBound){
            unbindService(mConnection);
        }
        
        try {
            // The service is stopped only when this exact activity class is its owner, so a VPN
            // owned by another class keeps running.
            if (mRemoteVpnService != null
                    && mRemoteVpnService.getCurrentVpnServiceOwner() != null
                    && mRemoteVpnService.getCurrentVpnServiceOwner().equals(this.getClass().getName())) {
                Intent serviceIntent = new Intent(this, TmVpnCommService.class);
                mRemoteVpnService.setVpnServiceOwner(null);
                stopService(serviceIntent);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        mRemoteVpnService = null;
        mIsBound = false;
    }
    
    public interface VpnServiceListener{
        public void vpnServiceReady();
    }
}
