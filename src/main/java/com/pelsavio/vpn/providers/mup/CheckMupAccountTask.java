/*
 * Polls MUP account info every 30 seconds on its own HandlerThread. START posts CONTINUE_CHECK,
 * and regularUpdate handles it and queues the next one, so polling runs until STOP quits the
 * thread. When a lookup succeeds, the result is copied into MUPAccount's statics. If the auth key
 * changed, TmVpnCommService is started with VPN_COMMAND 6. STOP also clears the shared instance,
 * so the next getInstance builds a new task with a fresh context.
 */
package com.pelsavio.vpn.providers.mup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelsavio.androidmup.MupAgent;
import com.pelsavio.androidmup.MupNotInstalledException;
import com.pelsavio.androidmup.ResultListener;
import com.pelsavio.vpn.mup.MUPAccount;
import com.pelsavio.vpn.service.TmVpnCommService;
import com.pelsavio.vpn.utils.Log;

import java.util.HashMap;

public class CheckMupAccountTask {
	
	private static final String TAG = "CheckMupAccountTask";
	private HandlerThread ht;
	private Handler handler; 
	/**
	 * Message codes handled by the handler built in startCheck.
	 */
	static final int START = 0;
	static final int CONTINUE_CHECK = 1;
	static final int STOP = 2;
	private static CheckMupAccountTask task = null;
	private Context context = null;
	
	public static CheckMupAccountTask getInstance(Context context) {
		if (task == null) {
			task = new CheckMupAccountTask(context);
		}
		
		return task;
	}
	
	
	private CheckMupAccountTask(Context context) {
    	this.context = context;
    }
	
	/**
	 * The pending CONTINUE_CHECK is removed first, so no further poll stays queued alongside STOP.
	 */
	public void stopCheck() {
		if (handler == null) return;
		
		handler.removeMessages(CONTINUE_CHECK);
		handler.sendEmptyMessage(STOP);
	}
	
	/**
	 * Clearing the static instance makes the next getInstance call build a new task.
	 */
	private void clean() {
		task = null;
		ht = null;
	}
	
	/**
	 * Any earlier thread is quit before a new thread and handler are made, so repeated calls leave
	 * only one polling loop.
	 */
	public void startCheck() {
		if (ht != null) {
			ht.quit();
			ht = null;
		}
		
		ht = new HandlerThread(TAG);
        ht.start();

        handler = new Handler(ht.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case START:
                        sendEmptyMessage(CONTINUE_CHECK);
                        break;

                    case CONTINUE_CHECK:
                    	regularUpdate();
                        break;

                    case STOP:
                    	ht.quit();
                    	clean();
                        break;
                }
            }
        };

        handler.sendEmptyMessage(START);
	}


    private void regularUpdate() {
		Log.d(TAG, "regular update mup account ");
		// Captured before the lookup so that the listener can tell whether the key changed.
		String previousAuthKey = MUPAccount.authKey;

		try {
			MupAgent.getAccountInfo(new ResultListener() {

				@Override
				public void onResult(HashMap<String, String> res) {
					Log.d(TAG,  "getAccountInfo() ReturnCode = " +
							res.get("ReturnCode"));
			        
				    final String errVal = res.get("ReturnCode");
				    // Only a ReturnCode of "0" counts as success. Any other code, or a missing
				    // one, leaves MUPAccount untouched.
				    if(errVal != null && errVal.equals("0")) {
				     MUPAccount.authKey = res.get("AuthKey");
				     MUPAccount.accountID = res.get("AccountID");
					 MUPAccount.pID = res.get("PID");
					 // the auth key itself is kept out of the log
					 Log.d(TAG, "current account id : " + MUPAccount.accountID + " pid : " + MUPAccount.pID);

					 // A null-aware comparison: a change from null to a value counts as an update,
					 // and so does a change from a value to null, because equals(null) is false.
					 if (previousAuthKey == null ? MUPAccount.authKey != null : !previousAuthKey.equals(MUPAccount.authKey)) {
						 Log.d(TAG, "MUPAccount is updated, need to update config !!");
						 Intent sendIntent = new Intent(context, TmVpnCommService.class);
						 Bundle bundle = new Bundle();


		                 // send command to TmVpnCommService
		                 bundle.putInt("VPN_COMMAND", 6);
		                 sendIntent.putExtras(bundle);
		                 context.startService(sendIntent);
					 }
						 
				    }
					
				}
			});
			
		} catch (MupNotInstalledException e) {
			Log.e(TAG, "MUP is not installed, startActivation() failed.");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "MUP is not enabled.");
		}

		

		// Rescheduled whatever the lookup's outcome, caught exceptions included, so polling keeps
		// running every 30000 ms.
		handler.sendEmptyMessageDelayed(CONTINUE_CHECK, 30 * 1000);
	}
}
