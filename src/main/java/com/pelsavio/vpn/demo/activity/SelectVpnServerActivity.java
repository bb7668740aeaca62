/*
 * Lists the VPN profiles and, when one is tapped, stores its index and gateway as the chosen
 * server in preferences, then closes.
 */
package com.pelsavio.vpn.demo.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelsavio.vpn.dryamato.data.YamatoVPNProfileManager;
import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

public class SelectVpnServerActivity extends ListActivity {

    private static final String TAG = "SelectVpnServerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_vpn_server_layout);

        // ArrayAdapter shows each profile through its toString in a single-line row.
        ArrayAdapter<?> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, YamatoVPNProfileManager.getVPNProfileList());

        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position,
            long id) {
        Log.d(TAG, "[onListItemClick] click position: " + position);
        // The click position indexes vpnList directly, so the list given to the adapter must be in
        // the same order as vpnList or the wrong gateway is saved.
        String gateway = YamatoVPNProfileManager.vpnList.get(position).getGateway();
        PreferenceUtils.setVpnServerKey(getApplicationContext(), position, gateway);
        PreferenceUtils.setVpnServer(getApplicationContext(), position);
        finish();
    }
}
