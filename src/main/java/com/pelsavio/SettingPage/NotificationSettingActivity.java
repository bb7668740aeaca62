/*
 * Notification settings screen built on the framework PreferenceActivity. An AppCompat delegate
 * supplies a support action bar with a centred custom title and a back arrow. Two checkboxes are
 * loaded from the shared settings store and write back to it when changed, and turning one off
 * also cancels notifications it has already posted. onCreate must set the store's context and
 * inflate the preference XML before initValues and initListeners look up the preferences by key.
 */
package com.pelsavio.SettingPage;

import android.app.NotificationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.R;

public class NotificationSettingActivity extends PreferenceActivity{


    private static final String LOG_TAG = LogInformation.makeLogTag(NotificationSettingActivity.class);
    /**
     * Created by getDelegate on first use, with no callback, and reused for every later action bar
     * call.
     */
    private AppCompatDelegate mDelegate;

    private static final String gdpr_notify_expire_preference = "gdpr_notify_expire_preference";
    private static final String gdpr_notify_survey_preference = "gdpr_notify_survey_preference";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.requestPortraitForPhoneOnly(this);

        // Clearing the list background and cache hint lets the drawable set next show through
        // while the list scrolls.
        getListView().setBackgroundColor(0);
        getListView().setCacheColorHint(0);
        getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_common_bg));
        addPreferencesFromResource(R.xml.notification_settings_preferences);

        setActionBar();
        SharedFileControl.setContext(this);
        initValues();
        initListeners();

        // Reports the screen view twice: once as a screen name and once as an event with an empty
        // bundle.
        EventHelper.getInstanse().sendScreenName(this, "NotificationSetting");
        Bundle bundle = new Bundle();
        EventHelper.getInstanse().sendEvent("EV_Screen_NotificationSetting", bundle);
    }

    private void setActionBar() {
        View customActionBarView = getLayoutInflater().inflate(R.layout.abs_layout, null);
        ActionBar.LayoutParams abParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ((TextView) customActionBarView.findViewById(R.id.actionbar_text)).setText(getString(R.string.preference_notification_title));
        getSupportActionBar().setCustomView(customActionBarView, abParams);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_action_back);
        // The custom view's parent is the toolbar. Zeroing its insets and padding lets the centred
        // title span the full width of the bar.
        Toolbar tb = (Toolbar) customActionBarView.getParent();
        tb.setContentInsetsAbsolute(0, 0);
        tb.setPadding(0, 0, 0, 0);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    /**
     * Any menu item, including the back arrow, closes the screen. The super call still runs so the
     * base class can also handle the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both keys must exist in notification_settings_preferences, because a missing key makes
     * findPreference return null and setChecked throw.
     */
    private void initValues() {
        CheckBoxPreference gdpr_notify_expire = (CheckBoxPreference)this.findPreference(gdpr_notify_expire_preference);
        gdpr_notify_expire.setChecked(SharedFileControl.isGDPRNotifyExpireNeedShow());

        CheckBoxPreference gdpr_notify_survey = (CheckBoxPreference)this.findPreference(gdpr_notify_survey_preference);
        gdpr_notify_survey.setChecked(SharedFileControl.iskGDPRNotifySurveyNeedShow());
    }


    private void initListeners() {
        Preference pref = this.findPreference(gdpr_notify_expire_preference);
        // Returning true lets the preference store its new checked state, while the flag in
        // SharedFileControl is saved separately in both branches.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean)newValue) {
                    Log.d(LOG_TAG, "gdpr_notify_expire_preference :" + newValue);
                    SharedFileControl.setGDPRNotifyExpireNeedShow(true);

                } else {
                    Log.d(LOG_TAG, "gdpr_notify_expire_preference :" + newValue);
                    SharedFileControl.setGDPRNotifyExpireNeedShow(false);
                    // Switching this off also cancels two notification ids, so notices already on
                    // screen disappear at once.
                    NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(783);
                    mNotificationManager.cancel(32223);

                }
                return true;
            }
        });

        pref = this.findPreference(gdpr_notify_survey_preference);
        // Works like the expire handler, but for the survey flag, and cancels a single id when
        // switched off.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean)newValue) {
                    Log.d(LOG_TAG, "gdpr_notify_survey_preference :" + newValue);
                    SharedFileControl.setkGDPRNotifySurveyNeedShow(true);

                } else {
                    Log.d(LOG_TAG, "gdpr_notify_survey_preference :" + newValue);
                    SharedFileControl.setkGDPRNotifySurveyNeedShow(false);
                    NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(34952);

                }
                return true;
            }
        });
    }

}
