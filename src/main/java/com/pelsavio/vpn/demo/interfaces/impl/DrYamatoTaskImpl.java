/*
 * Obtains VPN certificate material for a gateway through a chain of Volley requests, then fetches
 * a profile template on a worker thread. In MU mode the chain is token, then certificate key, then
 * certificate files; in device mode it starts at the certificate key, using a token already held
 * in the profile. Each step starts the next one from its success listener. Any failure reports a
 * RESULT_CODE through sendBackResult and ends the chain. downloadCerts must run first, because it
 * sets the context, handler, gateway and error handler that every later callback reads.
 */
package com.pelsavio.vpn.demo.interfaces.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.demo.interfaces.DrYamatoTask;
import com.pelsavio.vpn.dryamato.data.RequestCertKeyParams;
import com.pelsavio.vpn.dryamato.data.RequestTokenParams;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;
import com.pelsavio.vpn.dryamato.helper.DeviceEmailFetcher;
import com.pelsavio.vpn.dryamato.helper.VpnErrorHandler;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The implementation of DrYamatoTask Interface.
 *
 * <p>It can handle the certificate downloading flow:
 * DEVICE and MU modes all need to download cert, but DEVICE mode
 * use the token got from activation flow, and MU mode need another API
 * to fetch the token back.
 */
public class DrYamatoTaskImpl implements DrYamatoTask {

  private static final String TAG = "DyYamatoTask";
  /**
   * Set only from the token response in MU mode and attached as msg.obj to every result message.
   * Being static, it keeps the value from an earlier run, so in device mode it holds whatever an
   * earlier MU run stored, or null.
   */
  public static String deviceToken;
  /**
   * Certificate password taken from CertificateCode. It is static, so it outlives one download,
   * and any non-null value makes doDownloadCertificate rewrite the p12 file.
   */
  public static String p12Pwd;
  /**
   * Set by downloadCerts and read later by the Volley callbacks. It must be assigned before any
   * request is queued.
   */
  private Context ctx;
  /**
   * Receives every result message. When it is null, failures still reach vpnErrorHandler but no
   * message is posted.
   */
  private Handler mainHandler;
  /**
   * The returned message to activity.
   *
   * <p>Success or error
   */
  public static enum RESULT_CODE {
      /**
       * Download Ok
       */
      OK,
      /**
       * Download Certificate Fail
       */
      CERT_FAIL,
      /**
       * Download Certificate Key Fail
       */
      KEY_FAIL,
      /**
       * Download Token Fail
       */
      TOKEN_FAIL,
      /**
       * Download Server API Ok
       */
      SERVER_API_OK,
      /**
       * Download Server API Fail
       */
      SERVER_API_FAIL,
      /**
       * Get Profile Template Fail
       */
      PROFILE_TEMPLATE_FAIL,
  }
  /**
   * Assigned in downloadCerts. sendBackResult uses it for each failure code.
   */
  private VpnErrorHandler vpnErrorHandler;

  /**
   * Copied from the profile in downloadCerts. Each request derives its domain from it, and saved
   * files are keyed by it or by getCurrentUseKey(gateWay).
   */
  private String gateWay;

  /**
   * Pairs a product type number with the fixed signature string sent in the MU token request.
   */
  static class ProductHandler {
      public int productType;
      public String signature;
  }

  /**
   * Keyed by product type 1 to 10; each entry's productType equals its key. Only types present
   * here can use MU mode.
   */
  private static HashMap<Integer, ProductHandler> productMappingList = new HashMap<>();

  static {
      // Fills all ten entries once, when the class loads.
      ProductHandler drtype1and6 = new ProductHandler();
      drtype1and6.productType = 1;
      drtype1and6.signature = "31006a41706f4c4d72684f45633d003100756241457237452b4c7230546a4e756e416f4a6a483363562f6746436a5774784e7841743668664c3937553d";
      productMappingList.put(1, drtype1and6);
      ProductHandler drtype2and8 = new ProductHandler();
      drtype2and8.productType = 2;
      drtype2and8.signature = "31006a4a4b3438672f385764493d0032006f32527a696d6c4f58334b54505566377478786d3444493041756a6c466f4f2f706347587a746a466238493d";
      productMappingList.put(2, drtype2and8);
      ProductHandler drtype12 = new ProductHandler();
      drtype12.productType = 3;
      drtype12.signature = "310059747478616f454200330071756a4c4369504c394a7671574b4b4a312b6852632f494673354d666152734e785243585858494b7852413d";
      productMappingList.put(3, drtype12);
      ProductHandler drtype13 = new ProductHandler();
      drtype13.productType = 4;
      drtype13.signature = "31005930446f7a3768620034006554437175557a754e343132352f634548433061507a4d56484f6d6f797950705a4647626e4b4d454161633d";
      productMappingList.put(4, drtype13);
      ProductHandler drtype20 = new ProductHandler();
      drtype20.productType = 5;
      drtype20.signature = "3100366f4b6d6e42754a0035003874736145394b53626d5a33336f79414a6453573053526c4874695841734b53367a73766c496b335971593d";
      productMappingList.put(5, drtype20);
      ProductHandler drtype21 = new ProductHandler();
      drtype21.productType = 6;
      drtype21.signature = "31004152757269337772003600526a473248327968765433304b596541752f6d755939504f782b6e5359454d4a3747655a51694a2b4662553d";
      productMappingList.put(6, drtype21);
      ProductHandler drtype22 = new ProductHandler();
      drtype22.productType = 7;
      drtype22.signature = "310063374478707064430037006155455a59767435702b337864684249793270523949384d4939583333316d396c6d6f46575542556453673d";
      productMappingList.put(7, drtype22);
      ProductHandler drtype23 = new ProductHandler();
      drtype23.productType = 8;
      drtype23.signature = "3100306f706d7a796d7900380078475043444635504b61304a6c314c7764673264593631634a4248374b57626c57584f6364536636574f4d3d";
      productMappingList.put(8, drtype23);
      ProductHandler drtype30 = new ProductHandler();
      drtype30.productType = 9;
      drtype30.signature = "310074684e4b794f72310039007a662f6a4e304b4276786d4e6a335771544c394b374e496f7a353862515735656f6a48725178777a6d6b343d";
      productMappingList.put(9, drtype30);
      ProductHandler drtype30smb = new ProductHandler();
      drtype30smb.productType = 10;
      drtype30smb.signature = "3100474b536c676e66490031300052685a524c5a6368654749546b676d74624d4b774c774c7267646c39584e4b616c414b725866514a76444d3d";
      productMappingList.put(10, drtype30smb);
  }


  /**
   * Created on the first downloadCerts call and reused by later calls.
   */
  static RequestQueue mQueue;

  /**
   * Stores the context, handler and gateway for the callbacks and picks the entry point of the
   * chain. MU mode starts with the token request; device mode starts with the certificate key
   * request.
   */
  @Override
  public void downloadCerts(Context context, Handler mainHandler,
                              final YamatoVPNProfile profile) {
    Log.d(TAG, "downloadCerts");
    try {
      gateWay = profile.getGateway();
      Log.d(TAG, "download cert gateway:" + gateWay);
      this.ctx = context;
      this.mainHandler = mainHandler;
      // The queue is static, so the context of the first call builds it and every later instance
      // shares it.
      if (mQueue == null) {
        mQueue = Volley.newRequestQueue(context);
      }
      vpnErrorHandler = VpnErrorHandler.getInstance(context);
      if (profile.isMuMode) { // MU mode
        Log.w(TAG, "MU MODE, need to download token");
        String email = "";
        // An account on the profile wins. Otherwise the email comes from the device.
        if (profile.account == null) {
          email = DeviceEmailFetcher.getEmail(context);
        } else {
          email = profile.account;
        }

        RequestTokenParams params = new RequestTokenParams();
        // The token request body recomputes deviceId in getParams, so this field is not what gets
        // sent.
        params.deviceId = getDeviceID(ctx);
        params.productType = String.valueOf(profile.productType);
        params.accountId = email;
        params.timezone = "utc";

        // A productType missing from the map makes get return null. The dereference then throws,
        // and the catch below reports it as TOKEN_FAIL.
        params.signature = productMappingList.get(profile.productType).signature;
        // Unix time in seconds
        long timestamp = System.currentTimeMillis() / 1000;
        params.timestamp = String.valueOf(timestamp);

        Log.d(TAG, "..........TYPE:" + String.valueOf(profile.productType));
        doDownloadToken(params, profile);
      } else { // device mode
        Log.w(TAG, "Device MODE, use token to download certificate");
        // The device-mode token comes from the profile. accountId is set here, but the certificate
        // key request body never sends it.
        RequestCertKeyParams params1 = new RequestCertKeyParams();
        params1.token = profile.token;
        params1.accountId = getDeviceID(ctx);
        params1.osType = "4";
        params1.productType = String.valueOf(profile.productType);
        doDownloadCertKey(params1, profile);
      }

    } catch (Exception e) {
      e.printStackTrace();
      sendBackResult(profile.isMuMode ? RESULT_CODE.TOKEN_FAIL : RESULT_CODE.KEY_FAIL);
    }
  }

  /**
   * Download Profile Template.
   *
   * @param profile the profile whose device id is sent with the request
   */
  @Override
  public void downloadProfileTemplate(final Context context,
                                      final DownloadProfileTemplateCb cb,
                                      final YamatoVPNProfile profile) {

    // Runs the request on a new thread, so cb.getResult is called on that worker thread, not on
    // the caller's thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        boolean isSuccess = false;
        try {
          // The password and gateway come from preferences, which doDownloadCertKey filled, rather
          // than from this instance's fields. That lets this method work without a prior
          // downloadCerts on the same instance.
          String certPwd = PreferenceUtils.getCertPwd(context);
          String gateWay = PreferenceUtils.getCurrentVPNGateway(context);
          String p12FileName = YamatoCertManager.getShareFileName(context, YamatoCertManager.CERT_TYPE.P12_FILE);
          // A null deviceId falls back to ANDROID_ID, as for the other requests.
          String deivceId = profile.deviceId == null ? getDeviceID(context) : profile.deviceId;

          // The device id is URL-encoded into the query string, for example
          // "/2.0/profile?deviceId=abc".
          String url = YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/2.0/profile?"
              + "deviceId=" + URLEncoder.encode(deivceId);

          // Sends the stored p12 file name and its password with the GET.
          YamatoBaseSSLRequest req = new YamatoBaseSSLRequest();
          String downProfile = req.doGetRequest(url,
                                                null, p12FileName, certPwd);

          // Only a non-null body is saved and counts as success. An exception leaves isSuccess
          // false.
          if (downProfile != null) {
            // save profile data
            YamatoCertManager.saveYamatoFile(context,
                downProfile, YamatoCertManager.TEMPLATE_TYPE.PROFILE_TEMPLATE);
            isSuccess = true;
          } else {
            isSuccess = false;
          }
        } catch (Exception e) {
          try {
            e.printStackTrace();
          } catch (Exception e2) {
            e2.printStackTrace();
          }
        }
        // The result goes to the callback only if one was given. A null cb gets nothing.
        if (cb != null) {
          cb.getResult(isSuccess);
        }
      }
    }).start();
  }

  /**
   * Get the unique device id, use it as the user device
   * identify for the back-end server.
   *
   * @param context refers to Context
   * @return the string of the device id
   */
  public static String getDeviceID(Context context) {
    // ANDROID_ID from secure settings is the identifier sent to the server as deviceId.
    String android_id = Settings.Secure.getString(context.getContentResolver(),
    Settings.Secure.ANDROID_ID);
    Log.d(TAG, "deviceId:" + android_id);
    return android_id;
  }

  /**
   * Fetches the MU-mode token. A non-null response with a readable token continues to
   * doDownloadCertKey. A network, HTTP or parse error reports TOKEN_FAIL and ends the chain.
   */
  private void doDownloadToken(final RequestTokenParams reqTokenParams,
                                final YamatoVPNProfile profile) {
    Log.d(TAG, "CERT TOKEN URL: "
      + YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/token");
    // Form-encoded POST to /1.0/token. Volley delivers both listeners on the main thread.
    StringRequest request = new StringRequest(Request.Method.POST,
      YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/token",
       new Response.Listener<String>() {

      @Override
      public void onResponse(String response) {
        Log.d(TAG, "doDownloadToken response received");
        String token = null;
        if (response != null) {
          try {
            // Expects {"Response":{"Token":...}}. A missing object or key throws JSONException and
            // reports TOKEN_FAIL.
            JSONObject json = new JSONObject(response)
                              .getJSONObject("Response");
            token = json.getString("Token");
          } catch (JSONException e) {
            e.printStackTrace();
            sendBackResult(RESULT_CODE.TOKEN_FAIL);
            return;
          }
          Log.d(TAG, "Token received: " + (token != null));
          // Kept statically, so sendBackResult can attach the token to each later message.
          deviceToken = token;

          // Only the token and product type are carried forward. The certificate key request adds
          // deviceId itself in getParams.
          RequestCertKeyParams params = new RequestCertKeyParams();
          params.token = token;
          params.productType = reqTokenParams.productType;
          doDownloadCertKey(params, profile);
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        // Logs the raw error body when the server sent one. Logging errors are swallowed, so
        // TOKEN_FAIL is always sent.
        try {
          Log.e(TAG, "doDownloadToken response:" + error.getMessage() + ", " + error.toString());
          if (error.networkResponse != null) {
            String data = new String(error.networkResponse.data);
            Log.d(TAG, "doDownloadToken detail error message :" + data);
          } else {
            Log.e(TAG, "networkResponse is null");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Error handler for API error
        sendBackResult(RESULT_CODE.TOKEN_FAIL);
      }
    }) {

      // Volley calls this to build the form body. The device id is looked up again here instead of
      // taken from reqTokenParams.
      @Override
      protected Map<String, String> getParams()  {
        Log.e(TAG, "getParams  deviceId:" + getDeviceID(ctx));
        Map<String, String> params = new HashMap<>();
        try {
            params.put("deviceId", getDeviceID(ctx));
            params.put("productType", reqTokenParams.productType);
            params.put("accountId", reqTokenParams.accountId);
            params.put("timezone", reqTokenParams.timezone);
            params.put("timestamp", reqTokenParams.timestamp);
            params.put("signature", reqTokenParams.signature);
          } catch (Exception e) {
            e.printStackTrace();
          }
        // Logs the body with the signature masked.
        debugParams(params);

        return params;
      }

      // Declares the body as form-urlencoded, to match the params map.
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            return headers;
        }
    };

    // Queues the request; the listeners above continue the chain.
    mQueue.add(request);
  }

  /**
   * POSTs to /1.0/certificate and expects
   * {"Response":{"CertificateKey":...,"CertificateCode":...}}. It stores the code as the p12
   * password, saves it with the gateway, then fetches the certificate files named by the key. Any
   * request error reports KEY_FAIL.
   */
  private void doDownloadCertKey(final RequestCertKeyParams reqCertParams,
                                   final YamatoVPNProfile profile) {
    Log.d(TAG, "doDownloadCertKey URL: "
      + YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/certificate");
    StringRequest request = new StringRequest(Request.Method.POST,
            YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/certificate",
      new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {
          Log.d(TAG, "doDownloadKey response received");
          String certKey = null;
          if (response != null) {
            try {
              JSONObject json = new JSONObject(response)
                                .getJSONObject("Response");
              // getString throws JSONException for a missing key, so a response without either
              // field reports KEY_FAIL.
              certKey = json.getString("CertificateKey");
              p12Pwd = json.getString("CertificateCode");

              // Written only when absent, under the gateway itself as key. For gateway "gw1" and
              // code "pw" the content is "gw1:pw".
              if (!YamatoCertManager.isCertFileExist(ctx, gateWay,
                  YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL)) {
                YamatoCertManager.saveFile(ctx, ctx.getPackageName(),
                          gateWay + ":" + p12Pwd,
                          YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL,
                          gateWay);
              }

              // Persisting the password and the gateway is what lets downloadProfileTemplate read
              // them later from preferences.
              if (p12Pwd != null) {
                PreferenceUtils.setCertPwd(ctx, p12Pwd);
              }

              if (gateWay != null) {
                PreferenceUtils.setCurrentVPNGateway(ctx, gateWay);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              sendBackResult(RESULT_CODE.KEY_FAIL);
              return;
            }
          }
          Log.d(TAG, "certKey received: " + (certKey != null));

          doDownloadCertificate(certKey, profile);
        }
      }, new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
          // Logs the status code only when there is an HTTP response.
          if (error != null && error.networkResponse != null) {
            Log.e(TAG, "doDownloadCertKey ERROR:"
                + error.getMessage() + " err: "
                + error.networkResponse.statusCode);
          }
          // The error body is decoded as UTF-8 for logging. Failures here are caught so that
          // KEY_FAIL is still sent.
          try {
            if (error.networkResponse != null) {
              String errorMessage = new String(error.networkResponse.data,
                  "UTF-8");
              Log.e(TAG, "doDownloadCertKey ERROR MSG:"
                  + errorMessage);
              Log.d(TAG, "doDownloadCertKey detail error message :"
                  + new String(error.networkResponse.data));
            } else {
              Log.e(TAG, "networkResponse is null");
            }
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          } catch (Exception e) {
            e.printStackTrace();
          }

          error.printStackTrace();
          sendBackResult(RESULT_CODE.KEY_FAIL);
        }
    }) {

        // Sends the token, device id, osType "4" and product type as the form body.
        @Override
        protected Map<String, String> getParams()  {
          Log.e(TAG, "getParams token");
          Map<String, String> params = new HashMap<>();
          try {
            params.put("token", reqCertParams.token);
            params.put("deviceId", getDeviceID(ctx));
            params.put("osType", "4");
            params.put("productType", reqCertParams.productType);
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "doDownloadCertKey ERROR MSG:" + e.toString());
          }
          debugParams(params);
          return params;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
              HashMap<String, String> headers = new HashMap<String, String>();
              headers.put("Content-Type", "application/x-www-form-urlencoded");
              return headers;
          }

    };

    mQueue.add(request);
  }

  /**
   * Fetches /certs/<certKey>.json and saves four files under getCurrentUseKey(gateWay). The CA, key
   * and client certificate files are written only if absent; the p12 file is replaced whenever a
   * password was issued, to stay in step with it.
   */
  private void doDownloadCertificate(String certKey, final YamatoVPNProfile profile) {
    // The key is never logged, only whether it is present.
    Log.d(TAG, "doDownloadCertificate [certKey:" + (certKey != null ? "***" : null) + "]");
    Log.d(TAG, "cert URI:"
      + YamatoCertManager.getCurrentUseVpnDomain(gateWay)  + "/certs/");
    // GET on the key-named JSON. For certKey "k1" the URL is "<domain>/certs/k1.json".
    StringRequest request = new StringRequest(Request.Method.GET,
      YamatoCertManager.getCurrentUseVpnDomain(gateWay)
      + "/certs/" + certKey
      + ".json",
      new Response.Listener<String>() {

      @Override
      public void onResponse(String response) {
        Log.d(TAG, "doDownloadCertificate response received");
        String p12 = null;
        if (response != null) {
          try {
            // Unlike the earlier responses, the fields sit at the top level: CACert, ClientKey,
            // ClientCert and p12. Any missing one throws JSONException and reports CERT_FAIL.
            JSONObject json = new JSONObject(response);
            // CA certificate
            String caCert = json.getString("CACert");
            // Keeps an existing CA file. Only a first download writes it.
            if (!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.getCurrentUseKey(gateWay),
                YamatoCertManager.CERT_TYPE.CA_CERT)) {
              YamatoCertManager.saveFile(ctx, YamatoCertManager.getCurrentUseKey(gateWay), caCert,
                  YamatoCertManager.CERT_TYPE.CA_CERT, gateWay);
            }
            // client key
            String clientKey = json.getString("ClientKey");
            // An existing client key is kept, as with the CA file.
            if (!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.getCurrentUseKey(gateWay),
                YamatoCertManager.CERT_TYPE.CLIENT_KEY)) {
              YamatoCertManager.saveFile(ctx, YamatoCertManager.getCurrentUseKey(gateWay), clientKey,
                  YamatoCertManager.CERT_TYPE.CLIENT_KEY, gateWay);
            }
            // client certificate
            String clientCert = json.getString("ClientCert");
            // An existing client certificate is kept the same way.
            if (!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.getCurrentUseKey(gateWay),
                YamatoCertManager.CERT_TYPE.CLIENT_CERT_YAMATO)) {
              YamatoCertManager.saveFile(ctx, YamatoCertManager.getCurrentUseKey(gateWay), clientCert,
                  YamatoCertManager.CERT_TYPE.CLIENT_CERT_YAMATO, gateWay);
            }
            // p12 keystore, sent Base64 encoded
            p12 = json.getString("p12");
            // The p12 file is written when a password is held or the file is absent. So with
            // p12Pwd "pw" it is overwritten even if present, and with p12Pwd null it is written
            // only once.
            if (p12Pwd != null || !YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.getCurrentUseKey(gateWay),
                YamatoCertManager.CERT_TYPE.P12_FILE)) {
              byte[] data = null;

              try {
                // The JSON carries the keystore as Base64 text, so it is decoded to raw bytes
                // before saving.
                data = Base64.decode(p12.getBytes("UTF-8"), Base64.DEFAULT);
              } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
              }
              YamatoCertManager.saveFile(ctx, YamatoCertManager.getCurrentUseKey(gateWay), data,
                  YamatoCertManager.CERT_TYPE.P12_FILE, gateWay);
            }

          } catch (JSONException e) {
            e.printStackTrace();
            sendBackResult(RESULT_CODE.CERT_FAIL);
            return;
          }
        }
        // Blocks the thread delivering this response for one second before reporting.
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // send back the result to the main handler
        sendBackResult(RESULT_CODE.OK);
        // download the profile template
        DownloadProfileTemplateCb mCb = new DownloadProfileTemplateCb() {

          // Runs on the template worker thread. The result still reaches mainHandler because
          // sendBackResult posts through it.
          @Override
          public void getResult(boolean result) {
            if (result) {
              sendBackResult(RESULT_CODE.OK);
            } else {
              sendBackResult(RESULT_CODE.PROFILE_TEMPLATE_FAIL);
            }
          }
        };
        downloadProfileTemplate(ctx, mCb, profile);
      }
    },
    new Response.ErrorListener() {

      // Logs the server body when present. CERT_FAIL is sent in every case.
      @Override
      public void onErrorResponse(VolleyError error) {
        try {
          String errorMsg;
          Log.e(TAG, "doDownloadCertificate error" + error.getMessage());
          if (error.networkResponse != null) {
            errorMsg = new String(error.networkResponse.data);
            Log.d(TAG, "doDownloadCertificate detail error message :" + errorMsg);
          } else {
            Log.e(TAG, "networkResponse is null");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        sendBackResult(RESULT_CODE.CERT_FAIL);
      }
    });
    mQueue.add(request);
  }

  /**
   * Maps a result to msg.what: OK 0, TOKEN_FAIL 1, KEY_FAIL 2, CERT_FAIL 3, PROFILE_TEMPLATE_FAIL
   * 4. The handler switches on these numbers, so keep them stable.
   */
  private void sendBackResult(RESULT_CODE result) {
    // Starts at 0, so OK and the two SERVER_API codes all post 0.
    int what = 0;
    switch (result) {
      case OK:
        what = 0;
        break;
      case CERT_FAIL:
        what = 3;
        vpnErrorHandler.sendError(VpnErrorHandler.ERROR_CODE_VPN_DOWNLOAD_CERT);
        break;
      case KEY_FAIL:
        what = 2;
        vpnErrorHandler.sendError(VpnErrorHandler.ERROR_CODE_VPN_DOWNLOAD_CERT_KEY);
        break;
      case TOKEN_FAIL:
        what = 1;
        vpnErrorHandler.sendError(VpnErrorHandler.ERROR_CODE_VPN_DOWNLOAD_TOKEN);
        break;
      case PROFILE_TEMPLATE_FAIL:
        // the token and certificate were downloaded; only the profile template failed
        what = 4;
        vpnErrorHandler.sendError(VpnErrorHandler.ERROR_CODE_VPN_DOWNLOAD_PROFILE_TEMPLATE);
        break;
      // SERVER_API_OK and SERVER_API_FAIL leave what at 0 and send no error code.
      default:
        break;
    }
    Log.d(TAG, " msg.what:" + result);
    // When there is no handler, only the error handler call above takes effect.
    if (mainHandler != null) {
      Message msg = mainHandler.obtainMessage();
      msg.what = what;
      // Carries the last token stored by any run, which may be null.
      msg.obj = deviceToken;
      mainHandler.sendMessage(msg);
    }
  }

  /**
   * Joins the entries as "key=value&" for the debug log. For example, {productType=2, token=t}
   * logs "productType=2&token=***&", in HashMap order and with a trailing "&".
   */
  private void debugParams(Map<String, String> map) {
    Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
    StringBuilder strBuilder = new StringBuilder();
    while (iter.hasNext()) {
      Map.Entry<String, String> entry = iter.next();
      String value = entry.getValue();
      // keep credentials out of the log
      if ("token".equals(entry.getKey()) || "signature".equals(entry.getKey())) {
        value = "***";
      }
      strBuilder.append(entry.getKey() + "=" + value + "&");
    }
    Log.d(TAG, "params ==> " + strBuilder.toString());
  }
}
