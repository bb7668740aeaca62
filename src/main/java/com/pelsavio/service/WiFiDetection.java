/*
 * Runs one security check of the current network on a background thread and hands the result to a
 * delegate. doInBackground sends a "Mobile" BSSID to a fixed cellular result and everything else
 * to doWiFiDetection. That method rates encryption from the helper's auth type and the saved
 * network configuration, probes for captive portals and SSL interception over HTTP, and compares
 * against the last result stored in PreferenceHelper. Both paths queue the connected network's
 * details into a temporary post list and start a post job when more than a day has passed since
 * the last one. The Wi-Fi path also sends analytics events when the SSID changes and stores its
 * result as JSON, which the next run reads back.
 */
package com.pelsavio.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelsavio.mainui.DummyActivity;
import com.pelsavio.service.WiFiDetection.DetectionInterface;
import com.pelsavio.service.WiFiDetection.SecurityWiFiResult;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.WiFiHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WiFiDetection extends AsyncTask<SSIDManager.WiFiInfoObject, Void, SecurityWiFiResult> {

  private static final String TAG = LogInformation.makeLogTag(WiFiDetection.class);
  /**
   * Security codes returned by getSecurity; SECURITY_NONE and SECURITY_EAP are also reused as
   * isWiFiEncrypted values (0 and 3).
   */
  static final int SECURITY_NONE = 0;
  static final int SECURITY_WEP = 1;
  static final int SECURITY_PSK = 2;
  static final int SECURITY_EAP = 3;
  /**
   * Used as both connect and read timeout for the first probe and for the shared OkHttpClient, so
   * one slow step can take up to about 5 s before it counts as failed.
   */
  private static final int WALLED_GARDEN_SOCKET_TIMEOUT_MS = 5000;
  /**
   * Shared by every task instance; it is built once in the static initializer, and calling init
   * again replaces it for all later requests.
   */
  private static OkHttpClient client;
  static {
    init();
  }

  public static void init() {
    client = new OkHttpClient.Builder()
      .connectTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      .readTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS, TimeUnit.MILLISECONDS).build();
  }

  /**
   * Receives the result in onPostExecute; it is public and can be reassigned before execute.
   */
  public DetectionInterface delegate = null;

  public WiFiDetection(DetectionInterface delegateInterface) {
    this.delegate = delegateInterface;
  }

  @Override
  protected SecurityWiFiResult doInBackground(SSIDManager.WiFiInfoObject... ssid0) {
    // Reads only the first argument. A null array or null first element falls through to
    // doWiFiDetection, which then returns an unsuccessful result.
    if (ssid0 != null && ssid0[0] != null && ssid0[0].bssid != null
        && ssid0[0].bssid.equals("Mobile")){
      return MobileDetection(ssid0[0]);
    }
    return doWiFiDetection(ssid0[0]);
  }
  @Override
  protected void onPostExecute(final SecurityWiFiResult result) {
    // AsyncTask calls this on the main thread after doInBackground finishes, so the delegate can
    // touch UI directly.
    delegate.processFinish(result);
  }

  /**
   * Fills a result in stages: it picks the SSID and BSSID, rates encryption, optionally runs the
   * captive and interception probes, and queues post data. It then derives the summary flags,
   * sends events when the SSID changed, and persists the result. Each stage can overwrite flags
   * set earlier, so the order of the blocks decides the final values. It performs blocking network
   * I/O and sleeps, so it must run off the main thread.
   */
  public SecurityWiFiResult doWiFiDetection(SSIDManager.WiFiInfoObject wiFiInfoObject){
    Log.d(TAG, "WiFiDetection function is invoked");
    Context context = Global.get(AppKeys.KeyAppContext);
    // Loads ServiceConfig strings before ServiceConfig.HTTP_OMEGA_URL is read further down.
    ServiceConfig.initString(context);
    SecurityWiFiResult securityWiFiResult = new SecurityWiFiResult();
    securityWiFiResult.isSuccessful = true;
    securityWiFiResult.isCaptive = false;
    securityWiFiResult.isSSLStrip = false;
    // Starts optimistic; the flags below are only ever switched to the risky side, and
    // isSuccessful is recomputed near the end anyway.
    securityWiFiResult.checkTime = System.currentTimeMillis();

    if (wiFiInfoObject != null) {
      // Without a usable SSID or BSSID in the input, the identity comes from the live connection
      // info instead.
      if (wiFiInfoObject.ssid==null || wiFiInfoObject.bssid == null) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext()
          .getSystemService(Context.WIFI_SERVICE);
        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        securityWiFiResult.ssid = connectionInfo.getSSID();
        securityWiFiResult.bssid = connectionInfo.getBSSID();
      } else if (wiFiInfoObject.bssid.equals("02:00:00:00:00:00")){
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext()
          .getSystemService(Context.WIFI_SERVICE);
        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        securityWiFiResult.ssid = connectionInfo.getSSID();
        securityWiFiResult.bssid = connectionInfo.getBSSID();
      } else {
        securityWiFiResult.ssid = wiFiInfoObject.ssid;
        securityWiFiResult.bssid = wiFiInfoObject.bssid;
      }

      int authType = WiFiHelper.getWiFiAuthType(securityWiFiResult.bssid, context);
      // Auth type 50 maps to 0 (open); every other value starts as 1 and may be refined by the
      // blocks below.
      if (authType == 50){
        securityWiFiResult.isWiFiEncrypted = SECURITY_NONE;
      }else {
        securityWiFiResult.isWiFiEncrypted = 1;
      }
      // For auth type 49, the saved configuration of the connected network decides. The network is
      // matched by unquoted SSID and by network id, and reading the list needs fine location
      // permission.
      if (authType == 49) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        List<WifiConfiguration> networks = null;
        if( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
          networks = wifiManager.getConfiguredNetworks();
        }

        // A null list, from missing permission, leaves the value at 1. A list with no matching
        // entry also leaves the 1 set earlier.
        if( networks != null ) {
          try {
            for(WifiConfiguration network : networks) {
              String currentSSID = network.SSID.replace("\"", "");

              if (wifiInfo.getSSID().replace("\"", "").equals(currentSSID) && wifiInfo.getNetworkId() == network.networkId) {
                WifiConfiguration wifiConfiguration = network;
                Log.i("wifiConfiguration.getSecurity:" + getSecurity(wifiConfiguration) + "SSID:" + currentSSID);
                // getSecurity returns 1, 2 or 3 for WEP, PSK or EAP, and all of these collapse to
                // 1 here. Only a configuration with no key management and no WEP key gives 0.
                if (getSecurity(wifiConfiguration) == SECURITY_NONE) {
                  securityWiFiResult.isWiFiEncrypted = SECURITY_NONE;
                } else {
                  securityWiFiResult.isWiFiEncrypted = 1;
                }
                break;
              }
            }
          }catch (Exception e) {
            // Any failure while walking the configurations, such as a null SSID, is treated as
            // open (0).
            securityWiFiResult.isWiFiEncrypted = SECURITY_NONE;
          }
        } else {
          securityWiFiResult.isWiFiEncrypted = 1;
        }

      }

      // Auth types 51 and 52 override the earlier choice with 3, which the events later report as
      // a weak network.
      if (authType == 51 || authType == 52){
        securityWiFiResult.isWiFiEncrypted = SECURITY_EAP;
      }
      securityWiFiResult.WiFiAuthType = authType;
      LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
      boolean gpsIsOpen =  lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
      // These checks run last and force 2 (unknown). GPS being off, a null BSSID or the
      // placeholder BSSID each win over 0, 1 or 3. Because isSuccessful needs exactly 1, for
      // example a device with GPS off always ends unsuccessful.
      if (!gpsIsOpen){
        securityWiFiResult.isWiFiEncrypted = 2;
      } else if (securityWiFiResult.bssid == null){
        securityWiFiResult.isWiFiEncrypted = 2;
        Log.e("securityWiFiResult bssid null");
      } else if (securityWiFiResult.bssid.equals("02:00:00:00:00:00")){
        securityWiFiResult.isWiFiEncrypted = 2;
        Log.e("is unknown wifi");
      }
      securityWiFiResult.isIPSecPort = false;
      boolean needTestCaptivePortal = true;

      // The cached result skips portal probing only when it is for the same BSSID and was marked
      // fake captive. Each run stores a result that keeps both flags true, so that BSSID stays
      // fake captive for as long as the stored result keeps its BSSID.
      String jsonString = PreferenceHelper.getInstance(context).getLastWiFiDetectionResult();
      if(!jsonString.equals("")) {
        SecurityWiFiResult previousCheckWiFiResult  = SecurityWiFiResult.convertDetectStringtoSecurityWiFiResult(jsonString);
        if (previousCheckWiFiResult.bssid != null && previousCheckWiFiResult.bssid.equals(securityWiFiResult.bssid)) {
          needTestCaptivePortal = !previousCheckWiFiResult.isFakeCaptive;
          if (!needTestCaptivePortal) {
            securityWiFiResult.isCaptive = true;
            securityWiFiResult.isFakeCaptive = true;
            Log.d(TAG, previousCheckWiFiResult.ssid + " is fake captive in cache, skip this check");
          }
        }
      }


      // Probes the connectivity-check URL and expects exactly 204 with redirects off. Any other
      // code marks the network captive and triggers the WebView fake-portal check. A 204 leads to
      // a second probe, where anything but 200 also means captive.
      if(needTestCaptivePortal) {
        Log.d(TAG, "Test https://connectivitycheck.gstatic.com 204");

        //Prevents from getting connection is not ready
        int timeoutSleep = 0;
        // Waits up to six 500 ms sleeps (about 3 s) for the network to come up; the loop then
        // proceeds even if it is still unavailable.
        while (!Utils.isNetAvailable(context) && timeoutSleep <= 5) {
          SystemClock.sleep(500);
          timeoutSleep++;
        }

        HttpURLConnection urlConnection = null;
        try {
          // Make sure we don't follow 302, since the URL connection is against connectivitycheck.gstatic.com/generate_204
          // We try to get 204 from the server, not from some other URL.
          urlConnection = (HttpURLConnection) new URL(context.getString(R.string.connectivity_check_url)).openConnection();
          // With redirects off, a portal's 302 is seen here as a non-204 code instead of being
          // followed to the portal page.
          urlConnection.setInstanceFollowRedirects(false);
          urlConnection.setConnectTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
          urlConnection.setReadTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
          urlConnection.setUseCaches(false);
          // HttpURLConnection throws IOException from getInputStream for 4xx and 5xx responses, so
          // those land in the catch below and count as captive.
          urlConnection.getInputStream();
          Log.i(TAG, "captive check, isWalledGardenConnection http response code: " + urlConnection.getResponseCode());
          if (urlConnection.getResponseCode() != 204) {
            securityWiFiResult.isCaptive = true;
            Log.d(TAG, "WiFiDetection is captive");
            // Blocks this thread for up to about 17 s while a WebView loads the probe URL on the
            // main thread.
            securityWiFiResult.isFakeCaptive = checkFakeCaptive(urlConnection, securityWiFiResult.bssid, securityWiFiResult.ssid);
            Log.d(TAG, "isFakeCaptive = " + securityWiFiResult.isFakeCaptive);

          } else {
            Log.d(TAG, "WiFiDetection test probe.consumervpn");
            HttpURLConnection urlConnectionAfterSpeedUP = (HttpURLConnection) new URL(context.getString(R.string.probe_url)).openConnection();
            urlConnectionAfterSpeedUP.setInstanceFollowRedirects(false);
            // The second probe uses shorter 3 s timeouts, and a timeout here also falls into the
            // IOException handler.
            urlConnectionAfterSpeedUP.setConnectTimeout(3000);
            urlConnectionAfterSpeedUP.setReadTimeout(3000);
            urlConnectionAfterSpeedUP.setUseCaches(false);
            urlConnectionAfterSpeedUP.getInputStream();
            Log.d(TAG, "captive test probe.consumervpn response code: " + String.valueOf(urlConnectionAfterSpeedUP.getResponseCode()));

            if (urlConnectionAfterSpeedUP.getResponseCode() == 200) {
              securityWiFiResult.isCaptive = false;
            } else {
              securityWiFiResult.isCaptive = true;
            }
            urlConnectionAfterSpeedUP.disconnect();
          }
          urlConnection.getInputStream().close();
        } catch (IOException e) {
          // An exception whose text mentions SSLHandshakeException is read as interception of TLS,
          // not a portal, so isCaptive is left as it was.
          if (e.toString().contains("SSLHandshakeException")) {
            securityWiFiResult.isSSLStrip = true;
          } else {
            securityWiFiResult.isCaptive = true;
          }
          Log.e(TAG, "captive check, probably not a portal: exception " + e);
        } finally {
          if (urlConnection != null) {
            urlConnection.disconnect();
          }
        }
      }

      // The authenticated POST runs only when no portal was found. Accepted codes are 201, 200 and
      // 403, and any other code marks the network captive. ServiceErrorException errno 1012 sets
      // SSL strip, any other errno marks captive, and only a socket timeout among other
      // IOExceptions marks captive.
      if (!securityWiFiResult.isCaptive) {
        Request.Builder request = new Request.Builder();

        request.url(ServiceConfig.HTTP_OMEGA_URL + "api_auth.access_token");
        SimpleDateFormat omegaRequestId = new SimpleDateFormat("yyyyMMdd_HHmmssss",
          Locale.US);
        String traceID = omegaRequestId.format(new Date());
        Log.d(TAG, "omega-request-id:" + traceID + "-" + GUIDGenerate.guidGenerate(context));
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        // The request id joins the formatted time with an id from GUIDGenerate; guidGenerate is
        // called separately for the log line above and for this header.
        request.addHeader("omega-request-id", traceID + "-" + GUIDGenerate.guidGenerate(context));
        Log.d(TAG, "The current wifi is not captive, start to test OMEGA_URL");
        Log.d(TAG, "The OMEGA_URL is: " + ServiceConfig.HTTP_OMEGA_URL + "api_auth.access_token");

        // Body is the JSON from genRequestString, sent with NetworkBaseJob.JSON as its media type.
        RequestBody body = RequestBody.create(genRequestString(), NetworkBaseJob.JSON);
        Request requestBuild = request.post(body).build();

        // try-with-resources closes the Response, and so its body, on every path.
        try(Response response = HttpJobExcuter.internalExecute(client, requestBuild, "SSL_PINNING_TEST")) {
          int responseCode = response.code();
          if(responseCode != HttpURLConnection.HTTP_CREATED
            && responseCode != HttpURLConnection.HTTP_OK
            && responseCode != HttpURLConnection.HTTP_FORBIDDEN) {
            securityWiFiResult.isCaptive = true;
              securityWiFiResult.isSSLStrip = false;
          }
          Log.d(TAG, "The OMEGA_URL test http status code is: " + responseCode);
        } catch (ServiceErrorException e) {
          if(e.errno() == 1012) {
            securityWiFiResult.isSSLStrip = true;
          } else {
            securityWiFiResult.isCaptive = true;
            securityWiFiResult.isSSLStrip = false;
          }
          Log.d(TAG, "The OMEGA_URL test incurs ServiceErrorException: " + e + " errno: " + e.errno());
        } catch (IOException e) {
          if (e instanceof SocketTimeoutException) {
              Log.d(TAG, "The OMEGA_URL test incurs ConnectTimeoutException: " + e);
              securityWiFiResult.isCaptive = true;
          }
        }
      }
      // Queues the connected network's details for posting; it runs only when the input was
      // non-null.
      postWiFiInformation(securityWiFiResult, context);
    }
    else{
      // A null input skips all probing, but the summary steps below still run and the result is
      // stored.
      securityWiFiResult.isSuccessful = false;
    }
    // Success requires exactly 1 with no SSL strip and no fake captive. A plain captive portal
    // alone does not fail the check, and 0, 2 and 3 all fail it.
    if (securityWiFiResult.isWiFiEncrypted != 1 || securityWiFiResult.isSSLStrip || securityWiFiResult.isFakeCaptive) {
      securityWiFiResult.isSuccessful = false;
    } else {
      securityWiFiResult.isSuccessful = true;
    }
    // Unlike isSuccessful, this flag ignores 2 (unknown). It is true only for 0, 3 or SSL strip,
    // so a GPS-off device is not flagged by it.
    if (securityWiFiResult.isWiFiEncrypted == SECURITY_NONE || securityWiFiResult.isWiFiEncrypted == SECURITY_EAP || securityWiFiResult.isSSLStrip){
      securityWiFiResult.isWiFiRiskWithoutUnknownWiFi = true;
    } else {
      securityWiFiResult.isWiFiRiskWithoutUnknownWiFi = false;
    }
    String jsonString = PreferenceHelper.getInstance(context).getLastWiFiDetectionResult();
    boolean sentOutEvent;
    // Events go out only on the first stored result or when the SSID differs from the stored one.
    // Re-checking the same SSID sends nothing, even if flags changed.
    if(jsonString.equals("")) {
      sentOutEvent = true;
    }
    else {
      SecurityWiFiResult previousCheckWiFiResult  = SecurityWiFiResult.convertDetectStringtoSecurityWiFiResult(
        jsonString);
      sentOutEvent = !previousCheckWiFiResult.ssid.equals(securityWiFiResult.ssid);
    }

    if (sentOutEvent) {
      // Counts 0 to 2 risks: one for any isWiFiEncrypted other than 1, and one for SSL strip. For
      // example, an open network with interception gives 2.
      int riskCount = 0;
      riskCount += securityWiFiResult.isWiFiEncrypted != 1 ? 1 : 0;
      riskCount += securityWiFiResult.isSSLStrip ? 1 : 0;
      if(securityWiFiResult.isSuccessful) {
        Bundle bundle = new Bundle();
        bundle.putString("ssid", securityWiFiResult.ssid);
        bundle.putString("bssid", securityWiFiResult.bssid);
        bundle.putString("isSecure", "1");
        bundle.putString("name", "WiFiCheckResult");
        bundle.putString("isSSLStrip", securityWiFiResult.isSSLStrip ? "1":"0");
        bundle.putString("isWeakWiFi", securityWiFiResult.isWiFiEncrypted == 3? "1":"0");
        bundle.putString("isFakeCaptive", securityWiFiResult.isFakeCaptive? "1":"0");
        bundle.putString("riskCount", String.format("%d", riskCount));
        EventHelper.getInstanse().sendEvent("EV_WiFi_Check", bundle);
      } else {
        Bundle bundle = new Bundle();
        bundle.putString("ssid", securityWiFiResult.ssid);
        bundle.putString("bssid", securityWiFiResult.bssid);
        // The later putString with the same key replaces this boolean in the Bundle, so the event
        // carries "1" or "0".
        bundle.putBoolean("isSSLStrip", securityWiFiResult.isSSLStrip);
        bundle.putString("isSecure", "0");
        bundle.putString("name", "WiFiCheckResult");
        bundle.putString("isSSLStrip", securityWiFiResult.isSSLStrip ? "1":"0");
        bundle.putString("isWeakWiFi", securityWiFiResult.isWiFiEncrypted == 3? "1":"0");
        bundle.putString("isFakeCaptive", securityWiFiResult.isFakeCaptive? "1":"0");
        bundle.putString("riskCount", String.format("%d", riskCount));
        EventHelper.getInstanse().sendEvent("EV_WiFi_Check", bundle);
      }
      // Sends a separate event naming the encryption problem. Code 3 gives "WeakPassword", and 0
      // or 2 give "NoPassword".
      if (securityWiFiResult.isWiFiEncrypted != 1) {
        Bundle bundle = new Bundle();
        bundle.putString("name",  "WiFiCheckResult");
        bundle.putString("ssid", securityWiFiResult.ssid);
        bundle.putString("bssid", securityWiFiResult.bssid);
        bundle.putString("isSecure", "0");
        bundle.putString("isSSLStrip", securityWiFiResult.isSSLStrip ? "1":"0");
        bundle.putString("isWeakWiFi", securityWiFiResult.isWiFiEncrypted == 3? "1":"0");
        bundle.putString("isFakeCaptive", securityWiFiResult.isFakeCaptive? "1":"0");
        if (securityWiFiResult.isWiFiEncrypted == 3) {
          bundle.putString("result", "WeakPassword");
        } else {
          bundle.putString("result", "NoPassword");
        }
        EventHelper.getInstanse().sendEvent("EV_WiFi_Check", bundle);
      }
      // A third event may follow for SSL strip, so one check can emit up to three EV_WiFi_Check
      // events.
      if (securityWiFiResult.isSSLStrip) {
        Bundle bundle = new Bundle();
        bundle.putString("name",  "WiFiCheckResult");
        bundle.putString("ssid", securityWiFiResult.ssid);
        bundle.putString("bssid", securityWiFiResult.bssid);
        bundle.putString("isSecure", "0");
        bundle.putString("isSSLStrip", securityWiFiResult.isSSLStrip ? "1":"0");
        bundle.putString("isWeakWiFi", securityWiFiResult.isWiFiEncrypted == 3? "1":"0");
        bundle.putString("isFakeCaptive", securityWiFiResult.isFakeCaptive? "1":"0");
        bundle.putString("result", "SSL_Pinning");
        EventHelper.getInstanse().sendEvent("EV_WiFi_Check", bundle);
      }
    }
    // Persisted last, so the reads earlier in this method always see the previous run's result.
    PreferenceHelper.getInstance(context).setLastWiFiDetectionResult(securityWiFiResult.toJSONObject().toString());

    return securityWiFiResult;
  }

  /**
   * Loads the probe URL in a hidden WebView with JavaScript on and waits for
   * FakeCaptiveDetectWebViewClient to set isResultReady. It returns false when no activity
   * instance is available or when an exception escapes the wait. The WebView uses the application
   * context, not the activity.
   */
  private boolean checkFakeCaptive(HttpURLConnection urlConnection, String bssid, String ssid) {
    FakeCaptiveDetectWebViewClient FakeCaptiveClient = new FakeCaptiveDetectWebViewClient();
    final WebView[] webViewHolder = new WebView[1];
    Activity temp = TMPWPMainActivity.getInstance();
    if (temp == null) {
      temp = DummyActivity.getInstance();
    }
    final Activity activity = temp;

    if (activity == null) {
      Log.d(TAG, "checkFakeCaptive can not give an activity, return false directly");
      return false;
    }

    try {
      Log.d(TAG, "WiFiDetection url = " + urlConnection.getURL().toString());

      // The callback only logs; the result is read by polling the client's fields below.
      FakeCaptiveClient.setCheckFakeCaptiveCallback(new FakeCaptiveDetectWebViewClient.OnCheckCompleteCallback() {
        @Override
        public void onComplete(boolean isFakeCaptive) {
          Log.d(TAG, "onComplete isFakeCaptive = " + isFakeCaptive);
        }
      });
      // The client gets the network identity before the load starts, since the load begins in the
      // posted runnable.
      FakeCaptiveClient.bssid = bssid;
      FakeCaptiveClient.ssid = ssid;
      Log.d(TAG, "checkFakeCaptive set handler");
      // A WebView lives on the main thread: it is created and loaded there, while the wait below
      // stays on this thread. Any exception here is logged and the wait still runs.
      Handler mHandler = new Handler(Looper.getMainLooper());
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          Log.d(TAG, "checkFakeCaptive handler triggered");
          // Fake captive portal needs to use WebView
          final WebView wv = new WebView(Global.get(AppKeys.KeyAppContext));
          // Stored in the holder so the background thread can later post a destroy for this same
          // WebView.
          webViewHolder[0] = wv;
          wv.getSettings().setJavaScriptEnabled(true);
          wv.setWebViewClient(FakeCaptiveClient);
          wv.loadUrl(urlConnection.getURL().toString());
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("Exception when checking fake captive" + e);
    }

    try {
      // On a background thread, polls once a second. The counter starts at 15 and is tested after
      // each sleep, so a timeout happens after 17 sleeps (about 17 s) and forces isFakeCaptive to
      // false.
      if (Looper.myLooper() != Looper.getMainLooper()) {
        Log.d(TAG, "checkFakeCaptive waiting in thread " + Looper.myLooper());
        int timeLimitSeconds = 15;
        while (!FakeCaptiveClient.isResultReady) {
          Log.d(TAG, "checkFakeCaptive result not ready, sleep");
          Thread.sleep(1000);
          if (timeLimitSeconds < 0) {
            Log.d(TAG, "checkFakeCaptive result timeout, skip");
            FakeCaptiveClient.isResultReady = true;
            FakeCaptiveClient.isFakeCaptive = false;
            break;
          }
          timeLimitSeconds--;
        }
        // The WebView is destroyed on the main thread after the wait. The null check covers a
        // runnable that has not run yet or that failed before creating it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            if (webViewHolder[0] != null) {
              webViewHolder[0].destroy();
            }
          }
        });
      } else {
        // On the main thread the posted runnable cannot run until this call returns, so the value
        // read below is the client's current one, not a result from this load.
        Log.d(TAG, "checkFakeCaptive waiting in ui thread, no need to sleep");
      }
      Log.d(TAG, "return isFakeCaptive = " + FakeCaptiveClient.isFakeCaptive);
      return FakeCaptiveClient.isFakeCaptive;
    } catch(Exception e) {
      e.printStackTrace();
      Log.e("Exception when waiting thread to check fake captive" + e);
    }

    return false;

  }

  /**
   * Builds the POST body as a JSON object with the app_key and app_secret values read from string
   * resources.
   */
  protected String genRequestString() {

    Map<String, String> postParams = new HashMap<>();
    postParams.put("app_key",  Global.get(AppKeys.KeyAppContext).getString(R.string.api_update_omega_app_key));
    postParams.put("app_secret", Global.get(AppKeys.KeyAppContext).getString(R.string.api_update_omega_app_secret));
    JSONObject object  = new JSONObject(postParams);
    return object.toString();
  }


  /**
   * Tests in a fixed order: WPA-PSK wins over EAP or 802.1X, and WEP is chosen only when neither
   * is allowed and wepKeys[0] is non-null.
   */
  static int getSecurity(WifiConfiguration config) {
    if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
      return SECURITY_PSK;
    }
    if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
      config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
      return SECURITY_EAP;
    }
    return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
  }

  /**
   * First adds the current network to the temporary list, then flushes. The flush runs when more
   * than a day (in either direction, through abs) has passed since the last recorded post time and
   * the stored list is a non-empty JSON object.
   */
  private static void postWiFiInformation (SecurityWiFiResult securityWiFiResult, final Context ctx) {
    setWiFiListReadytoPOST(securityWiFiResult, ctx);
    long lastPostWiFiInformationTime = SharedFileControl.getLastWiFiUpdateTime();
    Log.d(TAG, "lastPostWiFiInformationTime: " + lastPostWiFiInformationTime);

    if(Math.abs(System.currentTimeMillis() - lastPostWiFiInformationTime) > DateUtils.DAY_IN_MILLIS){
      Log.d(TAG, "lastPostWiFiInformationTime more than 1 day, send");
      if (!SharedFileControl.getWiFiTempSavePostList().equals("")) {
        Log.d(TAG, "WiFiTempSavePostList:" + SharedFileControl.getWiFiTempSavePostList());
        JSONObject _jsonObj;
        try {
          _jsonObj = new JSONObject(SharedFileControl.getWiFiTempSavePostList());
          if (_jsonObj.length() == 0) {
            Log.d(TAG, "WiFiTempSavePostList length 0, no need do anything");
            return;
          }
          // The time is recorded before the job starts, so a failed job is not retried until
          // another day has passed.
          SharedFileControl.setLastWiFiUpdateTime(System.currentTimeMillis());
          NetworkJobManager.getInstance(ctx).startPostWiFiInformation(false);
        } catch (JSONException e) {
          // Stored text that is not valid JSON is cleared, so the next run starts the list from
          // scratch.
          SharedFileControl.setWiFiTempSavePostList("");
        }
      }
    }
    else {
      Log.d(TAG, "lastPostWiFiInformationTime less 1 hour, not send");
    }
  }

  /**
   * Needs coarse location permission for scan results; without it nothing is queued. Only scan
   * entries whose BSSID equals the checked BSSID exactly are kept, which for the "Mobile" result
   * is none.
   */
  private static void setWiFiListReadytoPOST(SecurityWiFiResult securityWiFiResult, Context context) {
    final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if ( ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
      List<ScanResult> networkList = wifiManager.getScanResults();
      if (networkList != null) {
        android.util.Log.d(TAG, "networkList size:" + networkList.size());
        for (ScanResult network : networkList) {
          String capability = network.capabilities;
          // Skips the placeholder BSSID and hidden networks with an empty SSID before the
          // connected-network test.
          if (network.BSSID.equals("02:00:00:00:00:00")) {
            android.util.Log.d(TAG, " unknown ssid, not post");
            continue;
          }
          if (network.SSID.equals("")) {
            android.util.Log.d(TAG, "ssid empty, not post");
            continue;
          }
          if (!network.BSSID.equals(securityWiFiResult.bssid)) {
            android.util.Log.d(TAG, "not connected Wi-Fi, not post");
            continue;
          }
          try {
            JSONObject jsonObject = new JSONObject();
            // The first matching substring decides the auth type. For example,
            // "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives WPA because "WPA-" is tested first, and
            // "[WPA2-PSK-CCMP][RSN-SAE-CCMP]" gives WPA2 before the WPA3 tests run.
            if (capability.toUpperCase().contains("WEP")) {
              jsonObject.put("IsPassword", "Y");
              jsonObject.put("AuthType", "WEP");
            }else if(capability.toUpperCase().contains("WPA-")){
              jsonObject.put("IsPassword", "Y");
              jsonObject.put("AuthType", "WPA");
            }else if(capability.toUpperCase().contains("WPA2")){
              jsonObject.put("IsPassword", "Y");
              jsonObject.put("AuthType", "WPA2");
            }else if(capability.toUpperCase().contains("WPA3") ||
                capability.toUpperCase().contains("RSN-SAE-CCMP") ||
                capability.toUpperCase().contains("SAE") ||
                capability.toUpperCase().contains("MFPR"))
            {
              jsonObject.put("IsPassword", "Y");
              jsonObject.put("AuthType", "WPA3");
            }else if(capability.toUpperCase().contains("EAP")){
              jsonObject.put("IsPassword", "Y");
              jsonObject.put("AuthType", "EAP");
            }  else {
              // No recognized marker means open, and AuthType is left out, so it is passed on as
              // an empty string.
              android.util.Log.d(TAG, "Wifi NO PWD");
              jsonObject.put("IsPassword", "N");
            }

            // IsSSLbump copies this check's SSL strip flag when the scan BSSID matches, ignoring
            // case.
            if (securityWiFiResult.bssid != null) {
              if (network.BSSID.toLowerCase().equals(securityWiFiResult.bssid.toLowerCase())) {
                if (securityWiFiResult.isSSLStrip) {
                  jsonObject.put("IsSSLbump", "Y");
                } else {
                  jsonObject.put("IsSSLbump", "N");
                }
              }
            }
            else if (!jsonObject.has("IsSSLbump")) {
              if (network.BSSID != null) {
                android.util.Log.d(TAG, " securityWiFiResult bssid is null, skip bump checking");
              } else {
                android.util.Log.d(TAG, " network.BSSID is null, use securityWiFiResult result");
                if (securityWiFiResult.isSSLStrip) {
                  jsonObject.put("IsSSLbump", "Y");
                } else {
                  jsonObject.put("IsSSLbump", "N");
                }
              }
            }
            else {
              android.util.Log.d(TAG, " securityWiFiResult bssid is null and IsSSLbump already exist, skip bump checking");
            }
            // Missing keys become empty strings, which checkWiFiNeedPosted treats as nothing to
            // compare.
            String isPassword = "";
            String authType = "";
            String isSSLbump = "";
            if(jsonObject.has("IsPassword")) {
              isPassword = jsonObject.getString("IsPassword");
            }
            if (jsonObject.has("AuthType")) {
              authType = jsonObject.getString("AuthType");
            }
            if (jsonObject.has("IsSSLbump")) {
              isSSLbump = jsonObject.getString("IsSSLbump");
            }
            // JSON errors for this entry are swallowed and the loop moves on to the next scan
            // result.
            checkWiFiNeedPosted(network.SSID, network.BSSID, isPassword, isSSLbump, authType);
          } catch (JSONException je) {
          }
        }
      }
      else {
        android.util.Log.d(TAG, "networkList is null");
      }
    }
  }

  /**
   * Decides from the posted list, keyed by BSSID, whether to queue a network. A new BSSID or an
   * empty list queues it. A known BSSID is queued again only when a non-empty argument differs
   * from a stored field of the same name. Unreadable posted-list JSON means no queuing. Queuing
   * writes the details into the temporary list under the BSSID and returns true.
   */
  private static Boolean checkWiFiNeedPosted(String SSID, String BSSID, String IsPassword, String IsSSLbump, String AuthType){
    Boolean needSave = true;
    if (!SharedFileControl.getWiFiPostedList().equals("")) {
      try {
        JSONObject jsonObject = new JSONObject(SharedFileControl.getWiFiPostedList());
        if (jsonObject.has(BSSID)) {
          needSave = false;
          JSONObject jsonSubObject = jsonObject.getJSONObject(BSSID);
          // Stored fields that are absent never trigger a re-save. For example, a stored entry
          // without AuthType followed by a new "WPA2" stays unqueued unless another field changed.
          if (!IsPassword.equals("")) {
            if (jsonSubObject.has("IsPassword")) {
              if (!jsonSubObject.getString("IsPassword").equals(IsPassword)) {
                Log.e("This WiFi IsPassword change:" + BSSID);
                needSave = true;
              }
            }
          }
          if (!IsSSLbump.equals("")) {
            if (jsonSubObject.has("IsSSLbump")) {
              if (!jsonSubObject.getString("IsSSLbump").equals(IsSSLbump)) {
                Log.e("This WiFi IsSSLbump change:" + BSSID);
                needSave = true;
              }
            }
          }
          if (!AuthType.equals("")) {
            if (jsonSubObject.has("AuthType")) {
              if (!jsonSubObject.getString("AuthType").equals(AuthType)) {
                Log.e("This WiFi AuthType change:" + BSSID);
                needSave = true;
              }
            }
          }
        } else {
          needSave = true;
          Log.e("This WiFi temp list not have:" + BSSID);
        }
      } catch (JSONException e) {
        needSave = false;
      }
    }
    if (needSave){
      Log.e("This WiFi need post, save to temp:" + BSSID);
    } else {
      Log.e("This WiFi no need post:" + BSSID);
      return false;
    }

    // Builds the entry: SSID, the three flags and a meta object. The meta holds the uppercased
    // locale as region and, if available, the last network-provider location.
    try {
      Context context = Global.get(AppKeys.KeyAppContext);
      JSONObject finalObject = new JSONObject();
      JSONObject objectLocation = new JSONObject();
      //get location
      try {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Uses only the last cached fix, so location may be missing or old. A SecurityException
        // from denied permission just leaves it out.
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
          objectLocation.put("latitude", location.getLatitude());
          objectLocation.put("longitude", location.getLongitude());
          finalObject.put("location", objectLocation);
        }
      }
      catch (SecurityException se){
        //User may deny location, skip here
      }
      //get region code
      finalObject.put("region", context.getResources().getConfiguration().locale.toString().toUpperCase());
      JSONObject jsonObjectDetail = new JSONObject();
      jsonObjectDetail.put("ssid", SSID);
      jsonObjectDetail.put("IsPassword", IsPassword);
      jsonObjectDetail.put("IsSSLbump",  IsSSLbump);
      jsonObjectDetail.put("AuthType",  AuthType);
      jsonObjectDetail.put("meta", finalObject);
      Log.d(TAG, "WiFiTempObjectDetail" + jsonObjectDetail);
      JSONObject jsonObject = new JSONObject();
      // Adds to any existing temporary list. The same BSSID replaces its earlier entry, so the
      // list holds one entry per BSSID until the post job uses it.
      if (!SharedFileControl.getWiFiTempSavePostList().equals("")) {
        jsonObject = new JSONObject(SharedFileControl.getWiFiTempSavePostList());
      }
      jsonObject.put(BSSID,  jsonObjectDetail);
      SharedFileControl.setWiFiTempSavePostList(jsonObject.toString());
      return  true;
    } catch (JSONException e) {
    }
    // Reached only when building or storing the JSON failed.
    return false;
  }


  /**
   * Returns a fixed, fully safe cellular result without probing. It still calls
   * postWiFiInformation, where no scan entry can match the "Mobile" BSSID, so only the daily flush
   * can have an effect. It does not update the stored last result.
   */
  public SecurityWiFiResult MobileDetection(SSIDManager.WiFiInfoObject wiFiInfoObject){
    Context context = Global.get(AppKeys.KeyAppContext);
    SecurityWiFiResult securityWiFiResult = new SecurityWiFiResult();
    securityWiFiResult.bssid = "Mobile";
    securityWiFiResult.ssid = "Cellular Connection";
    securityWiFiResult.isCaptive = false;
    securityWiFiResult.isFakeCaptive = false;
    securityWiFiResult.isSuccessful = true;
    securityWiFiResult.isIPSecPort = false;
    securityWiFiResult.isSSLStrip = false;
    securityWiFiResult.isWiFiEncrypted = 1;
    securityWiFiResult.isWiFiRiskWithoutUnknownWiFi = false;
    securityWiFiResult.checkTime = System.currentTimeMillis();
    postWiFiInformation(securityWiFiResult, context);
    return securityWiFiResult;
  }

  public interface DetectionInterface {
    /**
     * Called on the main thread from onPostExecute; the output is never null.
     */
    void processFinish(SecurityWiFiResult output);
  }

  /**
   * One network check. isWiFiEncrypted: 0 open, 1 protected, 2 unknown, 3 EAP/weak. Stored as
   * JSON in PreferenceHelper (toJSONObject / convertDetectStringtoSecurityWiFiResult).
   */
  public static class SecurityWiFiResult {
    public String ssid = "";
    public String bssid = "";
    public boolean isSuccessful = false;
    public boolean isCaptive = false;
    public boolean isFakeCaptive = false;
    public boolean isSSLStrip = false;
    public boolean isIPSecPort = false;
    public boolean isWiFiRiskWithoutUnknownWiFi = false;
    /**
     * Holds 0 to 3 as described above; it defaults to 0, open.
     */
    public int isWiFiEncrypted = 0;
    /**
     * Raw auth type from WiFiHelper as it was read, kept next to the derived isWiFiEncrypted.
     */
    public int WiFiAuthType = 0;
    public long checkTime = 0;

    /**
     * Writes every field under its own name, which is the format
     * convertDetectStringtoSecurityWiFiResult reads back.
     */
    public JSONObject toJSONObject() {
      JSONObject json = new JSONObject();
      try {
        json.put("ssid", ssid);
        json.put("bssid", bssid);
        json.put("isSuccessful", isSuccessful);
        json.put("isCaptive", isCaptive);
        json.put("isFakeCaptive", isFakeCaptive);
        json.put("isSSLStrip", isSSLStrip);
        json.put("isIPSecPort", isIPSecPort);
        json.put("isWiFiRiskWithoutUnknownWiFi", isWiFiRiskWithoutUnknownWiFi);
        json.put("isWiFiEncrypted", isWiFiEncrypted);
        json.put("WiFiAuthType", WiFiAuthType);
        json.put("checkTime", checkTime);
      } catch (JSONException e) {
        Log.e(TAG, "toJSONObject " + e);
      }
      return json;
    }

    /**
     * Text that is empty or no JSON gives a result with the defaults.
     */
    public static SecurityWiFiResult convertDetectStringtoSecurityWiFiResult(String jsonString) {
      // Starts from defaults, so fields read before a parse failure keep their values and the rest
      // keep theirs.
      SecurityWiFiResult result = new SecurityWiFiResult();
      try {
        JSONObject json = new JSONObject(jsonString);
        // opt getters fill missing keys with "", false or 0 instead of throwing.
        result.ssid = json.optString("ssid");
        result.bssid = json.optString("bssid");
        result.isSuccessful = json.optBoolean("isSuccessful");
        result.isCaptive = json.optBoolean("isCaptive");
        result.isFakeCaptive = json.optBoolean("isFakeCaptive");
        result.isSSLStrip = json.optBoolean("isSSLStrip");
        result.isIPSecPort = json.optBoolean("isIPSecPort");
        result.isWiFiRiskWithoutUnknownWiFi = json.optBoolean("isWiFiRiskWithoutUnknownWiFi");
        result.isWiFiEncrypted = json.optInt("isWiFiEncrypted");
        result.WiFiAuthType = json.optInt("WiFiAuthType");
        result.checkTime = json.optLong("checkTime");
      } catch (JSONException | NullPointerException e) {
        Log.e(TAG, "no stored detection result: " + e);
      }
      return result;
    }

    @Override
    public String toString() {
      // Same text that is stored in PreferenceHelper.
      return toJSONObject().toString();
    }
  }

  /**
   * One row of the issue list: message and VPN-on message string ids (-1 = none) and icon
   * (0 check, 1 exclamation, 2 unknown, 3 risk).
   */
  public static class WiFiIssueReportData implements Parcelable {
    private final int message;
    private final int vpnOnMessage;
    private final int icon;

    public WiFiIssueReportData(int message, int vpnOnMessage, int icon) {
      this.message = message;
      this.vpnOnMessage = vpnOnMessage;
      this.icon = icon;
    }

    public int getMessage() {
      return message;
    }

    public int getVpnOnMessage() {
      return vpnOnMessage;
    }

    public int getIcon() {
      return icon;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Writes message, vpnOnMessage and icon in this order, which createFromParcel must read back
      // in the same order.
      dest.writeInt(message);
      dest.writeInt(vpnOnMessage);
      dest.writeInt(icon);
    }

    public static final Parcelable.Creator<WiFiIssueReportData> CREATOR = new Parcelable.Creator<WiFiIssueReportData>() {
      @Override
      public WiFiIssueReportData createFromParcel(Parcel in) {
        // Java evaluates the arguments left to right, so the three reads fill message,
        // vpnOnMessage and icon in the order they were written.
        return new WiFiIssueReportData(in.readInt(), in.readInt(), in.readInt());
      }

      @Override
      public WiFiIssueReportData[] newArray(int size) {
        return new WiFiIssueReportData[size];
      }
    };
  }
}
