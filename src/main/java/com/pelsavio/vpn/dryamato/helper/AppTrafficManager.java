/*
 * Tracks received-byte counts for installed apps that have a launch intent. appInit or
 * updateAppData starts a LoadApplications task. The task lists those apps in the background, then
 * on the UI thread fills the static maps, keyed by package name, with uid, label and TrafficStats
 * received bytes. It then serializes the maps to files in the app's files directory and calls the
 * registered callback. All state is static and reached through one lazily created instance.
 * getInstance must run first, because every package and file lookup uses the static context it
 * sets.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.AsyncTask;

import com.pelsavio.vpn.dryamato.data.AppTrafficInfo;
import com.pelsavio.vpn.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppTrafficManager {
    /**
     * Replaced on every getInstance call, so all later background work uses the last caller's
     * context.
     */
    private static Context context;
    private static AppTrafficManager appTrafficMgmt;
    /**
     * appTrafficDataMap is the map that update passes modify. launchYamatoDataMap is filled only
     * by the init pass and saved to the initAppData file. The clone between them is shallow, so
     * both maps share the same AppTrafficInfo objects in memory.
     */
    private static HashMap<String, AppTrafficInfo> appTrafficDataMap = new HashMap<String, AppTrafficInfo>();
    private static HashMap<String, AppTrafficInfo> launchYamatoDataMap = new HashMap<String, AppTrafficInfo>();
    public AppTrafficDataInfoCallback dataCb;

    private static List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
    /**
     * File names under the files directory, used by writeAppTrafficData and getAppTrafficData.
     */
    public static String initAppData = "initAppData";
    public static String onGoingAppData = "onGoingAppData";



    public static AppTrafficManager getInstance(Context ctx) {
        if (appTrafficMgmt == null) {
            appTrafficMgmt = new AppTrafficManager();
        }

        context = ctx;

        return appTrafficMgmt;
    }

    /**
     * Reads the onGoingAppData file only when the field is null. An empty map is returned as is,
     * and a failed read leaves the field null.
     */
    public HashMap<String, AppTrafficInfo> getAppTrafficDataMap() {
        if (appTrafficDataMap == null) {
            appTrafficDataMap = getAppTrafficData(AppTrafficManager.onGoingAppData);
        }

        return appTrafficDataMap;
    }

    public void appInit() {
        new LoadApplications(0).execute();

    }

    public void updateAppData() {
        new LoadApplications(1).execute();
    }

    /**
     * Keeps only packages for which the package manager returns a launch intent. An exception for
     * one package skips just that package.
     */
    public static List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
        ArrayList<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();

        for (ApplicationInfo info : list) {
            try {
                if (null != context.getPackageManager().getLaunchIntentForPackage(info.packageName)) {
                    appList.add(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
        }
        return appList;
    }

    private class LoadApplications extends AsyncTask<Void, Void, List<ApplicationInfo>> {
        /**
         * 0 builds the maps from scratch; 1 refreshes the existing appTrafficDataMap.
         */
        int type = 0; // init

        public LoadApplications(int type) {
            this.type = type;
        }

        @Override
        protected List<ApplicationInfo> doInBackground(Void... voids) {

            // Runs off the UI thread because it queries every installed package. The result also
            // replaces the static appList returned by getAppList.
            appList = checkForLaunchIntent(context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA));

            return appList;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<ApplicationInfo> apps) {
            super.onPostExecute(apps);
            if (type == 0) {
                for (ApplicationInfo info : apps) {
                    AppTrafficInfo appInfo = new AppTrafficInfo();
                    appInfo.uid = info.uid;
                    appInfo.dataUsage = getAppTraffic(info.uid);
                    appInfo.appName = info.loadLabel(context.getPackageManager()).toString();

                    appInfo.appInfo = info;
                    launchYamatoDataMap.put(info.packageName, appInfo);

                    // Runs inside the loop, so the map is copied once per app; the copy taken
                    // after the last put is the one that remains.
                    appTrafficDataMap = (HashMap) launchYamatoDataMap.clone();
                }

                Log.e("APP", "execute size :" + appTrafficDataMap.size());
                writeAppTrafficData(launchYamatoDataMap, initAppData);
            } else // update
            {
                // An update before any init finds an empty map and changes nothing, yet the map is
                // still written and the callback still fires below.
                if (appTrafficDataMap != null && appTrafficDataMap.size() > 0) {
                    for (ApplicationInfo info : apps) {
                        AppTrafficInfo appInfo;

                        // Existing entries are updated in place. Entries for uninstalled packages
                        // stay, because nothing is ever removed.
                        if (appTrafficDataMap.containsKey(info.packageName)) {
                            appInfo = appTrafficDataMap.get(info.packageName);
                        } else {// new installed
                            appInfo = new AppTrafficInfo();
                            appInfo.uid = info.uid;
                        }

                        appInfo.appInfo = info;
                        appInfo.appName = info.loadLabel(context.getPackageManager()).toString();
                        appInfo.dataUsage = getAppTraffic(info.uid);
                        appTrafficDataMap.put(info.packageName, appInfo);
                    }
                }
            }
            // Runs for both types, so an init pass writes both files.
            writeAppTrafficData(appTrafficDataMap, onGoingAppData);
            if (dataCb != null) {
                dataCb.dataReady();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    public ArrayList<ApplicationInfo> getAppList() {
        // The cast holds because appList is only ever assigned ArrayList instances: its
        // initializer and the result of checkForLaunchIntent.
        return (ArrayList<ApplicationInfo>) appList;
    }

    // Received bytes only
    private long getAppTraffic(int uid) {
        // TrafficStats counts bytes received by the uid since device boot, so values reset after a
        // reboot. Apps sharing a uid report the same total, and UNSUPPORTED (-1) is returned where
        // per-uid stats are unavailable.
        return TrafficStats.getUidRxBytes(uid);
    }

    /**
     * Java-serializes the whole map into the named file and replaces its previous content. An
     * IOException is printed and the write stops there.
     */
    public static void writeAppTrafficData(HashMap<String, AppTrafficInfo> drm, String fname) {
        try (FileOutputStream fout = new FileOutputStream(new File(context.getFilesDir(), fname));
             ObjectOutputStream oos = new ObjectOutputStream(fout)) {
            oos.writeObject(drm);
            oos.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static HashMap<String, AppTrafficInfo> getAppTrafficData(String fname) {
        HashMap<String, AppTrafficInfo> drm = null;
        try (FileInputStream fin = new FileInputStream(new File(context.getFilesDir(), fname));
             ObjectInputStream ois = new ObjectInputStream(fin)) {
            // Any failure, including a missing file, returns null. The generic cast is unchecked,
            // so wrong entry types would only fail when the entries are read.
            drm = (HashMap<String, AppTrafficInfo>) ois.readObject();

        } catch (OptionalDataException e) {
            e.printStackTrace();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return drm;
    }

    public interface AppTrafficDataInfoCallback {
        void dataReady();
    }

    /**
     * Only one callback is kept; a new registration replaces the previous one.
     */
    public void registerCallback(AppTrafficDataInfoCallback cb) {
        dataCb = cb;
    }



}
