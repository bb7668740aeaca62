/*
 * Shows one of two stored Wi-Fi SSID lists, always-on or always-off, picked by the "isTrust"
 * intent extra, and lets the user add the current network to it or delete selected entries.
 * loadDbData pulls both lists from SSIDManager into fields, and WiFiListAdapter wraps one of them.
 * updateListView works out which list the current SSID is in and then posts the visible refresh to
 * the main handler. setMode switches edit mode, which shows checkboxes and the delete button.
 * Deletes run in AsyncTasks behind a progress dialog, and removing the connected network from the
 * always-on list stops the VPN service.
 */
package com.pelsavio.SettingPage;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelsavio.billing.PurchaseSucceed;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.uicomponent.PWPToolbar;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.Permission;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.event.VPNStateEvent;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.ui.TMPWPPermissionActivity;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.WiFiHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WiFiListTrustOrUnTrust extends ToolbarActivity {
    private static final String TAG = "WiFiListTrustOrUnTrust";
    /**
     * Dialog ids passed to showDialog and handled in onCreateDialog; MSG_WAITING is the progress
     * dialog shown while a delete task runs.
     */
    private static final int MSG_DELETE_ALL = 261;
    private static final int MSG_WAITING = 263;
    /**
     * Values for mSSIDStatus; 0 means the current SSID is in neither list.
     */
    private static final int EXIST_IN_ALWAYS_ON = 1;
    private static final int EXIST_IN_ALWAYS_OFF = 2;
    private TextView mCurrentSSID;
    private ListView listV;
    /**
     * loadDbData replaces both list objects, so an adapter built on an earlier list must be
     * rebuilt or re-pointed after each reload, as the add handler and DeleteWiFiItemTask do.
     */
    ArrayList<String> WiFi_AlwaysOn_List = new ArrayList<>();
    ArrayList<String> WiFi_AlwaysOff_List = new ArrayList<>();

    private Button mDelete;
    private TextView mEdit;
    /**
     * Holds adapter positions, not SSIDs, so entries go stale when the list changes; they are
     * cleared after a delete and when edit mode ends.
     */
    private HashSet<Integer> mSelectedItems = null;
    private boolean mInActionMode = false;
    private WiFiListAdapter mAdapter;
    private Handler handler = new Handler();
    private FrameLayout mNoItemHint;
    /**
     * Raw SSID as stored, possibly wrapped in double quotes; it is compared against list entries,
     * while mDisplaySsid is the quote-stripped copy used only for display.
     */
    String mCurSsid = null;
    String mCurBssid = null;
    /**
     * True shows and edits the always-off list; false uses the always-on list.
     */
    Boolean mIsTrust = false;
    /**
     * When true, updateListView hides the hint card that offers to add the current network.
     */
    Boolean mIsExist = false;
    private ImageButton closeBtn;
    private ConstraintLayout mHintCard;
    private TextView mAddToList;
    private TextView mHintTitle;
    private TextView mHintOperate;
    boolean mIsMobileMode = false;
    private boolean mIsPermissionReady = false;
    FrameLayout mPermissionHint;
    private String mScreenName;
    private String mDisplaySsid = "";
    private int mSSIDStatus = 0;

    public WiFiListTrustOrUnTrust() {
        mScreenName = TAG;
    }

    /**
     * Runs after onCreate on every return to the screen, so the permission state, current SSID and
     * hint card are re-evaluated each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // When the main activity instance is absent, mCurSsid keeps the value taken from the
        // intent extras in onCreate.
        if (null != TMPWPMainActivity.getInstance()) {
            SSIDManager.WiFiInfoObject wifiInfo = TMPWPMainActivity.getInstance().connectedWiFiObj;
            if (null != wifiInfo) {
                mCurSsid = wifiInfo.ssid;
                if (mCurSsid != null) {
                    mDisplaySsid = mCurSsid.replace("\"", "");
                }
            }
        }
        mIsPermissionReady = Permission.checkLocationServiceAndLocationPermission(this);

        if (mIsPermissionReady) {
            mPermissionHint.setVisibility(View.GONE);
        } else {
            mPermissionHint.setVisibility(View.VISIBLE);
            // Without location permission the SSID is blanked, and mIsExist becomes true
            // regardless, so the hint card stays hidden and no row is marked as current.
            mCurSsid = "";
        }
        updateListView();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventHelper.getInstanse().sendScreenName(this, mScreenName);

        setContentView(R.layout.wifi_list);
        initToolbar(R.id.toolbar);

        mPermissionHint = findViewById(R.id.main_hint_wifi_list);
        mHintTitle = mPermissionHint.findViewById(R.id.hint_title_wifi_list);
        mHintOperate = mPermissionHint.findViewById(R.id.hint_operate_wifi_list);
        // Opens the permission screen; the next onResume picks up whatever permission state
        // results.
        mHintOperate.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent permission = new Intent(WiFiListTrustOrUnTrust.this, TMPWPPermissionActivity.class);
                startActivityForResult(permission, 283);
            }
        }));

        mCurrentSSID = (TextView) findViewById(R.id.current_ssid);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCurSsid = extras.getString("SSID");
            mCurBssid = extras.getString("BSSID");
            mIsTrust = extras.getBoolean("isTrust", false);
        }
        if (mCurSsid != null) {
            mDisplaySsid = mCurSsid.replace("\"", "");
        }
        // A BSSID of "Mobile" marks mobile mode, which forces mIsExist true and so keeps the
        // add-to-list card hidden.
        if (mCurBssid != null && mCurBssid.equals("Mobile")) {
            mIsMobileMode = true;
        }

        mNoItemHint = (FrameLayout) findViewById(R.id.no_item);
        listV = (ListView) findViewById(R.id.WiFi_list);

        mEdit = (TextView) findViewById(R.id.edit);
        mEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the label currently reads the edit text, this enters edit mode; if it reads
                // the done text, it leaves edit mode.
                setMode(mEdit.getText().equals(getString(R.string.edit_item)));
            }
        });

        mDelete = (Button) findViewById(R.id.delete_btn);
        mDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does nothing with an empty selection; the waiting dialog is shown first and
                // dismissed in the task's onPostExecute.
                if (mSelectedItems.size() > 0) {
                    showDialog(MSG_WAITING);
                    new DeleteWiFiItemTask().execute();
                }
            }
        });


        mHintCard = (ConstraintLayout) findViewById(R.id.protect_list_hint_card);
        mAddToList = (TextView) findViewById(R.id.add_to_list);
        // Users without an unexpired full license are sent to a purchase or extend-protection
        // screen, chosen by NetworkJobManager. Licensed users get the current SSID added to the
        // shown list and removed from the other, so it ends up in exactly one list. A new adapter
        // is needed because loadDbData just replaced the list objects.
        mAddToList.setOnClickListener(v -> {
            if (!LicenseManager.isUnexpiredFullLicense(v.getContext())) {
                if (NetworkJobManager.getInstance(this).blockShowIAP4ExpireUser()) {
                    startActivity(new Intent(this, PurchaseSucceed.class));
                } else {
                    startActivity(new Intent(this, ExtendProtection.class));
                }

            } else {
                SSIDManager ssidManager = new SSIDManager(getApplicationContext());
                if (mIsTrust) {
                    ssidManager.addAlwaysOffSSID(mCurSsid);
                    ssidManager.deleteAlwaysOnSSID(mCurSsid);
                    loadDbData();
                    mAdapter = new WiFiListAdapter(WiFiListTrustOrUnTrust.this, WiFi_AlwaysOff_List);
                } else {
                    ssidManager.addAlwaysOnSSID(mCurSsid);
                    ssidManager.deleteAlwaysOffSSID(mCurSsid);
                    loadDbData();
                    mAdapter = new WiFiListAdapter(WiFiListTrustOrUnTrust.this, WiFi_AlwaysOn_List);
                }
                listV.setAdapter(mAdapter);
                // Leaving edit mode also runs updateListView, which recomputes mIsExist so the
                // hint card hides once the SSID is in the shown list.
                setMode(false);
            }
        });

        Utils.requestPortraitForPhoneOnly(this);

        // Must exist before any click listener fires, since the delete and item-click handlers
        // read it.
        mSelectedItems = new HashSet<Integer>();

        loadDbData();
        if (mIsTrust) {
            mAdapter = new WiFiListAdapter(this, WiFi_AlwaysOff_List);
        } else {
            mAdapter = new WiFiListAdapter(this, WiFi_AlwaysOn_List);
        }

        listV.setAdapter(mAdapter);
        // Returning true consumes the long press, so it triggers no further handling.
        listV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            return true;
            }
        });

        listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps only toggle selection in edit mode; outside it they are ignored.
                if (!mInActionMode) {
                    return;
                }

                if (mSelectedItems.contains(position)) {
                    // HashSet has only remove(Object), so the int position is boxed and removed by
                    // value, not by index.
                    mSelectedItems.remove(position);
                    updateListView();
                } else {
                    mSelectedItems.add(position);
                    updateListView();
                }
            }
        });
        initView();
    }

    /**
     * Selection survives only while edit mode is on; turning it off clears it so old checkmarks
     * don't reappear next time.
     */
    private void setMode(boolean inEdit) {
        mInActionMode = inEdit;
        mEdit.setText(mInActionMode ? R.string.intro_intro_done : R.string.edit_item);
        mDelete.setVisibility(mInActionMode ? View.VISIBLE : View.INVISIBLE);

        if (!inEdit) {
            mSelectedItems.clear();
        }

        updateListView();
    }

    /**
     * The list-membership status is computed immediately, but all view changes are posted to the
     * handler so they run on the main looper after the current work. Example: with mIsTrust false
     * and the current SSID in always-on, the status is 1, mIsExist is true and the card hides. If
     * the SSID is in always-off, the status is 2, mIsExist is false and the card shows.
     */
    private void updateListView() {
        if (handler == null) {
            return;
        }
        SSIDManager ssidManager = new SSIDManager(getApplicationContext());
        if (ssidManager.isSSIDExistInAlwaysOnList(mCurSsid)) {
            mSSIDStatus = EXIST_IN_ALWAYS_ON;
        } else if (ssidManager.isSSIDExistInAlwaysOffList(mCurSsid)) {
            mSSIDStatus = EXIST_IN_ALWAYS_OFF;
        } else {
            mSSIDStatus = 0;
        }
        // The card is hidden when permission is missing, in mobile mode, with no SSID, or when the
        // SSID is already in the list this screen shows.
        mIsExist = !mIsPermissionReady || mIsMobileMode || mCurSsid == null || ((mIsTrust) ? (mSSIDStatus == EXIST_IN_ALWAYS_OFF) : mSSIDStatus == EXIST_IN_ALWAYS_ON);

        handler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                // An empty list forces the screen out of edit mode and hides the edit and delete
                // controls, showing the empty-state view instead.
                if (listV.getCount() == 0) {
                    mEdit.setText(R.string.edit_item);
                    mEdit.setVisibility(View.INVISIBLE);
                    listV.setVisibility(View.INVISIBLE);
                    mDelete.setVisibility(View.INVISIBLE);
                    mNoItemHint.setVisibility(View.VISIBLE);
                    mInActionMode = false;
                } else {
                    listV.setVisibility(View.VISIBLE);
                    mEdit.setVisibility(View.VISIBLE);
                    mNoItemHint.setVisibility(View.INVISIBLE);
                }

                if (mIsExist) {
                    mHintCard.setVisibility(View.GONE);
                } else {
                    updateHintCard();
                    // In edit mode the card's visibility is left unchanged; the card is only shown
                    // again when edit mode is off.
                    if (! mInActionMode) {
                        mHintCard.setVisibility(View.VISIBLE);
                        if (mCurSsid != null) {
                            mDisplaySsid = mCurSsid.replace("\"", "");
                            mCurrentSSID = (TextView) findViewById(R.id.current_ssid);
                            mCurrentSSID.setText(mDisplaySsid);
                        }
                    }
                }
            }
        });
    }

    /**
     * The status label names the list the current SSID is in, and the button text offers the
     * opposite list; when the SSID is in neither list, the label is blank and the button offers a
     * plain add.
     */
    private void updateHintCard() {
        TextView currentSSIDStatus = (TextView) findViewById(R.id.current_ssid_status);
        TextView addToList = (TextView) findViewById(R.id.add_to_list);

        switch (mSSIDStatus) {
            case EXIST_IN_ALWAYS_ON:
                currentSSIDStatus.setText(getString(R.string.wifi_detect_vpn_option_always_on_title));
                addToList.setText(getString(R.string.wifi_always_off_button));
                break;
            case EXIST_IN_ALWAYS_OFF:
                currentSSIDStatus.setText(getString(R.string.wifi_detect_vpn_option_always_off_title));
                addToList.setText(getString(R.string.wifi_always_on_button));
                break;
            default:
                currentSSIDStatus.setText("");
                addToList.setText(getString(R.string.add_to_list));
                break;
        }
    }

    /**
     * Activity-managed dialogs are built once per id and reused by later showDialog calls. The
     * waiting dialog is not cancelable, so it stays until the task dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case MSG_DELETE_ALL:
                AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(
                        R.string.confirm_delete_all_unknown_WiFi).setPositiveButton(R.string.confirm_delete_all_remove,
                        new Dialog.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                showDialog(MSG_WAITING);
                                new DeleteAllWiFitemsTask().execute();
                            }
                        }).setNegativeButton(R.string.confirm_delete_all_no, new Dialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
                dialog = alertDialog;
                break;

            case MSG_WAITING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.wait_deleting));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;

        }
        return dialog;
    }

    /**
     * Removes every SSID in the adapter's list from the always-on store, whichever list the screen
     * shows, and stops the VPN if the connected network is among them.
     */
    private class DeleteAllWiFitemsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (mAdapter.WiFiItemList == null) {
                return null;
            }

            SSIDManager ssidManager = new SSIDManager(getApplicationContext());
            SSIDManager.WiFiInfoObject conntectedWiFi = WiFiHelper.getCurrentWiFi(WiFiListTrustOrUnTrust.this);
            // delete all
            for (int i = 0; i < mAdapter.WiFiItemList.size(); i++) {
                ssidManager.deleteAlwaysOnSSID(mAdapter.WiFiItemList.get(i));
                if (conntectedWiFi != null && mAdapter.WiFiItemList.get(i).equals(conntectedWiFi.ssid)) {
                    stopVPN();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissDialog(MSG_WAITING);
            // Clears the adapter's list in place; until the next loadDbData this is the same
            // object as one of the activity's list fields.
            mAdapter.WiFiItemList.clear();
            mAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();

            Toast toast = Toast.makeText(WiFiListTrustOrUnTrust.this, R.string.deleted_item, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Assigns new list objects rather than filling the old ones, so adapters holding the previous
     * lists don't see the change.
     */
    public void loadDbData() {
        SSIDManager ssidManager = new SSIDManager(getApplicationContext());
        WiFi_AlwaysOn_List = ssidManager.getAllAlwaysOnSSIDWifiObjList();
        WiFi_AlwaysOff_List = ssidManager.getAllAlwaysOffSSIDWifiObjList();
    }

    /**
     * Maps selected positions to SSIDs first, then reports one analytics event per SSID, then
     * deletes them from the store. Example: list [A, B, C] with positions {0, 2} selected gives
     * SSIDs A and C, in the order the HashSet returns them.
     */
    private class DeleteWiFiItemTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            if (mAdapter.WiFiItemList == null) {
                return null;
            }

            // Both arrays have one slot per selected position, so selectedPosi[i] and
            // selectedSSID[i] line up.
            Integer selectedPosi[] = new Integer[mSelectedItems.size()];
            String[] selectedSSID = new String[mSelectedItems.size()];
            SSIDManager ssidManager = new SSIDManager(getApplicationContext());
            selectedPosi = mSelectedItems.toArray(selectedPosi);

            for (int i = 0; i < mSelectedItems.size(); i++) {
                selectedSSID[i] = mAdapter.WiFiItemList.get(selectedPosi[i]);
                Log.d("TMPWP", " position:" + selectedPosi[i]);
                Bundle bundlePref = new Bundle();
                // The event name records which list the entry was removed from.
                bundlePref.putString("name", mIsTrust ? "deleteFromAlwaysOff" : "deleteFromAlwaysOn");
                String number = selectedSSID[i];
                if (number != null) {
                    bundlePref.putString("ssid", number);
                }
                String isSecure = "1";
                bundlePref.putString("isSecure", isSecure);
                EventHelper.getInstanse().sendEvent(
                        "EV_WiFi_LIST_UI",
                        bundlePref);
            }

            SSIDManager.WiFiInfoObject conntectedWiFi = WiFiHelper.getCurrentWiFi(WiFiListTrustOrUnTrust.this);

            for (int i = 0; i < mSelectedItems.size(); i++) {
                if (mIsTrust) {
                    ssidManager.deleteAlwaysOffSSID(selectedSSID[i]);
                } else {
                    ssidManager.deleteAlwaysOnSSID(selectedSSID[i]);
                }

                if (conntectedWiFi != null) {
                    // The VPN is stopped only when an entry is removed from the always-on list and
                    // matches the connected SSID; removing from always-off never stops it.
                    if (!mIsTrust && selectedSSID[i].equals(conntectedWiFi.ssid)) {
                        stopVPN();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The adapter is re-pointed to the reloaded list before updateListView posts
            // notifyDataSetChanged, so the refresh shows the post-delete contents.
            loadDbData();
            mAdapter.WiFiItemList = mIsTrust ? WiFi_AlwaysOff_List : WiFi_AlwaysOn_List;
            dismissDialog(MSG_WAITING);
            mSelectedItems.clear();
            updateListView();
            Toast toastItm = Toast.makeText(WiFiListTrustOrUnTrust.this, R.string.deleted_item, Toast.LENGTH_LONG);
            toastItm.show();
        }
    }

    /**
     * Sends a command integer in the intent extras to the VPN service through
     * Utils.startServiceWrapper, then posts a VPNStateEvent on the default EventBus so subscribers
     * can update their VPN state.
     */
    private void stopVPN() {
        Intent intent = new Intent(this, YamatoCloudVpnService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 3);
        intent.putExtras(bundle);
        Utils.startServiceWrapper(this, intent);
        Log.d(TAG, "STOP VPN SERVICE");
        EventBus.getDefault().post(new VPNStateEvent().setVpnState(18));
    }

    /**
     * The toolbar title and tip text follow mIsTrust, matching the list chosen in onCreate.
     */
    private void initView() {
        PWPToolbar toolbar = findViewById(R.id.toolbar);
        TextView tip = (TextView) findViewById(R.id.label_auto_tip);
        toolbar.setTitle(getString(mIsTrust ? R.string.wifi_detect_vpn_option_always_off_title : R.string.wifi_detect_vpn_option_always_on_title));
        tip.setText(getString(mIsTrust ? R.string.wifi_always_off_desc : R.string.tip_always_on));
    }

    /**
     * Keeps a reference to the list it is given rather than a copy, so changes to that list appear
     * only after notifyDataSetChanged.
     */
    public class WiFiListAdapter extends BaseAdapter {
        /**
         * Caches the row's child views in the view tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView current;
            TextView SSID;
            CheckBox Checkbox;

            public ViewHolder(View view) {
                SSID = (TextView) view.findViewById(R.id.SSID);
                Checkbox = (CheckBox) view.findViewById(R.id.checkbox);
                current = (TextView) view.findViewById(R.id.label_current);
            }
        }

        protected LayoutInflater myInflater;
        protected List<String> WiFiItemList;

        public WiFiListAdapter(Context context, ArrayList<String> encodingList) {
            myInflater = LayoutInflater.from(context);
            WiFiItemList = encodingList;
        }

        @Override
        public int getCount() {
            return WiFiItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return WiFiItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the index of the first equal string, so duplicate entries share an id; for
            // [A, B, A], position 2 gives id 0.
            return WiFiItemList.indexOf(getItem(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is offered; otherwise it reuses the holder
            // stored in the tag.
            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.wifi_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String SSID = WiFiItemList.get(position);
            // When mCurSsid is null, the current-network label keeps whatever visibility the
            // inflated or recycled row already had.
            if (! (mCurSsid == null)) {
                if (SSID.equals(mCurSsid)) {
                    holder.current.setVisibility(View.VISIBLE);
                } else {
                    holder.current.setVisibility(View.GONE);
                }
            }
            // Only the displayed text has its quotes removed; the comparison above uses the raw
            // stored SSID.
            holder.SSID.setText(SSID.replace("\"", ""));
            holder.Checkbox.setVisibility(mInActionMode ? View.VISIBLE : View.INVISIBLE);
            // An analytics event is sent each time a row is bound, so scrolling or refreshing
            // sends it again for the same SSID.
            String eventName = mIsTrust ? "EV_WiFi_AlwaysOff_LIST_UI" : "EV_WiFi_AlwaysOn_LIST_UI";
            Bundle bundle = new Bundle();
            bundle.putString("ssid", SSID);
            String isSecure = "1";
            bundle.putString("isSecure", isSecure);
            EventHelper.getInstanse().sendEvent(
                    eventName,
                    bundle);
            // The checkbox state is read from the selection set by position, so recycled rows show
            // the right state for their new position.
            holder.Checkbox.setChecked(mSelectedItems.contains(position));

            return convertView;
        }

    }
}
