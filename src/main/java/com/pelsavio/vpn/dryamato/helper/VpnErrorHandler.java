/*
 * Reports VPN failures as integer error codes. sendError broadcasts them to receivers holding a
 * permission, printAllErrorCodes logs the code table, and a private toast path maps each code to
 * readable text. getInstance stores the latest context in a static field, which both the broadcast
 * and the toast use. The generic codes are derived from a base value, and the download codes are
 * fixed literals.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelsavio.vpn.utils.Log;

public class VpnErrorHandler {
	private static final String TAG = "VpnErrorHandler";
	
	/**
	 * The generic codes are this base plus 1 to 5. For example, ERROR_CODE_VPN_GENERIC is
	 * 0x10000001.
	 */
	private static final int VPN_ERROR_CODE_BASE = 0x10000000;
	private static final int VPN_ERROR_CODE_CERT_BASE = 0x11000000;
	
	public static final int ERROR_CODE_VPN_GENERIC = VPN_ERROR_CODE_BASE + 1;
	public static final int ERROR_CODE_VPN_AUTH = VPN_ERROR_CODE_BASE + 2;
	public static final int ERROR_CODE_VPN_LOOKUP = VPN_ERROR_CODE_BASE + 3;
	public static final int ERROR_CODE_VPN_UNREACHABLE = VPN_ERROR_CODE_BASE + 4;
	public static final int ERROR_CODE_VPN_PEER_AUTH = VPN_ERROR_CODE_BASE + 5;

	/**
	 * These are plain decimal literals, separate from the base-derived codes, and each has its own
	 * switch case in ToastRunnable.
	 */
	public static final int ERROR_CODE_VPN_DOWNLOAD_CERT_KEY = 553648135;
	public static final int ERROR_CODE_VPN_DOWNLOAD_CERT = 553648136;
	public static final int ERROR_CODE_VPN_DOWNLOAD_TOKEN = 553648134;
	public static final int ERROR_CODE_VPN_DOWNLOAD_PROFILE_TEMPLATE = 553648137;
	
	/**
	 * Handler() binds to the Looper of the thread that constructs the singleton. The first
	 * getInstance call must therefore come from a thread that has a Looper, or construction
	 * throws.
	 */
	private final Handler uiHandler = new Handler();
	private static VpnErrorHandler handler;
	private static Context ctx;
	
	public static VpnErrorHandler getInstance(Context context) {
		// The context is replaced on each call, so broadcasts and toasts use whichever context was
		// passed last.
		VpnErrorHandler.ctx = context;

		if (null == handler) {
			handler = new VpnErrorHandler();
		}

		return handler;
	}
	
	public void sendError(final int errorCode) {
		Log.e(TAG, "Error Code:" + errorCode);
		// Receivers read the code from the "KEY_VPN_ERROR_CODE" extra, and only apps holding the
		// RECEIVE_ERROR permission get the broadcast.
		Intent i = new Intent("ACTION_BROADCAST_ERROR");
		i.putExtra("KEY_VPN_ERROR_CODE", errorCode);
		ctx.sendBroadcast(i, "com.pelsavio.yamato.permission.RECEIVE_ERROR");
	}
	
	public void printAllErrorCodes() {
		Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>Print ALL ERROR CODE <<<<<<<<<<<<<<<<<<<");
		Log.i(TAG, "Generic base:" + String.valueOf(VPN_ERROR_CODE_BASE));
		Log.i(TAG, "Generic:" + String.valueOf(ERROR_CODE_VPN_GENERIC));
		Log.i(TAG, "Auth:" + String.valueOf(ERROR_CODE_VPN_AUTH));
		Log.i(TAG, "Lookup:" + String.valueOf(ERROR_CODE_VPN_LOOKUP));
		Log.i(TAG, "Unreachable:" + String.valueOf(ERROR_CODE_VPN_UNREACHABLE));
		Log.i(TAG, "Peer Auth:" + String.valueOf(ERROR_CODE_VPN_PEER_AUTH));
		Log.i(TAG, "Download Cert Key:" + String.valueOf(ERROR_CODE_VPN_DOWNLOAD_CERT_KEY));
		Log.i(TAG, "Download Cert:" + String.valueOf(ERROR_CODE_VPN_DOWNLOAD_CERT));
		Log.i(TAG, "Download Token:" + String.valueOf(ERROR_CODE_VPN_DOWNLOAD_TOKEN));

		Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>Print ALL ERROR CODE <<<<<<<<<<<<<<<<<<<");
	}
	
	private void showToast(int code) {
		new Thread() {
			@Override
			public void run() {
				
				// A freshly started thread has no Looper, so prepare runs here before loop can be
				// called.
				Looper lp = Looper.myLooper();
				if (null == lp) {
					Looper.prepare();
				}
				
				ToastRunnable runnable = new ToastRunnable(code);
				// The runnable runs on uiHandler's thread, not on this new one.
				uiHandler.post(runnable);

				Looper.loop();
			}
		}.start();
	}
	
	/**
	 * Builds the toast text for one code and shows it with the shared static context.
	 */
	private final class ToastRunnable implements Runnable {
		int resultCode;
		String msg = "";
		
		public ToastRunnable(int resultCode) {
			this.resultCode = resultCode;
		}
		
		@Override
		public void run() {
			Looper lp = Looper.myLooper();
			if (null == lp) {
				Looper.prepare();
			}
			
			// A code without a case leaves msg empty, so the toast shows blank text.
			switch (resultCode) {
			case ERROR_CODE_VPN_GENERIC:
				msg = "ERROR_CODE_VPN_GENERIC";
				break;
			case ERROR_CODE_VPN_AUTH:
				msg = "ERROR_CODE_VPN_AUTH";
				break;
			case ERROR_CODE_VPN_LOOKUP:
				msg = "ERROR_CODE_VPN_LOOKUP";
				break;
			case ERROR_CODE_VPN_UNREACHABLE:
				msg = "ERROR_CODE_VPN_UNREACHABLE";
				break;
			case ERROR_CODE_VPN_PEER_AUTH:
				msg = "ERROR_CODE_VPN_PEER_AUTH";
				break;
			case ERROR_CODE_VPN_DOWNLOAD_CERT_KEY:
				msg = "Download CERT KEY Fails";
				break;
			case ERROR_CODE_VPN_DOWNLOAD_CERT:
				msg = "Download CERT Fails";
				break;
			case ERROR_CODE_VPN_DOWNLOAD_TOKEN:
				msg = "Download TOKEN Fails";
				break;
			case ERROR_CODE_VPN_DOWNLOAD_PROFILE_TEMPLATE:
				msg = "Download Profile Template Fails";
				break;

			default:
				break;
			}
			
			Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
			
			Looper.loop();
		}
	}

	
}
