package com.pelsavio.vpn.mup;

import android.content.Context;

import com.pelsavio.androidmup.MupInterface;
import com.pelsavio.vpn.utils.Log;

import java.util.HashMap;

/**
 * MUP interface implementation
 *
 */
public class MupInterfaceImpl implements MupInterface {

	private static String TAG = MupInterfaceImpl.class.getSimpleName();

	@Override
	public void syncAuthkey(String account, String authKey) {
		// the auth key itself is kept out of the log
		Log.d(TAG, "syncAuthkey callback - accountID : " + account);
		
	}
	
	/**
	 * The context argument is not kept.
	 */
	public MupInterfaceImpl( Context context )
    {
    }


    /**
	 * Handle server event command from MUP
	 */
	@Override
	public void handleCommand(String cmd) {
	}

	/**
	 * Sync MUP account information.
	 * 
	 * @param accountInfo MUP account information.
	 */
	@Override
	public boolean syncAccountInfo(HashMap<String, String> accountInfo) {
		// Always reports false, and the account info map is not read.
		return false;
	}

	@Override
	public void syncHashedPassowrd(String userId, String password) {
	}

}
