/*
 * Fetches the VPN server list over HTTP, keeps it as a serialized file on external storage with a
 * static in-memory copy, and turns the selected entry into a strongSwan VpnProfile.
 * updateVpnServerList only hands the raw response to a listener; a caller must parse it and pass
 * the list to writeVpnServerkList2File, which writes the file and sets the cache. Reads go through
 * getVpnServerListFromFile, which falls back to the cache, and getCurrenVpnServer picks an entry
 * by the index stored in preferences, which getVpnProfile then uses.
 */
package com.pelsavio.vpn.dryamato.utils;

import android.content.Context;
import android.os.Environment;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelsavio.vpn.dryamato.OnResponseListener;
import com.pelsavio.vpn.dryamato.data.EndPoint;
import com.pelsavio.vpn.dryamato.data.VpnServer;
import com.pelsavio.vpn.utils.AllowListObjectInputStream;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.vpn.dryamatotest.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;

import org.strongswan.android.data.VpnProfile;

/**
 * Vpn ServerList handler
 */
public class VpnServerListUtils {
    private static final String TAG = "DrYamatoGlobal";
    private static final String serverListfilePath =
            Environment.getExternalStorageDirectory()
                    + File.separator
                    + "yamato"+File.separator
                    + "server_list";

    /**
     * In-memory copy of the last list written; read only as a fallback when the file cannot be
     * read.
     */
    public static ArrayList<VpnServer> vpnServerList = null;

    /**
     * Update the vpn server list form us api
     */
    public static void updateVpnServerList(Context context, final OnResponseListener listener) {
        Log.d(TAG,"[updateVpnServerList] start updateVpnServerList()");

        String url = context.getString(R.string.vpn_server_list_url);
        // Volley runs the request asynchronously and calls the listeners on the main thread;
        // nothing here parses or stores the response.
        Volley.newRequestQueue(context).add(new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG,"[updateVpnServerList][onResponse]: response" + response);
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,"[updateVpnServerList][onErrorResponse] response: " + error.getMessage());
                // -1 is passed when the error has no network response, such as a timeout or no
                // connection, and otherwise the HTTP status code is passed.
                int statusCode = -1;
                NetworkResponse response = error.networkResponse;
                if(response != null){
                    Log.e(TAG,"[updateVpnServerList][onErrorResponse] status code: " + response.statusCode);
                    statusCode = response.statusCode;
                }
                listener.onError(statusCode,error.getMessage());
            }
        }));
    }

    public static void writeVpnServerkList2File(Object serverList) {
        Log.d(TAG,"[writeVpnServerkList2File] start writeVpnServerkList2File()");
        try (FileOutputStream fileOutputStream = new FileOutputStream(serverListfilePath);
             ObjectOutputStream out = new ObjectOutputStream(fileOutputStream)) {
            out.writeObject(serverList);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The cache is set even when writing the file threw, so later reads can still return this
        // list from memory.
        vpnServerList = (ArrayList<VpnServer>) serverList;
    }

    public static ArrayList<VpnServer> getVpnServerListFromFile() {
        Log.d(TAG,"[getVpnServerListFromFile] start getVpnServerListFromFile()");
        ArrayList<VpnServer> serverList = null;
        try (FileInputStream fileInputStream = new FileInputStream(serverListfilePath);
             ObjectInputStream inputStream = new AllowListObjectInputStream(fileInputStream,
                     ArrayList.class, VpnServer.class, EndPoint.class)) {
            Object object = inputStream.readObject();
            serverList = (ArrayList<VpnServer>) object;
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any list read from the file, even an empty one, wins; the cache is used only when
        // reading failed and the cache holds at least one server.
        if(serverList != null) {
            return serverList;
        }else if(vpnServerList != null && vpnServerList.size() > 0 ){
            Log.w(TAG, "[getVpnServerListFromFile] get serverList from file failed! use the list in memory cache instead.");
            return vpnServerList;
        }else {
            Log.w(TAG, "[getVpnServerListFromFile] return null!");
            return null;
        }
    }

    public static VpnServer getCurrenVpnServer(Context context) {
        Log.d(TAG,"[getCurrenVpnServer] start getCurrenVpnServer()");
        ArrayList<VpnServer> serverList = getVpnServerListFromFile();
        if(serverList != null && !serverList.isEmpty()) {
            try {
                // The preference value is used as a list index; with three servers, a stored index
                // of 3 throws here and the method returns null.
                return serverList.get(PreferenceUtils.getVpnServer(context));
            }catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    /**
     * Returns null only when no current server is found; a missing endpoint still yields a profile
     * with the certificate alias and VPN type but no name or gateway.
     */
    public static VpnProfile getVpnProfile(Context context) {
        Log.d(TAG,"[getVpnProfile] start getVpnProfile()");
        VpnProfile vpnProfile = new VpnProfile();
        VpnServer vpnServer = getCurrenVpnServer(context);
        if(vpnServer == null) {
            Log.e(TAG,"[getVpnProfile] vpnServerList is null!");
            return null;
        }
        vpnProfile.setCertificateAlias("dev-cert");
        vpnProfile.setVpnType(vpnServer.getVpnType());
        ArrayList<EndPoint> endPointList = vpnServer.end_point;
        if(endPointList != null && !endPointList.isEmpty()) {
            EndPoint endPoint = vpnServer.getEndpoint();
            if(endPoint== null) {
                Log.e(TAG,"[getVpnProfile] endPoint is null!");
            } else {
                vpnProfile.setName(endPoint.name);
                vpnProfile.setGateway(endPoint.gateway);
            }
        }else {
            Log.e(TAG,"[getVpnProfile] endPointList is null!");
        }
        Log.d(TAG,"[getVpnProfile] profile information : "
                +vpnProfile.getName()+" "+ vpnProfile.getCertificateAlias()+" "+vpnProfile.getGateway()+" "+vpnProfile.getVpnType());
        return vpnProfile;
    }



}
