/*
 * Hosts a paged permission tutorial chosen by an integer type, with one fragment per page and a
 * button that leads to system settings. The static show methods start it with a tutorial type and
 * a bit mask of required permissions. onCreate reads both values from the intent, takes the first
 * TutorialSpec for the type and shows its fragment. nextPage and back presses follow the spec's
 * next and prev links, replacing the fragment each time. A UIState, created only for type 0, sets
 * the title and runs the enable action. A settings or permission result clears the system-setting
 * flag and finishes the activity.
 */
package com.pelsavio.Permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.pelsavio.mainui.CustomActionBar;
import com.pelsavio.util.Log;
import com.pelsavio.util.Permission;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.R;

public class PermissionTutorialActivity extends CustomActionBar {

    /**
     * Tutorial type from the intent, 0 if absent; page fragments read it through getTutorialType.
     */
    private int mUiType;
    /**
     * Current page; nextPage and previousPage move it along the spec's links.
     */
    private TutorialSpec mTutorialSpec;
    public static final String REQUIRED_PERM = "REQUIRED_PERMISSION";
    /**
     * Bit mask from REQUIRED_PERM; allPermissionGranted tests bit 2 for storage and bit 4 for fine
     * location.
     */
    private int mPermissionRequird;

    /**
     * Behaviour for type 0: sets the enable-permission title, and on enable records the flag in
     * the base class before calling Permission.gotoAppSettings.
     */
    class PermissionUIState extends UIState {

        @Override
        void setUI() {
            AvtionBarTitle.setText(getString(R.string.enable_permission_title));
        }

        @Override
        void goToEnable() {
            super.goToEnable();
            Permission.gotoAppSettings(PermissionTutorialActivity.this);
        }
    }
    private UIState mUiState = null;

    private Button mBtnEnable = null;
    private TextView AvtionBarTitle;

    private static final int REQUEST_CODE_PERM = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("iiiiiii");
        setContentView(R.layout.permission_tutorial);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // UIState.setUI later writes the title through this copy.
        AvtionBarTitle = textviewTitle;
        mBtnEnable = findViewById(R.id.go_to_enable);
        mBtnEnable.setText(R.string.turn_on_now);

        Intent intent = getIntent();
        if(intent != null) {
            mUiType = intent.getIntExtra("TUTORIAL_TYPE", 0);
            mPermissionRequird = intent.getIntExtra(REQUIRED_PERM, 0);
        }

        // Only the first spec is used. A null array or a null first entry leaves mTutorialSpec
        // null, so no fragment is shown and nextPage does nothing.
        TutorialSpec[] mSpecs = TutorialInfo.getInstance().getTutorialInfoByType(mUiType);
        if (mSpecs != null && mSpecs[0] != null) {
            mTutorialSpec = mSpecs[0];
        }

        if(mTutorialSpec != null && mTutorialSpec.fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frag_container, mTutorialSpec.fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        }

        // Only type 0 yields a UIState; for other types mUiState stays null, so the title and the
        // enable action are skipped.
        mUiState = getUiState(mUiType);
        if(mUiState != null) {
            mUiState.setUI();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mUiState != null) {
            mUiState.onResume();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes at once instead of stepping back a page, and every item returns true, which
        // marks it handled.
        if(android.R.id.home == item.getItemId()) {
            finish();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page while there is one to show; otherwise the default
        // handling finishes the activity.
        if(!previousPage()) {
            super.onBackPressed();
        }
    }

    public void onClick(View view) {
        if(view.getId() == R.id.go_to_enable){
            // Set before goToEnable so it is already true when settings open; onActivityResult and
            // onRequestPermissionsResult set it back to false.
            SharedFileControl.setTMMSEnterSysSetting(true);
            if(mUiState != null) {
                mUiState.goToEnable();
            }
        }
    }

    public void nextPage() {
        if(mTutorialSpec != null && mTutorialSpec.next != null) {
            mTutorialSpec = mTutorialSpec.next;
            if(mTutorialSpec.fragment != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frag_container, mTutorialSpec.fragment)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            }
        }
    }

    /**
     * Returns true only when it moved to a page that has a fragment. If prev exists but has no
     * fragment, mTutorialSpec still moves to it, but false is returned, so the back press leaves
     * the activity.
     */
    private boolean previousPage() {
        if(mTutorialSpec != null && mTutorialSpec.prev != null) {
            mTutorialSpec = mTutorialSpec.prev;
            if(mTutorialSpec.fragment != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frag_container, mTutorialSpec.fragment)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public int getTutorialType(){
        return mUiType;
    }

    /**
     * Each checked bit that is set must be granted, and unset bits are skipped. For mask 79 (64 +
     * 8 + 4 + 2 + 1), bits 2 and 4 are both set, so storage and fine location are both checked.
     */
    private boolean allPermissionGranted() {
        if((mPermissionRequird & 2) != 0) {
            if(!Permission.check(this, "android.permission.WRITE_EXTERNAL_STORAGE")){
                return false;
            }
        }
        if((mPermissionRequird & 4) != 0) {
            if(!Permission.check(this, "android.permission.ACCESS_FINE_LOCATION")){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result first, then clears the flag and finishes for any request code.
        mUiState.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SharedFileControl.setTMMSEnterSysSetting(false);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 clears the flag and finishes; other results are ignored.
        if(100 == requestCode) {
            SharedFileControl.setTMMSEnterSysSetting(false);
            finish();
        }
    }

    /**
     * Type 0 with a mask the caller chooses; the other show methods fix both values, for example
     * accessibility uses type 1 with mask 16.
     */
    public static void showForPermission(Context context, int requiredPermission) {
        start(context, 0, requiredPermission);
    }

    public static void showForAccessibility(Context context) {
        start(context, 1, 16);
    }

    public static void showForUsageAccess(Context context) {
        start(context, 2, 32);
    }

    public static void showForAlertWindow(Context context) {
        start(context, 3, 64);
    }

    public static void showForAlertWindowAndOthers(Context context) {
        start(context, 4, 79);
    }

    /**
     * The extra keys here must match the ones onCreate reads.
     */
    private static void start(Context context, int tutorial, int permissionRequirement) {
        Log.e("iiiiiii1111");
        Intent intent = new Intent(context, PermissionTutorialActivity.class);
        intent.putExtra("TUTORIAL_TYPE", tutorial);
        intent.putExtra(REQUIRED_PERM, permissionRequirement);
        context.startActivity(intent);
    }

    /**
     * Only case 0 is handled; any other type returns null.
     */
    private final UIState getUiState(int uiType){
        UIState uiState = null;

        switch (uiType) {
            case 0:
                uiState = new PermissionUIState();
                break;
        }

        return uiState;
    }


    /**
     * Per-type behaviour with no-op defaults. Subclasses that override goToEnable call super
     * first, so mGotoEnable is still recorded.
     */
    abstract  class UIState {
        /**
         * Set by goToEnable and never reset here.
         */
        protected boolean mGotoEnable = false;

        UIState() {
        }

        abstract void setUI();

        void goToEnable(){
            mGotoEnable = true;
        }

        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        }

        void onResume() {
        }
    }
}
