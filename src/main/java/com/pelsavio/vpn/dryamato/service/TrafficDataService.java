/*
 * Polls product traffic statistics about every 50 seconds on a dedicated HandlerThread and
 * rebroadcasts each product's figures as ACTION_TRAFFIC_STATS. A start intent with command
 * CONTINUE_RUN supplies the gateway and certificate password and triggers a poll. Before each
 * poll, any value still null is loaded from PreferenceUtils. Each poll passes these values to
 * StatAPIHelper, whose callback statsCb sends one broadcast per product. onDestroy quits the
 * thread, which ends the polling chain.
 */
package com.pelsavio.vpn.dryamato.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.pelsavio.vpn.dryamato.helper.ProductsGatherer;
import com.pelsavio.vpn.dryamato.helper.StatAPIHelper;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

public class TrafficDataService extends Service {

    private static final String TAG = "TrafficDataService";
    private String p12Pwd = null;
    private String gateway;


    /**
     * The same value serves as the intent command and as the Handler message code.
     */
    static final int CONTINUE_RUN = 1;

    private Handler handler;
    private HandlerThread handlerTheaad;

    public TrafficDataService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handlerTheaad != null) {
            // Quitting drops any pending delayed message, so polling stops. A later start command
            // builds a new thread.
            handlerTheaad.quit();
            handlerTheaad = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            int command = -1;
            command = intent.getIntExtra("KEY_YAMATO_TRAFFIC_SERV_COMMAND", -1);
            Log.d(TAG, "command:" + command);
            if (command == CONTINUE_RUN) {
                // getStringExtra returns null for a missing extra, and updateTwoWayRequiredParams
                // then fills that field from preferences on the next poll.
                gateway = intent.getStringExtra("KEY_YAMATO_TRAFFIC_SERV_GATEWAY");
                p12Pwd = intent.getStringExtra("KEY_YAMATO_TRAFFIC_SERV_P12CRENDENTIAL");
                runTrafficThread();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void updateTwoWayRequiredParams() {
        // Only null fields are filled, so values from the start intent take priority. Once set, a
        // value is reused on every later poll.
        if (gateway == null) {
            gateway = PreferenceUtils.getCurrentVPNGateway(getApplicationContext());
        }

        if (p12Pwd == null) {
            p12Pwd = PreferenceUtils.getCertPwd(getApplicationContext());
        }
    }

    private void runTrafficThread() {
        // The handler is made once, with its thread, so a repeated command adds no second polling
        // chain.
        if (handlerTheaad == null) {
            handlerTheaad = new HandlerThread("TrafficMonitor");
            handlerTheaad.start();
            handler = new Handler(handlerTheaad.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == CONTINUE_RUN) {
                        getEnabledProductStats();
                        // Removing pending messages keeps at most one CONTINUE_RUN queued. For
                        // example, a second start command posts an immediate message while a
                        // delayed one is pending. Handling the immediate message removes the
                        // delayed one and queues a single new one.
                        removeMessages(CONTINUE_RUN);
                        // The 50000 ms delay is counted from when the stats request is issued, not
                        // from when its result arrives.
                        handler.sendEmptyMessageDelayed(CONTINUE_RUN, 50000);
                    }
                }
            };
        }

        // Each start command, including a repeated one, triggers an immediate poll besides the
        // scheduled one.
        handler.sendEmptyMessage(CONTINUE_RUN);
    }

    private void notifyProducts(StatAPIHelper.ProductStatsResult result, String wtpBlocked) {
        try {
            Log.d(TAG, "notifyProduct: " + result.productType);
            Log.d(TAG, "#####################################");
            Intent i = new Intent("ACTION_TRAFFIC_STATS");
            i.putExtra("KEY_YAMATO_PRODUCT_TYPE", result.productType);
            i.putExtra("KEY_YAMATO_TRAFFIC_WTP_BLOCKED", wtpBlocked);
            i.putExtra("KEY_YAMATO_TRAFFIC_BYTES_SAVED", result.bytesSavedThisMonth.count);
            i.putExtra("KEY_YAMATO_TRAFFIC_BYTES_USED", result.bytesUsagedThisMonth.count);
            Log.d(TAG, "byte saved: " + result.bytesSavedThisMonth.count + " , byte used: " + result.bytesUsagedThisMonth.count);
            sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getEnabledProductStats() {
        Log.d(TAG, "getEnabledProductStats");
        updateTwoWayRequiredParams();
        StatAPIHelper helper = null;
        Context ctx = getApplicationContext();
        // A new gatherer and helper are built on every poll, so the product code list is read
        // again each cycle.
        ProductsGatherer pg = new ProductsGatherer(ctx);
        helper = new StatAPIHelper(ctx);
        helper.getAsyncProductStats(StatAPIHelper.INTERESTED_PRODUCT_TYPE.ALL_ENABLED, pg.getProductCodeList(), p12Pwd, gateway, statsCb);
    }

    public StatAPIHelper.ProductStateCallback statsCb =new StatAPIHelper.ProductStateCallback() {
        @Override
        public void productResult(StatAPIHelper.ProductStatsResultObject rtnObj) {
            try {
                // A null or empty result list sends no broadcast at all.
                if (rtnObj!=null && null!=rtnObj.productResultList && rtnObj.productResultList.size()>0) {
                    for (StatAPIHelper.ProductStatsResult r : rtnObj.productResultList) {
                        // When wtpBlocked is missing, "0" is sent. Otherwise its count is sent,
                        // and the value is the same for every product in this result.
                        String wtpBlocked = rtnObj!=null&& null==rtnObj.wtpBlocked?"0":rtnObj.wtpBlocked.count;
                        notifyProducts(r, wtpBlocked);
                    }
                } else {
                    Log.d(TAG, "productResult is null or length < 0");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
