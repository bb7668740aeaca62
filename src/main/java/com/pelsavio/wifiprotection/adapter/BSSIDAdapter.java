/*
 * Backs a list view with one row per SSIDManager.WiFiInfoObject. Each row is inflated from
 * bssid_list_item and shows the entry's ssid and bssid in two text views. Both the row count and
 * the row contents come straight from the list passed to the constructor.
 */
package com.pelsavio.wifiprotection.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavio.util.Log;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.R;

import java.util.ArrayList;

public class BSSIDAdapter extends BaseAdapter {

    private static final String TAG = "BSSIDAdapter";
    /**
     * The field holds the caller's own list and makes no copy. Changes the caller makes appear
     * once the view reloads, and getCount and getView must see the same size or list.get throws.
     */
    private ArrayList<SSIDManager.WiFiInfoObject> list;

    private Context ctx;

    public BSSIDAdapter(ArrayList<SSIDManager.WiFiInfoObject> data, Context ctx) {
        this.list = data;
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView:" + position);

        SSIDManager.WiFiInfoObject info = list.get(position);

        // a fresh row is inflated on every call
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.bssid_list_item, null, false);

        // listItemSSID receives the entry's ssid and listItemBSSID its bssid, whatever the local
        // variable names say.
        TextView data = (TextView) layout.findViewById(R.id.listItemSSID);
        TextView date = (TextView) layout.findViewById(R.id.listItemBSSID);
        data.setText(info.ssid);
        date.setText(info.bssid);

        return layout;
    }
}
