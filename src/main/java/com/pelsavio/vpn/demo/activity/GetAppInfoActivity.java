/*
 * Sets up a screen from mwc_data_comp_layout and implements TmVpnServiceStateCallback so it can
 * receive VPN service events; each callback method returns without doing anything, and onCreate
 * only inflates the layout and calls findViews.
 */
package com.pelsavio.vpn.demo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Switch;
import android.widget.TextView;

import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVpnServiceStateCallback;
import com.pelsavio.vpn.dryamato.DrYamatoVpnFragment;
import com.pelsavio.vpn.dryamatotest.R;

import org.strongswan.android.logic.VpnStateService;

public class GetAppInfoActivity extends Activity implements TmVpnServiceStateCallback {

    private static final String TAG = "GetAppList";

    private TextView textviewHybridMode;

    private DrYamatoVpnFragment tmFrag;

    // Switch Views
    private Switch swApp;
    private Switch swWifi;
    private Switch swComp;
    private Switch swAdBlock;
    private Switch swKeepOn;


    private TextView txtviewSaving;

    private Menu menu;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mwc_data_comp_layout);
        // Runs after setContentView, so any view lookup done in findViews finds views in the
        // inflated layout.
        findViews();
    }

    private void findViews() {
    }


    @Override
    public void tmVpnServiceReady(IRemoteTmVPNService tmService) {

    }


    @Override
    public void vpnServiceStateChange(int vpnState) {

    }

    @Override
    public void vpnServiceStateReady(VpnStateService service) {

    }

    @Override
    public void tmVpnServiceError(int vpnError) {

    }
}
