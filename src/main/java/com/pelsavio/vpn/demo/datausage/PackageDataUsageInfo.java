/*
 * Keeps a static running byte total per package. Each update first broadcasts the raw amount to
 * this app, where DataUsageService receives it, then adds it to the package's DataInfo, and writes
 * the whole map to a private file once a package has grown by more than 2,000,000 bytes since its
 * recorded total. getInstance must run before update because it sets the static context that
 * update and the file write use; each call replaces that context.
 */
package com.pelsavio.vpn.demo.datausage;

import android.content.Context;
import android.content.Intent;

import com.pelsavio.vpn.utils.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Singleton used to record used traffic in bytes
 */
public class PackageDataUsageInfo {
    /**
     * Actions and extra keys shared by the traffic broadcast and the package policy broadcast.
     */
    public final static String ACTION_DATA_TRAFFIC = "action_data_traffic";
    public final static String KEY_TRAFFIC_PACKAGE = "traffic_package";
    public final static String KEY_TRAFFIC_USED = "traffic_used";
    public final static String KEY_TRAFFIC_TYPE = "traffic_type";
    public final static String KEY_TRAFFIC_PKG_UID = "traffic_pkg_uid";

    public static final String ACTION_PACKAGE_POLICY = "action_package_policy";
    public static final String KEY_PACKAGE_POLICY_TYPE = "package_policy_type";

    public final static String KEY_TRAFFIC_NETWORK_TYPE = "traffic_traffic_network_type";

    static PackageDataUsageInfo instance = null;

    private static final String USED_SAVED_INFO_FILE = "DATA_SAVED";
    private static final String USED_USED_INFO_FILE = "DATA_USED";

    static ConcurrentHashMap<String, DataInfo> pkgDataInfo = new ConcurrentHashMap<String, DataInfo>();

    static Context context = null;

    public static synchronized PackageDataUsageInfo getInstance(Context appcontext) {
        if (instance == null) {
            Log.d("POC_UI", "instance is null, create new one!!");
            instance = new PackageDataUsageInfo();
        }

        context = appcontext;

        return instance;
    }

    // get traffic used in byte
    public long getTrafficUsedByPkg(String pkg) {
        long used = 0;
        if (pkgDataInfo != null && pkgDataInfo.containsKey(pkg)) {
            DataInfo dataInfo = pkgDataInfo.get(pkg);
            used = dataInfo.currentTotal;
        } else {
            Log.e("POC_UI", "pkgDataInfo is null or key not found : " + pkg);
        }
        return used;
    }

    /**
     * Synchronized so concurrent updates do not lose a size. The threshold test uses the totals
     * before this size is added. Example: total 1,500,000, record 0, size 600,000 gives a new
     * total of 2,100,000 and no write; the next update sees 2,100,000 minus 0 above 2,000,000,
     * moves the record to 2,100,000 and writes the file.
     */
    public synchronized void update(int uid, String pkg, int size, int type) {
        DataInfo dinfo = null;

        Intent intent = new Intent(ACTION_DATA_TRAFFIC);
        intent.putExtra(KEY_TRAFFIC_PACKAGE, pkg);
        intent.putExtra(KEY_TRAFFIC_USED, size);
        intent.putExtra(KEY_TRAFFIC_TYPE, type);
        intent.putExtra(KEY_TRAFFIC_PKG_UID, uid);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        if (pkgDataInfo.containsKey(pkg)) {
            long newused = 0;
            Log.d("POC_UI", "update traffic 1");
            // not first time
            dinfo = pkgDataInfo.get(pkg);
            Log.d("POC_UI", "size:" + size + " dinfo.currentTotal:" + dinfo.currentTotal);
            newused = dinfo.currentTotal + size;

            DataInfo dinfoNew = new DataInfo();

            dinfoNew.currentTotal = newused;

            // 2MB = 2000000
            if ((dinfo.currentTotal - dinfo.previousRecordTotal) > 2000000) {
                dinfo.previousRecordTotal = dinfo.currentTotal;

                // write serializable file
                writeSerialzieObj(pkgDataInfo);
            }

            dinfoNew.previousRecordTotal = dinfo.previousRecordTotal;
            dinfoNew.currentSize = size;

            Log.d("POC_UI", "update traffic pkg:" + pkg + " used:" + dinfoNew.currentTotal);
            pkgDataInfo.replace(pkg, dinfoNew);
        } else {
            Log.d("POC_UI", "update traffic 2");

            // A first update sets both the total and the record to the size, so the 2,000,000 byte
            // count starts after the first chunk.
            dinfo = new DataInfo();
            dinfo.currentSize = size;
            dinfo.currentTotal = Long.valueOf(size);
            dinfo.previousRecordTotal = Long.valueOf(size);

            pkgDataInfo.put(pkg, dinfo);
        }
    }


    @SuppressWarnings("unused")
    private static ConcurrentHashMap<String, DataInfo> readDeserializeObj() {
        ConcurrentHashMap<String, DataInfo> obj = null;

        FileInputStream inputStream;
        try {
            inputStream = context.openFileInput(USED_USED_INFO_FILE);
            ObjectInputStream in = new ObjectInputStream(inputStream);

            obj = (ConcurrentHashMap<String, DataInfo>) in.readObject();

            inputStream.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    private static void writeSerialzieObj(ConcurrentHashMap<String, DataInfo> obj) {
        FileOutputStream out;

        try {
            // MODE_PRIVATE overwrites the file, so it holds only the latest snapshot; an
            // IOException is printed and that snapshot is skipped.
            out = context.openFileOutput(USED_USED_INFO_FILE, Context.MODE_PRIVATE);

            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(obj);
            os.close();
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializable so the whole map can go through ObjectOutputStream; currentSize holds the size
     * of the most recent update.
     */
    static class DataInfo implements Serializable {
        public Long currentTotal;
        public Long previousRecordTotal;
        public int currentSize;

        public int type;
    }
}
