/*
 * Test screen that drives a VPN fragment and reflects its state in one button. onCreate finds the
 * TmVpnFragment, registers this activity for its state callbacks and registers a receiver for
 * three broadcast actions, which onDestroy removes. Button handlers enable, disable or stop the
 * VPN after asking YamatoVPN.getStatus for the current state, and onActivityResult continues the
 * start flow after certificate installation or VPN consent. onCreate and each state change refresh
 * the button label through updateView, and a separate handler dumps logcat into a zip and offers
 * it by email.
 */
package com.pelsavio.vpn.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVpnFragment;
import com.pelsavio.vpn.common.TmVpnServiceStateCallback;
import com.pelsavio.wifiprotection.ui.VersionInfo;
import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.global.YamatoVPN;
import com.pelsavio.vpn.utils.FeedbackUtils;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

public class YamatoTest extends Activity implements TmVpnServiceStateCallback {
    private static final String TAG = "YamatoTest";
    
    protected IRemoteTmVPNService mRemoteVpnService = null;
    
    private TmVpnFragment tmFrag;
    /**
     * Set by tmVpnServiceReady, so it stays null until the fragment reports the remote service.
     */
    IRemoteTmVPNService mTmVpnService;
    private Button btnEnableProduct;
    
	private Button btnEnableFeedback;
    
    /**
     * Created during construction on the main thread, so runnables posted here run on the main
     * thread, where views may be touched.
     */
    private Handler handler = new Handler();
    
    ErrorEventReceiver errRecev;
    
    private final class ErrorEventReceiver extends BroadcastReceiver {
    	
		@Override
		public void onReceive(final Context context, Intent intent) {
			
		}
    	
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(errRecev);
    }
    
    @Override
    protected void onCreate(Bundle arg) {
        super.onCreate(arg);
        setContentView(R.layout.simple_ut_layout);
        
        // Title is the package name with the fixed prefix stripped, plus the version; for example
        // the prefix followed by demo yields "demo - " and the version string.
        setTitle(getApplication().getPackageName().replace("com.pelsavio.vpn.", "")
        		+ " - " + VersionInfo.getFullVerString());
        
        tmFrag = (TmVpnFragment) getFragmentManager()
        		.findFragmentById(R.id.tmfragment);
        
        // Registering here makes vpnServiceStateChange and the other callbacks below reachable.
        tmFrag.registerVPNStateCallback(this);
        
        errRecev = new ErrorEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.vpn.PROXY_USED");
        filter.addAction("com.pelsavio.vpn.HOTSPOT_USED");
        filter.addAction("com.pelsavio.vpn.VPN_SWITCH");
        registerReceiver(errRecev, filter);

        btnEnableProduct = (Button) this.findViewById(R.id.btnEnableVPNProduct);
        
        updateView();
    }
    
    protected void onPasue() {
        super.onPause();        
        Log.e(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");

    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivity");
        // A cancelled result for any request code disables the product VPN.
        if (resultCode == RESULT_CANCELED) {
            Log.e(TAG, "result canceled");
            tmFrag.enableProductVPN(false);
        } else if (resultCode == RESULT_OK) {
            if (requestCode == 3) {
                // CA certificate installed
                PreferenceUtils.saveCAPreferences(getApplicationContext(), 
                		"CA_STORE", true);
                try {
                    onStartLocalVpn(null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2) {
            } else if (requestCode == 1) {
                // start local vpn
                this.tmFrag.startLocalVPN();
            }
        }
    }
    
    @SuppressWarnings("deprecation")
    private void collectDebugLog(View v) {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(YamatoTest.this,
						"collecting debug log...",
						Toast.LENGTH_LONG).show();
			}
		});
    	
    	// The handler belongs to the calling thread, so the logcat read and zipping run there 100
    	// ms later, after the toast is queued, and block that thread until done.
    	Handler mHandle = new Handler();
    	mHandle.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
		        	String dcimPath = getCacheDir().getAbsolutePath();
		        	// The -d option dumps the current log buffer and exits, so the read loop below
		        	// reaches end of stream.
		        	Process process = Runtime.getRuntime().exec("logcat -d -v long");
		        	File fileLog = new File(dcimPath, "YAMAYODebugLog.txt");
		        	Log.d(TAG, "Preparing debug log collection. file: "
		        			+ fileLog.getAbsolutePath());
		        	
		        	if (fileLog.exists()) {
		        		fileLog.delete();
		        	}
		        	
		    		fileLog.createNewFile();	
		    		FileOutputStream fos = new FileOutputStream(fileLog);
		    		PrintStream ps = new PrintStream(fos);
		        	InputStreamReader reader = new InputStreamReader(process.getInputStream()); 
		    		BufferedReader bufferedReader = new BufferedReader(reader); 
		        	String line; 
		        	
		    		while ((line = bufferedReader.readLine()) != null) {
		    			ps.println(line);
		    		}
		    		bufferedReader.close(); 
		    		reader.close();
		    		ps.close();
		    		fos.close(); 		
		    		
		    		File zip = new File(Environment.getExternalStorageDirectory(), "YAMATO_DebugLog.zip");
		    		// A stale zip left in place would pass the existence check below even if
		    		// compressFile failed, so it must be removed first.
		    		if (zip.exists() && !zip.delete())
		    			throw new IOException("cannot replace debug log zip: " + zip.getAbsolutePath());
		    		compressFile(fileLog.getAbsolutePath(),
		    				Environment.getExternalStorageDirectory()
		    					+ "/YAMATO_DebugLog.zip");
		    		if (!zip.exists())
		    			throw new IOException("debug log zip was not created: " + zip.getAbsolutePath());
		    		
		            Intent intent = new Intent(Intent.ACTION_SEND);
		            String[] tos = {
		            	"developer1@mail.example",
		            	"developer2@mail.example",
		            	"developer3@mail.example"
		            };
		            intent.setType("text/plain");
		            intent.putExtra(Intent.EXTRA_EMAIL, tos);
		            intent.putExtra(Intent.EXTRA_SUBJECT, 
		            		"YAMATO DebugLog Version :" + VersionInfo.getFullVerString());
		            intent.putExtra(Intent.EXTRA_TEXT, "");
		            // The authority must match a FileProvider declared for this package, and the
		            // file must lie under a path it exposes, or getUriForFile throws.
		            intent.putExtra(
		            		Intent.EXTRA_STREAM, 
		            		FileProvider.getUriForFile(YamatoTest.this, getPackageName() + ".fileprovider",
		            				new File(Environment.getExternalStorageDirectory(), 
		            						"YAMATO_DebugLog.zip")));
		            // Lets the chosen mail app read the content URI.
		            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            startActivity(Intent.createChooser(intent, "send email"));

		        	Log.d(TAG, "Email debug log finished");
		        	
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
			}
		}, 100);
    	
    }
    
    public void OnToggleSendDebugLog(View v) {
    	Log.d(TAG, "send out debug log");
    	collectDebugLog(v);
    }

    public void OnEnableFeedback(View v) {
    	Log.d(TAG, "enable feedback");
		new FeedbackUtils(getApplicationContext());
    }
    
    /**
     * Zips one file, naming the entry after the text following the last "/". Errors are only
     * printed, so the caller checks that a new zip exists.
     */
    private void compressFile(String filepath, String zippath) {
    	try {
    		int BUFFER_SIZE = 2048;
    		ZipOutputStream out = new ZipOutputStream(
    				new BufferedOutputStream(new FileOutputStream(zippath)));
    		byte data[] = new byte[BUFFER_SIZE];
    		
			FileInputStream fi = new FileInputStream(filepath);
			BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
			
			try {
				// For example, a path ending in /cache/YAMAYODebugLog.txt gives the entry name
				// YAMAYODebugLog.txt; a path with no slash is used whole, as lastIndexOf returns
				// -1.
				ZipEntry entry = new ZipEntry(filepath
						.substring(filepath.lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;
				// Copies in chunks of up to 2048 bytes until read returns -1 at end of file.
				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				origin.close();
				// Closing the zip stream writes its central directory, so the archive is only
				// complete after this line.
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    }

    public void onStartLocalVpn(View v) throws RemoteException {
        Log.e(TAG, "onStartLocalVpn"); 
        // Returns silently when the OS lacks VPN support.
        if (!tmFrag
        		.isOSSupportVPN()) {
            return;
        }
        
        // While the preference is unset the dialog is shown; after the user installs the
        // certificate, onActivityResult with code 3 stores the flag and calls this method again.
        if (!PreferenceUtils.isAddCAInPreferences(getApplicationContext(), 
        		"CA_STORE")) {
            tmFrag.showCAInstallationDialog();
        } else {
            tmFrag.startLocalVpnService();
        }
    }
    
    @Override
    public void vpnServiceStateChange(int type) {
        Log.e(TAG, "vpnServiceStateChange !!!, vpn"
                + "State: " + type);
        
        // Only state 4 raises a toast; runOnUiThread lets this callback show it whichever thread
        // delivers the state.
        if (type == 4) {
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(YamatoTest.this, "Can not established VPN !!!",
							Toast.LENGTH_LONG).show();
				}
			});
        }
        
        // Every state change re-queries status so the button label follows it.
        updateView();
    }
    
    @Override
    public void tmVpnServiceReady(IRemoteTmVPNService service) {
    	mTmVpnService = service;
    }


    @Override
    public void tmVpnServiceError(int error) {
        
    }

    @Override
    public void vpnServiceStateReady(VpnStateService service) {
        
    }
    
    public void onEnableVPNProduct(View v) {
        if(this.tmFrag != null && !this.tmFrag.isOSSupportVPN()) {
            return;
        }
    	
    	Log.e(TAG, "onEnableVPNProduct");
		try {
			final Context context = this;
			
			YamatoVPN.getStatus(context.getApplicationContext(),
					new YamatoVPN.VPNCallback() {
				
				@Override
				public void result(boolean vpn_enabled,
						boolean product_enabled) {
					Log.d(TAG, 
			    			"before enable/disable status --- "
			    			+ "callback product enable : "
			    			+ product_enabled
			    			+ " , vpn : "
			    			+ vpn_enabled);
			    	
			    	// Three cases: both on disables the product; VPN off enables the product with
			    	// an environment config and then starts the VPN or first asks for the CA; VPN
			    	// on but product off only enables the product. Product on with VPN off falls
			    	// into the second case.
			    	if (product_enabled
			    			&& vpn_enabled) {
			    		// disconnect process
			    		Log.d(TAG, "need to disable product");
			    		tmFrag.enableProductVPN(false);
			    	} else if (!vpn_enabled) {
			    		// start local vpn process
			            Log.d(TAG, "need to enable product and establish the vpn connection");
			            
			            // The config is one object whose NginxConfig key holds server URL, locale
			            // and GUID strings, serialized to text for the fragment.
			            JSONObject nginx_json = new JSONObject();
			            JSONObject envjson = new JSONObject();
			            try {
							nginx_json.put("SERVER_URL", 
									"proxy-server.example");
							nginx_json.put("LOCALE", "Locale");
							nginx_json.put("GUID", "Guid");
							envjson.put("NginxConfig", nginx_json);
							
				            // If building the JSON throws, enableProductVPN is skipped but the
				            // certificate check below still runs.
				            tmFrag.enableProductVPN(true, envjson.toString());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
			            
			            // Unlike onStartLocalVpn, this path asks the fragment whether the
			            // certificate exists instead of reading the stored preference.
			            if(!tmFrag.isTrustedCertExist()) {
			            	tmFrag.showCAInstallationDialog();
			            } else {
			                tmFrag.startLocalVpnService();
			            }			            
			    	} else if (vpn_enabled
			    			&& !product_enabled) {
			    		Log.d(TAG, "need to enable product");
			    		tmFrag.enableProductVPN(true);
			    	}
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    
    public void onStopVPN(View v) {
        Log.e(TAG, "onStopVpn");
        tmFrag.stopCharonVPNService();
    }
    
    /**
     * The flag names the action the button will offer, so false shows Disable Product. Posting to
     * the main-thread handler lets this be called from the status callback's thread.
     */
    private void updateBtnEnableText(boolean enable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
		    	if (enable) {
		    		btnEnableProduct.setText("Enable Product");
		    	} else {
		    		btnEnableProduct.setText("Disable Product");
		    	}
		    }
		});
    }
    
    private void updateView() {
    	try {
			final Context context = this;
			
			YamatoVPN.getStatus(context.getApplicationContext(),
					new YamatoVPN.VPNCallback() {
				
				@Override
				public void result(boolean vpn_enabled,
						boolean product_enabled) {
					Log.d(TAG, 
			    			"current status --- "
			    			+ "callback product enable : "
			    			+ product_enabled
			    			+ " , vpn : "
			    			+ vpn_enabled
			    			+ ", module : "
			    			+ VersionInfo.getFullVerString());
			    	
			    	// The three branches cover every combination: only both enabled offers Disable
			    	// Product, and all others offer Enable Product.
			    	if (product_enabled
			    			&& vpn_enabled) {
			    		updateBtnEnableText(false);
			    	} else if (!vpn_enabled) {
			    		updateBtnEnableText(true);
			    	} else if (vpn_enabled
			    			&& !product_enabled) {
			    		
			    		updateBtnEnableText(true);
			    	}
				}
			});
			
		} catch (Exception e) {
			Log.e(TAG, "check product vpn enable failed : " + e.getMessage());
			e.printStackTrace();
		}
    	// Runs once getStatus returns, whether or not its callback has fired yet, on every refresh
    	// including each state change.
    	new FeedbackUtils(getApplicationContext());
    }
}
