/*
 * Drives a manual and automated test screen for the VPN module. Buttons flip per-product enable
 * flags kept in the VPN SQLite store, start and stop the local VPN through the embedded
 * TmVpnFragment, switch the whitelist, and dump logcat into a zip that is shared through an email
 * intent. The fragment reports back through the TmVpnServiceStateCallback methods:
 * tmVpnServiceReady stores the remote service binder that the start and status handlers need, and
 * vpnServiceStateChange refreshes the connected flag that gates the whitelist toggle.
 * VpnTestThread runs a looping suite of start/stop cases on a worker thread, calling the same
 * click handlers and posting UI work through the static handler. onCreate must run first, since it
 * binds the views and registers the fragment callback and the receiver that onDestroy unregisters.
 */
package com.pelsavio.vpn.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVpnFragment;
import com.pelsavio.vpn.common.TmVpnServiceStateCallback;
import com.pelsavio.wifiprotection.ui.VersionInfo;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.common.VpnSqliteHelper;
import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.global.YamatoVPN;
import com.pelsavio.vpn.providers.policy.PolicyPersistanceHelper;
import com.pelsavio.vpn.service.TmVpnWatchdogService;
import com.pelsavio.vpn.utils.FeedbackUtils;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PermissionUtils;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.vpn.utils.ProxyUtils;
import com.pelsavio.vpn.utils.TMHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.strongswan.android.logic.VpnStateService;

public class ModuleTestActivity extends Activity implements TmVpnServiceStateCallback {

	private static final String TAG = "QA_ModuleTest";
	private TmVpnFragment tmFrag = null;
	private Button btnToggleDP, btnToggleTMMS;
	private Button btnToggleTest, btnToggleUnitTest, btnGenerateTraffic;
	
	private TextView textViewSystemBrowserPackageName, textviewTestProductEnableState, textviewEnableWhiteList;
	private TextView textViewDeviceInfo;
	private TextView txtViewToggleDP, txtViewToggleTMMS, textviewVPNState;
	/**
	 * Package names used as keys for the per-product enable flags in VpnSqliteAdapter; the DP and
	 * TMMS toggles and updateViews read and write under these keys.
	 */
	String mDPPkgName = "com.trend.vpn.directpass";
	String mTMMSPkgName = "com.trend.vpn.tmms";
	
	
	/**
	 * Last result of isVpnConnected from the remote service, written by onStartLocalVpn and
	 * OnIsVpnConnected; the toast Runnable reads it when it runs.
	 */
	boolean mVpnConnResult = false;
	/**
	 * Set only by updateVpnStatus from the vpnServiceStateChange callback, so it stays false until
	 * the fragment reports a state change; OnWhiteListEnable refuses to act while it is false.
	 */
	private boolean isVpnConnected = false;
	
	/**
	 * Binder handed over in tmVpnServiceReady and null until then; the start and status handlers
	 * only log and return while it is null.
	 */
	IRemoteTmVPNService mTmVpnService;
	protected IRemoteTmVPNService mRemoteVpnService = null;
	
	ErrorEventReceiver errRecev ;
	
	private VpnTestThread mTestThread;	
	private GenerateTrafficThread mGenerateThread;	

	/**
	 * Built without a Looper argument, so it posts to the looper of the thread that initializes
	 * this class. VpnTestThread relies on it to run UI updates and toggle handlers off its worker
	 * thread. handleMessage acts on no message code, so only posted Runnables do anything.
	 */
	private static final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	switch(msg.what)
        	{
        		default:
        			break;
        	}
            return;
        }
    };

    @Override  
    protected void onDestroy()  
    {  
        super.onDestroy(); 
        // Pairs with the registerReceiver call in onCreate; without it the receiver registered
        // against this activity would leak when the activity is destroyed.
        unregisterReceiver(errRecev);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ut_layout);
		Log.d(TAG, "testing app launch");

		textViewSystemBrowserPackageName = (TextView) findViewById(R.id.textviewSystemBrowserPackageName);
		textViewDeviceInfo = (TextView) findViewById(R.id.textviewDeviceInfo);
		textviewVPNState = (TextView) findViewById(R.id.textviewIsVpnConnected);
		textviewTestProductEnableState = (TextView) findViewById(R.id.textviewIsTestProductVPNEnable);
		textviewEnableWhiteList = (TextView) findViewById(R.id.textviewIsWhiteListEnable);
		
		txtViewToggleDP = (TextView) findViewById(R.id.textviewToggleDP);
		txtViewToggleTMMS = (TextView) findViewById(R.id.textviewToggleTMMS);		
		btnToggleDP = (Button) findViewById(R.id.btnToggleDP);
		btnToggleTMMS = (Button) findViewById(R.id.btnToggleTMMS);		
		btnToggleTest = (Button) findViewById(R.id.btnToggleTestProduct);
		btnToggleUnitTest = (Button) findViewById(R.id.btnToggleUnitTest);
		
		btnGenerateTraffic = (Button) findViewById(R.id.btnToggleGenerateTraffic);
		
		// The fragment is declared in the layout, so it exists once setContentView returns;
		// registering here makes the fragment call this activity's TmVpnServiceStateCallback
		// methods.
		tmFrag = ((TmVpnFragment) getFragmentManager().findFragmentById(R.id.tmfragment));
		tmFrag.registerVPNStateCallback(this);
		
		errRecev =new ErrorEventReceiver();
        // Both actions are registered, but ErrorEventReceiver acts only on PROXY_USED.
        IntentFilter errorEventFilter = new IntentFilter();
        errorEventFilter.addAction("com.pelsavio.vpn.PROXY_USED");
        errorEventFilter.addAction("com.pelsavio.vpn.HOTSPOT_USED");
        this.registerReceiver(errRecev, errorEventFilter);    
        
		// VpnTestThread creates its worker Thread only in start. GenerateTrafficThread.isRunning
		// starts as true, so the traffic button first reads "Stop Generate Traffic".
		mTestThread = new VpnTestThread();
		mGenerateThread = new GenerateTrafficThread();
		updateGenerateTrafficTestView(mGenerateThread.isRunning);
		
		textViewSystemBrowserPackageName.setText(getSystemBrowserPackageName());
		updateCurrentDeviceInfo();
		
		PermissionUtils.isGrantedVpnRelatedPermissions(getApplicationContext());
		PermissionUtils.checkPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
		
		PermissionUtils.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
	}	
	

	private void updateCurrentDeviceInfo() {
		// Rebuilds the whole info block on each call, so onResume shows fresh device-support and
		// Wi-Fi hotspot state.
		textViewDeviceInfo.setText("yamato vpn module :"
				+ VersionInfo.getFullVerString() + "\n device info :"
				+ PackageChecker.getMyDeviceInfo(true) + "\n is device support ? "
				+ PackageChecker.isVPNComponentsExist(getApplicationContext())
				+ "\n is wifi ap enable ? "
				+ ProxyUtils.isWifiAPEnable(getApplicationContext()));
	}
	
	protected void onPasue() {
		super.onPause();
		Log.e(TAG, "onPause");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
		updateViews();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Also called with a null View from onActivityResult and from the unit-test worker thread, so
	 * the View is not used. Each call first flips the test product's enabled flag through
	 * OnToggleTestProduct, so consecutive calls alternate that flag. It then returns if the OS
	 * lacks VPN support, and shows the CA install dialog if no trusted cert exists. Otherwise it
	 * starts the local VPN, but only once tmVpnServiceReady has supplied mTmVpnService.
	 */
	public void onStartLocalVpn(View v) throws RemoteException{
		OnToggleTestProduct(v);
		Log.e(TAG, "onStartLocalVpn");
		if(!tmFrag.isOSSupportVPN()){
			return;
		}
		if (tmFrag.isTrustedCertExist() == false) {	
			tmFrag.showCAInstallationDialog();
		}
		else {
			
			if(mTmVpnService == null){
				Log.e(TAG, "mTmVpnService == null ");
			}
			else{
				mVpnConnResult = mTmVpnService.isVpnConnected();
				Log.e(TAG," VPN is Conn: " + String.valueOf(mVpnConnResult));
				if(mTmVpnService != null){
					tmFrag.startLocalVpnService();
				}
			}	
		}
		
	}
	
	/**
	 * Gates on the CA_STORE preference saved in onActivityResult rather than on the fragment's
	 * cert check. With the CA recorded and the service bound, it only queries and logs the
	 * connected state.
	 */
	public void onStartCloudVpn(View v) throws RemoteException{
		Log.e(TAG, "onStartCloudVpn");
		if(!PreferenceUtils.isAddCAInPreferences(getApplicationContext(), "CA_STORE")){
			tmFrag.showCAInstallationDialog();	
		}
		else{
			
			if(mTmVpnService == null){
				Log.e(TAG, "mTmVpnService == null ");
			}
			else{
				boolean result = mTmVpnService.isVpnConnected();
				Log.e(TAG," VPN is Conn: " + String.valueOf(result));
				if(mTmVpnService != null){
					mTmVpnService.isVpnConnected();
				}
			}	
		}
	}
	
	public void onStopVpn(View v){
		Log.e(TAG, "onStopVpn");
		tmFrag.stopCharonVPNService();
	}
		
	public void OnIsVpnConnected(View v)
	{
		Log.e(TAG, "OnIsVpnConnected");
		if(mTmVpnService == null){
			Log.e(TAG, "mTmVpnService is null");
			return;
		}
		try {
			// A RemoteException is printed and mVpnConnResult keeps its previous value, so the
			// toast can show an older result.
			mVpnConnResult = mTmVpnService.isVpnConnected();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		 
		// Toast must be shown on the UI thread, and the Runnable reads the field at the moment it
		// runs.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(ModuleTestActivity.this, "IsVPNConnected:" + String.valueOf(mVpnConnResult), Toast.LENGTH_LONG).show();
			}
		});
	}	
	
	public void OnToggleTestProduct(View v)
	{
		Log.e(TAG, "OnToggleTestProduct");		
		// Reads the current flag from the fragment and writes its inverse; the value is final so
		// the Runnable can show the new state.
		final boolean isTestEnable = tmFrag.isProductVPNEnable();
		tmFrag.enableProductVPN(!isTestEnable);
		// Needed because this handler is also reached from the unit-test worker thread via
		// onStartLocalVpn, and views may only be touched on the UI thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				updateTestProductView(!isTestEnable);
			}
		});
	}
	public void OnToggleTMMS(View v)
	{			
		Log.e(TAG, "OnToggleTMMS");
		// switchPackageStatus returns the state it just stored, so the labels follow the database.
		boolean isTMMSEnable =  switchPackageStatus(mTMMSPkgName);
		updateTMMSView(isTMMSEnable);
	}
	
	public void OnToggleDP(View v)
	{		
		Log.e(TAG, "OnToggleDP");
		boolean isDPEnable =  switchPackageStatus(mDPPkgName);
		updateDPView(isDPEnable);
	}	
	
	/**
	 * Only sets texts, so it must run on the UI thread; the test worker reaches it through the
	 * static handler rather than directly.
	 */
	private void updateDPView(boolean isDPEnable)
	{
		if(isDPEnable)
		{
			Log.e(TAG, "isDP on");
			btnToggleDP.setText("Disable DP");	
			txtViewToggleDP.setText("DP Enabled");
		}
		else
		{
			Log.e(TAG, "isDP off");
			btnToggleDP.setText("Enable DP");
			txtViewToggleDP.setText("DP Disabled");
		}		
	}
	
	private void updateTMMSView(boolean isTMMSEnable)
	{
		if(isTMMSEnable)
		{
			Log.e(TAG, "isTMMS on");
			btnToggleTMMS.setText("Disable TMMS");
			txtViewToggleTMMS.setText("TMMS Enabled");
		}
		else
		{
			Log.e(TAG, "isTMMS off");
			btnToggleTMMS.setText("Enable TMMS");
			txtViewToggleTMMS.setText("TMMS Disabled");
		}		
	}
	
	private void updateTestProductView(boolean isTestEnable) {
		if (isTestEnable) {
			btnToggleTest.setText("Disable Test Product");
			textviewTestProductEnableState.setText("Test Product Enabled");
		} else {
			btnToggleTest.setText("Enable Test Product");
			textviewTestProductEnableState.setText("Test Product Disabled");
		}
	}
	
	private void updateUnitTestView(boolean isUnitTestStart){
		if(isUnitTestStart)
		{
			btnToggleUnitTest.setText("Stop Unit Test");
		}
		else
		{
			btnToggleUnitTest.setText("Start Unit Test");
		}
	}
	
	private void updateGenerateTrafficTestView(boolean isStart){
		if(isStart)
		{
			btnGenerateTraffic.setText("Stop Generate Traffic");
		}
		else
		{
			btnGenerateTraffic.setText("Start Generate Traffic");
		}
	}
	
	/**
	 * Runs from onResume, so each return to the foreground resyncs the screen with the database,
	 * the fragment and both helper objects.
	 */
	private void updateViews(){
		Log.d(TAG, "update module test views");
		VpnSqliteAdapter db = VpnSqliteAdapter.getInstance(getApplicationContext());
		boolean dpState = db.getProductEnableFromDB(mDPPkgName);
		boolean tmmsState = db.getProductEnableFromDB(mTMMSPkgName);
		
		updateDPView(dpState);
		updateTMMSView(tmmsState);
		updateTestProductView(tmFrag.isProductVPNEnable());
		// Follows whether the worker thread is alive, so a suite that ended while the activity was
		// paused shows "Start" again.
		updateUnitTestView(mTestThread.isRunning());
		updateGenerateTrafficTestView(mGenerateThread.isRunning);
		updateCurrentDeviceInfo();
		updateFeebackUI();
	}
	
	/**
	 * Inverts the stored enable flag for pkgName and stores it together with the module version,
	 * then lets the fragment decide whether the VPN service should stop. Example: a stored false
	 * becomes true; true is returned, and the caller's button then reads "Disable".
	 */
	private boolean switchPackageStatus(String pkgName)
	{
		VpnSqliteAdapter db = VpnSqliteAdapter.getInstance(getApplicationContext());
		boolean isPackageEnableState = db.getProductEnableFromDB(pkgName);
		isPackageEnableState = !isPackageEnableState;	
		db.setEnableProduct2DB(pkgName, isPackageEnableState, VersionInfo.getFullVerString());
		tmFrag.check2StopService();
		return isPackageEnableState;
	}	
	
	/**
	 * Requires the trusted cert, then starts or stops the suite. Stop only sets a flag, so the
	 * button text changes when the worker posts its stopped state.
	 */
	public void OnToggleUnitTest(View v){
		if (tmFrag.isTrustedCertExist() == false) {			
			Toast.makeText(ModuleTestActivity.this, "Before start UnitTest function, please install CA", Toast.LENGTH_LONG).show();
			return;
		}
		if(!mTestThread.isRunning())
			mTestThread.start(); 
		else
			mTestThread.stop();			
	}
	
	public void OnStartWatchDog(View v){
		Log.e(TAG, "OnStartWatchDog");
		// startService on a running service only delivers another start command to the same
		// instance.
		Intent service = new Intent(this, TmVpnWatchdogService.class);
		startService(service);
	}

	
	public void OnMupSignout(View v){
		Log.e(TAG, "OnMupSignout");
		// Names this app's own package as the product under KEY_PRODUCT_PKG in the disable
		// broadcast.
		Intent intent = new Intent();
		intent.setAction("com.pelsavio.vpn.DISABLE_PRODUCT");
		intent.putExtra("KEY_PRODUCT_PKG", this.getApplication ().getPackageName());
		this.sendBroadcast(intent);		
	}
	
	public void OnTestPolicy(View v){
		Log.e(TAG, "OnTestPolicy");
		PolicyPersistanceHelper helper = PolicyPersistanceHelper.getInstance(this);
		// A null list is skipped, and each item is only logged.
		ArrayList<PolicyItem> items = helper.getPolicy();
		
		if(items != null){
			for(PolicyItem item: items){
				Log.e(TAG, "[["+ "type:" + item.getType() + "], [group: " + item.getGroup() + "] [item:" + item.getItem() + "]]");
			}
		}
	}
	
	/**
	 * The whitelist state lives in the IS_WHITELIST_ENABLE preference, not in the fragment. The
	 * preference decides the direction, the fragment is told, and then the preference is flipped
	 * to match.
	 */
	public void OnWhiteListEnable(View v){
		Log.e(TAG, "OnWhiteListEnable - isVpnConnected : " + isVpnConnected);
		if(!isVpnConnected){
			Toast.makeText(ModuleTestActivity.this, "Before switch WhiteList function, please start VPN", Toast.LENGTH_LONG).show();
			return;
		}
		if(!PreferenceUtils.isWhiteListEnablePreferences(this, "IS_WHITELIST_ENABLE")) {
			tmFrag.enableWhiteList(true);
			textviewEnableWhiteList.setText("WhiteList Enabled");
			PreferenceUtils.saveWhiteListEnablePreferences(this, "IS_WHITELIST_ENABLE", true);
		} else {
			textviewEnableWhiteList.setText("WhiteList Disabled");
			tmFrag.enableWhiteList(false);		
			PreferenceUtils.saveWhiteListEnablePreferences(this, "IS_WHITELIST_ENABLE", false);
		}
	}


	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivity");
		
	    // A cancelled result turns the product VPN off, whatever the request code was.
	    if(resultCode == RESULT_CANCELED) {
			Log.e(TAG, "result canceled");
			tmFrag.enableProductVPN(false);
        }
        else	if(resultCode == RESULT_OK) {
        	// Request code 3 marks the CA install. The preference that onStartCloudVpn checks is
        	// saved before the local start is retried. Because onStartLocalVpn toggles the product
        	// flag on entry, this retry flips that flag once more.
        	if (requestCode == 3) {
        		//certificate installed
				PreferenceUtils.saveCAPreferences(getApplicationContext(), "CA_STORE", true);
				try {
					onStartLocalVpn(null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
        	} else if (requestCode == 2) {
        		//nothing to do
        	} else if (requestCode == 1) {
        		// Request code 1 starts the local VPN through the fragment directly, without
        		// passing through onStartLocalVpn and its toggle.
        		tmFrag.startLocalVPN();
        	}
		}
        	
	}



	@Override
	public void vpnServiceStateReady(VpnStateService service) {
	}

	@Override
	public void tmVpnServiceReady(IRemoteTmVPNService vpnService) {
		// Stored before the IPC calls, so later handlers can use the binder even if those calls
		// throw.
		mTmVpnService = vpnService;
		try {
			Log.e(TAG, "tmVpnService connected:" +  String.valueOf(vpnService.isVpnConnected()));
			if(vpnService.isVpnConnected())
				Log.e(TAG, "VPN connected");
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void tmVpnServiceError(int serviceRet) {
	}
	

	
	@Override
	public void vpnServiceStateChange(int newState) {

		Log.e(TAG, "vpnServiceStateChange !!!");
		// 4: error state
		if(newState == 4)
		{
			Log.e(TAG, "vpn status : error, can not establish vpn");
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(ModuleTestActivity.this, "Can not established VPN !!!", Toast.LENGTH_LONG).show();
				}
			});

		}
		
		// The callback reduces to isVpnConnected = vpnConnection: connected and secured gives
		// true, not connected gives false, and connected but not secured gives true.
		// updateVpnStatus posts the label change to the UI thread, so the callback may arrive on
		// any thread. An exception from getStatus is printed and the label keeps its last state.
		try {
			YamatoVPN.getStatus(getApplicationContext(), new YamatoVPN.VPNCallback(){

				@Override
				public void result(boolean vpnConnection, boolean vpnSecured) {
					Log.d(TAG, "current status --- callback product enable : " + vpnSecured + " , vpn : " + vpnConnection + ", module : " + VersionInfo.getFullVerString() );

					if(vpnSecured && vpnConnection){
						updateVpnStatus(true);
					}
					else if(!vpnConnection){
						updateVpnStatus(false);
					}	
					else if(vpnConnection && !vpnSecured){
						updateVpnStatus(true);
					}
					
				}});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void OnToggleSendDebugLog(View v) {
        Log.d(TAG, "send out debug log");
        
        collectDebugLog(v);
    }
	
	/**
	 * Shows a toast at once, then defers the dump by 100 ms through a Handler bound to the calling
	 * thread's looper. The dump itself then runs on that looper's thread.
	 */
	private void collectDebugLog(View v){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(ModuleTestActivity.this, "collecting debug log...", Toast.LENGTH_LONG).show();
			}
		});
		 Handler handler = new Handler();
		 handler.postDelayed(new Runnable(){
			 @Override
			 public void run() {
				 try {
		             String cacheDir = getCacheDir().getAbsolutePath();
		             
		             // With -d, logcat dumps the current buffer and exits, so the read loop below
		             // ends at end of stream. With -v long, each entry gets its own header line.
		             Process process = Runtime.getRuntime().exec("logcat -d -v long");
		
		             File file = new File(cacheDir, "YAMAYODebugLog.txt");
		             Log.d(TAG, "Preparing debug log collection. file: " + file.getAbsolutePath());
		             
		             // Deleting first ensures the cache file holds only this dump.
		             if (file.exists()) {
		                 file.delete();
		             }
		             
		             file.createNewFile();
		             
		             FileOutputStream fos = new FileOutputStream(file);
		             PrintStream ps = new PrintStream(fos);
		             InputStreamReader isr = new InputStreamReader(process.getInputStream());
		             BufferedReader br = new BufferedReader(isr);
		             String line;
		             while ((line = br.readLine()) != null) {
		                 ps.println(line);
		             }
		             br.close();
		             isr.close();
		             ps.close();
		             fos.close();
		             
		             // The old zip is removed first, and a zip missing afterwards is thrown as an
		             // IOException, because compressFile only prints its own errors. Without these
		             // checks, a zip left from an earlier run could be sent.
		             File zip = new File(Environment.getExternalStorageDirectory(), "YAMATO_DebugLog.zip");
		             if (zip.exists() && !zip.delete())
		                 throw new IOException("cannot replace debug log zip: " + zip.getAbsolutePath());
		             compressFile(file.getAbsolutePath(), Environment.getExternalStorageDirectory()+"/YAMATO_DebugLog.zip");
		             if (!zip.exists())
		                 throw new IOException("debug log zip was not created: " + zip.getAbsolutePath());
		             
		             Intent i = new Intent(Intent.ACTION_SEND);
		             i.setType("text/plain");
		             i.putExtra(Intent.EXTRA_EMAIL, new String[] {
		            		 					"tester.one@mail.example",
		            		 					"tester.two@mail.example",
		            		 					"tester.three@mail.example"});
		             i.putExtra(Intent.EXTRA_SUBJECT, "YAMATO DebugLog Version :" + VersionInfo.getFullVerString());
		             i.putExtra(Intent.EXTRA_TEXT, "");
		             // The attachment goes through FileProvider under the authority packageName +
		             // ".fileprovider". getUriForFile throws IllegalArgumentException unless that
		             // provider's configured paths cover external storage. The read-grant flag
		             // lets the chosen mail app open the URI.
		             i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ModuleTestActivity.this, getPackageName() + ".fileprovider",
		                     new File(Environment.getExternalStorageDirectory(),
		                             "YAMATO_DebugLog.zip")));
		             i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		             startActivity(Intent.createChooser(i, "send email"));
		             Log.d(TAG, "Email debug log finished");
		         } catch (IOException e) {
		             // An IOException at any step is printed, and no chooser appears.
		             e.printStackTrace();
		         }
			 }
		 }, 100);
	}
	
	/**
	 * Writes a single entry named after the last path segment, e.g. ".../cache/YAMAYODebugLog.txt"
	 * becomes entry "YAMAYODebugLog.txt". I/O errors are only printed, so the caller checks that
	 * a new zip exists.
	 */
	private void compressFile(String src, String target) {
        try {
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(target)));
            // Copies in 2048-byte chunks. read returns -1 at end of file, and on the last pass
            // count can be shorter than the buffer.
            byte[] data = new byte[2048];
            FileInputStream fi = new FileInputStream(src);
            BufferedInputStream origin = new BufferedInputStream(fi,
                    2048);
            try {
                ZipEntry entry = new ZipEntry(
                        src.substring(src.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing out finishes the entry and writes the zip's central directory; without
                // it the target is not a readable archive.
                origin.close();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
	
	/**
	 * Each call fires one asynchronous GET at a fixed URL; GenerateTrafficThread calls it every 2
	 * s while its flag is true.
	 */
	private void sendRequest(){
        HttpAsyncTask task = new HttpAsyncTask();
        task.setURL("https://tw.yahoo.com/");
        task.execute();
    }
	
	/**
	 * The background half performs the request, and the UI half only logs the response message.
	 */
	private class HttpAsyncTask extends AsyncTask<Void, Integer, TMHttpClient.ResponseData> {
		
        private String url;
        public void setURL(String URL){
            url = URL;
        }
        @Override
        protected void onPostExecute(TMHttpClient.ResponseData result) {
            super.onPostExecute(result);
            Log.d(TAG, "result:" + result.message);
        }

        @Override
        protected TMHttpClient.ResponseData doInBackground(Void... params) {
            HashMap<String, String> map = new HashMap<String, String>();
            // Sends an empty header map with a timeout of 30*1000 = 30000 ms.
            return TMHttpClient.httpGet(url, map, 30*1000);
        }
    }
	
	/**
	 * The field is written on the calling thread and the label update is posted to the UI thread,
	 * so callbacks from any thread can use it.
	 */
	private void updateVpnStatus(final boolean isVpnConn){
    	isVpnConnected = isVpnConn;
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(isVpnConn)
					textviewVPNState.setText ("VPN Connected");
				else
					textviewVPNState.setText ("VPN Disonnected");
			}
    	});
    }
	
	/**
	 * Returns the first system app, in the order PackageManager lists them, that handles
	 * ACTION_VIEW for an http URI and whose package name contains "browser". It returns an empty
	 * string if none matches or if anything throws.
	 */
	private String getSystemBrowserPackageName(){
		String pkg = "";
		try{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://policy.vendor.example/1.0/android.json"));
				final PackageManager pm = getApplicationContext().getPackageManager();
				final List<ResolveInfo> lai = pm.queryIntentActivities(intent, 0);
				int count = lai.size();

				for (int i = 0; i < count; i++) {
					ApplicationInfo ai = lai.get(i).activityInfo.applicationInfo;
					// FLAG_SYSTEM has bit value 1, so masking and comparing with 1 tests exactly
					// that bit.
					if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
						if((ai.packageName).contains("browser")){
							pkg = ai.packageName;
							break;
						}
					}
				}
		} catch(Exception e){
			
		}
		
		Log.d(TAG, "get system browser package name " + pkg);
		return pkg;
	}
	
	/**
	 * Registered in onCreate for PROXY_USED and HOTSPOT_USED. Only PROXY_USED is logged, with its
	 * KEY_PRODUCT_PKG extra; any other action, or a null intent or action, does nothing.
	 */
	private final class ErrorEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (null != intent) {
				String action = intent.getAction();
				if (null != action) {
					if ("com.pelsavio.vpn.PROXY_USED".equals(action)) {
						Log.e(TAG, "proxy is set");
						Log.e(TAG, "pkg: ("+ intent.getStringExtra("KEY_PRODUCT_PKG")+")" + " need to handle proxy enabled UI");
					}
				}
			}
			return;
			
			
		}

	}
	
	public void OnBlockDevice(View v){
		FeedbackUtils feedbackUtils = new FeedbackUtils(getApplicationContext());
		// Sends the same device info string that the info block shows.
		feedbackUtils.feedbackBlockDevice(PackageChecker.getMyDeviceInfo(true));
	
	}
	
	public void OnEnableFeedback(View v){
	}
	
	private void updateFeebackUI(){
	}
	
	/**
	 * Not a Thread itself: it wraps one worker Thread that is rebuilt on each start, because a
	 * Java Thread cannot be started twice.
	 */
	private class VpnTestThread{
		/**
		 * Pairs a name used in logs with a Callable; run turns either an exception or a false
		 * result into false.
		 */
		private class VpnTestCase{
			private String name;
			private Callable<Boolean> run;
			
			public VpnTestCase(String name, Callable<Boolean> run){
				this.name = name;
				this.run = run;
			}
			
			public String name(){
				return name;
			}
			
			public Boolean run(){
				try{
					// Comparing the Boolean with true unboxes it, so a null return throws inside
					// the try and also counts as false.
					if(run.call() == true)
						return true;
				} catch(Exception ex){
					Log.e(TAG, "UnitTest Case: " + name + " got Exception: " + ex.toString());
					ex.printStackTrace();
				}
				return false;
			}
		}
		
		private Thread mThread;
		private ArrayList<VpnTestCase> mTestSuite;
		/**
		 * Volatile because stop writes it on the UI thread while the worker reads it between
		 * cases.
		 */
		private volatile boolean mStopTest = false;
		/**
		 * With mRepeat true, the whole suite runs again and again until stop or a failure. With
		 * mStopWhenFail true, the first failing case ends the run.
		 */
		private boolean mRepeat = true;
		private boolean mStopWhenFail = true;
		
		public VpnTestThread(){
			mTestSuite = new ArrayList<VpnTestCase>();
			mTestSuite.add(new VpnTestCase("TestOnOffVpn", 
					new Callable<Boolean>(){
						@Override
						public Boolean call() throws Exception{
							return TestOnOffVpn();
						}
					}
				));
		
			mTestSuite.add(new VpnTestCase("TestOnOffVpnWithReload", 
					new Callable<Boolean>(){
						@Override
						public Boolean call() throws Exception{
							return TestOnOffVpnWithReload();
						}
					}
				));
			mTestSuite.add(new VpnTestCase("TestOnOffVpnRandomSleep", 
					new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception  {
							return TestOnOffVpnRandomSleep();
						}
					}
				));
		}
		
		/**
		 * Runs on the worker thread; the 5 s pause gives the start time to connect before the
		 * stop.
		 */
		private boolean TestOnOffVpn() throws Exception
		{			
			ModuleTestActivity.this.onStartLocalVpn(null);
			sleep(5*1000);
			ModuleTestActivity.this.onStopVpn(null);
			return true;
		}

		/**
		 * toggleTMMS and toggleDP only post to the static handler, so the flips happen on its
		 * looper some time after the call. The 1 s sleeps give them time to run before the next
		 * VPN start or stop.
		 */
		private boolean TestOnOffVpnWithReload() throws Exception {
			ModuleTestActivity.this.onStartLocalVpn(null);
			sleep(1*1000);
			this.toggleTMMS();
			sleep(1*1000);
			this.toggleDP();
			ModuleTestActivity.this.onStopVpn(null);
			sleep(1*1000);
			this.toggleDP();			
			sleep(1*1000);
			ModuleTestActivity.this.onStartLocalVpn(null);
			sleep(1*1000);
			this.toggleTMMS();
			sleep(1*1000);
			ModuleTestActivity.this.onStopVpn(null);
		return true;	
		}

		private boolean TestOnOffVpnRandomSleep() throws Exception {
			ModuleTestActivity.this.onStartLocalVpn(null);
			this.randomSleep(1000);
			ModuleTestActivity.this.onStopVpn(null);
			this.randomSleep(1000);
			ModuleTestActivity.this.onStartLocalVpn(null);
			this.randomSleep(1000);
			ModuleTestActivity.this.onStopVpn(null);
			return true;
		}		
		
		/**
		 * Posts to the static handler so updateUnitTestView runs on its looper thread, not on the
		 * worker.
		 */
		private void notifyStateChange(final boolean isStartState){
			handler.post(new Runnable() {  
			    @Override  
			    public void run() {
			    	ModuleTestActivity.this.updateUnitTestView(isStartState);
			    }  
			});
		}
		
		/**
		 * Clears the stop flag and builds a fresh named thread. The flag is checked only after
		 * each case finishes, so a stop takes effect between cases and the current case always
		 * completes. The stopped state is posted once the loop ends.
		 */
		private void reset(){
			mStopTest = false;
			mThread = new Thread(new Runnable() {
					@Override
					public void run() {
						notifyStateChange(true);
						Log.i(TAG, "UnitTest start");
						do{
						for (VpnTestCase vtc : mTestSuite) {
							Log.i(TAG, "UnitTest Case begin: " + vtc.name());
							boolean result = vtc.run();
							Log.i(TAG, "UnitTest Case end: " + vtc.name() + " result: " + result);
							if(mStopWhenFail && !result){
								mStopTest = true;
							}
							if(mStopTest){
								break;
							}
						} 
						} while (!mStopTest && mRepeat);
						Log.i(TAG, "UnitTest stop");
						notifyStateChange(false);
					}},
					"VpnUnitTest");
		}

		private void sleep(int millis){
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		private void randomSleep(int sleepTimeCap){
			Random r = new Random();
			// Sleeps for 1000 + 1 + nextInt(cap) ms; with cap 1000 that is 1001 to 2000 ms. cap
			// must be positive, or nextInt throws IllegalArgumentException.
			int sleepTime = 1000 + 1 + r.nextInt(sleepTimeCap);
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		private void toggleTMMS(){
			handler.post(new Runnable() {  
			    @Override  
			    public void run() {
			    	ModuleTestActivity.this.OnToggleTMMS(null);
			    }  
			});
		}
		
		private void toggleDP(){
			handler.post(new Runnable() {  
			    @Override  
			    public void run() {
			    	ModuleTestActivity.this.OnToggleDP(null);
			    }  
			});
		}
		
		/**
		 * Deletes VPN.db under the helper's database path through SQLiteDatabase.deleteDatabase,
		 * which also removes its journal files; a file that does not exist is skipped.
		 */
		private void removeDB(){
			File path = new File(VpnSqliteHelper.DATABASE_FILE_PATH, "VPN.db");
			Log.i(TAG, "UnitTest removeDB path:" + path.getAbsolutePath());
			if (false == path.exists() ) {
				return;			
			}
			Log.i(TAG, "UnitTest removeDB result:" + SQLiteDatabase.deleteDatabase(path));
		}
		
		public void start()
		{
			// The call is ignored while the worker is alive, so a double tap cannot start two
			// runs.
			if(!isRunning())
			{
				reset();
				mThread.start();
			}
		}
		/**
		 * Sets the flag and returns at once; the thread ends after the current case and then
		 * reports the stopped state.
		 */
		public void stop(){
			if(isRunning())
			{
				mStopTest = true;
			}
		}
		
		/**
		 * Returns false before the first start and after the worker finishes, since it relies on
		 * Thread.isAlive.
		 */
		public boolean isRunning(){
			if(mThread != null){
				return mThread.isAlive();
			}
			else{
				return false;
			}
		}
	}
	
	/**
	 * Each pass starts one asynchronous request and sleeps 2 s. An interrupt is printed and the
	 * loop continues, so only clearing isRunning ends it.
	 */
	private class GenerateTrafficThread implements Runnable {
        public boolean isRunning = true;
        @Override
        public void run() {
            while(isRunning){
                try{
                    sendRequest();
                    Thread.sleep(2*1000);
                } catch(InterruptedException ex){
                    ex.printStackTrace();
                }
            }
        }
    }	
	
	public void OnToggleGenerateTraffic(View v){
	}
}
