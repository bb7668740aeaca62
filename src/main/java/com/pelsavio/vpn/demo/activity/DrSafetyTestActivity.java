/*
 * Hosts a headless VPN fragment and drives it from a test screen. Each switch either sends a
 * numbered command intent to AppMonitorService or calls the fragment's feature update, and
 * onResume reloads the switch states from the fragment. The options menu starts a cloud VPN only
 * after two things: the fragment has handed over the remote service through tmVpnServiceReady, and
 * the requested permissions are granted. The start uses the gateway key that updateMenu stores in
 * currentGateway. Two broadcast receivers registered in onCreate and unregistered in onDestroy
 * show compression savings and log proxy events, while sendDebug dumps logcat to a file, zips it
 * and offers it through a share chooser.
 */
package com.pelsavio.vpn.demo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVpnServiceStateCallback;
import com.pelsavio.wifiprotection.ui.VersionInfo;
import com.pelsavio.vpn.demo.AppMonitorService;
import com.pelsavio.vpn.dryamato.DrYamatoVpnFragment;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfileManager;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.strongswan.android.logic.VpnStateService;

public class DrSafetyTestActivity extends Activity implements TmVpnServiceStateCallback {
    private static final String TAG = "MWC";
    private Menu menu;
    private int vpn_mode = 2;
    /**
     * Static, so it is shared by every instance of this activity; updateMenu writes it and
     * setupVPNProfile reads it, so the profile lookup uses whatever key the last menu refresh
     * loaded.
     */
    private static String currentGateway = "";
    /**
     * Created when the class loads and bound to the looper of that thread; message code 0 is
     * ignored, and in this class it is only used to post the delayed checkProxy runnable.
     */
    private static final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){

            case 0:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Fragment added in onCreate by tag only, with no view; the VPN start and stop calls and the
     * switch state reads in this activity go through it.
     */
    private DrYamatoVpnFragment tmDryamatoFrag;
    private YamatoVPNProfile vpnProfile;
    private boolean app;
    private boolean wifi;
    private boolean comp;
    private boolean ad;
    private boolean isKeepOn;

    // Switch Views
    private Switch swApp;
    private Switch swWifi;
    private Switch swComp;
    private Switch swAdBlock;
    private Switch swKeepOn;
    private Switch swAlwaysCompression;


    ErrorEventReceiver errRecev;

    private TextView txtviewSaving;

    private CommandReceiver receiver;

    protected IRemoteTmVPNService mRemoteVpnService = null;

    private boolean isVpnConnected = false;
    /**
     * Null until the fragment calls tmVpnServiceReady; menuVPNStart returns without starting
     * anything while it is null.
     */
    IRemoteTmVPNService mTmVpnService;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are registered in onCreate, and unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered, so these two calls
        // rely on onCreate having completed.
        unregisterReceiver(errRecev);
        unregisterReceiver(receiver);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drsafety_test_layout);

        Log.d(TAG, "testing app launch");

        // Receives compression results carrying a ratio extra, which CommandReceiver formats into
        // txtviewSaving.
        receiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_IMAGE_COMPRESS_RESULT");
        registerReceiver(receiver,filter);

        
        txtviewSaving = (TextView) findViewById(R.id.txtviewSavingRatio);

        tmDryamatoFrag = new DrYamatoVpnFragment();
        FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
        fragTransaction.add(tmDryamatoFrag, "TmVPNFrag");
        fragTransaction.commit();
        // commit() schedules the add rather than running it at once, so the callback is registered
        // on the fragment object before it is attached.
        tmDryamatoFrag.registerVPNStateCallback(this);

        errRecev = new ErrorEventReceiver();
        IntentFilter errFilter = new IntentFilter();
        errFilter.addAction("com.pelsavio.vpn.PROXY_USED");
        errFilter.addAction("com.pelsavio.vpn.HOTSPOT_USED");
        // Registering at runtime ties delivery to this activity's lifetime, matching the
        // unregister in onDestroy.
        registerReceiver(errRecev, errFilter);

        // Must follow setContentView, since it looks up the switches in the inflated layout and
        // attaches their listeners.
        findViews();

        // Turns off connection reuse for HttpURLConnection across the whole process, not just this
        // screen.
        System.setProperty("http.keepAlive", "false");
        // Schedules a runnable on the static handler that fires ten seconds later.
        checkProxy();
    }

    /**
     * Listeners fire whenever a switch's checked state changes, including setChecked calls from
     * updateSwitchViews, so a state refreshed in onResume that differs from the UI also resends
     * the matching command.
     */
    private void findViews() {
        swApp = (Switch) findViewById(R.id.switchApp);
        swWifi = (Switch) findViewById(R.id.switchWifi);
        swComp = (Switch) findViewById(R.id.switch3g);
        swAdBlock = (Switch) findViewById(R.id.switchAd);
        swKeepOn = (Switch) findViewById(R.id.switchKeepOn);
        swAlwaysCompression = (Switch) findViewById(R.id.switchCompression);

        // Each switch here sends an on/off pair of command numbers: this one 1/2, then Wi-Fi 3/4,
        // compression 5/6, ad block 7/8 and keep-on 10/11.
        swApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean setEnabled) {
                // The command travels as the APP_COMMAND extra; startService delivers a new start
                // request each time, even if the service is already running.
                Intent intent = new Intent(getApplicationContext(), AppMonitorService.class);
                if(setEnabled){
                    intent.putExtra("APP_COMMAND", 1);
                }else{
                    intent.putExtra("APP_COMMAND", 2);
                }
                startService(intent);
            }
        });

        swWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean setEnabled) {
                Intent intent = new Intent(getApplicationContext(), AppMonitorService.class);
                if(setEnabled){
                    intent.putExtra("APP_COMMAND", 3);
                }else{
                    intent.putExtra("APP_COMMAND", 4);
                }
                startService(intent);
            }
        });

        swComp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean setEnabled) {

                Intent intent = new Intent(getApplicationContext(), AppMonitorService.class);
                if(setEnabled){
                    // Compression is the only service-backed switch that also shows or hides the
                    // savings text filled in by CommandReceiver.
                    txtviewSaving.setVisibility(View.VISIBLE);
                    intent.putExtra("APP_COMMAND", 5);
                }else{
                    txtviewSaving.setVisibility(View.GONE);
                    intent.putExtra("APP_COMMAND", 6);
                }
                startService(intent);

            }
        });
        swAdBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean setEnabled) {
                Intent intent = new Intent(getApplicationContext(), AppMonitorService.class);
                if(setEnabled){
                    intent.putExtra("APP_COMMAND", 7);
                }else{
                    intent.putExtra("APP_COMMAND", 8);
                }
                startService(intent);
            }
        });

        swKeepOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean setEnabled) {
                Intent intent = new Intent(getApplicationContext(), AppMonitorService.class);
                if(setEnabled){
                    intent.putExtra("APP_COMMAND", 10);
                }else{
                    intent.putExtra("APP_COMMAND", 11);
                }
                startService(intent);
            }
        });

        // This switch calls the fragment directly instead of the service: on passes 2 and off
        // passes 0, each with the same second argument 4, and turning on also requests stats for
        // product 2.
        swAlwaysCompression.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean setEnabled) {
                if(setEnabled){
                    //turn on compression
                    tmDryamatoFrag.updateFeatures(2, 4);
                    tmDryamatoFrag.getProductStatsByProduct(2);
                }else{
                    //turn off compression
                    tmDryamatoFrag.updateFeatures(0, 4);
                }
            }
        });
    }

    protected void onPasue(){
        super.onPause();
        Log.e(TAG,"onPause");
    }

    /**
     * Runs on every return to the screen, so the menu title and switch states are re-read from
     * stored preferences and from the fragment each time.
     */
    protected void onResume(){
        super.onResume();
        Log.e(TAG,"onResume");

        updateMenu();
        updateSwitchViews();

    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onClickSelectVpnServer(View v) {
        startActivity(new Intent(this, SelectVpnServerActivity.class));
    }

    public void onOpenProtectedAppList(View v) {
        startActivity(new Intent(this, ProtectedAppsActivity.class));
    }

    public void onStopVpn(View v) {
        Log.e(TAG,"onStopVpn");
        tmDryamatoFrag.stopCharonVPNService();
    }

    public void OnStartWatchDog(View v){
        Log.e(TAG,"OnStartWatchDog");
        Intent intent = new Intent(this, TmVpnWatchdogService.class);
        this.startService(intent);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        Log.e(TAG, "onActivity, : req:" + request);

        // A cancelled result disables the product VPN whatever the request code was.
        if(result ==  Activity.RESULT_CANCELED){
            Log.e(TAG, "result canceled, request code:" + request);

            tmDryamatoFrag.enableProductVPN(false);

        }else if(result == Activity.RESULT_OK){
            // Request 3 stores CA_STORE as true before the same cloud start that request 2
            // triggers; request 1 starts the local VPN, and other codes do nothing.
            if(request == 3){
                String pref = "CA_STORE";
                PreferenceUtils.saveCAPreferences(getApplicationContext(), pref, true);
                tmDryamatoFrag.startCloudVPN();
            }else if(request == 2){
                tmDryamatoFrag.startCloudVPN();
            }else if(request == 1){
                tmDryamatoFrag.startLocalVPN();
            }
        }

    }

    /*
     * Interface
     */

    @Override
    public void tmVpnServiceReady(IRemoteTmVPNService tmService) {
        // Kept for menuVPNStart, which refuses to start until this field is set.
        mTmVpnService = tmService;
        try {
            // isVpnConnected is a remote call made twice here; a RemoteException from either is
            // only printed, and mTmVpnService stays assigned.
            Log.e(TAG,"tmVpnService connected:" + String.valueOf(mTmVpnService.isVpnConnected()));
            if (mTmVpnService.isVpnConnected()) {
                Log.e(TAG,"VPN connected");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void vpnServiceStateChange(int vpnState) {
        Log.e(TAG, "vpnServiceStateChange !!!, vpnState: " + vpnState);
        // 4 is the error state
        if ( vpnState == 4) {
            Log.e(TAG, "vpn status : error, can not establish vpn");
            // Toast is posted through runOnUiThread so it shows correctly even when this callback
            // arrives off the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DrSafetyTestActivity.this, "Can not established VPN !!!", Toast.LENGTH_LONG).show();
                }
            });
        }
        
        try {

            // Status is only logged; the catch keeps an exception from getStatus from propagating
            // out of this callback.
            YamatoVPN.getStatus(getApplicationContext(), new YamatoVPN.VPNCallback() {
                @Override
                public void result(boolean vpn, boolean product) {
                    Log.d(TAG,  "current status --- callback product enable : " + product + " , vpn : " + vpn + ", module : " + VersionInfo.getFullVerString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void vpnServiceStateReady(VpnStateService service) {

    }

    @Override
    public void tmVpnServiceError(int vpnError) {

    }

    /**
     * swAlwaysCompression is not refreshed here, so it keeps whatever state the UI last had.
     */
    private void updateSwitchViews() {
        swApp.setChecked(tmDryamatoFrag.isSecureAppEnabled());
        swWifi.setChecked(tmDryamatoFrag.isProtectInsecureWifiEnabled());
        swAdBlock.setChecked(tmDryamatoFrag.isAdBlockEnabled());
        swComp.setChecked(tmDryamatoFrag.isDataCompressionEnabled());
        swKeepOn.setChecked(tmDryamatoFrag.isKeepVpnOnEnabled());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so updateMenu, which onResume also calls, can retitle the item; before this runs,
        // menu is null and updateMenu returns early.
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        updateMenu();
        return true;
    }

    public void updateMenu(){
        if (menu == null) {
            return;
        }
        MenuItem item = menu.findItem(R.id.menu_start_vpn);

        // The stored server index is mapped to its key, which becomes both the menu title and the
        // gateway for setupVPNProfile; for example, an index mapping to key X gives the title
        // START VPN (X).
        int index = PreferenceUtils.getVpnServer(getApplicationContext());
        currentGateway = PreferenceUtils.getVpnServerKey(getApplicationContext(), index);


        item.setTitle("START VPN (" + currentGateway + ")");

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_start_vpn) {
            // All three must be granted; below API 23 hasPermissions returns true, so no request
            // is made there.
            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.GET_ACCOUNTS
            };

            if(!hasPermissions(getApplicationContext(), PERMISSIONS_STORAGE)){
                // Returns after asking without starting the VPN, and this class handles no
                // permission result, so the user has to choose the menu item again once permission
                // is granted.
                ActivityCompat.requestPermissions(this,new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.GET_ACCOUNTS
                },PERMISSION_REQ_CODE);
                return false;
            }else{
                menuVPNStart();
                // This toast appears even when menuVPNStart returned early for a missing service
                // or profile.
                Toast.makeText(getApplicationContext(),"VPN Start" , Toast.LENGTH_LONG).show();
                return true;
            }
        } else if (itemId == R.id.menu_switch_vpn_server) {
            startActivity(new Intent(this, SelectVpnServerActivity.class));
            return true;
        } else if (itemId == R.id.menu_send_log) {
            sendDebug();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A null profile is only logged here; menuVPNStart checks vpnProfile right after and stops
     * with a toast.
     */
    private void setupVPNProfile() {
        vpnProfile = YamatoVPNProfileManager.getVPNProfile(currentGateway);

        if (vpnProfile != null) {
            Log.d(TAG, "vpn profile gateway: " + vpnProfile.getGateway());

        } else {
            Log.e(TAG, "vpn profile is NULL !! ");
        }
    }

    /**
     * Needs the remote service from tmVpnServiceReady and a profile for currentGateway. The
     * profile then gets an empty token, product type 6 and a fixed test account before the cloud
     * start with trial number 0 and mode 0.
     */
    private void menuVPNStart() {
        Log.e(TAG, "menuVPNStart");


        if (mTmVpnService == null) {
            Log.e(TAG, "mTmVpnService == null ");
            return;
        }
        setupVPNProfile();
        if( vpnProfile == null ){
            Toast.makeText(getApplicationContext(),"PLEASE select vpn gateway" , Toast.LENGTH_LONG).show();
            return;
        }

        if (mTmVpnService != null) {
            long trialNum = 0;
            int vpnMode = 0;

            vpnProfile.token = "";
            vpnProfile.productType = 6;
            vpnProfile.account = "test-user@mail.example";

            tmDryamatoFrag.startCloudVpnService(vpnProfile,trialNum , vpnMode);

        }
    }

    private void checkProxy(){
        // The runnable only writes three log lines when it fires 10000 ms later on the static
        // handler.
        Runnable checkProxyRunnable = new Runnable(){

            @Override
            public void run() {

                Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_WIFI_PROTECT:1");
                Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_COMPRESS:2");
                Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_UKNOWN:255");

            }
        };
        handler.postDelayed(checkProxyRunnable, 10000);
    }


    private void sendDebug(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DrSafetyTestActivity.this, "collecting debug log...", Toast.LENGTH_LONG).show();
            }
        });

        // Bound to the calling thread's looper, so the runnable posted below 100 ms later runs the
        // logcat read, zip and chooser on that same thread.
        Handler sendDebugHandler = new Handler();

        Runnable sendDebugRunnable = new Runnable() {

            @Override
            public void run() {

                try {
                    String cachePath = getCacheDir().getAbsolutePath();
                    // -d dumps the current log buffer and exits, so the read loop below ends at
                    // end of stream; -v long prints each entry with a separate header line.
                    Process process = Runtime.getRuntime().exec(
                            "logcat -d -v long");

                    File file = new File(cachePath, "YAMAYO_1.5_DebugLog.txt");

                    Log.d(TAG, "Preparing debug log collection. file: " + file.getAbsolutePath());
                    // A previous dump is deleted so createNewFile starts from an empty file.
                    if (!file.exists()) {
                    } else {
                        file.delete();
                    }

                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    PrintStream pw = new PrintStream(fos);

                    InputStreamReader isr = new InputStreamReader(
                            process.getInputStream());
                    BufferedReader reader = new BufferedReader(isr);
                    String line = "";

                    // Copies line by line until the logcat process closes its output.
                    while ((line = reader.readLine()) != null)
                        pw.println(line);

                    reader.close();
                    isr.close();
                    pw.close();
                    fos.close();

                    // The zip goes to the external storage root, not the cache directory that
                    // holds the text dump.
                    String zipFilePath = Environment
                            .getExternalStorageDirectory() + "/"
                            + "YAMATO_1.5_DebugLog.zip";
                    File zip = new File(zipFilePath);
                    // Deleting the old zip first means the exists check after compressFile can
                    // only pass if a new archive was written; either failure throws into the catch
                    // below and skips the chooser.
                    if (zip.exists() && !zip.delete())
                        throw new IOException("cannot replace debug log zip: " + zip.getAbsolutePath());
                    compressFile(file.getAbsolutePath(),zipFilePath);
                    if (!zip.exists())
                        throw new IOException("debug log zip was not created: " + zip.getAbsolutePath());

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                            "dev-one@mail.example", "dev-two@mail.example" });

                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "YAMATO DebugLog Version :"
                            + VersionInfo.getFullVerString());

                    sendIntent.putExtra(Intent.EXTRA_TEXT, "");

                    // getUriForFile needs the authority package name plus .fileprovider to be
                    // declared, with a path covering this file, or it throws
                    // IllegalArgumentException, which the IOException catch does not handle.
                    sendIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(DrSafetyTestActivity.this, getPackageName() + ".fileprovider",
                                    new File(Environment
                                    .getExternalStorageDirectory(),
                                    "YAMATO_1.5_DebugLog.zip")));
                    // Lets the app picked in the chooser read the content URI without storage
                    // permission of its own.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(Intent.createChooser(sendIntent, "send email"));
                    Log.d(TAG, "Email debug log finished");
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        };

        sendDebugHandler.postDelayed(sendDebugRunnable, 100);
    }

    /**
     * Writes one zip entry named after the last path segment of the source, copied in 2048-byte
     * chunks. IO errors are only logged, so sendDebug checks that a new zip exists before
     * opening the chooser.
     */
    private void compressFile(String srcFilePath, String desFilePath) {
        try {
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(desFilePath)));
            byte[] data = new byte[2048];
            FileInputStream fi = new FileInputStream(srcFilePath);
            BufferedInputStream origin = new BufferedInputStream(fi, 2048);

            try {
                // Takes the text after the last slash, so the cache dump path gives the entry name
                // YAMAYO_1.5_DebugLog.txt.
                String name = srcFilePath.substring(srcFilePath.lastIndexOf("/")+1);
                out.putNextEntry(new ZipEntry(name));
                int count;
                // read returns -1 at end of file, and only count bytes are written, so a last
                // chunk of, say, 100 bytes is not padded to 2048.
                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing out also finishes the entry and writes the zip directory, so the archive
                // is only complete after this.
                origin.close();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void onSendDebug(View v) {
        sendDebug();
    }

    /**
     * Only the PROXY_USED action is handled, by logging its KEY_PRODUCT_PKG extra; other actions
     * such as HOTSPOT_USED fall through with no effect.
     */
    private final class ErrorEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                String action  = intent.getAction();
                if(action!=null){
                    if(action.equals("com.pelsavio.vpn.PROXY_USED")){

                        Log.e(TAG,"proxy is set");

                        String packageName = intent.getStringExtra("KEY_PRODUCT_PKG");

                        Log.e(TAG, "pkg: (" + packageName + ") need to handle proxy enabled UI");

                    }
                }
            }

        }
    }


    /**
     * Converts the ratio extra as a byte count into MB or GB text with at most two fraction
     * digits; a missing extra defaults to 0 and shows 0MB.
     */
    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                String action = intent.getAction();
                if(action != null){
                    if(action.equals("ACTION_IMAGE_COMPRESS_RESULT")){

                        NumberFormat nf=NumberFormat.getInstance();
                        nf.setMaximumFractionDigits(2);

                        float ratio = intent.getFloatExtra("ratio", 0);
                        // Values above 800 MB switch to GB: 1073741824 is 1024 MB, over 800, so it
                        // shows 1GB, while 524288000 is 500 MB and shows 500MB.
                        if(ratio/(1024*1024) > 800f) {
                            txtviewSaving.setText(nf.format(((ratio)/1024)/1024/1024) + "GB");
                        }else{
                            txtviewSaving.setText(nf.format((ratio)/1024/1024) + "MB");
                        }

                    }
                }
            }
        }
    }


    /**
     * Request code passed to requestPermissions in onOptionsItemSelected.
     */
    static final int PERMISSION_REQ_CODE = 1;
     /**
      * Returns false at the first missing permission; below API 23, or with a null context or
      * array, it returns true without checking anything.
      */
     public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
