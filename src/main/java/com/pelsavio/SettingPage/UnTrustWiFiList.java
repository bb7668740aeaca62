/*
 * Shows the stored untrusted Wi-Fi networks in a list and lets the user delete some or all of
 * them. onCreate loads the list from SSIDManager into WiFi_List and hands that same list object to
 * WiFiListAdapter. Tapping rows collects their positions in mSelectedItems and opens an action
 * mode whose delete item runs DeleteWiFiItemTask, while the options menu's delete-all item asks
 * for confirmation and then runs DeleteAllWiFitemsTask. Both tasks show the non-cancelable
 * progress dialog and delete entries by SSID in the background. They ask the VPN service to stop
 * when a deleted SSID matches the current network, then refresh the list and menu on the UI
 * thread. mInActionMode and mSelectedItems are shared by the click handler, the adapter's row
 * backgrounds and the tasks.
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
import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.vpn.cloud.utils.SSIDManager.WiFiInfoObject;
import com.pelsavio.vpn.utils.WiFiHelper;
import com.pelsavio.wifiprotection.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class UnTrustWiFiList extends CustomActionBar {
	private ListView listV;
    /**
     * Replaced, not filled, by loadDbData; the adapter holds this same list object after onCreate
     * and after each single delete, so clearing one clears the other.
     */
    ArrayList<WiFiInfoObject> WiFi_List = new ArrayList<WiFiInfoObject>();
    private WiFiListAdapter mAdapter = null;
    private ActionMode mActionMode = null;

    /**
     * Holds list positions, not entries, so it only matches the list as it was when the rows were
     * tapped; it is emptied when the action mode ends.
     */
    private HashSet<Integer>mSelectedItems = null;
    /**
     * Set when the action mode starts and reset only in onDestroyActionMode, so the click handler
     * uses it to choose between starting a selection and toggling one.
     */
    private boolean mInActionMode = false;
    private Handler handler = new Handler();
    
    private static final int MSG_DELETE = 260;
    private static final int MSG_DELETE_ALL = 261;
    private static final int MSG_WAITING = 263;
    
	private static final int DELETE = Menu.FIRST + 9;
    private static final int DELETE_ALL = Menu.FIRST + 10;
	private static final int CANCEL = Menu.FIRST + 11;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventHelper.getInstanse().sendScreenName(UnTrustWiFiList.this, "UntrustedList");
        Bundle params = new Bundle();
        EventHelper.getInstanse().sendEvent("EV_Screen_UntrustedList", params);

        textviewTitle.setText(getString(R.string.preference_unknownWiFi_title));
        setContentView(R.layout.wifi_list);
        listV = (ListView)findViewById(R.id.WiFi_list);

        TextView textView = (TextView) findViewById(R.id.wifi_list_des);
        textView.setText(getResources().getString(
                R.string.unknown_wifi_page_description));

        Utils.requestPortraitForPhoneOnly(UnTrustWiFiList.this);
        
        mSelectedItems = new HashSet<Integer>();
    	// Must run before the adapter is built, because loadDbData swaps in a new list object and
    	// the adapter keeps whichever list it is given.
    	loadDbData();
    	
    	mAdapter = new WiFiListAdapter(this, this.WiFi_List);
    	
    	listV.setAdapter(mAdapter);
    	listV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes long presses so they do nothing; selection is driven by
				// plain taps.
				return true;
			}

        });
    	listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, 
                                    long id) {
                // Outside action mode a tap selects the row; the first selection (size becomes 1)
                // opens the action mode, which sets mActionMode before invalidate is called below.
                if ( !mInActionMode ) {
                    if ( mSelectedItems.contains(position) ) {
                        return;
                    }

                    mSelectedItems.add(position);
                    if ( mSelectedItems.size() == 1 ) {
                        startActionModeView();
                    }
                    updateActionTitle();
                    updateListView();

                    mActionMode.invalidate();
                } else {
                    // Inside action mode a tap toggles the row; removing the last selected
                    // position ends the action mode, whose destroy callback then clears the set
                    // and repaints.
                    if(mSelectedItems.contains(position)) {
                        mSelectedItems.remove(position);
                        if(mSelectedItems.size() <= 0) {
                            cancelActionModeView();
                        } else if(mActionMode != null) {
                            updateActionTitle();
                            mActionMode.invalidate();
                        }
                        updateListView();
                    } else if ( mActionMode != null ) {
                        mSelectedItems.add(position);
                        mActionMode.invalidate();
                        updateActionTitle();
                        updateListView();
                    }
                }
            }
    	}) ;
    	
    }

    /**
     * Posts the refresh to the handler created with the activity, so the adapter is notified from
     * the main looper after the current click finishes.
     */
    private void updateListView() {
        if ( null == handler ) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void startActionModeView() {
        // ActionModeCallBack supplies the delete and cancel items; the title is set right after so
        // it shows the count of 1 from the first tap.
        mActionMode = startSupportActionMode(new ActionModeCallBack());
        mInActionMode = true;
        updateActionTitle();
    }

    private void updateActionTitle() {
        if ( null == mActionMode ) {
            return;
        }

        int count = mSelectedItems.size();
        // R.string.selected is used as a format pattern with the count passed as a string, e.g.
        // three selected rows fill the pattern with "3".
        String title = String.format(getString(R.string.selected), 
                                     String.valueOf(count));
        mActionMode.setTitle(title);
    }

    private void cancelActionModeView(){
        if (mActionMode != null){
            // finish triggers onDestroyActionMode, which clears the selection and resets
            // mInActionMode; nulling the field makes later calls here and in updateActionTitle do
            // nothing.
            mActionMode.finish();
            mActionMode = null;
        }
        return;
    }
    
    protected class ActionModeCallBack implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			// Delete and cancel sit in a submenu whose parent item is always shown as the delete
			// icon in the action bar.
			SubMenu sMenu = menu.addSubMenu(R.string.delete);
			sMenu.add(Menu.NONE, DELETE, Menu.NONE, R.string.delete);
			sMenu.add(Menu.NONE, CANCEL, Menu.NONE, R.string.cancel);
			MenuItem subMenuItem = sMenu.getItem();
			subMenuItem.setIcon(R.drawable.btn_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == DELETE) {
				// The progress dialog is shown before the task starts and is dismissed in the
				// task's onPostExecute.
				showDialog(MSG_WAITING);
				new DeleteWiFiItemTask().execute();
			} else if (item.getItemId() == CANCEL) {
				cancelActionModeView();
			}
			
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs however the mode ends, from the cancel item, the back action or after a delete,
			// so the selection never outlives the action mode.
			mSelectedItems.clear();
			mInActionMode = false;
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}
    	
    }

    @Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
    	// Built again after each delete through invalidateOptionsMenu; with an empty list a
    	// disabled, untitled placeholder is shown instead of the delete-all submenu.
    	if(mAdapter.getCount() > 0) {
			SubMenu sMenu = menu.addSubMenu(R.string.delete_all);
			sMenu.add(Menu.NONE, DELETE_ALL, Menu.NONE, R.string.delete_all);
			sMenu.add(Menu.NONE, CANCEL, Menu.NONE, R.string.cancel);
			MenuItem subMenuItem = sMenu.getItem();
			subMenuItem.setIcon(R.drawable.btn_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	} else {
    		MenuItem item = menu.add("");
    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		item.setEnabled(false);
    	}
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	     switch (item.getItemId()) {
	         case android.R.id.home:
                 finish();
	        	 return true;
	         case DELETE_ALL:
	        	showDialog(MSG_DELETE_ALL);
	             return true;
	         case CANCEL:
	        	 // Outside action mode, cancel closes the whole screen rather than a selection.
	        	 finish();
	        	 return true;
	      }
	      return super.onOptionsItemSelected(item);
	   }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// Used through showDialog and dismissDialog; Activity caches each dialog by id after its
		// first creation, so each is built once per id.
		Dialog dialog = null;

		switch (id) {
		case MSG_DELETE_ALL:
	            dialog = new AlertDialog.Builder(UnTrustWiFiList.this)
	            .setMessage(R.string.confirm_delete_all_unknown_WiFi)
	            .setPositiveButton(R.string.confirm_delete_all_remove, new DialogInterface.OnClickListener() {
	                // Confirming opens the waiting dialog and starts the delete-all task; the
	                // negative button only closes the dialog.
	                public void onClick(DialogInterface dialog, int whichButton) {
                        showDialog(MSG_WAITING);
	                    new DeleteAllWiFitemsTask().execute();
	                }
	            })
	            .setNegativeButton(R.string.confirm_delete_all_no, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            })
	            .create();
	        
			break;
		case MSG_WAITING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.wait_deleting));
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the user cannot touch the list while a task is deleting; only
			// dismissDialog in onPostExecute closes it.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		}

		return dialog;
	}

    public void loadDbData() {
    	SSIDManager SSIDManager = new SSIDManager(getApplicationContext());
    	// Assigns a fresh list to WiFi_List; if the adapter must see it, the adapter's
    	// WiFiItemList has to be set as well, as DeleteWiFiItemTask does.
    	WiFi_List = SSIDManager.getAllUntrustSSIDWifiObjList();
    }
	// ************ List item Adapter***********************//
	
    public class WiFiListAdapter extends BaseAdapter {
        protected LayoutInflater myInflater;
        protected List<WiFiInfoObject> WiFiItemList;
        
        public WiFiListAdapter(Context context, ArrayList<WiFiInfoObject> objects) {
            myInflater = LayoutInflater.from(context);
            WiFiItemList = objects;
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
            // indexOf compares with equals, so for duplicate entries this returns the index of the
            // first equal one rather than position.
            return WiFiItemList.indexOf(getItem(position));
        }
        
        private class ViewHolder {
            TextView SSID;
            TextView BSSID;
            public ViewHolder(TextView txt1, TextView txt2) {
                this.SSID = txt1;
                this.BSSID = txt2;
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.wifi_list_item, null);
                holder = new ViewHolder((TextView)convertView.findViewById(R.id.SSID),
                        (TextView)convertView.findViewById(R.id.BSSID));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();    
            }
    
            WiFiInfoObject Item = WiFiItemList.get(position);
            // Double quotes are stripped only for display; the stored SSID, used in the event and
            // for deletion, keeps them.
            holder.SSID.setText(Item.ssid.replace("\"", ""));
            holder.BSSID.setText(Item.bssid);

	        // This event is sent each time a row is bound, including when a recycled row is
	        // rebound while scrolling.
	        Bundle params = new Bundle();
	        params.putString("ssid", Item.ssid);
	        params.putString("bssid", Item.bssid);
            params.putString("isSecure", "1");
	        EventHelper.getInstanse().sendEvent("EV_WiFi_NON_Trust_LIST_UI", params);

            // Rows whose position is selected get the selector background; others are reset to
            // transparent because convertView may be a recycled row that was selected.
            if ( mSelectedItems.contains(position) ) {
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
            if (mAdapter.WiFiItemList == null) {
                return null;
            }
    		SSIDManager SSIDManager = new SSIDManager(getApplicationContext());
    		
    		// Read once before the loop and compared by SSID with each entry, so a match stops the
    		// VPN even if the BSSID differs.
    		WiFiInfoObject currWifi = WiFiHelper.getCurrenetWiFi(UnTrustWiFiList.this);
    		
    		// Reads the adapter's list on the background thread; the list is only cleared after
    		// this loop, in onPostExecute.
    		for (int i = 0; i < mAdapter.WiFiItemList.size(); i++) {
    			SSIDManager.deleteUntrustSSIDWifiObj(mAdapter.WiFiItemList.get(i).ssid);
    			
    			// stop the VPN when the removed network is the current one
            	if (currWifi != null && mAdapter.WiFiItemList.get(i).ssid.equals(currWifi.ssid)) {
            		stopVPN(UnTrustWiFiList.this);
            	}
    			
    		}

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissDialog(MSG_WAITING);
            // The adapter's list is emptied here, so no reload is needed. notifyDataSetChanged()
            // then shows an empty list.
            mAdapter.WiFiItemList.clear();
            mAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();
            Toast.makeText(UnTrustWiFiList.this, R.string.deleted_item, Toast.LENGTH_LONG).show();
        }
    	
    };
    
    private class DeleteWiFiItemTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (mAdapter.WiFiItemList == null) {
                return null;
            }

            Integer[] keys = new Integer[mSelectedItems.size()];
            WiFiInfoObject[] wifiObjs = new WiFiInfoObject[mSelectedItems.size()];
        	SSIDManager SSIDManager = new SSIDManager(getApplicationContext());
        	// toArray fills keys in the set's iteration order, which need not be ascending; each
        	// key indexes the unchanged adapter list, so the order does not change which entries
        	// are picked.
        	keys = mSelectedItems.toArray(keys);  

        	// The first pass gathers all entries and sends an event for each before any deletion,
        	// so every lookup by position still sees the original list.
        	for (int i = 0; i < mSelectedItems.size(); i++) {
	            wifiObjs[i] = mAdapter.WiFiItemList.get(keys[i]);
                Log.d("TMPWP", " position:" + keys[i]);

	            Bundle bundle = new Bundle();
	            bundle.putString("name", "deleteFromNonTrustList");
	            if ( wifiObjs[i].ssid != null ) {
	                bundle.putString("ssid", wifiObjs[i].ssid);
	            }
	            if ( wifiObjs[i].bssid != null ) {
	                bundle.putString("bssid", wifiObjs[i].bssid);
	            }
	            bundle.putString("isSecure", "1");
	            EventHelper.getInstanse().sendEvent("EV_WiFi_LIST_UI", bundle);
	        }
        	
    		WiFiInfoObject currWifi = WiFiHelper.getCurrenetWiFi(UnTrustWiFiList.this);
    		    		
        	// Deletion goes by SSID alone, e.g. selecting positions 0 and 2 asks the store to
        	// delete the SSIDs of those two entries.
        	for (int i = 0; i < mSelectedItems.size(); i++) {
                SSIDManager.deleteUntrustSSIDWifiObj(wifiObjs[i].ssid);
            	
            	// stop the VPN when the removed network is the current one
            	if (currWifi != null && wifiObjs[i].ssid.equals(currWifi.ssid)) {
            		stopVPN(UnTrustWiFiList.this);
            	}
        	}

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	// Reloads from the store and points the adapter at the new list, since the deletions
        	// happened in the store and not in the displayed list.
        	loadDbData();
        	mAdapter.WiFiItemList = WiFi_List;
        	
            dismissDialog(MSG_WAITING);
            mAdapter.notifyDataSetChanged();
            // Ending the action mode clears the stale positions; the menu is then rebuilt so
            // delete-all disappears when nothing is left.
            cancelActionModeView();
            invalidateOptionsMenu();
            Toast.makeText(UnTrustWiFiList.this, R.string.deleted_item, Toast.LENGTH_LONG).show();
        }
    	
    };
    
    private void stopVPN(Context context) {
    	Log.d("UnTrustWiFIList", "stopVPN");
		Intent intent = new Intent();
		intent.setClass(context, YamatoCloudVpnService.class);
		Bundle bundle = new Bundle();
		// Sends command value 3 under this extra key to YamatoCloudVpnService through
		// startService; both tasks call this from their background threads.
		bundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 3);
		intent.putExtras(bundle);
		context.startService(intent);
    }
}
