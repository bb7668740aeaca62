/*
 * Shows the saved trusted Wi-Fi networks in a list and lets the user delete some or all of them.
 * Rows are loaded from SSIDManager into WiFi_List, which the adapter shares. Tapping a row starts
 * a support action mode whose Delete item runs DeleteWiFiItemTask, while the options-menu Delete
 * All runs DeleteAllWiFitemsTask after a confirmation dialog. Both tasks remove entries in the
 * background while a non-cancelable progress dialog is shown, and they start the VPN service when
 * the network being removed is the current one with authType 50. On the UI thread they then
 * refresh the list and the menu.
 */
package com.pelsavio.SettingPage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.pelsavio.mainui.CustomActionBar;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.vpn.cloud.utils.YamatoVpnTaskImpl;
import com.pelsavio.vpn.utils.WiFiHelper;
import com.pelsavio.wifiprotection.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TrustWiFiList extends CustomActionBar {

    /**
     * Filled by loadDbData; the adapter holds this same list object until DeleteWiFiItemTask
     * reloads it and hands the adapter the new list.
     */
    ArrayList<SSIDManager.WiFiInfoObject> WiFi_List = new ArrayList<SSIDManager.WiFiInfoObject>();

    private WiFiListAdapter mAdapter;

    private ListView listV;

    private ActionMode mActionMode = null;
    /**
     * Holds row positions rather than network objects, so a selection only means something against
     * the current order of the adapter's list.
     */
    private HashSet<Integer> mSelectedItems = null;
    /**
     * Set by startActionModeView and cleared by onDestroyActionMode, so it decides whether a tap
     * starts a selection or toggles one.
     */
    private boolean mInActionMode = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventHelper.getInstanse().sendScreenName(this, "TrustedList");
        Bundle b = new Bundle();

        EventHelper.getInstanse().sendEvent("EV_Screen_TrustedList", b);

        textviewTitle.setText(getString(R.string.preference_trustWiFi_title));

        setContentView(R.layout.wifi_list);

        listV = (ListView) findViewById(R.id.WiFi_list);
        TextView trust_page_description = findViewById(R.id.wifi_list_des);
        trust_page_description.setText(getResources().getString(R.string.trust_wifi_page_description));

        Utils.requestPortraitForPhoneOnly(this);

        mSelectedItems = new HashSet<Integer>();

        // Must run before the adapter is built, because the adapter keeps the list reference it
        // receives here.
        loadDbData();

        mAdapter = new WiFiListAdapter(this, WiFi_List);
        listV.setAdapter(mAdapter);

        // Returning true consumes the long press without changing the selection.
        listV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });

        listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first tap outside action mode selects the row and opens action mode, since a
                // single selected item is what triggers startActionModeView.
                if (mInActionMode == false) {
                    if (!mSelectedItems.contains(position)) {
                        mSelectedItems.add(position);
                    } else {
                        return;
                    }
                    if (mSelectedItems.size() == 1) {
                        startActionModeView();
                    }

                    updateActionTitle();
                    updateListView();
                    // The mode was created just above by the first selection, so it is not null at
                    // this point.
                    mActionMode.invalidate();
                } else {

                    // Inside action mode a tap toggles the row; removing the last selected row
                    // ends the mode instead of leaving an empty selection.
                    if (mSelectedItems.contains(position)) {
                        mSelectedItems.remove(position);

                        if (mSelectedItems.size() <= 0) {
                            cancelActionModeView();
                        } else if (mActionMode != null) {
                            updateActionTitle();
                            mActionMode.invalidate();
                        }
                        updateListView();
                    } else if (mActionMode != null) {
                        mSelectedItems.add(position);
                        mActionMode.invalidate();
                        updateActionTitle();
                        updateListView();
                    }
                }
            }
        });
    }

    private void updateListView() {
        if (handler == null) {
            return;
        }
        // Posting defers the refresh to the next turn of the main loop, after the selection change
        // has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void startActionModeView() {
        mActionMode = startSupportActionMode(new ActionModeCallBack());
        mInActionMode = true;
        updateActionTitle();
    }

    private void updateActionTitle() {
        if (mActionMode == null) {
            return;
        }
        int number = mSelectedItems.size();
        // The count is passed as a string, so the resource's format placeholder must accept a
        // string; for example, 3 selected rows give the title with "3" filled in.
        String selected = String.format(getString(R.string.selected), String.valueOf(number));
        mActionMode.setTitle(selected);
    }

    /**
     * Finishing the mode makes the callback's onDestroyActionMode clear the selection and reset
     * mInActionMode.
     */
    private void cancelActionModeView() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With rows present, a submenu offers Delete All and Cancel; with none, a disabled blank
        // item is added. invalidateOptionsMenu after a delete rebuilds this menu so it follows the
        // new count.
        if (mAdapter.getCount() > 0) {
            SubMenu m = menu.addSubMenu(R.string.delete_all);
            m.add(0, DELETE_ALL, 0, R.string.delete_all);
            m.add(0, CANCEL, 0, R.string.cancel);
            m.getItem().setIcon(R.drawable.btn_delete).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            MenuItem m = menu.add("");
            m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            m.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == DELETE_ALL) {
            // Opens the managed confirmation dialog; the deletion only starts from its positive
            // button.
            showDialog(MSG_DELETE_ALL);
            return true;
        } else if (item.getItemId() == CANCEL) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ids for managed dialogs passed to showDialog and dismissDialog.
     */
    private static final int MSG_DELETE = 260;
    private static final int MSG_DELETE_ALL = 261;
    private static final int MSG_WAITING = 263;

    /**
     * Menu item ids: DELETE belongs to the action mode menu, DELETE_ALL to the options menu, and
     * CANCEL to both.
     */
    private static final int DELETE = 10;
    private static final int DELETE_ALL = 11;
    private static final int CANCEL = 12;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and then reused by later showDialog calls.
        switch (id) {
            case MSG_DELETE_ALL:
                dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.confirm_delete_all_trusted_WiFi)
                        .setPositiveButton(R.string.confirm_delete_all_remove,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The progress dialog is shown before the task starts, and
                                        // the task's onPostExecute dismisses it.
                                        showDialog(MSG_WAITING);
                                        (new DeleteAllWiFitemsTask()).execute();

                                    }
                                })
                        .setNegativeButton(R.string.confirm_delete_all_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).create();
                return dialog;

            case MSG_WAITING:
                ProgressDialog waitingDialog = new ProgressDialog(this);
                waitingDialog.setMessage(getString(R.string.wait_deleting));
                waitingDialog.setIndeterminate(true);
                // Not cancelable, so the user cannot dismiss it while rows are still being
                // deleted.
                waitingDialog.setCancelable(false);
                return waitingDialog;
        }
        return null;
    }

    public void loadDbData() {
        SSIDManager my_ssid_db = new SSIDManager(this.getApplicationContext());

        // Replaces the field with a new list from the database, so an adapter built earlier does
        // not see it unless it is given the list again.
        WiFi_List = my_ssid_db.getAllTrustWifiObjList();

        Bundle b = new Bundle();
        b.putString("Count", String.valueOf(WiFi_List.size()));
        EventHelper.getInstanse().sendEvent("EV_WiFi_Trust_List_Count", b);
    }

    public class WiFiListAdapter extends BaseAdapter {
        private class ViewHolder {
            TextView SSID;
            TextView BSSID;

            public ViewHolder(TextView SSID, TextView BSSID) {
                this.SSID = SSID;
                this.BSSID = BSSID;
            }
        }

        protected LayoutInflater myInflater;
        protected List<SSIDManager.WiFiInfoObject> WiFiItemList;

        /**
         * Keeps the caller's list by reference, so changes made to it through either name are
         * shown after notifyDataSetChanged.
         */
        public WiFiListAdapter(Context context, ArrayList<SSIDManager.WiFiInfoObject> WiFi_List) {
            myInflater = LayoutInflater.from(context);
            WiFiItemList = WiFi_List;
        }

        @Override
        public int getCount() {
            return WiFiItemList.size();
        }

        @Override
        public Object getItem(int location) {
            return WiFiItemList.get(location);
        }

        @Override
        public long getItemId(int position) {
            // Returns the index of the first equal element, which for distinct elements is the
            // position itself.
            return WiFiItemList.indexOf(getItem(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // ViewHolder pattern: the two TextViews are looked up once per inflated row and reused
            // when Android recycles the view.
            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.wifi_list_item, null);
                holder = new ViewHolder((TextView) convertView.findViewById(R.id.SSID),
                        (TextView) convertView.findViewById(R.id.BSSID));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SSIDManager.WiFiInfoObject wfio = WiFiItemList.get(position);
            // Quotes are removed from the SSID for display, e.g. "\"Home\"" is shown as Home.
            holder.SSID.setText(wfio.ssid.replace("\"", ""));
            holder.BSSID.setText(wfio.bssid);

            Bundle b = new Bundle();
            b.putString("ssid", wfio.ssid);
            b.putString("bssid", wfio.bssid);
            b.putString("isSecure", "0");
            // Sent every time a row is bound, so scrolling back over a row reports it again.
            EventHelper.getInstanse().sendEvent("EV_WiFi_Trust_LIST_UI", b);

            // Highlighting goes by position in mSelectedItems, which is why refreshing after each
            // selection change updates the backgrounds.
            if (mSelectedItems.contains(position)) {
                convertView.setBackgroundResource(R.drawable.list_selector_background);
            } else {
                convertView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
            return convertView;
        }
    }

    private class DeleteAllWiFitemsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread but reads the adapter's list directly; the dialog and the
            // deletes are keyed by each entry's bssid.
            if (mAdapter.WiFiItemList == null)
                return null;

            SSIDManager my_ssid_db = new SSIDManager(getApplicationContext());
            // The current network is read once before the loop so each removed bssid can be
            // compared with it.
            SSIDManager.WiFiInfoObject currentWiFiinfo = WiFiHelper.getCurrenetWiFi(TrustWiFiList.this);

            for (int i = 0; i < mAdapter.WiFiItemList.size(); i++) {
                my_ssid_db.deleteTrustWifiObj(mAdapter.WiFiItemList.get(i).bssid);

                if (currentWiFiinfo != null) {
                    if (mAdapter.WiFiItemList.get(i).bssid.equals(currentWiFiinfo.bssid)) {

                        if (currentWiFiinfo.authType == 50) // need add VPN
                        {
                            startVPN(TrustWiFiList.this);
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // remove dialog
            dismissDialog(MSG_WAITING);

            // The in-memory list is cleared rather than reloaded from the database, and the menu
            // is rebuilt so Delete All becomes the disabled placeholder.
            mAdapter.WiFiItemList.clear();
            mAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();
            Toast.makeText(TrustWiFiList.this, R.string.deleted_item, Toast.LENGTH_LONG).show();
        }
    }

    private void startVPN(Context c) {
        Log.d("TrustWiFiList","startVPN");

        // Starts from the default gateway; only release type 0 chooses a regional one from the
        // locale string. For example, locale en_AU upper-cases to EN_AU, which contains "AU" and
        // selects the AU gateway.
        String vpnGateway = getApplicationContext().getResources().getString(R.string.yamato_vpn);
        if (GlobalConstraints.getConsumerReleaseType() == 0) {
            if (getApplicationContext().getResources().getConfiguration().locale.toString().toUpperCase().contains("AU")) {
                vpnGateway = getApplicationContext().getResources().getString(R.string.yamato_vpn_au);
                Log.e("TrustWiFiList", "go AU VPN");
            } else if (getApplicationContext().getResources().getConfiguration().locale.toString().toUpperCase().contains("NZ")) {
                vpnGateway = getApplicationContext().getResources().getString(R.string.yamato_vpn_nz);
                Log.e("TrustWiFiList", "go NZ VPN");
            } else if (getApplicationContext().getResources().getConfiguration().locale.toString().toUpperCase().contains("SG") ||
                    getApplicationContext().getResources().getConfiguration().locale.toString().toUpperCase().contains("MY")) {//Singapore and Malaysia share the same VPN server
                vpnGateway = getApplicationContext().getResources().getString(R.string.yamato_vpn_sg);
                Log.e("TrustWiFiList", "go SG VPN");
            }
        }

        // The service receives its command code, gateway, certificate password and connection name
        // as extras in a single bundle.
        Intent service = new Intent(c, YamatoCloudVpnService.class);

        Bundle bundle = new Bundle();
        bundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 2);
        bundle.putString("KEY_VPN_GATEWAY",
                vpnGateway);
        bundle.putString("KEY_VPN_CERT_P12_PWD", YamatoVpnTaskImpl.p12Pwd);
        bundle.putString("KEY_VPN_NAME", "VPN");
        service.putExtras(bundle);

        c.startService(service);
    }

    private class DeleteWiFiItemTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (mAdapter.WiFiItemList == null)
                return null;

            // The selected positions are copied into arrays first so that each deletion loop walks
            // the same fixed snapshot; positions[i] and objArray[i] always refer to the same row.
            Integer[] positons;
            positons = new Integer[mSelectedItems.size()];
            SSIDManager.WiFiInfoObject[] objArray = new SSIDManager.WiFiInfoObject[mSelectedItems
                    .size()];
            SSIDManager my_ssid_db = new SSIDManager(getApplicationContext());

            positons = mSelectedItems.toArray(positons);
            for (int i = 0; i < mSelectedItems.size(); i++) {
                String str;
                // Positions index the adapter's list as it is currently shown, so it must not
                // change between selection and this task.
                objArray[i] = mAdapter.WiFiItemList.get(positons[i]);
                str = " position:" + positons[i];
                Log.d("TMPWP", str);
                Bundle b = new Bundle();
                b.putString("name", "deleteFromTrustList");
                if (objArray[i].ssid != null)
                    b.putString("ssid", objArray[i].ssid);
                if (objArray[i].bssid != null)
                    b.putString("bssid", objArray[i].bssid);
                b.putString("isSecure", "0");

                EventHelper.getInstanse().sendEvent("EV_WiFi_LIST_UI", b);
            }

            SSIDManager.WiFiInfoObject currentWiFiinfo = WiFiHelper.getCurrenetWiFi(TrustWiFiList.this);

            // Deletes each selected network from the trusted table and starts the VPN if it is the
            // current network with authType 50.
            for (int i = 0; i < mSelectedItems.size(); i++) {
                my_ssid_db.deleteTrustWifiObj(objArray[i].bssid);

                if (currentWiFiinfo != null) {
                    if (objArray[i].bssid.equals(currentWiFiinfo.bssid)) {

                        if (currentWiFiinfo.authType == 50) // need add VPN
                        {
                            startVPN(TrustWiFiList.this);
                        }
                    }
                }
            }
            // The same bssids are then removed from the untrusted table as well.
            for (int i = 0; i < mSelectedItems.size(); i++) {
                my_ssid_db.deleteUntrustWifiObj(objArray[i].bssid);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Reloads from the database and points the adapter at the new list, because loadDbData
            // replaces WiFi_List instead of updating the old object.
            loadDbData();
            mAdapter.WiFiItemList = WiFi_List;
            // remove dialog
            dismissDialog(MSG_WAITING);

            mAdapter.notifyDataSetChanged();
            // Ending action mode also clears the selection, so stale positions do not carry over
            // to the reloaded list.
            cancelActionModeView();
            invalidateOptionsMenu();
            Toast.makeText(TrustWiFiList.this, R.string.deleted_item, Toast.LENGTH_LONG).show();
        }
    }

    protected class ActionModeCallBack implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The action mode menu mirrors the options menu, with Delete acting on the selection
            // instead of on every row.
            SubMenu m = menu.addSubMenu(R.string.delete);

            m.add(0, DELETE, 0, R.string.delete);
            m.add(0, CANCEL, 0, R.string.cancel);
            m.getItem().setIcon(R.drawable.btn_delete).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // CANCEL ends action mode, which clears the selection through onDestroyActionMode.
            if (item.getItemId() == DELETE) {
                // The selection is not cleared here; the task reads it in the background and
                // clears it when action mode ends in onPostExecute.
                showDialog(MSG_WAITING);
                (new DeleteWiFiItemTask()).execute();
            } else if (item.getItemId() == CANCEL) {
                cancelActionModeView();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including Cancel and the system close button, so the
            // selection and highlighting are always reset.
            mSelectedItems.clear();
            mInActionMode = false;
            mAdapter.notifyDataSetChanged();
        }

    }
}
