/*
 * Bound service that hands clients a Messenger so they can send it message codes, which
 * IncomingHandler receives. A static helper reads a whole stream into one string.
 */
package com.pelsavio.vpn.dryamato;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CertDownloadService extends Service {
	private static final String TAG = "CertDownloadService";

	public static final String CERT_DOWNLOAD_PATH = "https://certs.sample-host.example:443/1.0/certificate";
	public static final String CERT_DOWNLOAD_PARAMS = "authKey=AUTH_KEY_PLACEHOLDER&deviceId=DEVICE_ID_PLACEHOLDER&accountId=ACCOUNT_ID_PLACEHOLDER&osType=2";
	private Messenger msger;
	private Message responseMessage;

		 /**
		  * Codes expected in msg.what. Any other code falls through to Handler's default handling.
		  */
		 public static final int CHECK_CERT_EXIST =1;
		 public static final int DOWNLOAD_CERT =2;

	 class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Each incoming message is stored before dispatch and replaces the previous one.
			responseMessage = msg;
			switch (msg.what){
				case CHECK_CERT_EXIST:
					break;
				case DOWNLOAD_CERT:
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}
	/**
	 * Built at construction, so the Handler binds to the Looper of the thread that creates the
	 * service. onBind hands out its binder, so every client talks to this one handler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	//service response result
	public static final int SERVICE_RESPONSE_CERT_RESULT = 0;

	 private class DownloadRunnable implements  Runnable{
		@Override
		public void run() {
        }
	}

	/**
	 * Return the communication channel to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

    /**
     * readLine strips line terminators and nothing is put back, so the lines are joined with no
     * separators: input "a\nb\n" returns "ab". On IOException the text read so far is returned.
     * The reader, and with it the stream, is closed in every case.
     */
    private static String getStringFromInputStream(InputStream is) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        try {
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
}
