/*
 * Keeps the device block list and the policy version in static fields and mirrors each to its own
 * file under external storage using Java object serialization. updateBlockDeviceList fetches the
 * policy from the production or beta URL on a new thread, keeps only items whose type is "Device",
 * then writes the version and the list, which refreshes both the files and the static copies. The
 * readers deserialize from the files and fall back to the in-memory values when the read yields
 * nothing. The Last-Modified header of each response is sent back as If-Modified-Since on the next
 * fetch.
 */
package com.pelsavio.vpn.global;

import android.content.Context;
import android.os.Environment;

import com.pelsavio.vpn.common.data.PolicyConstants;
import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.providers.policy.PolicyParser;
import com.pelsavio.vpn.utils.AllowListObjectInputStream;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.TMHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class YamatoGlobal {

    private static final String TAG = "YamatoGlobal";

    private static final String filePath = Environment.getExternalStorageDirectory()
            + File.separator + "yamato" + File.separator + "device";

    private static final String policyfilePath = Environment.getExternalStorageDirectory()
            + File.separator + "yamato" + File.separator + "policy_ver";

    /**
     * Shared mutable state; writeDeviceBlockList2File replaces it with the reference it is given.
     */
    public static ArrayList<PolicyItem> blockedDeviceList = new ArrayList<PolicyItem>();
    public static String policyVersion = "";

    /**
     * Starts empty, so the first fetch sends an empty If-Modified-Since header.
     */
    private static String httpReqHeaderifModifySince = "";

    public static void initialized() {
        blockedDeviceList.clear();
    }

    public static void writePolicyListVersion(Context context, String version) {
        Log.d(TAG, "writePolicyVersion2File");
        String data = "";
        // A null version is stored as an empty string, which getPolicyVersionFromFile treats as no
        // version.
        if (version != null) {
            data = version;
        }
        try (FileOutputStream fOut = new FileOutputStream(policyfilePath);
             ObjectOutputStream os = new ObjectOutputStream(fOut)) {
            os.writeObject(data);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even when writing the file failed, so the getter can still fall back to it.
        policyVersion = data;
    }

    public static String getPolicyVersionFromFile(Context context) {
        String data = "";
        try (FileInputStream fIn = new FileInputStream(policyfilePath);
             ObjectInputStream is = new AllowListObjectInputStream(fIn, String.class)) {
            data = is.readObject().toString();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // File content wins when non-empty; otherwise the static copy is used, and null is
        // returned when both are empty, e.g. a missing file with policyVersion still "".
        if (data.length() > 0) {
            return data;
        } else {
            if (policyVersion.length() > 0) {
                return policyVersion;
            } else {
                return null;
            }
        }
    }

    public static void writeDeviceBlockList2File(Context context, Object list) {
        Log.d(TAG, "writeDeviceBlockList2File");
        try (FileOutputStream fOut = new FileOutputStream(filePath);
             ObjectOutputStream os = new ObjectOutputStream(fOut)) {
            os.writeObject(list);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The static copy is replaced even if the write failed, and it holds the same list object
        // the caller passed.
        blockedDeviceList = (ArrayList<PolicyItem>) list;
    }

    public static ArrayList<PolicyItem> getDeviceBlockListFromFile(Context context) {
        ArrayList<PolicyItem> result = null;
        try (FileInputStream fIn = new FileInputStream(filePath);
             ObjectInputStream is = new AllowListObjectInputStream(fIn, ArrayList.class, PolicyItem.class)) {
            result = (ArrayList<PolicyItem>) is.readObject();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When the file cannot be read, the static list is used only if non-empty; otherwise null
        // is returned, never an empty list.
        if (result != null) {
            return result;
        } else {
            if (blockedDeviceList.size() > 0) {
                return blockedDeviceList;
            } else {
                return result;
            }
        }
    }

    public static void updateBlockDeviceList(Context context) {
        updateBlockDeviceList(getPolicyUrl(), context);
    }

    private static void updateBlockDeviceList(final String url, final Context context) {
        Log.d("PolicyManager", "updateBlockDeviceList");
        // Each call starts its own thread, so the caller returns before the fetch and the writes
        // happen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                TMHttpClient.ResponseData respData = getBlockDeviceList(url);
                // Null means the fetch threw; nothing is written and the previous files and
                // statics stay as they were.
                if (respData == null) {
                    return;
                }
                PolicyParser policyParser = new PolicyParser();
                ArrayList<PolicyItem> policyList = policyParser.parsePolicyList(context,
                        respData.message, true);
                String version = policyParser.parsePolicyVersion(respData.message);
                ArrayList<PolicyItem> deviceList = new ArrayList<PolicyItem>();
                Iterator<PolicyItem> it = policyList.iterator();
                while (it.hasNext()) {
                    PolicyItem obj = it.next();
                    // Exact, case-sensitive match; items of any other type are dropped.
                    if (obj.getType().equals("Device")) {
                        deviceList.add(obj);
                    }
                }
                // Version is written before the list, so both files and both statics reflect the
                // same fetch once the thread ends.
                writePolicyListVersion(context, version);
                writeDeviceBlockList2File(context, deviceList);
            }
        }).start();
    }

    private static TMHttpClient.ResponseData getBlockDeviceList(String url) {
        try {

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("If-Modified-Since", httpReqHeaderifModifySince);
            TMHttpClient.ResponseData response = TMHttpClient.httpGet(url, headers, 30000);
            // Whatever Last-Modified value this response carries becomes the If-Modified-Since
            // value for the next request.
            httpReqHeaderifModifySince = response.responseHeaders.get("Last-Modified");
            Log.i(TAG, "Http Response Header [Last-Modified:" + httpReqHeaderifModifySince + "]");
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getPolicyUrl() {
        // Production builds use PolicyConstants.URL and all others use BETA_URL.
        if (PackageChecker.isProduction()) {
            return PolicyConstants.URL;
        } else {
            return PolicyConstants.BETA_URL;
        }
    }

}
