/*
 * A test screen that hosts a headless VPN fragment, mirrors its feature flags in a set of
 * switches, and forwards each switch change to AppMonitorService as a numeric APP_COMMAND. The
 * fragment is added in onCreate with this activity as its state callback, and the service handle
 * it delivers in tmVpnServiceReady must arrive before the options menu can start a cloud VPN with
 * the profile for the stored gateway. Two broadcast receivers, registered in onCreate and released
 * in onDestroy, show traffic byte counts and log proxy events. Toggling compression also pushes
 * the feature set to the server on a worker thread and, on failure, flips the switch back through
 * the main-thread handler.
 */
package com.pelsavio.vpn.demo.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVpnServiceStateCallback;
import com.pelsavio.wifiprotection.ui.VersionInfo;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.demo.AppMonitorService;
import com.pelsavio.vpn.dryamato.DrYamatoVpnFragment;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfileManager;
import com.pelsavio.vpn.dryamato.helper.FeatureAPIHelper;
import com.pelsavio.vpn.dryamato.helper.FeatureGatherer;
import com.pelsavio.vpn.dryamato.helper.StatAPIHelper;
import com.pelsavio.vpn.dryamato.utils.FeatureCommandUtils;
import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.global.YamatoVPN;
import com.pelsavio.vpn.service.TmVpnWatchdogService;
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.strongswan.android.logic.VpnStateService;

public class DrCleanerTestActivity extends Activity
	implements TmVpnServiceStateCallback {
	private static final String TAG = "MWC";
	private DrYamatoVpnFragment tmDryamatoFrag;
	private Switch swComp =null;
	private Switch swApp= null;
	private Switch swWifi =null;
	private Switch swAlwaysCompression =null;
	/**
	 * Normally true; it is false only between a failed feature update in updateFeature and the
	 * programmatic setChecked that undoes it, so the compression listener can tell that change
	 * apart from a user toggle.
	 */
	private boolean isNeedtoUpdateSwitch = true;
	private boolean ad,comp,wifi,app;
	private Menu optionsMenu;
	private Switch swAdBlock;
	private TextView txtviewSaving;
	private TextView txtviewUsed;
	/**
	 * Message codes for handler: each sets swComp to the named state, used to roll the switch back
	 * after a failed server update.
	 */
	private static final int CHANGE_COMPRESS_ENABLED = 1;
	private static final int CHANGE_COMPRESS_DISABLED = 2;

	private CommandReceiver receiver;
	private Switch swKeepOn;
	private boolean isKeepOn;
	private YamatoVPNProfile vpnProfile;
	/**
	 * Set by updateMenu from the stored server id and read by setupVPNProfile, so a VPN start uses
	 * the gateway key from the most recent menu update.
	 */
	private static String currentGateway = "";
	private int vpn_mode = 2;
	FeatureAPIHelper featureAPIHelper;
	StatAPIHelper statAPIHelper;
	HashMap<String, String> featuresParams;
	ArrayList<String> productList = null;
	  ErrorEventReceiver errRecev;
	/**
	 * Created as a field, so it is bound to the main thread's looper; messages posted from
	 * updateFeature's worker thread therefore touch swComp on the UI thread.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGE_COMPRESS_ENABLED:
				swComp.setChecked(true);
				break;

			case CHANGE_COMPRESS_DISABLED:
				swComp.setChecked(false);
				break;
			}
		}

	};
    
	/**
	 * Releases both receivers registered in onCreate; Android throws IllegalArgumentException if a
	 * receiver is unregistered without being registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver( errRecev );
        unregisterReceiver(receiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.drcleaner_test_layout);
        Log.d( "MWC", "testing app launch");

        // packet compress result
        receiver = new CommandReceiver();
        // Only these two actions reach CommandReceiver; any other action it tests for would never
        // arrive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_IMAGE_COMPRESS_RESULT");
        filter.addAction("ACTION_TRAFFIC_STATS");
		registerReceiver(receiver, filter);
        txtviewSaving	= (TextView) findViewById(R.id.txtviewSavingRatio);
        txtviewUsed	= (TextView) findViewById(R.id.txtviewUsedRatio);

         //init vpn fragment
 		tmDryamatoFrag = new DrYamatoVpnFragment();
 		// The fragment is added with a tag but no container, so it has no UI; commit only
 		// schedules the add, and the fragment attaches after onCreate returns.
 		FragmentTransaction mFragTrans = getFragmentManager()
 				.beginTransaction();
 		mFragTrans.add(tmDryamatoFrag, "TmVPNFrag");
 		mFragTrans.commit();

 		// Registers this activity for the fragment's callbacks: tmVpnServiceReady,
 		// vpnServiceStateChange and the others below.
 		tmDryamatoFrag.registerVPNStateCallback(this);
		errRecev  = new ErrorEventReceiver();
		IntentFilter filter1 = new IntentFilter();
        filter1.addAction( "com.pelsavio.vpn.PROXY_USED");
		filter1.addAction("com.pelsavio.vpn.HOTSPOT_USED");
		registerReceiver(errRecev, filter1);
		
		findViews();
		
		// Turns off HTTP connection reuse for HttpURLConnection in this whole process, not just
		// this screen.
		System.setProperty("http.keepAlive", "false");
		checkProxy();
	}

	/**
	 * Find UI views and setup features 
	 */
	private void findViews() {
		swApp = (Switch) findViewById(R.id.switchApp);
		swWifi = (Switch) findViewById(R.id.switchWifi);
		swComp = (Switch) findViewById(R.id.switch3g);
		swAdBlock = (Switch) findViewById(R.id.switchAd);
		swKeepOn = (Switch) findViewById(R.id.switchKeepOn);
		swAlwaysCompression = (Switch) findViewById(R.id.switchCompression); 
		// Each listener here sends a pair of APP_COMMAND values, one for on and one for off; the
		// service decides what the numbers mean. setChecked calls from updateSwitchViews and
		// handler also reach these listeners when the state actually changes.
		swApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {

				 Intent intent = new Intent(getApplicationContext(),AppMonitorService.class);
				 if (enabled) {
					 intent.putExtra("APP_COMMAND", 1);
				 } else {
					 intent.putExtra("APP_COMMAND", 2);
				 }
				 startService(intent);

			}
		});

		swWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
				Intent intent = new Intent(getApplicationContext(),AppMonitorService.class);
				if (enabled) {
					intent.putExtra("APP_COMMAND", 3);
				} else {
					intent.putExtra("APP_COMMAND", 4);
				}
				startService(intent);

			}
		});

		// The service command goes out first on every change, including rollbacks; only the server
		// update after it is guarded by isNeedtoUpdateSwitch.
		swComp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {

				Intent intent = new Intent(getApplicationContext(), AppMonitorService.class);
				if (enabled) {
					txtviewSaving.setVisibility(View.VISIBLE);
					intent.putExtra("APP_COMMAND", 5);
				} else {
					txtviewSaving.setVisibility(View.GONE);
					intent.putExtra("APP_COMMAND", 6);
				}
				startService(intent);

				// A false flag means this change came from handler undoing a failed update;
				// resetting it and returning stops the rollback from starting another update that
				// could fail and flip the switch again.
				if(!isNeedtoUpdateSwitch )
				{
					isNeedtoUpdateSwitch = true;
					return;
				}
				if(enabled)
				{

					// Requests stats for product 3 before the feature update; the same product id
					// is used in updateFeature, menuVPNStart and onGetStats.
					tmDryamatoFrag.getProductStatsByProduct(3);
					updateFeature(true);
				}
				else
				{

					updateFeature(false);
				}
			}
		});
		swAdBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
				Intent intent = new Intent(getApplicationContext(), AppMonitorService.class);
				if (enabled) {
					intent.putExtra("APP_COMMAND", 7);
				} else {
					intent.putExtra("APP_COMMAND", 8);
				}
				startService(intent);

			}
		});

		swKeepOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
				Intent intent = new Intent(getApplicationContext(), AppMonitorService.class);
				if (enabled) {
					intent.putExtra("APP_COMMAND", 10);
				} else {
					intent.putExtra("APP_COMMAND", 11);
				}
				startService(intent);

			}
		});

		// Stores the always-compress preference first, so updateServerFeatures reads the new value
		// when it builds what it sends.
		swAlwaysCompression.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
				PreferenceUtils.setCompression(getApplicationContext(), enabled);
				FeatureCommandUtils.updateServerFeatures(getApplicationContext());
			}
		});
	}

	protected void onPasue()
	{
		 super.onPause();
		Log.e( "MWC", "onPause");

	}
	/**
	 * Refreshes the menu title and switches each time the screen returns, for example after
	 * SelectVpnServerActivity changes the server; updateMenu does nothing until
	 * onCreateOptionsMenu has run.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.e( "MWC", "onResume");
		updateMenu();
		updateSwitchViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected IRemoteTmVPNService mRemoteVpnService = null;
	/**
	 * Null until tmVpnServiceReady delivers the remote service; menuVPNStart refuses to start
	 * while it is null.
	 */
	IRemoteTmVPNService mTmVpnService;
	private boolean isVpnConnected = false;

	
	public void onClickSelectVpnServer(View view) {
		startActivity(new Intent(this, SelectVpnServerActivity.class));
	}
	public void onOpenProtectedAppList(View view) {

	
		startActivity(new Intent(this, ProtectedAppsActivity.class));
	}
	public void onStopVpn(View view) {

		Log.e( "MWC", "onStopVpn");
		
		tmDryamatoFrag.stopCharonVPNService();
	}
	public void OnStartWatchDog(View view) {
		Log.e( "MWC", "OnStartWatchDog");

		startService(new Intent(this, TmVpnWatchdogService.class));
		
	}

	/**
	 * Any cancelled request, whatever its code, disables the product VPN; on RESULT_OK, code 3
	 * also saves the CA_STORE preference before starting the cloud VPN, 2 starts the cloud VPN, 1
	 * starts the local VPN, and other codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Log.e( "MWC", "onActivity, : req:" + requestCode);

		if (resultCode == Activity.RESULT_CANCELED) {
			Log.e( "MWC", "result canceled, request code:" + requestCode);
			tmDryamatoFrag.enableProductVPN(false);

		} else if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 3) {
				PreferenceUtils.saveCAPreferences(getApplicationContext(), "CA_STORE", true);
				tmDryamatoFrag.startCloudVPN();
			}
			else if(requestCode == 2)
			{
				tmDryamatoFrag.startCloudVPN();
			}
			else if(requestCode == 1)
			{
				tmDryamatoFrag.startLocalVPN();
			}
		}

	}
	@Override
	public void tmVpnServiceError(int paramInt) {

	}

	@Override
	public void tmVpnServiceReady(IRemoteTmVPNService paramIRemoteTmVPNService) {

		// Kept for menuVPNStart; the isVpnConnected calls are remote and only logged, and a
		// RemoteException leaves the stored handle in place.
		mTmVpnService = paramIRemoteTmVPNService;
		try {
			Log.e( "MWC", "tmVpnService connected:" + String.valueOf(paramIRemoteTmVPNService.isVpnConnected()));
			if(paramIRemoteTmVPNService.isVpnConnected())
			{								
				Log.e( "MWC", "VPN connected");				
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void vpnServiceStateChange(int state) {

		Log.e( "MWC", "vpnServiceStateChange !!!, vpnState: " + state);
		// 4 is the error state
		if(state == 4)
		{
			Log.e( "MWC", "vpn status : error, can not establish vpn");

			// The Toast is posted through runOnUiThread so it shows whichever thread delivers the
			// state change.
			runOnUiThread(new Runnable (){
				public void run(){
					Toast.makeText(DrCleanerTestActivity.this, "Can not established VPN !!!", Toast.LENGTH_LONG).show();
				}
			});
		}
		
		try {
			// The status callback only logs both flags with the module version; it changes no UI
			// or state.
			YamatoVPN.getStatus(getApplicationContext(), new YamatoVPN.VPNCallback() {
				                                                    @Override
				                                                    public void result( boolean isVpnEnabled, boolean isProductVpnEnabled ) {

																		Log.d( "MWC", "current status --- callback product enable : " + isProductVpnEnabled + " , vpn : " + isVpnEnabled + ", module : " + VersionInfo
					                                                    .getFullVerString());

																	}
				                                                } );
		} catch ( Exception e ) {
			e.printStackTrace();
		}

	}

	@Override
	public void vpnServiceStateReady(VpnStateService paramVpnStateService) {

	}
	/**
	 * Copies the fragment's current flags into the switches; because setChecked fires the
	 * listeners on a real change, a resume with changed flags also sends service commands and may
	 * call updateFeature.
	 */
	private void updateSwitchViews() {
		swApp.setChecked(tmDryamatoFrag.isSecureAppEnabled());
		swWifi.setChecked(tmDryamatoFrag.isProtectInsecureWifiEnabled());
		swAdBlock.setChecked(tmDryamatoFrag.isAdBlockEnabled());
		swComp.setChecked(tmDryamatoFrag.isDataCompressionEnabled());
		swKeepOn.setChecked(tmDryamatoFrag.isKeepVpnOnEnabled());		
		// Unlike the other switches, this one reads its state from PreferenceUtils rather than the
		// fragment.
		if(PreferenceUtils.getCompress(getApplicationContext()))
			swAlwaysCompression.setChecked(true);
		else
			swAlwaysCompression.setChecked(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so updateMenu, called again from onResume, can retitle the start item after the
		// menu exists.
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.option_menu, menu);	
		updateMenu();
		return true;
	}
	
	public void updateMenu(){
		
		if( optionsMenu == null )
		{
			return;
		}
			
		MenuItem   menuItemVPN = optionsMenu.findItem( R.id.menu_start_vpn  );
		// Resolves the stored server id to its key, shows it in the title as START VPN (key) and
		// caches it in currentGateway for setupVPNProfile.
		int vpnServerId = PreferenceUtils.getVpnServer(getApplicationContext());
		currentGateway = PreferenceUtils.getVpnServerKey(getApplicationContext(), vpnServerId);
		menuItemVPN.setTitle("START VPN ("+currentGateway+")");		
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id=item.getItemId();
		if (id==R.id.menu_start_vpn)
		{
			// The toast shows whether or not menuVPNStart got far enough to start anything.
			menuVPNStart();
			Toast.makeText(getApplicationContext(), "VPN Start",Toast.LENGTH_LONG).show();
			return true;
		}
		if (id==R.id.menu_switch_vpn_server)
		{
			startActivity(new Intent(this, SelectVpnServerActivity.class));
			return true;
		}
		if (id==R.id.menu_send_log)
		{
			sendDebug();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void setupVPNProfile(){
		
		// Looks up the profile by the key cached in updateMenu; vpnProfile stays null when no
		// profile matches that key, which menuVPNStart reports to the user.
		vpnProfile = YamatoVPNProfileManager.getVPNProfile(currentGateway);
		if(vpnProfile != null){
			Log.d( "MWC", "vpn profile gateway: " + vpnProfile.getGateway());
		}else{
			Log.e( "MWC", "vpn profile is NULL !! ");
		}	
	}
	
	
	/**
	 * Needs two preconditions in order, the remote service handle and a matching profile; either
	 * missing returns without starting. The profile's token, product type and account are
	 * overwritten before startCloudVpnService is called with 0L and 0.
	 */
	private void menuVPNStart() {

		Log.e( "MWC", "menuVPNStart");
		if(mTmVpnService == null)
		{
			Log.e( "MWC", "mTmVpnService == null ");
			return;
		}
		setupVPNProfile();
		if(vpnProfile == null)
		{
			Toast.makeText(getApplicationContext(), "PLEASE select vpn gateway",Toast.LENGTH_LONG).show();
			return;
		}
		if(mTmVpnService!= null)
		{
			vpnProfile.token = "";
			vpnProfile.productType  = 3;
			vpnProfile.account = "demo.account@example.com";
			tmDryamatoFrag.startCloudVpnService(vpnProfile, 0L, 0);
		}
	}
	
	private void checkProxy() {
		// The runnable only writes three log lines; it is posted on handler to run 10000 ms after
		// onCreate.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				
				Log.d( "MWC", "features DrYamatoConstant.DRYAMATO_COMMAND_WIFI_PROTECT:1");
				Log.d( "MWC", "features DrYamatoConstant.DRYAMATO_COMMAND_COMPRESS:2");
				Log.d( "MWC", "features DrYamatoConstant.DRYAMATO_COMMAND_UKNOWN:255");

			}
		};
		handler.postDelayed(r, 10000L);
	}
	
	/**
	 * Run logcat to collect the debug log, zip it
	 * and send the log file via email. 
	 */
	private void sendDebug() {
		// The toast is shown first; the Handler below is built on the calling thread, so with the
		// 100 ms delay the toast can appear before the blocking log collection runs on that same
		// thread.
		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						  Toast.makeText(DrCleanerTestActivity.this, "collecting debug log...", Toast.LENGTH_LONG).show();
					}

				});

		
		android.os.Handler h = new android.os.Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					String dir = getCacheDir().getAbsolutePath();
					// With -d, logcat dumps the current buffer and exits, so the read loop below
					// ends at the end of the dump.
					Process process = Runtime.getRuntime().exec("logcat -d -v long");
					File logFile2Email = new File(dir, "YAMAYO_1.5_DebugLog.txt");

					Log.d( "MWC", "Preparing debug log collection. file: " + logFile2Email.getAbsolutePath());
					// Deleting first makes sure the text file holds only this dump and nothing
					// from an earlier run.
					if (logFile2Email.exists()) {
						logFile2Email.delete();
					}
					logFile2Email.createNewFile();

					FileOutputStream fos = new FileOutputStream(logFile2Email);
					PrintStream ps = new PrintStream(fos);
					InputStreamReader isr = new InputStreamReader(process.getInputStream());
					BufferedReader br = new BufferedReader(isr);
					String line = null;
					while ((line = br.readLine()) != null) {
						ps.println(line);
					}
					// The readers and writers are closed in turn only on success; an IOException
					// goes straight to the catch below.
					br.close();
					isr.close();
					ps.close();
					fos.close();

					// compress file
					compressFile(logFile2Email.getAbsolutePath(), Environment.getExternalStorageDirectory() + "/YAMATO_1.5_DebugLog.zip");

					Intent i = new Intent( Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { "debug.one@example.com", "debug.two@example.com" });
					i.putExtra(Intent.EXTRA_SUBJECT, "YAMATO DebugLog Version :" + VersionInfo.getFullVerString());
					i.putExtra(Intent.EXTRA_TEXT, "");

					// This must be the same path compressFile writes to; compressFile deletes the
					// zip when it fails, so a missing file means compression failed and no share
					// is offered.
					File debugLogFile = new File(Environment.getExternalStorageDirectory(), "YAMATO_1.5_DebugLog.zip");
					if (!debugLogFile.exists()) {
						Log.e( "MWC", "debug log zip not created");
						return;
					}
					// The authority is package name plus .fileprovider and must match a provider
					// that exposes this directory; otherwise getUriForFile throws
					// IllegalArgumentException, which the IOException handler does not catch.
					Uri uri = FileProvider.getUriForFile(DrCleanerTestActivity.this, getPackageName() + ".fileprovider", debugLogFile);
					i.putExtra(Intent.EXTRA_STREAM, uri);
					// Lets the app picked in the chooser read the content URI without its own
					// storage permission.
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(i, "send email"));

					Log.d( "MWC", "Email debug log finished");

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, 100L);
	}
	
	/**
	 * Writes a zip with a single entry named after the last path segment, so /x/cache/log.txt is
	 * stored as log.txt. Data is copied in 2048-byte chunks, and closing the ZipOutputStream in
	 * the finally block writes the archive's end records.
	 */
	private void compressFile(String pFileToZip, String pZippedFile) {
		try {
			int BUFFER = 2048;
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(pZippedFile)));
			byte data[] = new byte[BUFFER];
			FileInputStream fi = new FileInputStream(pFileToZip);
			BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
			try {
				ZipEntry entry = new ZipEntry(pFileToZip.substring(pFileToZip.lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
			} catch (IOException e) {
				throw e;
			} finally {
				origin.close();
				out.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
			// On any IOException the partial zip is deleted, which is what sendDebug's existence
			// check relies on.
			new File(pZippedFile).delete();
		}
	}
	
	/**
	 * Runs the same log collection and share as the menu_send_log item.
	 */
	public void onSendDebug(View v) {
		sendDebug();
		
	}
	
	public void onGetStats(View v) {
		Log.d( "MWC", "onGetStats");
		// Asynchronous: the callback logs only the first product's monthly saved and used counts,
		// and only when the result and its list are non-null and non-empty.
		tmDryamatoFrag.getAsyncProductStatsByProduct(3, new StatAPIHelper.ProductStateCallback(){

			@Override
			public void productResult(
					StatAPIHelper.ProductStatsResultObject productStatsResultObject) {
				
				Log.d( "MWC", "result:" + productStatsResultObject);
				if( productStatsResultObject != null && productStatsResultObject.productResultList!= null && productStatsResultObject.productResultList.size()>0 ){
					StatAPIHelper.ProductStatsResult psr = productStatsResultObject.productResultList.get(0);					
					Log.d( "MWC", "single product saved: "+ psr.bytesSavedThisMonth.count + " used:" + psr.bytesUsagedThisMonth.count);
				}
			}
			
		});
		
	}
	
	/**
	 * BroadcastReceiver for compress result and traffic stats events.
	 */
	private class CommandReceiver extends BroadcastReceiver {
		/**
		 * ACTION_IMAGE_COMPRESS_RESULT is accepted but does nothing; ACTION_TRAFFIC_STATS carries
		 * byte counts as strings and updates the two text views.
		 */
		@Override
		public void onReceive( Context context, Intent intent ) {

			if ( intent == null ) { return; }
			String action = intent.getAction();

			if ( action != null){ 
				if( action.equals("ACTION_IMAGE_COMPRESS_RESULT")){
					                                                                    
				}
				else if(action.equals("ACTION_TRAFFIC_STATS"))
				{
					String saved = intent.getStringExtra("KEY_YAMATO_TRAFFIC_BYTES_SAVED");
					String used = intent.getStringExtra("KEY_YAMATO_TRAFFIC_BYTES_USED");
					Log.d( "MWC", "saved:" + saved);
					Log.d( "MWC", "used:" + used);
					
					NumberFormat nf = NumberFormat.getInstance();
					nf.setMaximumFractionDigits(2);

					// Both extras must be numeric strings: Float.parseFloat throws
					// NullPointerException on a missing extra and NumberFormatException on other
					// text.
					float savedFloat = Float.parseFloat(saved);
					float usedFloat = Float.parseFloat(used);

					// Scales by 1024 per unit and caps each unit at 1000 before rounding up to the
					// next. For example 1010 bytes gives 0.99 KB, under 1, so it shows 1KB; 2048
					// gives 2 KB, MB under 1, so 2KB; 1500000 gives 1464.84 KB, 1.43 MB, so
					// 1.43MB; 1030000 gives 1005.86 KB, under 1 MB but over 1000 KB, so 1MB. nf
					// keeps at most two fraction digits and uses the default locale's separators.
					float floatSaved = savedFloat / 1024f;
					if(floatSaved<1  )
					{
						if(savedFloat > 1000f)
							txtviewSaving.setText( "1" + "KB" );
						else
							{
							String formatSaved = nf.format(savedFloat);
							txtviewSaving.setText( formatSaved + "Bytes" );}
					}
					else
					{
						float savedMB = floatSaved / 1024f;
						float savedGB = savedMB / 1024f;

						if(savedGB > 1 )// save > 1GB
						{
							if(savedGB > 1000)
								txtviewSaving.setText( "1" + "TB" );
							else{
								String formatSaved = nf.format(savedGB);
							    txtviewSaving.setText( formatSaved + "GB" );
							}
							
						}
						else if(savedMB > 1 )// save > 1MB
						{
							if(savedMB > 1000)
								txtviewSaving.setText( "1" + "GB" );
							else
							{
								 String formatSaved = nf.format(savedMB);
						         txtviewSaving.setText( formatSaved + "MB" );
							}
							
						}
						else
						{
							if(floatSaved > 1000)
								txtviewSaving.setText( "1" + "MB" );
							else
							{
								String formatSaved = nf.format(floatSaved);
							    txtviewSaving.setText( formatSaved + "KB" );
							}
							
						}
					}
					
					// Same unit ladder as the saved value above, applied to the used byte count
					// and written to txtviewUsed.
					float floatUsed = usedFloat / 1024f;
					if(floatUsed<1  )
					{
						if(usedFloat > 1000f)
							txtviewUsed.setText( "1" + "KB" );
						else
							{
							String formatSaved = nf.format(usedFloat);
							txtviewUsed.setText( formatSaved + "Bytes" );}
					}
					else
					{
						float usedMB = floatUsed / 1024f;
						float usedGB = usedMB / 1024f;

						if(usedGB > 1 )// used > 1GB
						{
							if(usedGB > 1000)
								txtviewUsed.setText( "1" + "TB" );
							else{
								String formatSaved = nf.format(usedGB);
							    txtviewUsed.setText( formatSaved + "GB" );
							}
							
						}
						else if(usedMB > 1 )// used > 1MB
						{
							if(usedMB > 1000)
								txtviewUsed.setText( "1" + "GB" );
							else
							{
								 String formatSaved = nf.format(usedMB);
						         txtviewUsed.setText( formatSaved + "MB" );
							}
							
						}
						else
						{
							if(floatUsed > 1000)
								txtviewUsed.setText( "1" + "MB" );
							else
							{
								String formatSaved = nf.format(floatUsed);
							    txtviewUsed.setText( formatSaved + "KB" );
							}
							
						}
					}
					
				}
			}
		}
	}


	/**
	 * A {@link BroadcastReceiver broadcast receiver} to listen for proxy usage events of the VPN-service.
	 */
	private final class ErrorEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			if (intent == null) { return; };
			String action = intent.getAction();
			if (action != null)
			{
				if (action.equals("com.pelsavio.vpn.PROXY_USED"))
				{
					Log.e( "MWC", "proxy is set" );
					String pkg = intent.getStringExtra("KEY_PRODUCT_PKG");
					Log.e( "MWC", "pkg: (" + pkg + ") need to handle proxy enabled UI" );

					//TODO: there is no UI in UI project,
					//create somthing on ui
					//ex: notification or dialog
					
				}
			}
		}
	}
	
	
	/**
	 * Reads the stored cloud feature value, turns it into request parameters and targets product
	 * 3; the fields are replaced on every call, then the server call runs on a new thread off the
	 * UI thread.
	 */
	private void updateFeature(boolean enabled) {
		int features = VpnSqliteAdapter.getInstance(getApplicationContext()).getCloudFeaures();
		Log.d("DataSaver", "features:"+ features);
		featuresParams = FeatureGatherer.composeServerFeatures(getApplicationContext(), features);
		featureAPIHelper = new FeatureAPIHelper(getApplicationContext());
		productList = new ArrayList<String>();
		productList.add(Integer.toString( 3 ));
		
		Thread t = new Thread(new Runnable()
		{
			public void run()
		{
				// Sends the product list, parameters, the fixed string 1234 and the current
				// gateway; a false return triggers the rollback below.
				if (!featureAPIHelper.updateFeatures(productList, featuresParams, "1234", PreferenceUtils.getCurrentVPNGateway(getApplicationContext())))
				{
					Log.d( "MWC", "[updateFeature] feature update API failed, rollback switch!");
					// Example: the user turns compression on and the update fails, so
					// CHANGE_COMPRESS_DISABLED unchecks the switch; the listener sends command 6,
					// finds the flag false, resets it and returns without another update.
					isNeedtoUpdateSwitch = false;//use this variable because rollback (if)->notify->did change->if->update api ,then will loop
					if(enabled)
						handler.sendEmptyMessage(CHANGE_COMPRESS_DISABLED);//if enabled - > need to change to un-enabled
					else
						handler.sendEmptyMessage(CHANGE_COMPRESS_ENABLED);
				}
				else
				{
					// On success the flag stays true, so the next change the user makes goes to
					// the server as usual.
					isNeedtoUpdateSwitch = true;
				}
		}
		});
		t.start();

	}
}
