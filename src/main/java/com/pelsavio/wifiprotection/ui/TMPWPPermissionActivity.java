/*
 * Shows a permission page with three cards: app location permission, the device location service
 * and VPN consent. Each card switches between a clickable "not granted" form that starts a request
 * and an unclickable "granted" form. The cards are redrawn on every onResume, so changes made in
 * other screens show up when the user returns. onActivityResult, onRequestPermissionsResult and
 * the settings-check listener update the three state fields. Those fields decide when the continue
 * button appears, are reported in an event from onDestroy, and trigger a one-time reminder
 * notification. Leaving by continue or back returns RESULT_OK with a flag for the calling screen.
 */
package com.pelsavio.wifiprotection.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.pelsavio.Permission.NewPermissionTutorialActivity;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.Permission;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.notification.NotificationHandler;
import com.pelsavio.wifiprotection.us.R;

public class TMPWPPermissionActivity extends ToolbarActivity {
    /**
     * Request code for the system VPN consent dialog; it is also passed straight to
     * onActivityResult when no dialog is needed.
     */
    private static final int REQUEST_VPN = 101;
    /**
     * Request code for the location-settings resolution dialog started from settingGPSrequest.
     */
    private static final int REQUEST_GPS = 102;
    /**
     * Each card has a "no" description, a "yes" description, a sub-description and an icon; the
     * set*PermissionView methods show either the no and sub pair or the yes layout.
     */
    private ConstraintLayout vpnPermissionDescNoLayout;
    private ConstraintLayout vpnPermissionDescYesLayout;
    private ConstraintLayout vpnPermissionSubDescLayout;
    private ConstraintLayout vpnPermissionLayout;
    //GPS service layout
    private ConstraintLayout serviceLocationPermissionDescNoLayout;
    private ConstraintLayout serviceLocationPermissionDescYesLayout;
    private ConstraintLayout serviceLocationPermissionSubDescLayout;
    private ConstraintLayout serviceLocationPermissionLayout;

    private ConstraintLayout appLocationPermissionDescNoLayout;
    private ConstraintLayout appLocationPermissionDescYesLayout;
    private ConstraintLayout appLocationPermissionSubDescLayout;
    private ConstraintLayout appLocationPermissionLayout;

    private ImageView mPermissionVpnImage;
    private ImageView mPermissionServiceLocation;
    private ImageView mPermissionAppLocation;
    private Button mBtnContinue;
    private TextView app_location_permission_no;

    /**
     * 0 = App-location permission denied, 1 = only while using the app, 2 = allowed all the time,
     * 3 = allowed all the time but only approximate location
     */
    private int appLocationPermission = 0;
    /**
     * Read once in onCreate. After that it is set only by a successful settings check or an OK
     * result for REQUEST_GPS, and onResume does not recheck it.
     */
    private boolean serviceLocationPermission = false;
    /**
     * Re-read from the system on every setVPNPermissionView call, so it reflects consent given
     * outside this page.
     */
    private boolean vpnPermission = false;
    String TAG = "TMPWPPermissionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tmpwppermission);
        initToolbar(R.id.toolbar);

        // Clears the stored need-to-show flag as soon as the page opens, regardless of what the
        // user then grants.
        SharedFileControl.setNeedShowPermissionPage(false);

        // Views are only looked up here; their content is filled in by refreshView from onResume,
        // which runs after onCreate.
        initView();

        //get latest location service permission status.
        serviceLocationPermission = com.pelsavio.util.Permission.checkLocationServicePermission(TMPWPPermissionActivity.this);
    }

    private void initView() {

        app_location_permission_no = findViewById(R.id.app_location_permission_no);

        TextView perPageTitle = findViewById(R.id.permisson_page_title);
        perPageTitle.setText(Utils.getStringWithProductName(this, R.string.permission_page_title));

        mBtnContinue = findViewById(R.id.btn_continue);
        // Continue closes the page the same way back does; the button is only visible once all
        // three permissions are granted.
        mBtnContinue.setOnClickListener(v -> {
            permissionPageClose();
        });

        serviceLocationPermissionLayout = findViewById(R.id.location_service_permission_layout);
        serviceLocationPermissionDescNoLayout = findViewById(R.id.permission_service_location_desc_no_layout);
        serviceLocationPermissionDescYesLayout = findViewById(R.id.permission_service_location_desc_yes_layout);
        serviceLocationPermissionSubDescLayout = findViewById(R.id.permission_service_location_sub_desc_layout);
        mPermissionServiceLocation = findViewById(R.id.permission_service_location_image);

        vpnPermissionLayout = findViewById(R.id.vpn_permission_layout);
        vpnPermissionDescNoLayout = findViewById(R.id.permission_vpn_desc_no_layout);
        vpnPermissionDescYesLayout = findViewById(R.id.permission_vpn_desc_yes_layout);
        vpnPermissionSubDescLayout = findViewById(R.id.permission_vpn_sub_desc_layout);
        mPermissionVpnImage = findViewById(R.id.permission_vpn_image);

        appLocationPermissionLayout = findViewById(R.id.app_location_permission_layout);
        appLocationPermissionDescNoLayout = findViewById(R.id.permission_app_location_desc_no_layout);
        appLocationPermissionDescYesLayout = findViewById(R.id.permission_app_location_desc_yes_layout);
        appLocationPermissionSubDescLayout = findViewById(R.id.permission_app_location_sub_desc_layout);
        mPermissionAppLocation = findViewById(R.id.permission_app_location_image);
    }

    /**
     * The continue button is handled last because it reads appLocationPermission and
     * vpnPermission, which the card methods have just updated.
     */
    private void refreshView() {
        setApplocationPermissionView();
        setServicelocationPermissionView();
        setVPNPermissionView();

        setContinueVisibility();
    }

    /**
     * Maps the granted runtime permissions to the level codes in appLocationPermission and sets
     * the status text for the missing case. Example: on API 31 with coarse and background granted
     * but not fine, the level is 3 and the card stays in its not-granted form.
     */
    private void setApplocationPermissionView() {
        if (com.pelsavio.util.Permission.check(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // SDK above 28 means API 29 or later, where background location is a separate
            // permission.
            if (Build.VERSION.SDK_INT > 28) {
                if (com.pelsavio.util.Permission.check(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    Log.d(TAG, "AppLocationPermission allow all time");
                    //API 31 and above: precise location is also required
                    if (Build.VERSION.SDK_INT > 30) {
                        if (com.pelsavio.util.Permission.check(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            appLocationPermission = 2;
                        } else {
                            appLocationPermission = 3;
                            app_location_permission_no.setText(R.string.permission_only_approximate_location_allowed);
                        }
                    } else {
                        //API 29 and 30
                        appLocationPermission = 2;
                    }
                } else {
                    Log.d(TAG, "AppLocationPermission only using app");
                    appLocationPermission = 1;
                    app_location_permission_no.setText(getString(R.string.permission_allow_only_using_app));
                }
            } else {
                // Before API 29 there is no separate background permission, so coarse location
                // alone gives level 2 and fine location is not checked.
                Log.d(TAG, "AppLocationPermission allow all time");
                appLocationPermission = 2;
            }
        } else {
            Log.d(TAG, "appLocationPermission not allow");
            appLocationPermission = 0;
            app_location_permission_no.setText(getString(R.string.permission_not_granted));
        }

        // Only level 2 counts as granted; levels 0, 1 and 3 keep the card clickable so the user
        // can raise the level.
        if (appLocationPermission != 2) {
            appLocationPermissionDescNoLayout.setVisibility(View.VISIBLE);
            appLocationPermissionSubDescLayout.setVisibility(View.VISIBLE);
            appLocationPermissionDescYesLayout.setVisibility(View.GONE);
            mPermissionAppLocation.setImageDrawable(ContextCompat.getDrawable(TMPWPPermissionActivity.this, R.drawable.permission_location));
            appLocationPermissionLayout.setClickable(true);
            appLocationPermissionLayout.setBackgroundResource(R.drawable.bg_per_card_1);
            appLocationPermissionLayout.setOnClickListener((vi) -> doAppLocationPermissionRequest());
        } else {
            appLocationPermissionDescNoLayout.setVisibility(View.GONE);
            appLocationPermissionSubDescLayout.setVisibility(View.GONE);
            appLocationPermissionDescYesLayout.setVisibility(View.VISIBLE);
            mPermissionAppLocation.setImageDrawable(ContextCompat.getDrawable(TMPWPPermissionActivity.this, R.drawable.permission_grant));
            appLocationPermissionLayout.setClickable(false);
            appLocationPermissionLayout.setBackgroundResource(R.drawable.bg_per_card_1);
        }
    }

    /**
     * Draws the card from the stored flag only, without querying the system.
     */
    private void setServicelocationPermissionView() {
        Log.d(TAG, "setServicelocationPermissionView: " + serviceLocationPermission);
        if (!serviceLocationPermission) {
            serviceLocationPermissionDescNoLayout.setVisibility(View.VISIBLE);
            serviceLocationPermissionSubDescLayout.setVisibility(View.VISIBLE);
            serviceLocationPermissionDescYesLayout.setVisibility(View.GONE);
            mPermissionServiceLocation.setImageDrawable(ContextCompat.getDrawable(TMPWPPermissionActivity.this, R.drawable.permission_location));
            serviceLocationPermissionLayout.setBackgroundResource(R.drawable.bg_per_card_1);
            serviceLocationPermissionLayout.setClickable(true);
            // Tapping the card runs the Play services settings check, which may show the system
            // dialog for turning location on.
            serviceLocationPermissionLayout.setOnClickListener((vi) -> settingGPSrequest());
        } else {
            serviceLocationPermissionLayout.setBackgroundResource(R.drawable.bg_per_card_1);
            serviceLocationPermissionLayout.setClickable(false);
            serviceLocationPermissionDescNoLayout.setVisibility(View.GONE);
            serviceLocationPermissionSubDescLayout.setVisibility(View.GONE);
            serviceLocationPermissionDescYesLayout.setVisibility(View.VISIBLE);
            mPermissionServiceLocation.setImageDrawable(ContextCompat.getDrawable(TMPWPPermissionActivity.this, R.drawable.permission_grant));
        }
    }

    private void setVPNPermissionView() {
        vpnPermission = com.pelsavio.util.Permission.checkVPNPermission(this);
        if (!vpnPermission) {
            vpnPermissionDescNoLayout.setVisibility(View.VISIBLE);
            vpnPermissionSubDescLayout.setVisibility(View.VISIBLE);
            vpnPermissionDescYesLayout.setVisibility(View.GONE);
            mPermissionVpnImage.setImageDrawable(ContextCompat.getDrawable(TMPWPPermissionActivity.this, R.drawable.permission_vpn));
            vpnPermissionLayout.setBackgroundResource(R.drawable.bg_per_card_1);
            vpnPermissionLayout.setClickable(true);
            vpnPermissionLayout.setOnClickListener((vi) -> {
                // VpnService.prepare returns an intent when the user still has to consent and null
                // when the app is already prepared; in the null case an OK result is fed straight
                // to onActivityResult, so both paths share one handler.
                Intent intent = VpnService.prepare(vi.getContext());
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_VPN);
                } else {
                    onActivityResult(REQUEST_VPN, Activity.RESULT_OK, null);
                }
            });
        } else {
            vpnPermissionDescNoLayout.setVisibility(View.GONE);
            vpnPermissionSubDescLayout.setVisibility(View.GONE);
            vpnPermissionDescYesLayout.setVisibility(View.VISIBLE);
            vpnPermissionLayout.setClickable(false);
            vpnPermissionLayout.setBackgroundResource(R.drawable.bg_per_card_1);
            mPermissionVpnImage.setImageDrawable(ContextCompat.getDrawable(TMPWPPermissionActivity.this, R.drawable.permission_grant));
        }
    }

    private void setContinueVisibility() {
        //only refreshes the UI
        if (appLocationPermission == 2 && vpnPermission && serviceLocationPermission) {
            mBtnContinue.setVisibility(View.VISIBLE);
        } else {
            mBtnContinue.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate picks up permissions changed in settings or in
        // the tutorial screen, and flags set by result handlers that run just before resume.
        refreshView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        com.pelsavio.util.Permission.checkPermissionChange(this, true);

        // The first-time flag is cleared before the permissions are tested, so the reminder
        // notification goes out only on that first exit and only if some permission is still
        // missing.
        if (SharedFileControl.firstSetPermission()) {
            SharedFileControl.setFirstSetPermission(false);
            if (appLocationPermission == 2 && serviceLocationPermission && vpnPermission) {
                // all permission allow do nothing
            } else {
                NotificationHandler.sendNormalNotification(TMPWPPermissionActivity.this,
                        785,
                        getString(R.string.permission_notification_title),
                        getString(R.string.permission_notification_desc),
                        "OPEN_APP_PERMISSION_EVENT");

            }
        }

        // Reports the final state of the three permissions each time the page is destroyed, using
        // the same values that drive the continue button.
        Bundle bundle = new Bundle();
        bundle.putBoolean("vpn_connect_permission", vpnPermission);
        bundle.putInt("location_permission", appLocationPermission);
        bundle.putBoolean("location_service_permission", serviceLocationPermission);
        EventHelper.getInstanse().sendEvent("EV_Permission_UI", bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN) {
            if (resultCode == Activity.RESULT_OK) {
                // Stores the consent result and then redraws the VPN card, which rechecks the
                // system rather than relying on resultCode.
                SharedFileControl.setLastVPNPermission(true);

                setVPNPermissionView();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                SharedFileControl.setLastVPNPermission(false);

                setVPNPermissionView();
            }
        } else if (requestCode == REQUEST_GPS) {
            // A cancelled resolution changes nothing, so the card keeps its not-granted form.
            if (resultCode == Activity.RESULT_OK) {
                //show service location "ON"
                serviceLocationPermission = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled like continue, so the caller gets RESULT_OK whichever way the page is
        // left.
        permissionPageClose();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            for (int i = 0, len = permissions.length; i < len; i++) {

                // On API 30 and later, a denied background location permission opens the tutorial
                // screen.
                if (Build.VERSION.SDK_INT > 29) {
                    if (permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Log.e("than 29, directly go setting");
                        Intent intentSetting = new Intent(this, NewPermissionTutorialActivity.class);
                        startActivity(intentSetting);
                    }
                } else if (Build.VERSION.SDK_INT > 28) {
                    if (permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // If Android no longer offers the rationale after a denial, the user has
                        // chosen not to be asked again. The stored flag then sends the next card
                        // tap to the app settings page instead of the system dialog.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            Log.e("than 28, ACCESS_BACKGROUND_LOCATION not allow, still show system popup");
                        } else {
                            if (SharedFileControl.getSystemNeverAskPermissionAgain()) {
                                Log.e("than 28 show new tutorial");
                            }
                            SharedFileControl.setSystemNeverAskPermissionAgain(true);
                            Log.e("than 28, ACCESS_BACKGROUND_LOCATION never ask again start");
                        }
                    }
                } else {
                    // Before API 29 the same never-ask-again handling is applied to coarse
                    // location, since no background permission exists there.
                    if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            Log.e("less 28, ACCESS_COARSE_LOCATION not allow, still show system popup");
                        } else {
                            SharedFileControl.getSystemNeverAskPermissionAgain();
                            SharedFileControl.setSystemNeverAskPermissionAgain(true);
                            Log.e("less 28, ACCESS_COARSE_LOCATION never ask again start");
                        }
                    }
                }

                Log.e(TAG, "onRequestPermissionsResult" + ", permission: " + permissions[i] + ", result: " + grantResults[i]);
            }
        }
    }

    /**
     * Chooses how to ask by API level. API 30 and later always uses the tutorial screen. API 29
     * and lower show the system dialog until the never-ask flag is set, then open the app settings
     * page instead. Example: on API 29 with the flag false, five permissions including background
     * location are requested with code 0.
     */
    private void doAppLocationPermissionRequest() {
        if (Build.VERSION.SDK_INT > 29) {
            Intent intentSetting = new Intent(this, NewPermissionTutorialActivity.class);
            startActivity(intentSetting);
        } else {
            if (Build.VERSION.SDK_INT > 28) {
                if (SharedFileControl.getSystemNeverAskPermissionAgain()) {
                    com.pelsavio.util.Permission.gotoAppSettings(this);
                } else {
                    Permission.request(this,
                            new String[]{
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                                    Manifest.permission.ACCESS_WIFI_STATE,
                                    Manifest.permission.CHANGE_WIFI_STATE
                            }, 0);
                }
            } else {
                if (SharedFileControl.getSystemNeverAskPermissionAgain()) {
                    com.pelsavio.util.Permission.gotoAppSettings(this);
                } else {
                    // Below API 29 the same list is requested without background location.
                    Permission.request(this,
                            new String[]{
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_WIFI_STATE,
                                    Manifest.permission.CHANGE_WIFI_STATE
                            }, 0);
                }
            }
        }
    }

    /**
     * Builds a high-accuracy location request only to describe the settings needed;
     * checkLocationSettings compares it with the device state and either succeeds or reports what
     * is missing. The intervals are in milliseconds and the smallest displacement is in meters.
     */
    public void settingGPSrequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10);
        mLocationRequest.setSmallestDisplacement(10);
        mLocationRequest.setFastestInterval(10);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest lsr = builder.build();

        SettingsClient mSettingClient = LocationServices.getSettingsClient(this);
        // Success sets the flag and redraws here; a resolved dialog sets it through onActivityResult.
        mSettingClient.checkLocationSettings(lsr).addOnCompleteListener(task -> {
            try {
                LocationSettingsResponse response = task
                        .getResult(ApiException.class);
                serviceLocationPermission = true;
                refreshView();
            } catch (ApiException exception) {
                switch (exception.getStatusCode()) {
                    // Only a resolvable failure shows the system dialog, whose result arrives as
                    // REQUEST_GPS; other status codes leave the flag false and the card unchanged.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            resolvable.startResolutionForResult(TMPWPPermissionActivity.this, REQUEST_GPS);
                        } catch (IntentSender.SendIntentException e) {
                        } catch (ClassCastException e) {
                        }
                        break;
                }
            }
        });
    }

    /**
     * Returns RESULT_OK with an extra telling the caller whether to ask again; it is true only on
     * API 29 and later when location is granted only while using the app. Example: API 30 with
     * coarse granted and background denied gives level 1, so the extra is true; on API 28 it is
     * always false.
     */
    private void permissionPageClose() {
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        boolean needAskAgain = false;
        if (Build.VERSION.SDK_INT > 28) {
            needAskAgain = appLocationPermission == 1;
        }
        data.putExtra("need_show_permission_ask_again_main_ui", needAskAgain);
        finish();
    }
}
