/*
 * Runs as a started service that checks whether a product VPN process is running and answering,
 * and broadcasts restart, proxy, disconnect or ask-later messages to products when it is not.
 * onStartCommand turns the WATCHDOG_COMMAND extra into an immediate action, then builds a Handler
 * on a background HandlerThread whose START, WATCH and PROCESS_CHANGE messages form a polling
 * loop. WATCH broadcasts an ack, expects a recv_echo reply delivered to WaitEchoReceiver, and
 * falls through to PROCESS_CHANGE when no reply or no process is found. The receiver, the handler
 * and the command paths share the flags isEchoSent, isEchoed, crashActionDone and
 * isLaterMsgNeed2Send, and crashActionDone decides whether doAction may run doCrashAction.
 * Ask-later requests run on a second HandlerThread that replays a crash notice after a delay.
 */
package com.pelsavio.vpn.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVPNVersionInfo;
import com.pelsavio.wifiprotection.ui.VersionInfo;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.common.data.AskReboot;
import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.global.DBStateManager;
import com.pelsavio.vpn.global.YamatoVPN;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PermissionUtils;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.vpn.utils.ProxyUtils;

import java.util.ArrayList;
import java.util.List;

public class TmVpnWatchdogService extends Service {
    private static final String TAG = "WatchDog";
    /**
     * Message codes for the monitoring handler: START marks the loop started and queues WATCH,
     * WATCH reschedules itself or escalates, PROCESS_CHANGE runs doAction, and STOP quits the
     * looper.
     */
    static final int START = 1;
    static final int WATCH = 2;
    static final int PROCESS_CHANGE = 3;
    static final int STOP = 4;
    /**
     * Message code for the ask-later handler built in runLaterThread; that is a separate Handler,
     * so sharing the value 1 with START does not mix the two queues.
     */
    static final int ASK_LATER_DELAY = 1;

    /**
     * Set by the receiver when a recv_echo broadcast arrives; the WATCH pass after an ack reads it
     * and then clears it.
     */
    private boolean isEchoed = false;
    /**
     * True between the WATCH pass that broadcasts the ack and the next pass, which checks
     * isEchoed; doAction and both outcomes of that check reset it.
     */
    private boolean isEchoSent = false;
    private boolean isRemoveTaskFromSwipping = false;


    protected IRemoteTmVPNService mRemoteVpnService = null;
    /**
     * Keeps onStartCommand from queuing a second START while the loop runs; START sets it, while
     * removeHandlers and onDestroy clear it, so any command that calls removeHandlers lets the
     * same call queue a fresh START.
     */
    private boolean isWatchDogStarted = false;

    private WaitEchoReceiver recv;
    /**
     * Latches after the first permission-denied broadcast, so a later null-intent start within the
     * same service instance does not send the state-change broadcast again.
     */
    boolean isStoppedByPermssionDeny = false;

    /**
     * Binding is not supported; the service is driven only through start intents and broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registers the receiver once per service instance; onDestroy unregisters it, so the two calls
     * must stay paired.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        recv = new WaitEchoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.vpn.watchdog.recv_echo");
        filter.addAction("com.pelsavio.vpn.watchdog.NEVER_ASK");
        filter.addAction("com.pelsavio.vpn.watchdog.ASK_LATER");
        filter.addAction("com.pelsavio.vpn.watchdog.WHO_IS_ALIVE_BACK");
        filter.addAction("com.pelsavio.vpn.watchdog.STOP_BROADCAST");
        // Only this app and the products signed with its certificate hold this permission.
        ContextCompat.registerReceiver(this, recv, filter, "com.pelsavio.yamato.permission.RECEIVE_ERROR", null,
                ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        isRemoveTaskFromSwipping = true;
    }

    /**
     * Quits both loopers, so any queued WATCH or ASK_LATER_DELAY message is dropped and a pending
     * ask-later send is lost when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(recv);
        isWatchDogStarted = false;
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        if (thread != null) {
            thread.quit();
            thread = null;
        }
    }

    /**
     * Each call handles the command extra first, then makes sure the monitoring HandlerThread
     * exists and builds a new Handler on its looper; START is queued only when the loop is not
     * marked as started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "watchdog intent:" + intent);
        boolean hasPermission = PermissionUtils.isGrantedVpnRelatedPermissions(getApplicationContext());

        //make sure if permission is changed to not aviable,  all service should be stoped.
        if (intent==null && !hasPermission && !isStoppedByPermssionDeny) {
            Log.d(TAG, "[WatchDog] observe permision is denied and all processes are killed due to permission denied");
            isStoppedByPermssionDeny = true;
            Intent i = new Intent();
            i.setAction("com.pelsavio.vpn.vpn.state.change");
            i.putExtra("KEY_VPN_STATE", 8);
            i.putExtra("KEY_PRODUCT_PKG", getApplicationContext().getPackageName());
            sendBroadcast(i);
            crashActionDone = true;
        }

        if (intent != null) {
            // -1 marks a start without a command; such a start only rebuilds the handler and, if
            // needed, queues START.
            int command = intent.getIntExtra("WATCHDOG_COMMAND", -1);
            if (command != -1) {
                Log.d(TAG, "watchdog command:" + command);
                String pkgName = intent.getStringExtra("KEY_PRODUCT_PKG");
                // Codes 1 and 8 share the proxy path: doProxyAction broadcasts PROXY_ENABLED and
                // STOP_BROADCAST and sets crashActionDone, so the next PROCESS_CHANGE does not
                // send a restart.
                if (command == 1 || command == 8) {
                    Log.d(TAG, "watchdog monitor proxy_enabled or permssion deny : command code: " + command);
                    Log.d(TAG, "doAction [PROXY | PERMISSION ]!!");
                    Log.d(TAG, "[DUMP Start command CODE_WATCHDOG_PROXY_ENABLED] Pss:" + Debug.getPss());
                    // removeHandlers clears queued loop messages and the started flag, so the code
                    // after this block queues a fresh START with its 10-second delay.
                    removeHandlers();
                    doProxyAction();
                    Log.d(TAG, "[DUMP End command CODE_WATCHDOG_PROXY_ENABLED] Pss:" + Debug.getPss());
                } else if (command == 2) {
                    Log.d(TAG, "watchdog monitor ui disconnected");
                    Log.d(TAG, "doAction [DISCONNECTED]!!");
                    Log.d(TAG, "[DUMP Start command CODE_WATCHDOG_VPN_DISCONNECTED] Pss:" + Debug.getPss());
                    disconnectPkg = pkgName;
                    removeHandlers();
                    doDisconnectedAction(intent);
                    Log.d(TAG, "[DUMP End command CODE_WATCHDOG_VPN_DISCONNECTED] Pss:" + Debug.getPss());
                } else if (command == 3) {
                    Log.d(TAG, "watchdog monitor new version");
                    Log.d(TAG, "doAction [SWITCH]!!");
                    Log.d(TAG, "[DUMPStart command CODE_WATCHDOG_VPN_SWITCH] Pss:" + Debug.getPss());
                    removeHandlers();
                    Log.d(TAG, "do nothing !!!");
                    crashActionDone = true;
                    Log.d(TAG, "[DUMP End command CODE_WATCHDOG_VPN_SWITCH] Pss:" + Debug.getPss());
                } else if (command == 7) {
                    Log.d(TAG, "watchdog reset timer");
                    Log.d(TAG, "[DUMP Start command CODE_WATCHDOG_RESET_TIMER] Pss:" + Debug.getPss());
                    removeHandlers();
                    crashActionDone = true;
                    Log.d(TAG, "[DUMP End command CODE_WATCHDOG_RESET_TIMER] Pss:" + Debug.getPss());
                } else if (command == 6) {
                    Log.d(TAG, "watchdog new wakeup");
                    Log.d(TAG, "doAction [WAKE_UP]!!");
                    Log.d(TAG, "[DUMP Start command CODE_WATCHDOG_NEW_WAKEUP] Pss:" + Debug.getPss());
                    removeHandlers();
                    Log.d(TAG, "do nothing !!!");
                    crashActionDone = true;
                    Log.d(TAG, "[DUMP End command CODE_WATCHDOG_NEW_WAKEUP] Pss:" + Debug.getPss());
                }
            }
        }
        // A new thread is made on the first start and after the STOP branch has cleared the field.
        if (handlerThread == null || handlerThread.isInterrupted()) {
            Log.d(TAG, "[DUMP Enter new handlerThread] Pss:" + Debug.getPss());
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            Log.d(TAG, "[DUMP Leave new handlerThread] Pss:" + Debug.getPss());
        }
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case START:
                        Log.d(TAG, "watch dog start monitor...");
                        Log.d(TAG, "[DUMP Start Handler Message START] Pss:" + Debug.getPss());
                        isWatchDogStarted = true;
                        sendEmptyMessage(WATCH);
                        Log.d(TAG, "[DUMP End Handler Message START] Pss:" + Debug.getPss());
                        break;
                    case WATCH:
                        Log.d(TAG, "[DUMP START Handler Message WATCH] Pss:" + Debug.getPss());
                        // While the screen is off, the pass checks nothing and only reschedules
                        // itself every 30 seconds.
                        if (!PackageChecker.isDeviceScreenOn(getApplicationContext())) {
                            sendEmptyMessageDelayed(WATCH, 30 * 1000);
                        } else {

                            Log.d(TAG, "[dog] check the process alive");
                            // A healthy cycle takes two passes: the first broadcasts ack_alive and
                            // rechecks after 5 seconds, and the second finds isEchoed set by the
                            // receiver and waits 30 seconds. If no echo arrived within those 5
                            // seconds, PROCESS_CHANGE runs at once.
                            if (isProcessAlive()) {
                                if (!isEchoSent && isAnyProductEnabled()) {
                                    sendAck();
                                    isEchoSent = true;
                                    sendEmptyMessageDelayed(WATCH, 5000);
                                } else if (isAnyProductEnabled()) {
                                    //check the alive if is deady to handle action.
                                    Log.d(TAG, "some product is enabled");
                                    if (isEchoed) {
                                        isVPNAlive = true;
                                        isEchoSent = false;
                                        isEchoed = false;
                                        sendEmptyMessageDelayed(WATCH, 30 * 1000);
                                    } else {
                                        isEchoSent = false;
                                        isEchoed = false;
                                        isVPNAlive = false;
                                        Log.d(TAG, "echo not response");
                                        sendEmptyMessage(PROCESS_CHANGE);
                                    }
                                } else {
                                    sendEmptyMessageDelayed(WATCH, 30 * 1000);
                                    Log.d(TAG, "No product is enabled");
                                }
                            } else {
                                Log.e(TAG, "process is not alive");
                                // A missing process while a product is enabled is treated like a
                                // missed echo and goes straight to PROCESS_CHANGE; with no product
                                // enabled the check repeats every 5 seconds.
                                if (!isAnyProductEnabled()) {
                                    Log.e(TAG, "product is not enabled, contine monitor...");
                                    sendEmptyMessageDelayed(WATCH, 5000);
                                } else {
                                    sendEmptyMessage(PROCESS_CHANGE);
                                }
                            }
                            Log.d(TAG, "[DUMP End Handler Message WATCH] Pss:" + Debug.getPss());
                        }
                        break;
                    case PROCESS_CHANGE:
                        Log.d(TAG, "[DUMP START Handler Message PROCESS_CHANGE] Pss:" + Debug.getPss());
                        doAction();
                        Log.d(TAG, "[DUMP END Handler Message PROCESS_CHANGE] Pss:" + Debug.getPss());
                        break;
                    // Quits this looper and clears the thread field, so the next onStartCommand
                    // builds a new thread.
                    case STOP:
                        getLooper().quit();
                        handlerThread.interrupt();
                        handlerThread = null;
                        break;
                }
            }
        };
        // START is delayed by 10 seconds, so the first WATCH pass runs about 10 seconds after the
        // service starts or after a command resets the loop.
        if (!isWatchDogStarted) {
            handler.sendEmptyMessageDelayed(START, 10 * 1000);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Removes only START, WATCH and PROCESS_CHANGE from the current handler and marks the loop
     * stopped; the ask-later handler and crashActionDone are left as they are.
     */
    private void removeHandlers() {
        Log.d(TAG, "[DUMP Enter removeHandlers] Pss:" + Debug.getPss());
        if (handler != null) {
            handler.removeMessages(START);
            handler.removeMessages(WATCH);
            handler.removeMessages(PROCESS_CHANGE);
        }
        isWatchDogStarted = false;
        Log.d(TAG, "[DUMP Leave removeHandlers] Pss:" + Debug.getPss());
    }

    /**
     * A recv_echo broadcast received before the next WATCH pass, 5 seconds later, counts as the
     * reply to this ack.
     */
    private void sendAck() {
        Log.d(TAG, "====watch dog====");
        Log.d(TAG, "sendAck >>>");
        Log.d(TAG, "[DUMP Enter sendAck] Pss:" + Debug.getPss());
        Intent intent = new Intent();
        intent.setAction("com.pelsavio.vpn.watchdog.ack_alive");
        sendBroadcastToProduct(intent);
        Log.d(TAG, "[DUMP Leave sendAck] Pss:" + Debug.getPss());
    }

    /**
     * Uses a substring match on process names, so any listed process whose name contains the fixed
     * package prefix counts as alive.
     */
    private boolean isProcessAlive() {
        boolean ret = false;
        Log.d(TAG, "[DUMP Enter isProcessAlive] Pss:" + Debug.getPss());
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.contains("com.pelsavio.yamato")) {
                ret = true;
                break;
            }
        }
        Log.d(TAG, "[DUMP Leave isProcessAlive] Pss:" + Debug.getPss());
        return ret;
    }

    /**
     * Asks the VPN database whether any product is marked in use; on each screen-on WATCH pass
     * this decides between plain polling and acting.
     */
    private boolean isAnyProductEnabled() {
        Log.d(TAG, "[DUMP Enter isAnyProductEnabled] Pss:" + Debug.getPss());
        boolean ret = VpnSqliteAdapter.getInstance(getApplicationContext()).isAnyProductInUse();
        Log.d(TAG, "isAnyProductEnable ? " + ret);
        Log.d(TAG, "[DUMP Leave isAnyProductEnabled] Pss:" + Debug.getPss());
        return ret;
    }

    /**
     * Runs on PROCESS_CHANGE. It resets the echo flags, tries a crash restart only when
     * crashActionDone has not been set since the last echo, and always queues WATCH again after 30
     * seconds, so the loop does not end here.
     */
    private void doAction() {
        Log.d(TAG, "do Action !!");
        Log.d(TAG, "[DUMP Enter doAction] Pss:" + Debug.getPss());
        isEchoSent = false;
        isEchoed = false;
        Log.d(TAG, "crashAction:" + crashActionDone);
        if (!crashActionDone) {
            Log.d(TAG, "doAction [CRASH]!!");
            doCrashAction(false, null);
        }
        Log.d(TAG, "[DUMP Leave doAction] Pss:" + Debug.getPss());
        handler.sendEmptyMessageDelayed(WATCH, 30 * 1000);
    }

    /**
     * Each receiver registered for this action, this service's own included when it holds the
     * permission, sets crashActionDone and cancels its pending ask-later send, so the other
     * watchdogs do not also act on the event.
     */
    private void notifyOtherDogsStopBroadcast() {
        Log.d(TAG, "need to notify other dogs stop broadcast action");
        Log.d(TAG, "[DUMP Enter notifyOtherDogsStopBroadcast] Pss:" + Debug.getPss());
        Intent intent = new Intent();
        intent.setAction("com.pelsavio.vpn.watchdog.STOP_BROADCAST");
        intent.putExtra("KEY_PRODUCT_PKG", getApplicationContext().getPackageName());
        sendBroadcastToProduct(intent);
        Log.d(TAG, "[DUMP Leave notifyOtherDogsStopBroadcast] Pss:" + Debug.getPss());
    }

    /**
     * crashActionDone is set even if the broadcast is not sent, as happens in the module test
     * package, so the proxy command always stops crash restarts until the next echo.
     */
    private void doProxyAction() {
        Log.d(TAG, "[DUMP Enter doProxyAction] Pss:" + Debug.getPss());
        Intent intent = new Intent();
        intent.setAction("com.pelsavio.vpn.watchdog.PROXY_ENABLED");
        intent.putExtra("KEY_PRODUCT_PKG", getApplicationContext().getPackageName());
        sendBroadcastToProduct(intent);
        crashActionDone = true;
        notifyOtherDogsStopBroadcast();
        Log.d(TAG, "[DUMP Leave doProxyAction] Pss:" + Debug.getPss());
    }

    /**
     * Sends the disconnect broadcast for command 2, then sets crashActionDone and tells the other
     * watchdogs to stand down.
     */
    private void doDisconnectedAction(Intent intent) {
        Log.d(TAG, "[DUMP Enter doDisconnectedAction] Pss:" + Debug.getPss());
        Log.d(TAG, "send ui broadcast directly : BROADCAST_UI_VPN_DISCONNECTED , dog : " + getApplicationContext().getPackageName());
        Intent i = new Intent();
        i.setAction("com.pelsavio.vpn.ui.VPN_DISCONNECTED");
        i.putExtra("KEY_PRODUCT_PKG", getApplicationContext().getPackageName());
        i.putExtra("KEY_VPN_DISCONNECTED_TYPE", "DISCONNECT");
        // putExtras copies every extra of the incoming command intent over the two set above, so a
        // KEY_PRODUCT_PKG supplied by the caller replaces this app's package name.
        i.putExtras(intent);
        sendBroadcastToProduct(i);
        crashActionDone = true;
        notifyOtherDogsStopBroadcast();
        Log.d(TAG, "[DUMP Leave doDisconnectedAction] Pss:" + Debug.getPss());
    }

    /**
     * With isAskLater set, it only resends a crash notice for pkg, and a null pkg sends nothing.
     * Otherwise it looks up the VPN owner and either asks it to restart, or, when its package is
     * no longer installed, disables it and hands the restart to the product that selectHost
     * returns.
     */
    private void doCrashAction(boolean isAskLater, String pkg) {
        Log.e(TAG, "doCrashAction: isAskLater:" + isAskLater + " , pkgName:" + pkg);
        Log.d(TAG, "[DUMP Enter doCrashAction] Pss:" + Debug.getPss());
        try {
            VpnSqliteAdapter vpnSqliteAdapter = VpnSqliteAdapter.getInstance(getApplicationContext());
            DBStateManager dbStateManager = new DBStateManager(getApplicationContext());
            VpnSqliteAdapter.ProductInfo productInfo = vpnSqliteAdapter.getVPNOwner();
            if (isAskLater) {
                if (pkg != null) {
                    sendMonitorCrash(pkg, true);
                }
            } else {
                if (isAnyProductEnabled()) {
                    boolean isPkgInstalled = productInfo != null && dbStateManager.isPackageInstalled(productInfo.productName);
                    // An owner that is installed but disabled, or no owner at all, gets no notice,
                    // yet crashActionDone is still set below. It is skipped only when an exception
                    // is thrown.
                    if (productInfo != null && productInfo.isEnable && isPkgInstalled) {
                        //send msg to let re-start vpn service.
                        sendMonitorCrash(productInfo.productName, false);
                    } else if (productInfo != null && !isPkgInstalled) {
                        Log.e(TAG, "it might be uninstalled");
                        resetProduct(productInfo.productName);
                        sendMonitorCrash(selectHost(), false);
                    }
                } else {
                    Log.e(TAG, "no product enabled or no later action");
                }
            }
            crashActionDone = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "[DUMP Leave doCrashAction] Pss:" + Debug.getPss());
    }

    /**
     * Returns null when the database has no top-version entry; sendMonitorCrash then broadcasts
     * CRASH with a null package.
     */
    private String selectHost() {
        Log.e(TAG, "selectHost");
        Log.d(TAG, "[DUMP Enter selectHost] Pss:" + Debug.getPss());
        TmVPNVersionInfo versionInfo = VpnSqliteAdapter.getInstance(getApplicationContext()).getTopVersionProduct();
        String pkg = null;
        if (versionInfo != null) {
            pkg = versionInfo.getPkg();
        }
        Log.e(TAG, "new host:" + pkg);
        Log.d(TAG, "[DUMP Leave selectHost] Pss:" + Debug.getPss());
        return pkg;
    }

    /**
     * Marks the package disabled, recording this app's own version string instead of the
     * product's.
     */
    private void resetProduct(String pkg) {
        VpnSqliteAdapter.getInstance(getApplicationContext()).setEnableProduct2DB(pkg, false, VersionInfo.getFullVerString());
    }

    /**
     * Returns at once when the VPN components check fails. Otherwise the status callback decides:
     * a connected VPN is only marked alive, and a disconnected one with a proxy or hotspot in use
     * is left alone. In any other case this service restarts itself with code 6, which sets
     * crashActionDone, and a worker thread broadcasts CRASH one second later.
     */
    private void sendMonitorCrash(final String pkgName, final boolean isLater) {
        Log.e(TAG, "crash....try to restart owner :" + pkgName + " from dog : " + getApplicationContext().getPackageName());
        Log.d(TAG, "DUMP Enter sendMonitorCrash] Pss:" + Debug.getPss());
        boolean has = PackageChecker.isVPNComponentsExist(getApplicationContext());
        if (!has) {
            return;
        }
        try {
            YamatoVPN.getStatus(getApplicationContext(), new YamatoVPN.VPNCallback() {
                @Override
                public void result(boolean vpn, boolean product) {
                    Log.d(TAG, "check vpn status : " + vpn);
                    if (!vpn) {
                        if (ProxyUtils.isProxyOrHotsportUsed(getApplicationContext())) {
                            Log.e(TAG, "proxy enabled, should not resent again!!!");
                        }else {
                            Log.e(TAG, "proxy not enabled, send to wake up watchdog!!");
                            isVPNAlive = false;
                            Intent i = new Intent(getApplicationContext(), TmVpnWatchdogService.class);
                            // The package travels as the action of the self-start; onStartCommand
                            // reads only the command extra from it.
                            i.setAction(pkgName);
                            i.putExtra("WATCHDOG_COMMAND", 6);
                            startService(i);
                            Log.d(TAG, "[DUMP start disconnect thread] Pss:" + Debug.getPss());
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The one-second pause gives the code-6 start a chance to
                                        // be handled before the CRASH broadcast goes out.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    Intent i = new Intent();
                                    i.setAction("com.pelsavio.vpn.watchdog.CRASH");
                                    i.putExtra("KEY_ASK_LATER", isLater);
                                    i.putExtra("KEY_PRODUCT_PKG", pkgName);
                                    sendBroadcastToProduct(i);
                                }
                            }).start();
                            Log.d(TAG, "[DUMP end disconnect thread] Pss:" + Debug.getPss());
                        }
                    } else {
                        Log.d(TAG, "vpn is connected, cancel the watchdog");
                        isVPNAlive = true;
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "[DUMP Leave sendMonitorCrash] Pss:" + Debug.getPss());
    }

    /**
     * Every outgoing broadcast passes through here. The module test package sends nothing. A
     * VPN_DISCONNECTED broadcast is dropped while a proxy or hotspot is in use, and the loop is
     * stopped as well. When that happens under command 2, onStartCommand still queues START again
     * after the command block.
     */
    private void sendBroadcastToProduct(Intent i) {
        Log.d(TAG, "[DUMP ENTER sendBroadcastToProduct] Pss:" + Debug.getPss());
        if (!getApplication().getPackageName().equals("com.pelsavio.vpn.module")) {
            String action = i.getAction();
            Log.d(TAG, "[sendBroadcastToProduct] action:" + action);
            if (action != null && action.equals("com.pelsavio.vpn.ui.VPN_DISCONNECTED")) {
                //When proxy is enabled, it should not disconnect product vpn service.
                if (ProxyUtils.isProxyOrHotsportUsed(getApplicationContext())) {
                    Log.e(TAG, "Proxy enabled, should not send vpn disconnect");
                    crashActionDone = true;
                    removeHandlers();
                } else {
                    sendBroadcast(i);
                }

            } else {
                sendBroadcast(i);
            }
        } else {
            Log.d(TAG, "this is testing app don't broadcast");
        }
        Log.d(TAG, "[DUMP Leave sendBroadcastToProduct] Pss:" + Debug.getPss());
    }


    /**
     * Runs on the main thread and changes flags that the monitoring and ask-later handler threads
     * read.
     */
    private final class WaitEchoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            if (intent != null) {
                final String action = intent.getAction();
                if (action != null) {
                    String pkgName = intent.getStringExtra("KEY_PRODUCT_PKG");
                    // An echo re-arms crash handling: it clears crashActionDone and any pending
                    // ask-later send, and stores an ask-reboot record with the popup off for this
                    // package.
                    if (action.equals("com.pelsavio.vpn.watchdog.recv_echo")) {
                        Log.d(TAG, "[DUMP START receive BROADCAST_WATCHDOG_RECV] Pss:" + Debug.getPss());
                        isEchoed = true;
                        isLaterMsgNeed2Send = false;
                        crashActionDone = false;
                        AskReboot askReboot = new AskReboot();
                        askReboot.isPopup = false;
                        askReboot.pkgName = getApplicationContext().getPackageName();
                        PreferenceUtils.setAskLaterAtReboot(getApplicationContext(), askReboot);
                        Log.d(TAG, "<<< service echo");
                        Log.d(TAG, "[DUMP END receive BROADCAST_WATCHDOG_RECV] Pss:" + Debug.getPss());
                    } else if (action.equals("com.pelsavio.vpn.watchdog.ASK_LATER")) {
                        Log.d(TAG, "BROADCAST_WATCHDOG_UI_CMD_VPN_ASK_LATER");
                        Log.d(TAG, "[DUMP START receive BROADCAST_WATCHDOG_RECV] Pss:" + Debug.getPss());
                        isLaterMsgNeed2Send = true;
                        disconnectPkg = pkgName;
                        runLaterThread();
                        Log.d(TAG, "[DUMP END receive BROADCAST_WATCHDOG_RECV] Pss:" + Debug.getPss());
                    } else if (action.equals("com.pelsavio.vpn.watchdog.NEVER_ASK")) {
                        Log.d(TAG, "BROADCAST_WATCHDOG_UI_CMD_VPN_NEVER_ASK");
                        Log.d(TAG, "[DUMP START receive BROADCAST_WATCHDOG_UI_CMD_VPN_NEVER_ASK] Pss:" + Debug.getPss());
                        isLaterMsgNeed2Send = false;
                        disabledAllProducts();
                        Log.d(TAG, "[DUMP END receive BROADCAST_WATCHDOG_UI_CMD_VPN_NEVER_ASK] Pss:" + Debug.getPss());
                    } else if (action.equals("com.pelsavio.vpn.watchdog.STOP_BROADCAST")) {
                        Log.d(TAG, "BROADCAST_WATCHDOG_MONITOR_STOP_BROADCAST");
                        Log.d(TAG, "[DUMP START receive BROADCAST_WATCHDOG_MONITOR_STOP_BROADCAST] Pss:" + Debug.getPss());
                        isLaterMsgNeed2Send = false;
                        crashActionDone = true;
                        Log.d(TAG, "[DUMP END receive BROADCAST_WATCHDOG_MONITOR_STOP_BROADCAST] Pss:" + Debug.getPss());
                    }
                }
            }
        }
    }

    /**
     * Armed by ASK_LATER and cleared by an echo, NEVER_ASK, STOP_BROADCAST or the delayed send
     * itself. The delayed message checks it when it runs, so clearing the flag cancels the pending
     * notice without removing the message.
     */
    private boolean isLaterMsgNeed2Send = false;
    /**
     * Set by each handled command and by every action path, and cleared only by a recv_echo
     * broadcast; while it is true, doAction skips the crash restart.
     */
    private boolean crashActionDone = false;

    /**
     * Keeps only one ask-later delay: each call quits the previous later thread and handler
     * looper, dropping any queued message, and then schedules a new one.
     */
    private void runLaterThread() {
        Log.d(TAG, "runLaterThread");
        Log.d(TAG, "[DUMP ENTER runLaterThread ] Pss:" + Debug.getPss());
        try {
            if (isLaterMsgNeed2Send) {
                if (thread != null) {
                    thread.quit();
                    thread = null;
                }
                thread = new HandlerThread("later");
                thread.start();
                if (mHandler != null) {
                    mHandler.getLooper().quit();
                }
                mHandler = new Handler(thread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case ASK_LATER_DELAY:
                                Log.d(TAG, "ASK_LATER_DELAY");
                                if (isLaterMsgNeed2Send) {
                                    Log.d(TAG, "send later msg again!!");
                                    String pkgName = null;
                                    if (msg.obj != null) {
                                        pkgName = msg.obj.toString();
                                    }
                                    doCrashAction(true, pkgName);
                                    isLaterMsgNeed2Send = false;
                                } else {
                                    Log.d(TAG, "already sent msg!!");
                                }
                                break;

                        }
                    }
                };
                Log.d(TAG, "dely to send again");
                Message msg = Message.obtain(mHandler, ASK_LATER_DELAY);
                msg.obj = disconnectPkg;

                // When the package to ask about is this app, it stores an ask-reboot record with
                // the popup on, the counterpart of the popup-off record an echo writes.
                if ((msg.obj != null) && (msg.obj.toString().equals(getApplicationContext().getPackageName()))) {
                    AskReboot askReboot = new AskReboot();
                    askReboot.isPopup = true;
                    askReboot.pkgName = getApplicationContext().getPackageName();
                    PreferenceUtils.setAskLaterAtReboot(getApplicationContext(), askReboot);
                }

                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits well within int range.
                if (PackageChecker.isProduction()) {
                    mHandler.sendMessageDelayed(msg, 24 * 60 * 60 * 1000);
                } else {
                    //when debug build, we use 30 seconds
                    mHandler.sendMessageDelayed(msg, 30 * 1000);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "[DUMP LEAVE runLaterThread ] Pss:" + Debug.getPss());
    }

    /**
     * Written by command 2 and by ASK_LATER; runLaterThread copies it into the delayed message
     * when scheduling, so later writes do not change a send that is already queued.
     */
    private String disconnectPkg = null;

    /**
     * Keeps each row's own version when disabling it; a null list leaves the table untouched.
     */
    private void disabledAllProducts() {
        Log.d(TAG, "disabledAllProducts");
        Log.d(TAG, "[DUMP ENTER disabledAllProducts ] Pss:" + Debug.getPss());
        VpnSqliteAdapter dbAdapter = VpnSqliteAdapter.getInstance(getApplicationContext());
        ArrayList<VpnSqliteAdapter.ProductInfo> list = dbAdapter.getProductList();
        if (list != null) {
            for (VpnSqliteAdapter.ProductInfo productInfo : list) {
                dbAdapter.setEnableProduct2DB(productInfo.productName, false, productInfo.version);
            }
        }
        Log.d(TAG, "[DUMP LEAVE disabledAllProducts ] Pss:" + Debug.getPss());
    }

    private Handler handler;
    private HandlerThread handlerThread;
    private boolean isVPNAlive = false;

    /**
     * The ask-later thread and handler; each runLaterThread call replaces them, and onDestroy
     * quits the thread.
     */
    Handler mHandler = null;
    HandlerThread thread = null;

    public enum WATCHDOG_TYPE {
        NONE,
        PROXY,
        DISCONNECTED,
        SWITCH,
        WAKE_UP
    }

}
