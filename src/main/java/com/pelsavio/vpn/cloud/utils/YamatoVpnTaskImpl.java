/*
 * Obtains VPN credentials from a gateway server and stores them on the device. It does this with a
 * chain of Volley requests, where each success callback starts the next stage. downloadCerts sets
 * the instance state (gateway, context, handler, error handler). In MU mode it posts to
 * /1.0/token, and that response leads to doDownloadCertKey; device mode goes straight to
 * doDownloadCertKey. The certificate-key response stores the p12 password and gateway, then
 * doDownloadCertificate fetches and saves the certificate files, and a background thread fetches
 * the profile template. Outcomes reach the caller through sendBackResult, which turns a
 * RESULT_CODE into a Message for the main Handler and reports failures to VpnErrorHandler.
 */
package com.pelsavio.vpn.cloud.utils;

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
import com.pelsavio.vpn.demo.interfaces.DrYamatoTask;
import com.pelsavio.vpn.demo.interfaces.impl.ApiResponseConstants;
import com.pelsavio.vpn.demo.interfaces.impl.YamatoBaseSSLRequest;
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
 * Instance fields are assigned by downloadCerts and read later from Volley callbacks and the
 * template thread, so one instance carries one download run at a time.
 */
public class YamatoVpnTaskImpl implements DrYamatoTask {

	private final static String TAG = "YamatoVPNTask";
	
	/**
	 * Static, set from the CertificateCode of the certificate-key response and kept after the run;
	 * while non-null it makes doDownloadCertificate rewrite the p12 file.
	 */
	public static String p12Pwd = null;
	/**
	 * Static MU-mode token from /1.0/token, put into every result message; in device mode it keeps
	 * whatever an earlier MU run left, possibly null.
	 */
	public static String deviceToken = null;
	/**
	 * Gateway taken from the profile; every request URL is built from
	 * YamatoCertManager.getCurrentUseVpnDomain(gateWay).
	 */
	private String gateWay = null;
	
	/**
	 * One Volley queue shared by all instances, created lazily by getRequestQueue with the first
	 * Context it is given.
	 */
	private static RequestQueue mQueue = null;
	
	/**
	 * Receives result messages; when it is null, sendBackResult still reports failures to
	 * vpnErrorHandler but sends no message.
	 */
	private Handler mainHandler;
	private Context ctx;
	
	/**
	 * Assigned in downloadCerts; sendBackResult calls it for every failure code, so downloadCerts
	 * must run before any stage can report.
	 */
	private VpnErrorHandler vpnErrorHandler;
	
	/**
	 * sendBackResult maps each code to Message.what; SERVER_API_OK and SERVER_API_FAIL map to 0
	 * like OK, and no code in this class raises them.
	 */
	public enum RESULT_CODE {
		OK,
		CERT_FAIL,
		KEY_FAIL,
		TOKEN_FAIL,
		SERVER_API_OK,
		SERVER_API_FAIL,
		PROFILE_TEMPLATE_FAIL
	}
	
	/**
	 * Downloads the token (MU mode) or the certificate key (device mode),
	 * then the certificate files and the profile template.
	 */
	@Override
	public void downloadCerts(Context ctx,
				   Handler mainHandler,
				   YamatoVPNProfile profile) {
		// Any exception during setup is printed and reported as a token or key failure.
		try {
			this.gateWay = profile.getGateway();
			Log.d(TAG, "download gateway URL: "+gateWay);
			this.ctx = ctx;
			this.mainHandler = mainHandler;
			
			this.vpnErrorHandler = VpnErrorHandler.getInstance(ctx);
			
			// A profile without deviceId uses the ANDROID_ID, and one without account uses the
			// address from DeviceEmailFetcher.
			String deviceId = profile.deviceId == null ? getDeviceID(this.ctx) : profile.deviceId;
	    	String account = profile.account == null ? DeviceEmailFetcher.getEmail(ctx) : profile.account;
	    	
	    	Log.w(TAG, "device_id:"+deviceId+" account:"+account);
			/**
			 *  MU 端下载流程，首先通过 RequestToken request，获取 token ，/1.0/token
			 *  然后Request Cert Key（带上面的token），然后下载证书 cert.json，最后保存证书（p12）和Profile Template
			 */
			if(profile.isMuMode)
			{
				Log.w(TAG, "MU MODE, need to download token");
				RequestTokenParams reqTokenParams = new RequestTokenParams();
				reqTokenParams.deviceId = deviceId;
				reqTokenParams.productType = String.valueOf(profile.productType);
			
				reqTokenParams.accountId = account;
				reqTokenParams.timezone = "utc";
				// productMappingList holds only types 1 to 10. Any other type gives a null entry
				// and a NullPointerException, which the outer catch reports as TOKEN_FAIL.
				reqTokenParams.signature = productMappingList.get(profile.productType).signature;
				
				
				// Seconds since the epoch by integer division; for example, 12,345 ms gives "12".
				reqTokenParams.timestamp = String.valueOf((System.currentTimeMillis()/1000));
				
				Log.d(TAG,"..........TYPE:"+profile.productType);
				// download certificates.
				this.doDownloadToken(ctx, reqTokenParams, profile);
			}
			
			/**
			 * Device端下载流程：首先直接Request Cert Key 然后下载证书，最后保存证书和Profile Template
			 */
			else
			{
				Log.w(TAG, "Device MODE, use token to download certificate");
				
				RequestCertKeyParams reqCertParams = new RequestCertKeyParams();
				reqCertParams.token = profile.token;
				reqCertParams.deviceId = deviceId ;
				reqCertParams.accountId = account;
				// accountId is filled here, but the certificate request's getParams posts only
				// token, deviceId, osType and productType.
				reqCertParams.osType = "4";
				reqCertParams.productType = String.valueOf(profile.productType);
				this.doDownloadCertKey(ctx, reqCertParams, profile);

			}

		} catch (Exception e) {
			e.printStackTrace();
			sendBackResult(profile.isMuMode ? RESULT_CODE.TOKEN_FAIL : RESULT_CODE.KEY_FAIL);
		}
	}

	/**
	 * Runs on a new thread and calls cb on that same thread with true only when a non-null
	 * template was fetched and saved.
	 */
	@Override
	public void downloadProfileTemplate(final Context context, final DownloadProfileTemplateCb cb,
										final YamatoVPNProfile profile) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = false;
				try {
				String certPwd = PreferenceUtils.getCertPwd(context);
				String gatewayURL = PreferenceUtils.getCurrentVPNGateway(context);
				// The stored p12 file name and the password saved by doDownloadCertKey are handed
				// to the request together.
				String pkcs12 = YamatoCertManager.getShareFileName(context, YamatoCertManager.CERT_TYPE.P12_FILE);
				// Reads the gateway and password from preferences stored in doDownloadCertKey
				// rather than from this instance. A null profile.deviceId falls back to ANDROID_ID,
				// as for the other requests.
				String url = YamatoCertManager.getCurrentUseVpnDomain(gatewayURL) + "/2.0/profile?deviceId="+ URLEncoder.encode(profile.deviceId == null ? getDeviceID(context) : profile.deviceId);
				String template = new YamatoBaseSSLRequest().doGetRequest(url,
						null, pkcs12, certPwd);
				// A null template leaves result false, which the chain's callback turns into
				// PROFILE_TEMPLATE_FAIL.
				if (template != null) {
					YamatoCertManager.saveYamatoFile(context, template, YamatoCertManager.TEMPLATE_TYPE.PROFILE_TEMPLATE);
					result = true;
				}
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				// Reached after success and after any caught exception, so a non-null cb always
				// hears back once.
				if (cb != null) {
					cb.getResult(result);
				}
			}
		}).start();
		

	}
	
	
	
	/**
	 * Static so that the template thread and getParams can call it with whichever Context they
	 * hold.
	 */
	public static String getDeviceID(Context ctx) {
		String androidid = Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID);
		
		Log.d(TAG, "deviceId:"+androidid);
		
		return androidid;
	}
	
	/**
	 * Posts the token form and, on a parsed token, stores it in deviceToken and passes it to
	 * doDownloadCertKey together with the same deviceId and productType. The accountId is not
	 * carried over.
	 */
	private void doDownloadToken(final Context ctx,
								 final RequestTokenParams reqTokenParams, 
								 final YamatoVPNProfile profile) {
		Log.d(TAG, "CERT TOKEN URL: "+YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/token");
		StringRequest stringRequest = new StringRequest(Request.Method.POST, YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/token", 
		new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "doDownloadToken response received");
				
				// A null body neither reports a result nor continues the chain.
				if (response  != null) {
					String token = null;
					// Get Response.
					try {
						JSONObject tokenJsonObj = new JSONObject(response);
						// Expects {"Response":{"Token":...}}; a missing object or key throws
						// JSONException and ends with TOKEN_FAIL.
						JSONObject dataObj = tokenJsonObj.getJSONObject("Response");
						token = dataObj.getString("Token");
					} catch (JSONException e) {
						e.printStackTrace();
						sendBackResult(RESULT_CODE.TOKEN_FAIL);
						return;
					}
					
					Log.d(TAG, "Token received: " + (token != null));
					// Stored before the next stage so that every later result message carries the
					// token.
					deviceToken = token;
					// Get Certificate Key
					RequestCertKeyParams reqCertParams = new RequestCertKeyParams();
					reqCertParams.token = token;
					reqCertParams.productType = reqTokenParams.productType;
					reqCertParams.deviceId = reqTokenParams.deviceId;
					
					// Reached only when Response.Token was parsed.
					doDownloadCertKey(ctx, reqCertParams, profile);
                }				  
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					Log.e(TAG, "doDownloadToken response:" + error.getMessage() + ", " + error.toString());
					if (error.networkResponse != null) {
						// The error body is decoded with the platform default charset before the
						// keyword check.
						String message = new String(error.networkResponse.data);
						Log.d(TAG, "doDownloadToken detail error message :" + message);
						if (message.contains(ApiResponseConstants.ERROR_KEYWORD_MSG)) {
							// When the body has the keyword, TOKEN_FAIL is sent once with "err"
							// and the one below is skipped.
							sendBackResult(RESULT_CODE.TOKEN_FAIL, ApiResponseConstants.ERROR_CODE_403);
							return;
						}
					} else {
						Log.e(TAG, "networkResponse is null");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

                sendBackResult(RESULT_CODE.TOKEN_FAIL);
			}
		}){
			@Override
	        protected Map<String, String> getParams() {
				// The ANDROID_ID of this.ctx is logged here, which can differ from the posted
				// deviceId when the profile supplied one.
				Log.e(TAG, "getParams  deviceId:" + getDeviceID(YamatoVpnTaskImpl.this.ctx));
	            Map<String, String> params = new HashMap<String, String>();
	            try {
					// deviceId, productType,accountId, timezone, 
					// signature, timestamp
	            	params.put("deviceId", reqTokenParams.deviceId);
	            	params.put("productType", reqTokenParams.productType);
	            	params.put("accountId", reqTokenParams.accountId);
	            	params.put("timezone", reqTokenParams.timezone);
	            	params.put("timestamp", reqTokenParams.timestamp);
	            	params.put("signature", reqTokenParams.signature); 
				} catch (Exception e) {
					e.printStackTrace();
				}
	            debugParams(params);
				return params;

	        }
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// The form encoding is declared explicitly, matching the body Volley builds from
				// getParams.
				headers.put("Content-Type","application/x-www-form-urlencoded");
				return headers;
			}
		};
		
		// Queued on the shared queue; Volley delivers the response and error callbacks on the main
		// thread, and the chain continues from there.
		YamatoVpnTaskImpl.add(ctx, stringRequest);
	}
	
	/**
	 * Posts for the certificate key, keeps the returned password in p12Pwd and preferences, then
	 * continues to doDownloadCertificate. Every error response ends with KEY_FAIL.
	 */
	private void doDownloadCertKey(final Context ctx,
								  final RequestCertKeyParams reqCertParams,
								  final YamatoVPNProfile profile) {
		// POST 
		Log.d(TAG, "doDownloadCertKey URL: "+YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/certificate");
		StringRequest stringRequest = new StringRequest(Request.Method.POST, 
								YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/certificate", 
			new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				

				Log.d(TAG, "doDownloadKey response received");
				String certKey = null;
				if(response != null) {
					try {
						JSONObject certJsonObj = new JSONObject(response);
						// Expects Response.CertificateKey and Response.CertificateCode; if either
						// is missing, JSONException gives KEY_FAIL before anything is saved.
						certJsonObj = certJsonObj.getJSONObject("Response");
						certKey = certJsonObj.getString("CertificateKey");
						p12Pwd = certJsonObj.getString("CertificateCode"); 

						// The credential file holds "gateway:password", for example "gw1:pw", and
						// is written only when it is absent, so later runs keep the first saved
						// pair.
						boolean isExist = YamatoCertManager.isCertFileExist(ctx, gateWay, YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL);
						if (!isExist) {
							YamatoCertManager.saveFile(ctx,
													   ctx.getPackageName(),
													   gateWay + ":"+p12Pwd,
													   YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL,
													   gateWay);
						}
						// These preferences are what downloadProfileTemplate reads back for the
						// gateway and password.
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
				
				Log.d(TAG, "certKey received: "+(certKey != null));				
				// Runs also for a null response, where a null certKey gives a path ending in
				// "/certs/null.json".
				doDownloadCertificate(certKey, profile);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					Log.e(TAG,
							"doDownloadCertKey ERROR:" + error.getMessage() + " err: "+error.networkResponse.statusCode);
				}
				try {
					if (error.networkResponse != null) {
						Log.e(
								TAG,
								"doDownloadCertKey ERROR MSG:"
										+ new String(error.networkResponse.data,"UTF-8"));
						String errorMsg = new String(error.networkResponse.data);
						Log.d(TAG, "doDownloadCertKey detail error message :" + errorMsg);
					} else {
						Log.e(TAG, "networkResponse is null");
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				error.printStackTrace();
				// Every error response, whatever its status code or body, ends as KEY_FAIL.
				sendBackResult(RESULT_CODE.KEY_FAIL);

			}
		}){
			@Override
	        protected Map<String, String> getParams() {
				// Logs only whether a token is present, not its value.
				Log.e(TAG, "getParams token set:"+(reqCertParams.token != null));
	            Map<String, String> params = new HashMap<String, String>();
	            try {
	            	params.put("token", reqCertParams.token);
		            params.put("deviceId", reqCertParams.deviceId); 
		            // Posts the constant "4" rather than reqCertParams.osType.
		            params.put("osType", "4");
		            params.put("productType",reqCertParams.productType);
	            } catch (Exception e) {
					e.printStackTrace();
					Log.e(
							TAG,
							"doDownloadCertKey ERROR MSG:"
									+ e.toString());
				}
	            debugParams(params);
				return params;

	        }
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type","application/x-www-form-urlencoded");
				return headers;
			}
		};
		
		YamatoVpnTaskImpl.add(ctx, stringRequest);
	}
	
	/**
	 * Fetches /certs/<certKey>.json and expects top-level CACert, ClientKey, ClientCert and p12
	 * strings. Any missing key gives CERT_FAIL; otherwise the files are saved and the template
	 * download follows.
	 */
	private void doDownloadCertificate(final String certKey, final YamatoVPNProfile profile) {
		// GET
		Log.d(TAG, "doDownloadCertificate [certKey set:"+(certKey != null)+"]");
		Log.d(TAG, "cert URI:"+YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/certs/");
		StringRequest stringRequest = new StringRequest(
				Request.Method.GET,
				YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/certs/"+certKey+".json",
			new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "doDownloadCertificate response received");

				if(response != null) {
					try {
						JSONObject certJsonObj = new JSONObject(response);

						String CACert = certJsonObj.getString("CACert");
						
						// The CA, key and client certificate files are written only if absent. The
						// p12 file is replaced whenever a password was issued, to stay in step with it.
						if (!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.CERT_TYPE.CA_CERT)) {
							YamatoCertManager.saveYamatoFile(ctx, CACert, YamatoCertManager.CERT_TYPE.CA_CERT);
						}
						
						String clientKey = certJsonObj.getString("ClientKey");
						if (!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.CERT_TYPE.CLIENT_KEY)) {
							YamatoCertManager.saveYamatoFile(ctx, clientKey, YamatoCertManager.CERT_TYPE.CLIENT_KEY);
						}
						
						String clientCert= certJsonObj.getString("ClientCert");
						if (!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.CERT_TYPE.CLIENT_CERT_YAMATO)) {
							YamatoCertManager.saveYamatoFile(ctx, clientCert, YamatoCertManager.CERT_TYPE.CLIENT_CERT_YAMATO);
						}
						String p12 = certJsonObj.getString("p12");
						
						// Base64 decoded.
						if (p12Pwd != null || !YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.CERT_TYPE.P12_FILE)) {
							byte[] decode = null;
                            try {
                                // The p12 field is Base64 text, so UTF-8 bytes of it decode to the
                                // binary PKCS#12 data; Base64.DEFAULT accepts embedded line
                                // breaks.
                                decode = Base64.decode(p12.getBytes("UTF-8"), Base64.DEFAULT);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            YamatoCertManager.saveYamatoFile(ctx, decode, YamatoCertManager.CERT_TYPE.P12_FILE);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						sendBackResult(RESULT_CODE.CERT_FAIL);
						return;
					}
				}

				// download Profile Template.
				try {
					// Blocks the callback thread for half a second before the template thread is
					// started.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Turns the template outcome into the final result; it runs on the template thread
				// and posts to the main Handler from there.
				DownloadProfileTemplateCb cb = new DownloadProfileTemplateCb() {

					@Override
					public void getResult(boolean successs) {
						if (successs) {
							sendBackResult(RESULT_CODE.OK);
						} else {
							sendBackResult(RESULT_CODE.PROFILE_TEMPLATE_FAIL);
						}

					}
				};
				downloadProfileTemplate(ctx, cb, profile);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					Log.e(TAG, "doDownloadCertificate error" + error.getMessage());
					if (error.networkResponse != null) {
						String errorMessage = new String(error.networkResponse.data);
						Log.d(TAG, "doDownloadCertificate detail error message :" + errorMessage);
					}else{
						Log.e(TAG, "networkResponse is null");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Any error response from the certificate GET ends as CERT_FAIL.
				sendBackResult(RESULT_CODE.CERT_FAIL);
			
			}
		});
		
		YamatoVpnTaskImpl.add(ctx, stringRequest);
	}
	
	// send status back to the main handler.
	private void sendBackResult(RESULT_CODE code) {
		sendBackResult(code, -1);
	}
	/**
	 * Maps a result code to Message.what and sends it to the main Handler, also reporting failures
	 * to vpnErrorHandler. what starts at 4, and only PROFILE_TEMPLATE_FAIL keeps that value.
	 */
	private void sendBackResult(RESULT_CODE code, int errorCode) {
		// what: 0 ok, 1 token fail, 2 key fail, 3 certificate fail, 4 profile template fail
		int what = 4;
		switch (code) {
		case OK:
			what = 0;
			break;
		case KEY_FAIL:
			what = 2;
			vpnErrorHandler.sendError(VpnErrorHandler.ERROR_CODE_VPN_DOWNLOAD_CERT_KEY);

			break;
		case TOKEN_FAIL:
			what = 1;
			vpnErrorHandler.sendError(VpnErrorHandler.ERROR_CODE_VPN_DOWNLOAD_TOKEN);

			break;
		case CERT_FAIL:
			what = 3;
			vpnErrorHandler.sendError(VpnErrorHandler.ERROR_CODE_VPN_DOWNLOAD_CERT);

			break;
		case SERVER_API_FAIL:
			what = 0;
			break;
		case SERVER_API_OK:
			what = 0;
			break;
		case PROFILE_TEMPLATE_FAIL:
			// Mark Yamato Server Error, actually download token & certificate are success.
			vpnErrorHandler.sendError(VpnErrorHandler.ERROR_CODE_VPN_DOWNLOAD_PROFILE_TEMPLATE);

			break;
		default:
			what = 0;
			break;
		}
		
		Log.d(TAG, " msg.what:"+code);
		if (mainHandler != null) {
			Message	msg = mainHandler.obtainMessage();
			msg.what = what;
			// On Android, JSONObject.put with a null value removes the key, so with no deviceToken
			// the object has no "token" entry.
			msg.obj = new JSONObject();
			try {
				((JSONObject) msg.obj).put("token", deviceToken);
				// The one-argument overload passes -1, so "err" appears only for explicit codes,
				// such as the 403 code from the token error path, which gives what 1 plus "err".
				if (errorCode > 0) {
					((JSONObject) msg.obj).put("err", errorCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mainHandler.sendMessage(msg);
		}

	}

	
	
	/********************** log out debug message **************/
	private void debugParams(Map<String,String> params) {
		// With keys token and deviceId the log reads "token&deviceId&", in HashMap order and with
		// a trailing "&".
		Iterator<Map.Entry<String, String>> reqIt = params.entrySet().iterator();
		StringBuilder allReqPrms = new StringBuilder();
		while (reqIt.hasNext()) {
			Map.Entry<String, String> entry = reqIt.next();
			// only parameter names are logged, values may hold credentials
			allReqPrms.append( entry.getKey()+"&");
		}
		
		Log.d(TAG, "params ==> "+allReqPrms.toString());
	}
	
	/**
	 * Creates the queue on first use and reuses it for every later request from any instance.
	 */
	private static RequestQueue getRequestQueue(Context ctx) {
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(ctx);
		}
		return mQueue;
	}
	
	private static <T> void add(Context ctx, Request<T> request) {
		getRequestQueue(ctx).add(request);
	}
	
	/**
	 * Pairs a product type with the signature posted in MU token requests; lookups go by the map
	 * key, and productType only mirrors it.
	 */
	static class ProductHandler {
	    public int productType ;
	    public String signature ;
	}
	/**
	 * Filled once by the static initializer with keys 0x01 to 0x0A, that is product types 1 to 10.
	 */
	private static HashMap<Integer, ProductHandler> productMappingList = new HashMap<Integer, ProductHandler>();
	static {
		ProductHandler ph1 = new ProductHandler();
		ph1.productType = 0x01;
		ph1.signature = "31006a41706f4c4d72684f45633d003100756241457237452b4c7230546a4e756e416f4a6a483363562f6746436a5774784e7841743668664c3937553d";
		productMappingList.put(0x01, ph1);

		ProductHandler ph2 = new ProductHandler();
		ph2.productType = 0x02;
		ph2.signature = "31006a4a4b3438672f385764493d0032006f32527a696d6c4f58334b54505566377478786d3444493041756a6c466f4f2f706347587a746a466238493d";
		productMappingList.put(0x02, ph2);

		ProductHandler ph3 = new ProductHandler();
		ph3.productType = 0x03;
		ph3.signature = "310059747478616f454200330071756a4c4369504c394a7671574b4b4a312b6852632f494673354d666152734e785243585858494b7852413d";
		productMappingList.put(0x03, ph3);

		ProductHandler ph4 = new ProductHandler();
		ph4.productType = 0x04;
		ph4.signature = "31005930446f7a3768620034006554437175557a754e343132352f634548433061507a4d56484f6d6f797950705a4647626e4b4d454161633d";
		productMappingList.put(0x04, ph4);

		ProductHandler ph5 = new ProductHandler();
		ph5.productType = 0x05;
		ph5.signature = "3100366f4b6d6e42754a0035003874736145394b53626d5a33336f79414a6453573053526c4874695841734b53367a73766c496b335971593d";
		productMappingList.put(0x05, ph5);

		ProductHandler ph6 = new ProductHandler();
		ph6.productType = 0x06;
		ph6.signature = "31004152757269337772003600526a473248327968765433304b596541752f6d755939504f782b6e5359454d4a3747655a51694a2b4662553d";
		productMappingList.put(0x06, ph6);

		ProductHandler ph7 = new ProductHandler();
		ph7.productType = 0x07;
		ph7.signature = "310063374478707064430037006155455a59767435702b337864684249793270523949384d4939583333316d396c6d6f46575542556453673d";
		productMappingList.put(0x07, ph7);

		ProductHandler ph8 = new ProductHandler();
		ph8.productType = 0x08;
		ph8.signature = "3100306f706d7a796d7900380078475043444635504b61304a6c314c7764673264593631634a4248374b57626c57584f6364536636574f4d3d";
		productMappingList.put(0x08, ph8);

		ProductHandler ph9 = new ProductHandler();
		ph9.productType = 0x09;
		ph9.signature = "310074684e4b794f72310039007a662f6a4e304b4276786d4e6a335771544c394b374e496f7a353862515735656f6a48725178777a6d6b343d";
		productMappingList.put(0x09, ph9);

		ProductHandler ph10 = new ProductHandler();
		ph10.productType = 0x0A;
		ph10.signature = "3100474b536c676e66490031300052685a524c5a6368654749546b676d74624d4b774c774c7267646c39584e4b616c414b725866514a76444d3d";
		productMappingList.put(0x0A, ph10);
	}
	
	
}
