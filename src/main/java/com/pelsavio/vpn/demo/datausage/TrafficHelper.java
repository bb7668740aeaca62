/*
 * Keeps per-package byte counts for Wi-Fi and mobile traffic in two static maps, and mirrors each
 * map in a private app file using Java serialization. A map is loaded from its file the first time
 * a method finds it empty, and a failed read gives an empty map. The update methods add bytes to a
 * package's running total. They rewrite the file for a new package, or once the total has grown
 * more than 1,000,000 bytes past the last saved value. Readers return the per-network totals,
 * their sum, or a merged map. getInstance must run first because it sets the context that the file
 * methods use.
 */
package com.pelsavio.vpn.demo.datausage;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelsavio.vpn.utils.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class TrafficHelper {

    /**
     * Names of the files in the app's private storage that hold the serialized maps; the file
     * methods choose one by their isWifi flag.
     */
    private static final String USED_USED_INFO_WIFI_FILE = "traffic_used_wifi";
    private static final String USED_USED_INFO_MOBIILE_FILE = "traffic_used_mobile";
    private static PackageManager pm;
    /**
     * Used by every file read and write, and null until getInstance runs; a null context then ends
     * in the caught exception paths.
     */
    private static Context context;
    private static TrafficHelper helper;
    /**
     * Maps a package to the last size given to updateNotify; a new value replaces the old one
     * rather than adding to it.
     */
    private static HashMap<String, Integer> notifyMapper = new HashMap<>();
    private static HashMap<String, String> appInfo = new HashMap<>();
    /**
     * Static, so every instance shares the same counts; each entry carries the running
     * currentTotal and the savedTotal last written to file.
     */
    private static ConcurrentHashMap<String, TrafficData> mapperWifiObj = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, TrafficData> mapperMobileObj = new ConcurrentHashMap<>();

    /**
     * Creates the single helper once, but replaces the stored context and package manager on every
     * call, so file access uses the latest caller's context.
     */
    public static TrafficHelper getInstance(Context context) {
        if (helper == null) {
            helper = new TrafficHelper();
        }

        TrafficHelper.context = context;
        pm = TrafficHelper.context.getPackageManager();

        return helper;
    }

    /**
     * Returns at once and does the work on a new thread for each call; the class lock serialises
     * these threads with loadWifiMapIfEmpty, so read-modify-write steps on the same entry do not
     * interleave.
     */
    public void updateWifi(final int uid, final String pkg, final int size) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (TrafficHelper.class) {
                    loadWifiMapIfEmpty();

                    if (mapperWifiObj.containsKey(pkg)) {
                        TrafficData obj = mapperWifiObj.get(pkg);
                        obj.uid = uid;
                        obj.currentTotal = obj.currentTotal + size;

                        // persist once more than ~1 MB has accumulated since the last save
                        if (obj.currentTotal - obj.savedTotal > 1000000 || obj.savedTotal == 0) {
                            // Storing the saved value moves the threshold forward: with savedTotal
                            // 500,000, the next write comes when currentTotal passes 1,500,000. A
                            // savedTotal of zero, as for an entry first created with size 0,
                            // forces a write on the next update.
                            obj.savedTotal = obj.currentTotal;
                            writeSerialzieObj(mapperWifiObj, true);
                        }

                        mapperWifiObj.put(pkg, obj);
                    } else {
                        // A new package is written at once, so its savedTotal starts equal to its
                        // first size.
                        TrafficData obj = new TrafficData();
                        obj.uid = uid;
                        obj.currentTotal = size;
                        obj.savedTotal = size;
                        mapperWifiObj.put(pkg, obj);
                        writeSerialzieObj(mapperWifiObj, true);
                    }
                }
            }
        }).start();

    }


    /**
     * Uses the same counting and saving rules as updateWifi, but runs on the caller's thread
     * without taking the class lock.
     */
    public void updateMobile(int uid, String pkg, int size) {

        if (mapperMobileObj.size() <= 0) {
            mapperMobileObj = readDeserializeObj(false);
        }

        if (mapperMobileObj.containsKey(pkg)) {
            TrafficData obj = mapperMobileObj.get(pkg);
            obj.uid = uid;
            obj.currentTotal = obj.currentTotal + size;

            if (obj.currentTotal - obj.savedTotal > 1000000 || obj.savedTotal == 0) {
                obj.savedTotal = obj.currentTotal;
                writeSerialzieObj(mapperMobileObj, false);
            }

            mapperMobileObj.put(pkg, obj);
        } else {
            TrafficData obj = new TrafficData();
            obj.uid = uid;
            obj.currentTotal = size;
            obj.savedTotal = size;
            mapperMobileObj.put(pkg, obj);
            writeSerialzieObj(mapperMobileObj, false);
        }

    }


    /**
     * Sums currentTotal from both maps, loading each from file first if it is empty; a package
     * found in neither map gives 0. Bytes not yet saved to file are included.
     */
    public long getTotalTrafficUsedByPackage(String pkg) {
        long totalSize = 0;

        loadWifiMapIfEmpty();

        if (mapperWifiObj.containsKey(pkg)) {
            TrafficData obj = mapperWifiObj.get(pkg);
            totalSize = obj.currentTotal;
        }

        Log.d("POC_UI", "wifi traffic: " + totalSize);


        if (mapperMobileObj.size() <= 0) {
            mapperMobileObj = readDeserializeObj(false);
        }

        if (mapperMobileObj.containsKey(pkg)) {
            TrafficData obj = mapperMobileObj.get(pkg);
            totalSize = totalSize + obj.currentTotal;
        }

        Log.d("POC_UI", "mobile traffic: " + totalSize);
        Log.d("POC_UI", "total traffic: " + totalSize);

        return totalSize;
    }

    /**
     * Returns the in-memory Wi-Fi total for the package, or 0 if the package is absent.
     */
    public long getWifiUsedByPackage(String pkg) {
        long totalSize = 0;

        loadWifiMapIfEmpty();

        if (mapperWifiObj.containsKey(pkg)) {
            TrafficData obj = mapperWifiObj.get(pkg);
            totalSize = obj.currentTotal;
        }

        Log.d("POC_UI", "wifi traffic: " + totalSize);

        return totalSize;
    }

    /**
     * Returns the in-memory mobile total for the package, or 0 if the package is absent.
     */
    public long getMobileUsedByPackage(String pkg) {
        long totalSize = 0;

        if (mapperMobileObj.size() <= 0) {
            mapperMobileObj = readDeserializeObj(false);
        }

        if (mapperMobileObj.containsKey(pkg)) {
            TrafficData obj = mapperMobileObj.get(pkg);
            totalSize = totalSize + obj.currentTotal;
        }

        Log.d("POC_UI", "mobile traffic: " + totalSize);


        return totalSize;
    }

    /**
     * Loads the Wi-Fi map from its file while it is empty, under the lock its updates take.
     */
    private void loadWifiMapIfEmpty() {
        synchronized (TrafficHelper.class) {
            // A missing or unreadable file also leaves the map empty, so every later call tries
            // the file again.
            if (mapperWifiObj.size() <= 0) {
                mapperWifiObj = readDeserializeObj(true);
            }
        }
    }

    /**
     * Any exception, including a missing file on first run, is caught and yields a new empty map,
     * so callers never receive null.
     */
    private ConcurrentHashMap<String, TrafficData> readDeserializeObj(boolean isWifi) {
        String filePath = USED_USED_INFO_MOBIILE_FILE;

        if (isWifi) {
            filePath = USED_USED_INFO_WIFI_FILE;
        }

        ConcurrentHashMap<String, TrafficData> obj = null;

        try (FileInputStream fis = context.openFileInput(filePath);
             ObjectInputStream ois2 = new ObjectInputStream(fis)) {
            obj = (ConcurrentHashMap<String, TrafficData>) ois2.readObject();
        } catch (Exception e2) {
            e2.printStackTrace();
            obj = new ConcurrentHashMap<>();
            Log.d("MAPPER", e2.toString());
        }


        return obj;

    }

    /**
     * openFileOutput in MODE_PRIVATE replaces the whole file with the full map; errors are only
     * logged, and the in-memory counts are left unchanged.
     */
    private void writeSerialzieObj(ConcurrentHashMap<String, TrafficData> obj, boolean isWifi) {
        String filePath = USED_USED_INFO_MOBIILE_FILE;

        if (isWifi) {
            filePath = USED_USED_INFO_WIFI_FILE;
        }

        try {
            FileOutputStream fos = context.openFileOutput(filePath, context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(obj);
            oos.flush();
            oos.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MAPPER", ">>>> " + e.toString());
        }


    }

    /**
     * Sets traffic_type on the package's entry in whichever maps hold it, then rewrites both files
     * even when neither map has the package.
     */
    public void forceUpdate(String pkg, int traffic_type) {


        loadWifiMapIfEmpty();

        if (mapperWifiObj.containsKey(pkg)) {
            TrafficData obj = mapperWifiObj.get(pkg);
            obj.traffic_type = traffic_type;

            mapperWifiObj.put(pkg, obj);

        }

        writeSerialzieObj(mapperWifiObj, true);


        if (mapperMobileObj.size() <= 0) {
            mapperMobileObj = readDeserializeObj(false);
        }

        if (mapperMobileObj.containsKey(pkg)) {
            TrafficData obj = mapperMobileObj.get(pkg);
            obj.traffic_type = traffic_type;
            mapperMobileObj.put(pkg, obj);
        }

        writeSerialzieObj(mapperMobileObj, false);


    }


    /**
     * Returns the live static map itself, so changes made through it alter the shared counts.
     */
    public ConcurrentHashMap<String, TrafficData> getWifiMapper() {
        return mapperWifiObj;
    }

    public ConcurrentHashMap<String, TrafficData> getMobileMapper() {
        return mapperMobileObj;
    }

    /**
     * Builds a new map on each call from the in-memory maps only, without loading files. A package
     * present in both maps gets a new object: for example, Wi-Fi 300 plus mobile 200 gives
     * currentTotal 500, with uid, appName and traffic_type taken from the mobile entry and
     * savedTotal left at its default. A package in only one map keeps its original object.
     */
    public ConcurrentHashMap<String, TrafficData> getAggreateMapper() {

        ConcurrentHashMap<String, TrafficData> newMapper = new ConcurrentHashMap<>();

        if (mapperWifiObj != null && mapperWifiObj.size() > 0) {
            for (String key : mapperWifiObj.keySet()) {

                newMapper.put(key, mapperWifiObj.get(key));
            }
        }

        Log.d("MAPPER", "wifiMapper size:" + mapperWifiObj.size());

        if (mapperMobileObj != null && mapperMobileObj.size() > 0) {
            for (String key : mapperMobileObj.keySet()) {
                Log.d("MAPPER", "mobile key:" + key);

                if (newMapper.containsKey(key)) {

                    Log.d("MAPPER", "mobile key exist:" + key);

                    TrafficData wifiObj = newMapper.get(key);
                    TrafficData mobileObj = mapperMobileObj.get(key);

                    TrafficData merge = new TrafficData();
                    merge.currentTotal = mobileObj.currentTotal + wifiObj.currentTotal;
                    merge.traffic_type = mobileObj.traffic_type;
                    merge.uid = mobileObj.uid;
                    merge.appName = mobileObj.appName;

                    newMapper.put(key, merge);
                } else {
                    Log.d("MAPPER", "mobile key don't exist:" + key);

                    if (mapperMobileObj.get(key) != null) {
                        Log.d("MAPPER", "put obj to new mobile mapper:" + key);
                        newMapper.put(key, mapperMobileObj.get(key));
                    } else {
                        Log.d("MAPPER", "obj is null from mobile mapper key:" + key);
                    }

                }


            }
        }


        Log.d("MAPPER", "mobileMapper size:" + mapperMobileObj.size());


        return newMapper;
    }

    /**
     * Replaces any earlier value for the package.
     */
    public void updateNotify(String pkg, int size) {
        notifyMapper.put(pkg, size);
    }


    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, Integer> getNotifyMapper(){
        return notifyMapper;
    }

}
