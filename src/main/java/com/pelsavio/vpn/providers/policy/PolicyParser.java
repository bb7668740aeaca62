/*
 * Turns policy JSON into PolicyItems. The top-level keys AppPolicy, Domain and Device each hold
 * groups, and each group maps item names to objects with an "action". Each action becomes an
 * ENUM_POLICY ordinal. AppPolicy groups are filtered by NginxConfigureTask's product flags and by
 * the app's package name. After a full parse, the system browser is added as a DirectPass proxy
 * item when needed. Errors are caught, and whatever was collected before the error is returned.
 */
package com.pelsavio.vpn.providers.policy;

import android.content.Context;

import com.pelsavio.proxy.nginx.NginxConfigureTask;
import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyParser {

    /**
     * The ordinal is the stored policy index: bypass 0, proxy 1, block 2. The parser never assigns
     * default_policy.
     */
    public enum ENUM_POLICY {
        bypass,
        proxy,
        block,
        default_policy,
    }

    private static final String TAG = "PolicyParser";
    /**
     * While this is empty, appendSystemBrowser adds nothing.
     */
    private String systeBrowserPackageName = "";

    public void setSysteBrowserPackageName(String PckageName) {
        systeBrowserPackageName = PckageName;
    }

    /**
     * With onlyDeviceList true, only the Device type is read and the browser is not appended.
     * Invalid JSON yields an empty list, and an error partway through keeps the items added so
     * far.
     */
    public ArrayList<PolicyItem> parsePolicyList(Context context, String jsonObj, boolean onlyDeviceList) {
        Log.d("PolicyManager", "parsePolicyList: jsonObj:" + jsonObj + " isOnlyDeviceList: " + onlyDeviceList);
        Log.d(TAG,"is only update device list : " + onlyDeviceList);
        ArrayList<PolicyItem> policyItemList = new ArrayList<PolicyItem>();
        try {

            JSONObject json = new JSONObject(jsonObj);

            JSONObject jsonGroup;

            PolicyItem policyItem;

            Iterator<String> typeIter = json.keys();

            if (!onlyDeviceList) {
                Log.d(TAG, "enable TMMS : " + NginxConfigureTask.enableTMMS + " enable DP : " + NginxConfigureTask.enableDP);
            }

            while (typeIter.hasNext()) {
                String typeKey = typeIter.next();

                Log.d(TAG, "typeKey : " + typeKey);

                // Any other top-level key, such as NextCheck or Version, is skipped.
                if (!typeKey.equals("AppPolicy") && !typeKey.equals("Domain") && !typeKey.equals("Device")) {
                    continue;
                }

                // if only update device policy , domain and app policy will be skip
                if (onlyDeviceList && !typeKey.equals("Device")) {
                    continue;
                }

                JSONObject jsonType = json.getJSONObject(typeKey);
                Iterator<String> iterKey = jsonType.keys();
                while (iterKey.hasNext()) {
                    String groupKey = iterKey.next();
                    Log.d(TAG, "groupkey : " + groupKey);


                    // A group that does not apply is skipped whole, before its object is read.
                    if (!checkIfNeedApplyByProduct(context, typeKey, groupKey)){
                        continue;
                    }

                    jsonGroup = jsonType.getJSONObject(groupKey);

                    Iterator<String> iter = jsonGroup.keys();

                    while (iter.hasNext()) {
                        String itemKey = iter.next();
                        // Stays -1 for an unrecognised action, and the item is still added.
                        // Example: "action": "allow" gives index -1.
                        int policyIndex = -1;

                        Log.d(TAG, "itemKey:" + itemKey);

                        JSONObject jsonPolicy = jsonGroup.getJSONObject(itemKey);
                        // getString throws when "action" is missing, which ends parsing of every
                        // later item.
                        String action = jsonPolicy.getString("action");
                        if (action.equals(ENUM_POLICY.bypass.toString())) {
                            policyIndex = ENUM_POLICY.bypass.ordinal();
                        } else if (action.equals(ENUM_POLICY.proxy.toString())) {
                            policyIndex = ENUM_POLICY.proxy.ordinal();
                        } else if (action.equals(ENUM_POLICY.block.toString())) {
                            policyIndex = ENUM_POLICY.block.ordinal();
                        }
                        policyItem = new PolicyItem(typeKey, groupKey, policyIndex, itemKey);
                        policyItemList.add(policyItem);
                    }
                }
            }

            // Only a full parse appends the system browser.
            if (!onlyDeviceList) {
                policyItemList = appendSystemBrowser(policyItemList);
                Log.d(TAG,"parsePolicyList : " + policyItemList.size());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return policyItemList;
    }

    /**
     * Returns the Version field as a string, so the number 1000001 comes back as "1000001".
     * Invalid JSON or a missing Version returns "".
     */
    public String parsePolicyVersion(String jsonObj) {
        String policyVersion = "";
        try {

            JSONObject json = new JSONObject(jsonObj);
            policyVersion = json.getString("Version");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return policyVersion;
    }

    /**
     * Types other than AppPolicy always apply, and so do unlisted AppPolicy groups. TMMS and
     * DirectPass follow the NginxConfigureTask flags. Ehime applies only when the app's package
     * name contains "ehime".
     */
    private boolean checkIfNeedApplyByProduct(Context context, String typeKey, String groupKey) {

        boolean ifNeedToApply = true;
        if (typeKey.equals("AppPolicy")) {

            if (groupKey.equals("TMMS")) {
                ifNeedToApply = NginxConfigureTask.enableTMMS;
            } else if (groupKey.equals("DirectPass")) {
                ifNeedToApply = NginxConfigureTask.enableDP;
            } else if (groupKey.equals("Global")) {
                ifNeedToApply = true;
            } else if (groupKey.equals("Ehime")) {
                ifNeedToApply = context.getApplicationContext().getPackageName().contains("ehime");
            }

            Log.d(TAG, groupKey + " ifNeedToApply : " + ifNeedToApply);
        }

        return ifNeedToApply;
    }

    /**
     * The browser is appended only if its name is non-empty, DirectPass is enabled, and no item in
     * any type or group already has that name. A Global bypass entry for the browser would
     * therefore also block the append.
     */
    private ArrayList<PolicyItem> appendSystemBrowser(ArrayList<PolicyItem> policyItemList) {
        if (systeBrowserPackageName.length() > 0 && NginxConfigureTask.enableDP) {
            boolean contains = false;
            for(PolicyItem item : policyItemList) {
                if (item.getItem().equals(systeBrowserPackageName)) {
                    contains = true;
                    break;
                }
            }

            if (!contains) {
                Log.d(TAG, "need to append system browser : " + systeBrowserPackageName);
                PolicyItem item = new PolicyItem("AppPolicy", "DirectPass", ENUM_POLICY.proxy.ordinal(), systeBrowserPackageName);
                policyItemList.add(item);
            }
        }

        return policyItemList;
    }

}
