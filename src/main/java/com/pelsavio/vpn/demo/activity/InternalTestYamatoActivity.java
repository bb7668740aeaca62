/*
 * A test screen for a VPN component. It adds a headless VPN fragment and registers itself for that
 * fragment's state callbacks. It mirrors the fragment's feature flags onto five switches, and each
 * switch change sends a numbered command to AppMonitorService. Starting the VPN from the options
 * menu needs the remote service handed over in tmVpnServiceReady and a profile looked up by the
 * gateway that updateMenu stores. Two receivers, registered in onCreate and unregistered in
 * onDestroy, log proxy notices and show compression savings, and a debug action zips a logcat dump
 * and offers it through a send chooser.
 */
package com.pelsavio.vpn.demo.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class InternalTestYamatoActivity extends Activity implements TmVpnServiceStateCallback {

    protected IRemoteTmVPNService mRemoteVpnService = null;
    ErrorEventReceiver errRecev;
    /**
     * Set only by tmVpnServiceReady and null until then. menuVPNStart refuses to start a VPN while
     * it is null.
     */
    IRemoteTmVPNService mTmVpnService;
    private int vpn_mode = 2;

    private static final String TAG = "InternalTest";
    /**
     * Static handler on which checkProxy posts its delayed runnable. Messages sent to it are read,
     * but nothing follows from them.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int command = msg.what;
        }
    };

    private DrYamatoVpnFragment tmDryamatoFrag;
    private CommandReceiver receiver;
    private boolean isVpnConnected = false;
    private boolean isKeepOn = false;

    private View viewSavingLayout;
    private TextView txtviewSaving;
    private TextView txtviewSavingUnit;

    private Switch swApp;
    private Switch swWifi;
    private Switch swComp;
    private Switch swAdBlock;
    private Switch swKeepOn;

    private boolean app = false;
    private boolean ad = false;
    private boolean wifi = false;
    private boolean comp = false;

    private YamatoVPNProfile vpnProfile;
    /**
     * Written by updateMenu and read by setupVPNProfile. It stays empty until the options menu has
     * been built, so a profile lookup before that uses "".
     */
    private static String currentGateway = "";

    /**
     * Both receivers registered in onCreate are unregistered here. If registration moves to
     * another lifecycle step, these calls must move with it, because unregistering a receiver that
     * is not registered throws.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(errRecev);
        unregisterReceiver(receiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dryamato_internal_test_layout);

        Log.d(TAG, "testing app launch");

        receiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_IMAGE_COMPRESS_RESULT");
        registerReceiver(receiver, filter);

        viewSavingLayout = findViewById(R.id.viewSavingLayout);
        txtviewSaving = (TextView) findViewById(R.id.txtviewSavingRatio);
        txtviewSavingUnit = (TextView) findViewById(R.id.txtviewSavingUnit);

        // The fragment is added without a container view, only under a tag. The state callback is
        // registered right after commit, so the activity receives vpnServiceStateChange,
        // tmVpnServiceReady and the other callbacks from it.
        tmDryamatoFrag = new DrYamatoVpnFragment();
        FragmentTransaction trans = this.getFragmentManager().beginTransaction();
        trans.add(tmDryamatoFrag, "TmVPNFrag");
        trans.commit();
        tmDryamatoFrag.registerVPNStateCallback(this);

        errRecev = new ErrorEventReceiver();
        IntentFilter errorFilter = new IntentFilter();
        errorFilter.addAction("com.pelsavio.vpn.PROXY_USED");
        errorFilter.addAction("com.pelsavio.vpn.HOTSPOT_USED");
        registerReceiver(errRecev, errorFilter);

        // Must run before onResume, because updateSwitchViews dereferences the switches looked up
        // here.
        findViews();

        // Turns off HTTP keep-alive for HttpURLConnection throughout the process, not only for
        // this screen.
        System.setProperty("http.keepAlive", "false");

        checkProxy();
    }

    /**
     * Each switch sends AppMonitorService an APP_COMMAND on/off pair: app 1/2, wifi 3/4,
     * compression 5/6, ad blocking 7/8 and keep-on 10/11.
     */
    private void findViews() {
        swApp = (Switch) findViewById(R.id.switchApp);
        swWifi = (Switch) findViewById(R.id.switchWifi);
        swComp = (Switch) findViewById(R.id.switch3g);
        swAdBlock = (Switch) findViewById(R.id.switchAd);
        swKeepOn = (Switch) findViewById(R.id.switchKeepOn);

        swApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent aIntent = new Intent(getApplicationContext(), AppMonitorService.class);
                if (isChecked) {
                    aIntent.putExtra("APP_COMMAND", 1);
                } else {
                    aIntent.putExtra("APP_COMMAND", 2);
                }

                startService(aIntent);
            }
        });

        swWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent aIntent = new Intent(getApplicationContext(), AppMonitorService.class);
                if (isChecked) {
                    aIntent.putExtra("APP_COMMAND", 3);
                } else {
                    aIntent.putExtra("APP_COMMAND", 4);
                }

                startService(aIntent);
            }
        });


        swComp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent aIntent = new Intent(getApplicationContext(), AppMonitorService.class);
                if (isChecked) {
                    // The compression switch also shows or hides the savings panel that
                    // CommandReceiver fills in.
                    viewSavingLayout.setVisibility(View.VISIBLE);
                    aIntent.putExtra("APP_COMMAND", 5);
                } else {
                    viewSavingLayout.setVisibility(View.GONE);
                    aIntent.putExtra("APP_COMMAND", 6);
                }

                startService(aIntent);
            }
        });


        swAdBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent aIntent = new Intent(getApplicationContext(), AppMonitorService.class);
                if (isChecked) {
                    aIntent.putExtra("APP_COMMAND", 7);
                } else {
                    aIntent.putExtra("APP_COMMAND", 8);
                }

                startService(aIntent);
            }
        });

        swKeepOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent aIntent = new Intent(getApplicationContext(), AppMonitorService.class);
                if (isChecked) {
                    aIntent.putExtra("APP_COMMAND", 10);
                } else {
                    aIntent.putExtra("APP_COMMAND", 11);
                }

                startService(aIntent);
            }
        });
    }

    protected void onPasue() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        // Has no effect until onCreateOptionsMenu has stored the menu.
        updateMenu();

        // setChecked fires the listeners set in findViews when a switch's value changes. So if the
        // fragment reports, say, ad blocking on while the switch is off, resuming also sends
        // command 7 to AppMonitorService.
        updateSwitchViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onClickSelectVpnServer(View vw) {
        Intent aIntent = new Intent(this, SelectVpnServerActivity.class);
        startActivity(aIntent);
    }

    public void onOpenProtectedAppList(View vw) {
        Intent aIntent = new Intent(this, ProtectedAppsActivity.class);
        startActivity(aIntent);
    }

    public void onStopVpn(View vw) {
        Log.e(TAG, "onStopVpn");

        // Stopping goes through the fragment rather than the remote service, so it does not depend
        // on mTmVpnService being set.
        tmDryamatoFrag.stopCharonVPNService();
    }

    public void OnStartWatchDog(View vw) {
        Log.e(TAG, "OnStartWatchDog");
        Intent aIntent = new Intent(this, TmVpnWatchdogService.class);
        this.startService(aIntent);
    }

    /**
     * A cancelled result for any request code turns the product VPN off. With RESULT_OK, request 3
     * first stores the CA_STORE preference as true and then starts the cloud VPN, request 2 starts
     * the cloud VPN, and request 1 starts the local VPN. Any other OK request code is ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(TAG, "onActivity, : req:" + requestCode);
        if (resultCode == RESULT_CANCELED) {
            Log.e(TAG, "result canceled, request code:" + requestCode);

            tmDryamatoFrag.enableProductVPN(false);
        } else if (resultCode == RESULT_OK) {
            if (requestCode == 3) {
                PreferenceUtils.saveCAPreferences(this.getApplicationContext(), "CA_STORE", true);
                tmDryamatoFrag.startCloudVPN();
            } else if (requestCode == 2) {
                // cloud
                tmDryamatoFrag.startCloudVPN();
            } else if (requestCode == 1) {
                tmDryamatoFrag.startLocalVPN();
            }
        }
    }

    @Override
    public void vpnServiceStateChange(int state) {

        Log.e(TAG, "vpnServiceStateChange !!!");

        // State 4 is treated as a failure to connect. The toast is posted through runOnUiThread so
        // that it shows on the main thread whichever thread delivers the callback.
        if (state == 4) {
            Log.e(TAG, "vpn status : error, can not establish vpn");
            runOnUiThread(new Runnable() {
                @Override

                public void run() {
                    Toast.makeText(InternalTestYamatoActivity.this, "Can not established VPN !!!", Toast.LENGTH_LONG).show();
                }
            });

        }

        // The status is queried after every state change but is only logged. Any exception is
        // printed and not passed on to the caller.
        try {
            YamatoVPN.getStatus(getApplicationContext(), new YamatoVPN.VPNCallback() {

                @Override
                public void result(boolean vpnStatus, boolean productStatus) {

                    Log.d(TAG, "current status --- callback product enable : " + productStatus + " , vpn : " + vpnStatus + ", module : " + VersionInfo.getFullVerString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void vpnServiceStateReady(VpnStateService mVpnState) {

    }

    @Override
    public void tmVpnServiceReady(IRemoteTmVPNService serv) {
        // Stored for menuVPNStart. The isVpnConnected calls are remote, so a dead service process
        // surfaces as the RemoteException that is printed below.
        mTmVpnService = serv;

        try {
            Log.e(TAG, "tmVpnService connected:" + String.valueOf(serv.isVpnConnected()));
            if (serv.isVpnConnected()) {
                Log.e(TAG, "VPN connected");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void tmVpnServiceError(int e) {

    }

    /**
     * Reads each flag from the fragment; nothing here is read back from AppMonitorService.
     */
    private void updateSwitchViews() {
        swApp.setChecked(tmDryamatoFrag.isSecureAppEnabled());
        swWifi.setChecked(tmDryamatoFrag.isProtectInsecureWifiEnabled());
        swAdBlock.setChecked(tmDryamatoFrag.isAdBlockEnabled());
        swComp.setChecked(tmDryamatoFrag.isDataCompressionEnabled());
        swKeepOn.setChecked(tmDryamatoFrag.isKeepVpnOnEnabled());
    }

    /**
     * Null until onCreateOptionsMenu runs, so updateMenu returns early if onResume comes first.
     */
    private Menu optionsMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.option_menu, menu);
        updateMenu();
        return true;
    }

    /**
     * Sets the static gateway that setupVPNProfile uses and shows it in the start item's title, in
     * the form "START VPN (<gateway>)". It is called from both onResume and onCreateOptionsMenu,
     * so whichever of them runs last fills in the title.
     */
    public void updateMenu() {
        if (null == optionsMenu) {
            return;
        }

        MenuItem item_start_vpn = optionsMenu.findItem(R.id.menu_start_vpn);

        int vpnServer = PreferenceUtils.getVpnServer(getApplicationContext());

        PreferenceUtils.getVpnServerKey(getApplicationContext(), vpnServer);

        currentGateway = "dev.vpn-gateway.example";
        item_start_vpn.setTitle("START VPN (" + currentGateway + ")");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The switch-server item is hidden each time the menu is prepared. Server selection stays
        // reachable through onClickSelectVpnServer.
        menu.findItem(R.id.menu_switch_vpn_server).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int aItemId = item.getItemId();
        // The three handled items are starting the VPN, switching servers and sending the debug
        // log. Any other item goes to the superclass.
        if (aItemId == R.id.menu_start_vpn) {
            menuVPNStart();
            Toast.makeText(getApplicationContext(), "VPN Start", Toast.LENGTH_LONG).show();
            return true;
        } else if (aItemId == R.id.menu_switch_vpn_server) {
            Intent aIntent = new Intent(this, SelectVpnServerActivity.class);
            startActivity(aIntent);
            return true;
        } else if (aItemId == R.id.menu_send_log) {
            sendDebug();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the profile for currentGateway. A null result is logged and left in vpnProfile, and
     * menuVPNStart checks it.
     */
    private void setupVPNProfile() {
        vpnProfile = YamatoVPNProfileManager.getVPNProfile(currentGateway);

        if (vpnProfile != null)
            Log.d(TAG, "vpn profile gateway: " + vpnProfile.getGateway());
        else
            Log.e(TAG, "vpn profile is NULL !! ");

    }

    /**
     * Needs, in this order, the remote service from tmVpnServiceReady and a profile found for
     * currentGateway; otherwise it returns without starting anything. Before the cloud start it
     * clears the profile's token and sets its productType to 4 on the object the manager returned,
     * then passes 0L and 0 as the remaining arguments.
     */
    private void menuVPNStart() {
        Log.e(TAG, "menuVPNStart");

        if (mTmVpnService == null) {
            Log.e(TAG, "mTmVpnService == null ");
            return;
        }

        setupVPNProfile();

        if (vpnProfile == null) {
            Toast.makeText(getApplicationContext(), "PLEASE select vpn gateway", Toast.LENGTH_LONG).show();

            return;
        }

        if (mTmVpnService != null) {
            vpnProfile.token = "";
            vpnProfile.productType = 4;
            tmDryamatoFrag.startCloudVpnService(vpnProfile, 0L, 0);
        }
    }

    /**
     * Posts a runnable that writes three fixed feature lines to the log 10000 ms (10 s) later.
     */
    private void checkProxy() {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_WIFI_PROTECT:1");
                Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_COMPRESS:2");
                Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_UKNOWN:255");
            }
        };

        handler.postDelayed(r, 10000);

    }


    /**
     * Registered for the proxy and hotspot actions. Only the proxy action leads to any output,
     * which logs the KEY_PRODUCT_PKG extra; a null intent or a null action is ignored.
     */
    private final class ErrorEventReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            if (null != intent) {

                String strAction = intent.getAction();
                if (null == strAction)
                    return;

                if (strAction.equals("com.pelsavio.vpn.PROXY_USED")) {
                    Log.e(TAG, "proxy is set");

                    Log.e(TAG, "pkg: (" + intent.getStringExtra("KEY_PRODUCT_PKG") + ") need to handle proxy enabled UI");
                }

            }

        }
    }

    /**
     * First shows a toast on the UI thread. Then, 100 ms later, on a Handler bound to the calling
     * thread's looper, it dumps logcat into a text file in the cache directory, zips that file
     * into external storage and opens a send chooser with the zip attached. Any IOException along
     * the way is printed and ends the run before the chooser opens.
     */
    private void sendDebug() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(InternalTestYamatoActivity.this, "collecting debug log...", Toast.LENGTH_LONG).show();
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String strCacheDir = getCacheDir().getAbsolutePath();


                    // The -d flag makes logcat dump its current buffer and exit, which is what
                    // lets the read loop below reach end of stream.
                    Process process = Runtime.getRuntime().exec("logcat -d -v long");

                    File out = new File(strCacheDir, "YAMAYO_1.5_DebugLog.txt");
                    Log.d(TAG, "Preparing debug log collection. file: " + out.getAbsolutePath());

                    // The old file is removed so that the new file holds only this dump.
                    if (out.exists())
                        out.delete();

                    out.createNewFile();

                    FileOutputStream fos = new FileOutputStream(out);
                    PrintStream ps = new PrintStream(fos);

                    InputStreamReader isr = new InputStreamReader(process.getInputStream());
                    BufferedReader reader = new BufferedReader(isr);
                    String str = null;
                    while ((str = reader.readLine()) != null) {
                        ps.println(str);
                    }

                    reader.close();
                    isr.close();

                    ps.close();
                    fos.close();

                    File zip = new File(Environment.getExternalStorageDirectory(), "YAMATO_1.5_DebugLog.zip");
                    // A previous zip is deleted first, and a failed delete aborts with an
                    // IOException rather than sending a stale archive.
                    if (zip.exists() && !zip.delete())
                        throw new IOException("cannot replace debug log zip: " + zip.getAbsolutePath());
                    compressFile(out.getAbsolutePath(), Environment.getExternalStorageDirectory() + "/YAMATO_1.5_DebugLog.zip");
                    // compressFile prints its own IOExceptions instead of throwing them, so
                    // checking that the zip exists afterwards is the only way failure is seen
                    // here.
                    if (!zip.exists())
                        throw new IOException("debug log zip was not created: " + zip.getAbsolutePath());

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"dev1@mail.example", "dev2@mail.example", "dev3@mail.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "YAMATO DebugLog Version :" + VersionInfo.getFullVerString());
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    // The attachment is passed as a FileProvider content URI whose authority is
                    // the package name plus ".fileprovider". The read-URI grant below lets the
                    // receiving app open it.
                    emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(InternalTestYamatoActivity.this,
                            getPackageName() + ".fileprovider", new File(Environment.getExternalStorageDirectory(), "YAMATO_1.5_DebugLog.zip")));
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(Intent.createChooser(emailIntent, "send email"));

                    Log.d(TAG, "Email debug log finished");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 100);


    }


    /**
     * Writes sourcePath into outputPath as a zip with one entry, copying 2048 bytes at a time. An
     * IOException while copying is printed, and both streams are still closed. Any other Throwable
     * closes the streams and is rethrown. A failure to open either stream is printed, and the
     * method returns without writing anything.
     */
    private void compressFile(String sourcePath, String outputPath) {
        ZipOutputStream zos;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputPath)));

            int BUFFER_SIZE = 2048;
            byte data[] = new byte[BUFFER_SIZE];
            FileInputStream fi = new FileInputStream(sourcePath);
            BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);

            try {
                // The entry is named after the last path segment, so "/a/b/log.txt" becomes
                // "log.txt". A path without "/" gives lastIndexOf = -1, so the whole string is
                // used.
                ZipEntry entry = new ZipEntry(sourcePath.substring(sourcePath.lastIndexOf("/") + 1));

                zos.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                    zos.write(data, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable t) {
                origin.close();
                zos.close();
                throw t;
            }

            origin.close();
            zos.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Click hook for the layout. It runs the same collection as the send-log menu item.
     */
    public void onSendDebug(View v) {
        sendDebug();
    }

    /**
     * Shows the compression saving. The "ratio" extra is read as bytes and divided by 1024 twice
     * to get MB. Values above 800 MB are shown in GB, so 1073741824 bytes is 1024 MB and appears
     * as "1" GB, while 524288000 bytes appears as "500" MB. A missing extra gives 0, which shows
     * "0" MB.
     */
    private class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (null != intent) {
                String strAction = intent.getAction();
                if (null == strAction)
                    return;

                if (strAction.equals("ACTION_IMAGE_COMPRESS_RESULT")) {
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    // At most two fraction digits are shown, using the default locale's grouping
                    // and decimal separator. For example, 1.234 GB is shown as "1.23".
                    numberFormat.setMaximumFractionDigits(2);

                    float currentSavingInMB = intent.getFloatExtra("ratio", 0) / 1024 / 1024;


                    if (currentSavingInMB > 800) {
                        txtviewSaving.setText(numberFormat.format(currentSavingInMB / 1024));
                        txtviewSavingUnit.setText("GB");
                    } else {
                        txtviewSaving.setText(numberFormat.format(currentSavingInMB));
                        txtviewSavingUnit.setText("MB");
                    }
                }
            }
        }
    }
}
