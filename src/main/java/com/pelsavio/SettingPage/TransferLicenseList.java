/*
 * Shows the seats of each license on the signed-in account and lets the user move this device onto
 * one of them. onCreate checks the network and sign-in, then either parses a JSON array passed in
 * the intent or asks NetworkJobManager for the list, and a broadcast receiver handles the success
 * and error result of each job. initTransferList turns each license into a Header plus a list of
 * seat rows, and SeparatedListAdapter flattens these sections into one ListView with a header row
 * before each section. Tapping a seat asks for confirmation, then either claims a free seat
 * directly or signs the other device out first and claims its license once the sign-out succeeds.
 * A progress dialog and a 60-second timer cover each seat request until the receiver sees the
 * matching response.
 */
package com.pelsavio.SettingPage;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelsavio.ikb.IKBConst;
import com.pelsavio.ikb.SupportDetailLink;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.JobIdManager;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared by the row click handler, which records the chosen seat and starts a
 * job, and mReceiver, which reads them when the job's response arrives.
 */
public class TransferLicenseList extends ToolbarActivity {
    public static final String EXTRA_TRANSFER_LIST = "transfer_list";

    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private static final int SERVICE_UNAVAILABLE = 10030;
    private static final int LOCAL_INTENT_UNAVAILABLE = 10031;

    private ListView listView;
    private ExtTiDeviceInfoListAdapter ExtTiDeviceInfoListAdapter;
    private SeparatedListAdapter adapter;
    /**
     * Parsed license array, filled either from EXTRA_TRANSFER_LIST or from the query result, and
     * read only by initTransferList.
     */
    private JSONArray TransferLicenseListAll = null;
    /**
     * Holds at most one progress dialog: showProgressDlg returns early while this is non-null, and
     * dismissProgressDlg sets it back to null.
     */
    ProgressDialog mPDialog = null;
    private String LOG_TAG = "TransferLicenseList";
    CountDownTimer mTimer = null;
    /**
     * Timeout in milliseconds (60 seconds) for one seat request; startTimer counts down in 1000 ms
     * ticks and reports a connection error when it runs out.
     */
    private static final int TIME_FOR_OUT = 60000;
    /**
     * Set only when the user picks a seat that another device holds, then read after the sign-out
     * response to fill the replace-device preferences and the from_pid of the transfer events.
     */
    String originalPid = "";
    String originalDeviceID = "";
    /**
     * License of the occupied seat being taken over; the sign-out success branch claims it, and
     * the sign-out error branch clears it.
     */
    private String recordLicenseID = "";
    NetworkJobManager mJobManager;
    /**
     * Value of the from_page extra, -1 when absent; 117 makes a successful claim go through
     * goEulaNormalNext instead of opening the main screen.
     */
    int mFromPage = -1;

    /**
     * Flattens the sections into one position range: each section takes one header row followed by
     * its adapter's rows. For example, sections with 2 and 3 seats give getCount 7, with position
     * 0 as header A, 1 and 2 as A's seats, 3 as header B and 4 to 6 as B's seats.
     */
    public class SeparatedListAdapter extends BaseAdapter {
        /**
         * LinkedHashMap keeps sections in insertion order, so the n-th key matches the n-th entry
         * of headers.HeaderList, which getView relies on.
         */
        public final Map<Header, Adapter> sections = new LinkedHashMap<>();
        public final HeaderAdapter headers;
        public final static int TYPE_SECTION_HEADER = 0;

        public SeparatedListAdapter(Context context) {
            headers = new HeaderAdapter(context, 0);
        }

        /**
         * The header list and the map must be appended together, because getView finds a header by
         * its section's ordinal in the map.
         */
        public void addSection(Header section, Adapter adapter) {
            headers.HeaderList.add(section);
            sections.put(section, adapter);
        }

        @Override
        public Object getItem(int i) {
            // Walks the sections and subtracts each section's size until the position falls inside
            // one. With section sizes 3 and 4, i = 4 is neither 0 nor below 3, becomes 1, and then
            // returns item 0 of the second section.
            for (Object section : this.sections.keySet()) {
                Adapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;

                if (i == 0)
                    return section;
                if (i < size)
                    return adapter.getItem(i - 1);

                // Otherwise jump into the next section
                i -= size;
            }

            // Reached only for a position past the last row.
            return null;
        }

        @Override
        public int getCount() {
            // Total together all sections, plus one for each section header
            int total = 0;
            for (Adapter adapter : this.sections.values())
                total += adapter.getCount() + 1;
            return total;
        }

        /**
         * One type is reserved for header rows, and each section adds its own adapter's type count
         * on top.
         */
        @Override
        public int getViewTypeCount() {
            // Assume that headers count as one, then total all sections

            int total = 1;
            for (Adapter adapter : this.sections.values())
                total += adapter.getViewTypeCount();
            return total;
        }

        @Override
        public int getItemViewType(int position) {
            // Child types start at 1 so they never equal TYPE_SECTION_HEADER, and each section is
            // shifted by the type counts of the sections before it. With two ArrayAdapters of one
            // type each, the first section's rows get type 1, the second's get type 2, and
            // getViewTypeCount returns 3.
            int type = 1;
            for (Object section : this.sections.keySet()) {
                Adapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;

                if (position == 0)
                    return TYPE_SECTION_HEADER;
                if (position < size)
                    return type + adapter.getItemViewType(position - 1);

                // Otherwise jump into the next section
                position -= size;
                type += adapter.getViewTypeCount();
            }

            // -1 is returned for a position past the end.
            return -1;
        }

        public boolean areAllItemsSelectable() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be clicked or selected; every other row, including one past the
            // end (type -1), counts as enabled.
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // sectionnum counts the sections already passed, so that a header row is drawn from
            // HeaderList at the same index as its section.
            int sectionnum = 0;
            for (Object section : this.sections.keySet()) {
                Adapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;

                if (position == 0)
                    return headers.getView(sectionnum, convertView, parent);

                if (position < size)
                    return adapter.getView(position - 1, convertView, parent);

                //Otherwise jump into the next section
                position -= size;
                sectionnum++;
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids are not stable when the data changes.
            return position;
        }
    }

    /**
     * Holds the Header objects of all sections in HeaderList; SeparatedListAdapter uses only
     * getView from it, and getView inflates transfer_license_header itself instead of using the
     * resource id passed to super.
     */
    public class HeaderAdapter extends ArrayAdapter<Header> implements View.OnClickListener {

        public Context context;

        public ArrayList<Header> HeaderList;

        public HeaderAdapter(Context context, int resourceId) {
            super(context, resourceId);
            this.context = context;
            this.HeaderList = new ArrayList<Header>();
        }

        @Override
        public int getCount() {
            if (HeaderList != null)
                return HeaderList.size();
            else
                return 0;
        }

        @Override
        public Header getItem(int position) {
            return HeaderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Header headerItem = null;
            try {
                // An index outside HeaderList returns null instead of a view.
                headerItem = HeaderList.get(position);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            try {
                HeaderViewHolder holder;

                // A new view gets a holder stored in its tag so later reuses skip the findViewById
                // lookups.
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.transfer_license_header, null);

                    holder = new HeaderViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) convertView.getTag();
                }
                holder.productName.setText(headerItem.getHeaderName());
                // The first header hides its divider, so the list does not begin with a separator
                // line.
                holder.dividerHeader.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                holder.productExp.setText(headerItem.getHeaderExp());

                // The serial number line is shown only for a non-empty description;
                // initTransferList sets an empty description for licenses that should not show
                // their key.
                if (headerItem.getHeaderDesc().equals("") || headerItem.getHeaderDesc() == null) {
                    holder.serialNum.setVisibility(View.GONE);
                } else {
                    if (TextUtils.isEmpty(headerItem.getHeaderDesc())) {
                        holder.serialNum.setVisibility(View.GONE);
                    } else {
                        holder.serialNum.setVisibility(View.VISIBLE);
                        // The key is inserted into the serial_number format string.
                        String content = String.format(getResources().getString(R.string.serial_number), headerItem.getHeaderDesc());
                        holder.serialNum.setText(content);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Caches the four child views of a header row.
     */
    static final class HeaderViewHolder {
        TextView productName;
        TextView serialNum;
        TextView productExp;
        View dividerHeader;

        public HeaderViewHolder(View view) {
            productName = (TextView) view.findViewById(R.id.transfer_header_name);
            serialNum = (TextView) view.findViewById(R.id.transfer_header_desc);
            productExp = (TextView) view.findViewById(R.id.transfer_header_exp);
            dividerHeader = view.findViewById(R.id.divider_header);
        }
    }

    /**
     * Shows the seats of one license, one row per TransferLicenseSeatObject, and each row's click
     * handler starts the transfer onto that seat.
     */
    public class ExtTiDeviceInfoListAdapter extends ArrayAdapter<TransferLicenseSeatObject> implements View.OnClickListener {
        public Context context;
        public ArrayList<TransferLicenseSeatObject> TransferPerLicenseSeatArray;

        public ExtTiDeviceInfoListAdapter(Context context, int resourceId, ArrayList<TransferLicenseSeatObject> objects) {
            super(context, resourceId, objects);
            this.context = context;
            this.TransferPerLicenseSeatArray = objects;
        }

        @Override
        public int getCount() {
            if (TransferPerLicenseSeatArray != null)
                return TransferPerLicenseSeatArray.size();
            else
                return 0;
        }

        @Override
        public TransferLicenseSeatObject getItem(int position) {
            return TransferPerLicenseSeatArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TransferLicenseSeatObject o = null;

            try {
                // An index outside the list returns null instead of a view.
                o = TransferPerLicenseSeatArray.get(position);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            try {
                final TransferLicenseSeatObject ExtTiDeviceInfoItem = o;
                // A recycled view is bound again in full below, including its click listener,
                // because it may have shown another seat before.
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.transfer_license_item, null);
                }

                TextView transfer_name = (TextView) convertView.findViewById(R.id.transfer_name);
                ImageView ImageDisplay = (ImageView) convertView.findViewById(R.id.imageDisplay);
                ImageView divider = (ImageView) convertView.findViewById(R.id.split_line);
                TextView transfer_action = (TextView) convertView.findViewById(R.id.transfer_action);

                // The last seat of a section hides its split line.
                if (position == TransferPerLicenseSeatArray.size() - 1)
                    divider.setVisibility(View.GONE);
                else
                    divider.setVisibility(View.VISIBLE);

                // The seat whose deviceID equals this device's uid is shown as in use in a muted
                // color; every other row, including a free seat with an empty deviceID, is offered
                // as a link.
                if (ExtTiDeviceInfoItem.deviceID.equals(PreferenceHelper.getInstance(TransferLicenseList.this).uid())) {
                    transfer_action.setText(R.string.in_use);
                    int colorId = ContextCompat.getColor(context, R.color.sub_text_color);
                    transfer_action.setTextColor(colorId);
                } else {
                    transfer_action.setText(R.string.use_this_seat);
                    int colorId = ContextCompat.getColor(context, R.color.uniform_link);
                    transfer_action.setTextColor(colorId);
                }

                // "1" marks the free-seat placeholder added by initTransferList and shows no icon;
                // occupied seats ("2") show the device name and an icon picked by the first of WV,
                // MV, CV or IV found in the pid.
                if (ExtTiDeviceInfoItem.IsAvailbleSeat.equals("1")) {
                    transfer_name.setText(R.string.not_installed);
                    ImageDisplay.setBackgroundResource(R.drawable.transparent);
                } else {
                    transfer_name.setText(ExtTiDeviceInfoItem.display_name);
                    if (ExtTiDeviceInfoItem.pid.contains("WV"))
                        ImageDisplay.setBackgroundResource(R.drawable.ic_pid_wv);
                    else if (ExtTiDeviceInfoItem.pid.contains("MV"))
                        ImageDisplay.setBackgroundResource(R.drawable.ic_pid_mv);
                    else if (ExtTiDeviceInfoItem.pid.contains("CV"))
                        ImageDisplay.setBackgroundResource(R.drawable.ic_pid_cv);
                    else if (ExtTiDeviceInfoItem.pid.contains("IV"))
                        ImageDisplay.setBackgroundResource(R.drawable.ic_pid_iv);
                    else
                        ImageDisplay.setBackgroundResource(R.drawable.transparent);
                }

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d("TransferLicense", "ExtTiDeviceInfoItem");

                        // Tapping this device's own seat does nothing.
                        if (ExtTiDeviceInfoItem.deviceID.equals(PreferenceHelper.getInstance(TransferLicenseList.this).uid())) {
                            return;
                        }
                        CharSequence message;
                        // A free seat gets a plain confirmation; an occupied one names the device
                        // in an HTML-formatted message.
                        if (ExtTiDeviceInfoItem.IsAvailbleSeat.equals("1")) {
                            message = getString(R.string.transfer_from_free);
                        } else {
                            message = Html.fromHtml(getString(R.string.transfer_from_used,
                                    ExtTiDeviceInfoItem.display_name));
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(TransferLicenseList.this);
                        builder.setTitle(R.string.transfer_titles)
                                .setMessage(message)
                                .setPositiveButton(R.string.permission_continue, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The progress dialog and timer are started before the
                                        // request, and the receiver closes both when the matching
                                        // response arrives. If 60 seconds pass first, the timer
                                        // shows a connection error and finishes the activity.
                                        showProgressDlg();
                                        startTimer();
                                        // An empty deviceID means the free placeholder, so the
                                        // license is claimed at once. For an occupied seat the
                                        // seat data is recorded and the other device is signed out
                                        // first; the sign-out success branch of mReceiver then
                                        // claims recordLicenseID.
                                        if (TextUtils.isEmpty(ExtTiDeviceInfoItem.deviceID)) {
                                            JobIdManager.addJobId(TransferLicenseList.this,
                                                    mJobManager.UseFullLicenseOnSeatRequest(false, ExtTiDeviceInfoItem.license_id));
                                        } else {
                                            // The device name kept in preferences is cleared again
                                            // if the sign-out fails.
                                            PreferenceHelper.getInstance(TransferLicenseList.this).setTransferDeviceName(ExtTiDeviceInfoItem.display_name);
                                            recordLicenseID = ExtTiDeviceInfoItem.license_id;
                                            originalPid = ExtTiDeviceInfoItem.pid;
                                            originalDeviceID = ExtTiDeviceInfoItem.deviceID;
                                            // Registering the job id lets
                                            // JobIdManager.isResponseFrom accept this job's
                                            // response in mReceiver.
                                            JobIdManager.addJobId(TransferLicenseList.this,
                                                    mJobManager.SignOutFromSeatByDeviceIDRequest(false,
                                                            ExtTiDeviceInfoItem.deviceID));
                                        }
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            // Back only closes the confirmation without any transfer;
                            // setCancelable(false) stops touches outside from closing it.
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                    Log.e("TransferLicenseList", "user canceled");
                                    return true;
                                }
                                return false;
                            }
                        });
                        builder.setCancelable(false);
                        builder.create().show();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {

        }

    }

    /**
     * Plain holder for the product name, serial number text and expiry text shown in a section
     * header row.
     */
    public class Header {

        private String HeaderName;
        private String HeaderDesc;
        private String HeaderExp;

        public String getHeaderName() {
            return HeaderName;
        }

        public void setHeaderName(String headerName) {
            HeaderName = headerName;
        }

        public String getHeaderDesc() {
            return HeaderDesc;
        }

        public void setHeaderDesc(String headerDesc) {
            HeaderDesc = headerDesc;
        }

        public String getHeaderExp() {
            return HeaderExp;
        }

        public void setHeaderExp(String headerExp) {
            HeaderExp = headerExp;
        }
    }

    /**
     * One row of the seat list; the strings start empty, and IsAvailbleSeat is "1" for the
     * free-seat placeholder and "2" for a seat held by a device.
     */
    public static class TransferLicenseSeatObject implements Serializable {
        public String license_id = "";
        public String serial_number = "";
        public String deviceID = "";
        public String expiry_date = "";
        public String expiry_timezone = "";
        public String display_name = "";
        public String IsAvailbleSeat = "";
        public String pid = "";
        public boolean IsAutoRenew = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request chosen below decides whether a claim ends in goEulaNormalNext or in the main
        // activity.
        mFromPage = getIntent().getIntExtra("from_page", -1);// from page: eula page
        mJobManager = NetworkJobManager.getInstance(this);
        setContentView(R.layout.transfer_license_list);
        initToolbar(R.id.toolbar);
        listView = (ListView) findViewById(R.id.transfer_list);
        Utils.requestPortraitForPhoneOnly(this);

        // Reports that the transfer screen was opened, before any network or sign-in check.
        Bundle bundle = new Bundle();
        bundle.putString("event_name", "show_transfer_UI");
        EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", bundle);

        // The network is checked before sign-in, and either failure shows a dialog whose OK button
        // finishes the activity. The receiver is registered only when both checks pass, and the
        // try block in unregisterReceiver absorbs the call when it never was.
        if (!isNetAvailable(this)) {
            showDialog(LOCAL_INTENT_UNAVAILABLE);
        } else if (!mJobManager.isLogin() && !mJobManager.isLoginWithFakeAccount()) {
            Log.d(LOG_TAG, "is not login or is not fake login");
            showDialog(SERVICE_UNAVAILABLE);
        } else {
            registerReceiver();

            // A caller may pass the list as a JSON string to skip the network query; text that
            // fails to parse falls back to the query.
            String transferListStr = getIntent().getStringExtra(EXTRA_TRANSFER_LIST);
            if (TextUtils.isEmpty(transferListStr)) {
                // do normal process
                getTransferList();
            } else {
                try {
                    TransferLicenseListAll = new JSONArray(transferListStr);
                    if (TransferLicenseListAll.length() > 0) {
                        initTransferList();
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "transfer license list error", e);
                    getTransferList();
                }
            }
        }
    }

    private void getTransferList() {
        // Clearing the reference makes showProgressDlg build and show a new dialog instead of
        // returning early on an old one.
        mPDialog = null;
        showProgressDlg();
        PreferenceHelper phelper = PreferenceHelper.getInstance(this);
        // Asks for all licenses of the consumer account; the answer comes back as a
        // QueryTransferLicensesByCAID broadcast.
        JobIdManager.addJobId(this, mJobManager.QueryTransferLicensesbyCAID(false, phelper.getConsumerAccountID()));
    }

    private void registerReceiver() {
        // Success and error actions for each of the three jobs this screen starts.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.QueryTransferLicensesByCAID.succ");
        filter.addAction("com.pelsavio.QueryTransferLicensesByCAID.erro");
        filter.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.succ");
        filter.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.erro");
        filter.addAction("com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ");
        filter.addAction("com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro");
        filter.addCategory(getPackageName());

        // Registered on the application context, so onDestroy must unregister it through the same
        // context.
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), mReceiver, filter, true);
    }

    private void unregisterReceiver() {
        try {
            BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), mReceiver);

        } catch (Exception ex) {
        }
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(LOG_TAG, "receive action " + action);
            // Broadcasts for jobs this screen did not register are ignored before any UI is
            // touched, so they cannot close this screen's progress dialog.
            if (!JobIdManager.isResponseFrom(TransferLicenseList.this, intent)) {
                return;
            }

            // Every accepted response closes the progress dialog and timer first; the sign-out
            // success branch opens them again for its follow-up request.
            dismissProgressDlg();
            cancelTimer();
            if (action.equals("com.pelsavio.QueryTransferLicensesByCAID.succ")) {
                JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                // A missing result returns without building a list, and the progress dialog is
                // already gone.
                if (jobResult == null) {
                    return;
                }

                // The success result is a JSON array string; text that fails to parse is only
                // logged, while an empty array shows SERVICE_UNAVAILABLE, whose OK button finishes
                // the activity.
                String result = (String) jobResult.result;
                try {
                    JSONArray j = new JSONArray(result);
                    TransferLicenseListAll = j;
                } catch (JSONException ex) {
                    Log.e("Transfererror", "jsonerr" + ex.getMessage());
                    return;
                }

                if (TransferLicenseListAll.length() != 0) {
                    Log.d("TransferLicense", "license count:" + TransferLicenseListAll.length());
                    initTransferList();
                } else {
                    showDialog(SERVICE_UNAVAILABLE);
                }
            } else if (action.equals("com.pelsavio.QueryTransferLicensesByCAID.erro")) {
                JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                if (jobResult == null) {
                    return;
                }

                // The error result is an Integer code; 1001 shows SERVICE_UNAVAILABLE, and any
                // other code goes through showErrorDialog with its own mapping.
                int err = (Integer) jobResult.result;

                Log.e(LOG_TAG, "get TRANSFER_LICENSE_LIST err:" + err);
                if (err == 1001) {
                    showDialog(SERVICE_UNAVAILABLE);
                } else {
                    showErrorDialog(err, false);
                }
            } else if (action.equals("com.pelsavio.UseFullLicenseOnSeatRequest.succ")) {
                // The pid read after the claim becomes to_pid; from_pid keeps the value of the
                // last occupied seat chosen, or "" when only free seats were claimed since the
                // activity started.
                String newPid = mJobManager.pid();
                Bundle bundle = new Bundle();
                bundle.putString("event_name", "LicenseTransfer");
                bundle.putString("action", "Submit");
                bundle.putString("from_pid", originalPid);
                bundle.putString("to_pid", newPid);
                bundle.putString("event_value", "Success");
                EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", bundle);

                // From EULA page, start main activity directly
                if (mFromPage == 117) {
                    goEulaNormalNext();
                } else {
                    // FLAG_ACTIVITY_CLEAR_TOP reuses a main activity already in the task and
                    // closes the screens above it, including this one.
                    Intent intentMain = new Intent(TransferLicenseList.this, TMPWPMainActivity.class);
                    intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentMain);
                    dismissProgressDlg();
                    finish();
                }
            } else if (action.equals("com.pelsavio.UseFullLicenseOnSeatRequest.erro")) {
                // getServerError returns 0 when no result is attached, and showErrorDialog treats
                // 0 like any code below 90000000, with the connection message.
                int err = getServerError(intent);
                String newPid = mJobManager.pid();
                Bundle bundle = new Bundle();
                bundle.putString("event_name", "LicenseTransfer");
                bundle.putString("action", "Submit");
                bundle.putString("from_pid", originalPid);
                bundle.putString("to_pid", newPid);
                bundle.putString("event_value", "Fail");
                EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", bundle);

                showErrorDialog(err, false);
                // The replace-device and replace-pid preferences are cleared so a failed claim
                // leaves no replacement recorded.
                PreferenceHelper.getInstance(TransferLicenseList.this).setReplaceDeviceId("");
                PreferenceHelper.getInstance(TransferLicenseList.this).setReplacePID("");

            } else if (action.equals("com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ")) {
                Log.e(LOG_TAG, "sign out success");
                // Second step of taking over an occupied seat: the dialog and timer closed at the
                // top of onReceive are opened again for the claim request.
                showProgressDlg();
                startTimer();
                // call API to install product on empty seat
                JobIdManager.addJobId(TransferLicenseList.this, mJobManager.UseFullLicenseOnSeatRequest(false, recordLicenseID));
                Log.e("sdfsdfdsfdsfdsfdsfdsfsd");
                Log.e(originalDeviceID);
                Log.e(originalPid);
                // The replaced device and its pid are stored only after the claim is queued, and
                // the claim error branch clears them.
                PreferenceHelper.getInstance(TransferLicenseList.this).setReplaceDeviceId(originalDeviceID);
                PreferenceHelper.getInstance(TransferLicenseList.this).setReplacePID(originalPid);

            } else if (action.equals("com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro")) {
                // A failed sign-out resets the recorded device name and license, so no claim
                // follows for this seat.
                PreferenceHelper.getInstance(TransferLicenseList.this).setTransferDeviceName("");
                recordLicenseID = "";
                int err = getServerError(intent);
                String newPid = mJobManager.pid();
                Bundle bundle = new Bundle();
                bundle.putString("event_name", "LicenseTransfer");
                bundle.putString("action", "Submit");
                bundle.putString("from_pid", originalPid);
                bundle.putString("to_pid", newPid);
                bundle.putString("event_value", "Fail");
                EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", bundle);
                showErrorDialog(err, false);
            }
        }
    };

    /**
     * Reads the Integer error code from the job result; 0 is returned when the intent carries no
     * result.
     */
    private int getServerError(Intent intent) {
        JobResult jobResult = JobResult.getJobResult(intent.getExtras());
        if (jobResult == null) {
            return 0;
        }

        int err = (Integer) jobResult.result;
        Log.e(LOG_TAG, "err:" + err);
        return err;
    }

    private void showProgressDlg() {
        // Repeated calls reuse the dialog already shown instead of stacking new ones.
        if (mPDialog != null) return;
        mPDialog = new ProgressDialog(this);
        mPDialog.setMessage(getResources().getString(R.string.wait));
        mPDialog.setIndeterminate(true);
        // The dialog cannot be cancelled by the user; the search key finishes the activity, and
        // returning false lets every key event go on to the default handling.
        mPDialog.setCancelable(false);
        mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mPDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    finish();
                }
                return false;
            }
        });
        // show can throw when the window is no longer valid; the error is printed and the activity
        // goes on without a dialog.
        try {
            mPDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void dismissProgressDlg() {
        if (mPDialog != null) {
            try {
                mPDialog.dismiss();
                // The reference is cleared even when dismiss throws, so the next showProgressDlg
                // builds a new dialog.
                mPDialog = null;
            } catch (Exception ex) {
                mPDialog = null;
            }
        }
    }

    /**
     * Builds a new SeparatedListAdapter from TransferLicenseListAll, adding one section per
     * license whose seat list is not empty.
     */
    private void initTransferList() {
        adapter = new SeparatedListAdapter(this);
        if (TransferLicenseListAll == null || TransferLicenseListAll.length() == 0) {
            // no transfer info
        } else {
            for (int i = 0; i < TransferLicenseListAll.length(); i++) {
                try {
                    JSONObject trans = TransferLicenseListAll.getJSONObject(i);

                    NetworkJobManager.LicenseObject license = new NetworkJobManager.LicenseObject(trans);

                    // headItem data here
                    Header headerItem = new Header();
                    // Each section header carries the app name rather than a name taken from the
                    // license.
                    String strProductName = getApplicationContext().getString(R.string.app_name);
                    headerItem.setHeaderName(strProductName);

                    boolean bShowSn = false;
                    // The license key is shown as a serial number only for the channels R, X,
                    // POSA_EPAY, DR and CONNEXT or for key type BK; all other licenses get an
                    // empty description, which hides the line.
                    if ((license.sku.channel_id.equals("R") || license.sku.channel_id.equals("X") || license.sku.channel_id.equals("POSA_EPAY") || license.sku.channel_id.equals("DR") || license.sku.channel_id.equals("CONNEXT"))
                            || (license.sku.key_type.equals("BK"))) {
                        bShowSn = true;
                    }

                    if (bShowSn) {
                        String strCode = license.key;
                        headerItem.setHeaderDesc(strCode);
                    } else {
                        headerItem.setHeaderDesc("");
                    }

                    ArrayList<TransferLicenseSeatObject> TransferPerLicenseSeatArray = new ArrayList<TransferLicenseSeatObject>();
                    Log.i(LOG_TAG, String.format("type:%s,channel_id:%s,auto_renew:%s",
                            license.sku.key_type, license.sku.channel_id, license.is_auto_renew ? "Y" : "N"));

                    // not full
                    if (license.sku.max_seats > license.used_seats.length()) {
                        TransferLicenseSeatObject item = new TransferLicenseSeatObject();
                        item.deviceID = "";
                        item.display_name = "";
                        item.expiry_date = license.expiry_date;
                        item.expiry_timezone = license.expiry_timezone;
                        item.license_id = license.license_id;
                        item.serial_number = license.key;
                        item.IsAvailbleSeat = "1";
                        item.IsAutoRenew = license.is_auto_renew;
                        TransferPerLicenseSeatArray.add(item);

                        // Every used seat copies the license's id, key and expiry, so the claim
                        // and the header's expiry text work from any row.
                        for (int j = 0; j < license.used_seats.length(); j++) {
                            JSONObject unit = license.used_seats.getJSONObject(j);
                            NetworkJobManager.seatObject seat = new NetworkJobManager.seatObject(unit);

                            TransferLicenseSeatObject ExtTiDeviceInfoItem = new TransferLicenseSeatObject();
                            ExtTiDeviceInfoItem.deviceID = seat.device_guid;
                            ExtTiDeviceInfoItem.display_name = seat.device_name;
                            ExtTiDeviceInfoItem.pid = seat.pid;
                            ExtTiDeviceInfoItem.expiry_date = license.expiry_date;
                            ExtTiDeviceInfoItem.expiry_timezone = license.expiry_timezone;
                            ExtTiDeviceInfoItem.license_id = license.license_id;
                            ExtTiDeviceInfoItem.serial_number = license.key;
                            ExtTiDeviceInfoItem.IsAvailbleSeat = "2";
                            ExtTiDeviceInfoItem.IsAutoRenew = license.is_auto_renew;
                            TransferPerLicenseSeatArray.add(ExtTiDeviceInfoItem);
                        }
                    } else {
                        // full
                        for (int j = 0; j < license.used_seats.length(); j++) {
                            JSONObject unit = license.used_seats.getJSONObject(j);
                            NetworkJobManager.seatObject seat = new NetworkJobManager.seatObject(unit);

                            TransferLicenseSeatObject ExtTiDeviceInfoItem = new TransferLicenseSeatObject();
                            ExtTiDeviceInfoItem.deviceID = seat.device_guid;
                            ExtTiDeviceInfoItem.display_name = seat.device_name;
                            ExtTiDeviceInfoItem.pid = seat.pid;
                            ExtTiDeviceInfoItem.expiry_date = license.expiry_date;
                            ExtTiDeviceInfoItem.expiry_timezone = license.expiry_timezone;
                            ExtTiDeviceInfoItem.license_id = license.license_id;
                            ExtTiDeviceInfoItem.serial_number = license.key;
                            ExtTiDeviceInfoItem.IsAvailbleSeat = "2";
                            ExtTiDeviceInfoItem.IsAutoRenew = license.is_auto_renew;
                            TransferPerLicenseSeatArray.add(ExtTiDeviceInfoItem);
                        }
                    }

                    // header name, header desc, header exp, children

                    ExtTiDeviceInfoListAdapter = new ExtTiDeviceInfoListAdapter(
                            getApplicationContext(),
                            0,
                            TransferPerLicenseSeatArray);

                    // The header's expiry line comes from the first row, which holds the same
                    // license data as the others; an auto-renewing license shows the auto-renew
                    // text instead of a date.
                    if (TransferPerLicenseSeatArray.size() != 0) {
                        TransferLicenseSeatObject obj_ex = TransferPerLicenseSeatArray.get(0);
                        if (obj_ex.IsAutoRenew) {
                            headerItem.setHeaderExp(getResources().getString(R.string.transfer_auto_renew));
                        } else {
                            // The expiry date is first combined with its timezone by
                            // Utils.TransfreExpireDate and then written with the full month name.
                            String head_list_time = Utils.formatDateWithFullMonth(Utils.TransfreExpireDate(obj_ex.expiry_date, obj_ex.expiry_timezone));
                            headerItem.setHeaderExp(String.format(getResources().getString(R.string.expiration_date), head_list_time));
                        }
                        // The section is added only when it has rows, so a license with no seats
                        // and no free placeholder shows no header.
                        adapter.addSection(headerItem, ExtTiDeviceInfoListAdapter);
                    }

                } catch (JSONException e) {

                }
            }
        }
        // adapter is created at the top of this method, so the list is always given the newly
        // built adapter, even one with no sections.
        if (adapter != null) listView.setAdapter(adapter);
    }


    @Override
    protected void onDestroy() {
        // The timer, progress dialog and receiver are released here so no callback reaches the
        // finished activity.
        super.onDestroy();
        cancelTimer();
        dismissProgressDlg();
        unregisterReceiver();
    }

    /**
     * Builds the dialogs requested through showDialog; the Activity keeps each built dialog and
     * reuses it for the same id.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dlg = null;
        switch (dialogId) {
            case SERVICE_UNAVAILABLE: {
                View view = getLayoutInflater().inflate(R.layout.ikb_dialog_message, null);
                final TextView errorMessage = (TextView) view.findViewById(R.id.tv_dialog_message);
                SupportDetailLink supportLink = (SupportDetailLink) view.findViewById(R.id.ikb_support_link);
                String url = IKBConst.generateIKBUrl(TransferLicenseList.this, "Support", "Community");
                errorMessage.setText(R.string.server_unavailable_msg);
                supportLink.setSupportURL(url);

                dlg = new AlertDialog.Builder(TransferLicenseList.this)
                        .setTitle(R.string.unable_contact_tm)
                        .setView(view)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Before closing, a fake sign-in is started if the account
                                        // has neither a real nor a fake login.
                                        if (!mJobManager.isLogin()
                                                && !mJobManager.isLoginWithFakeAccount()) {
                                            mJobManager.startFakeSignIn(false);
                                        }

                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                        .setOnKeyListener(
                                new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(
                                            DialogInterface dialog,
                                            int keyCode, KeyEvent event) {
                                        // Search and back both finish the activity, checked on
                                        // every key event the dialog receives, presses and
                                        // releases alike.
                                        if ((event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
                                                || (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                                            finish();
                                            return true;
                                        }
                                        return false;
                                    }
                                })
                        .create();
            }
            break;

            case LOCAL_INTENT_UNAVAILABLE:
                dlg = new AlertDialog.Builder(TransferLicenseList.this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.unable_connect_internet)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                        .setOnKeyListener(
                                new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(
                                            DialogInterface dialog,
                                            int keyCode, KeyEvent event) {

                                        if ((event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
                                                || (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                                            finish();
                                            return true;
                                        }
                                        return false;
                                    }
                                })
                        .create();
                break;
        }
        return dlg;
    }

    /**
     * Reports true only when an active network exists and is connected.
     */
    public boolean isNetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            boolean isOnline = info.isConnected();
            Log.w("TransferLicenseList", "Netowrk status is " + isOnline);
            return isOnline;
        } else return false;
    }

    /**
     * Shows an OK dialog that cannot be cancelled by touching outside; OK or back finishes the
     * activity only when bFinishActivity is set.
     */
    private void showErrorDialog(String title, String message, final boolean bFinishActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (bFinishActivity) finish();
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    if (bFinishActivity) finish();
                    return true;
                }
                return false;
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    private void showErrorDialog(int err, final boolean bFinishActivity) {
        // Maps a server code to a message: any code below 90000000, including 0, shows the
        // internet connection message, 98000007 shows the server unavailable message, and any
        // other code, say 95000000, is shown in the transfer_error text as "95000000".
        if (err < 90000000) {
            showErrorDialog(getString(R.string.unable_contact_tm),
                    getString(R.string.unable_connect_internet),
                    bFinishActivity);
        } else if (err == 98000007) {
            showErrorDialog(getString(R.string.unable_contact_tm),
                    getString(R.string.server_unavailable_msg),
                    bFinishActivity);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.unable_to_continue)
                    .setMessage(getString(R.string.transfer_error, String.valueOf(err)))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (bFinishActivity) finish();
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        if (bFinishActivity) finish();
                        return true;
                    }
                    return false;
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    private void startTimer() {
        // Each call builds and starts a new timer and keeps it in mTimer, which cancelTimer stops.
        mTimer = new CountDownTimer(TIME_FOR_OUT, 1000) {

            @Override
            public void onFinish() {
                Log.d(LOG_TAG, "timeout when load transfer license page");
                dismissProgressDlg();
                showErrorDialog(getString(R.string.unable_contact_tm),
                        getString(R.string.unable_connect_internet),
                        true);
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        }.start();
    }

    /**
     * Stops the timer, if one is running, and drops the reference; any error thrown by cancel is
     * ignored.
     */
    private void cancelTimer(){
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Ends the EULA path after a successful claim: the acceptance is recorded once, the other EULA
     * screens are told to close, any running main activity is finished, and a new one is started.
     */
    private void goEulaNormalNext() {
        // Record eula status
        if (!PreferenceHelper.getInstance(this).getEulaAccepted()) {
            PreferenceHelper.getInstance(this).setEulaAccepted(true);

            // -1 from getFirstLogTime means no first log time has been recorded, so the current
            // time is stored.
            if (SharedFileControl.getFirstLogTime() == -1) {
                SharedFileControl.setFirstLogTime(new Date().getTime());
            }
            new TelemetryCollector.ParamBuilder(this, "eula_page", "accept_eula").setBasicInfo().send();
        }
        // The EULA_FINISH broadcast tells the EULA screens that listen for it to close.
        sendBroadcast(new Intent("com.pelsavio.wifiprotection.EULA_FINISH"));
        if (TMPWPMainActivity.getInstance() != null) {
            TMPWPMainActivity.getInstance().finish();
        }
        startActivity(new Intent(this, TMPWPMainActivity.class));
        finish();
    }
}
