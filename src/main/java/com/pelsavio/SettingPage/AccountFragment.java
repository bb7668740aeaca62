/*
 * Account settings screen with two entries. One logs a tap event and opens the user's account
 * portal in a browser, and the other starts AccountActivity. The portal URL is fixed when the view
 * is created, from a string resource filled in with the stored pid and a language code mapped from
 * the current locale.
 */
package com.pelsavio.SettingPage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.view.View;

import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.LangMapping;
import com.pelsavio.wifiprotection.R;

public class AccountFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.account_preferences);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String locale = getResources().getConfiguration().locale.toString();
        String maplang = LangMapping.getMapLang(locale);
        // The format string gets its arguments in this order: the pid first, then the mapped
        // language.
        String url = String.format(getResources().getString(R.string.url_myaccount), PreferenceHelper.getInstance(getActivity()).pid(), maplang);
        Preference myAccountPreference = findPreference("myaccount_preference");
        // Each listener is attached only when its key exists in the XML, so a missing entry is
        // skipped instead of crashing.
        if (myAccountPreference != null)
            myAccountPreference.setOnPreferenceClickListener(preference -> {
                Bundle bundle = new Bundle();
                bundle.putString("name", "VisitPortal");
                EventHelper.getInstanse().sendEvent("EV_Settings_TapItem", bundle);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Html.fromHtml decodes HTML entities such as &amp; in the resource string before
                // it is parsed as a URI.
                intent.setData(Uri.parse(Html.fromHtml(url).toString()));
                // CATEGORY_BROWSABLE limits the match to activities that accept links, such as
                // browsers.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(intent);
                return true;
            });

        Preference account_control = findPreference("account_control");
        if (account_control != null)
            account_control.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(getActivity(), AccountActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
                return true;
            });

    }
}
