/*
 * Shows a footer asking the user to rate or comment on the app, using a Japanese layout when the
 * mapped locale is JA-JP. Once the host activity exists, it logs a show event, finds the footer's
 * views through that activity and wires three buttons. Each button logs its own event and then
 * hands the click to the activity's MyOnClickListener. The static StartRatingFooter flag is shared
 * across instances: initViews sets it, onDestroy clears it along with
 * TMPWPApplication.isRatingBarShowAlready, and onCreate and onCreateView read it.
 */
package com.pelsavio.wifiprotection.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.wifiprotection.R;
import com.pelsavio.wifiprotection.application.TMPWPApplication;

import java.util.Locale;

public class RatingFooterFragment extends Fragment {
	private static final String LOG_TAG = LogInformation
			.makeLogTag(RatingFooterFragment.class);

	private TMPWPMainActivity mParentActivity = null;
	private Context mContext = null;
	private TextView ratingTitle = null;
	private TextView goRating = null;
	private TextView goComment = null;
	private ImageView goClose = null;
	/**
	 * Static, so it outlives any one fragment: it is true from initViews until onDestroy and is
	 * read by later instances in onCreate and onCreateView.
	 */
	public static boolean StartRatingFooter = false;

	public RatingFooterFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a footer created while no other footer has started is kept across configuration
		// changes.
		if (!StartRatingFooter) {
			setRetainInstance(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView()");
		// If an earlier footer has set the flag and this instance is not retained, no view is
		// built and null is returned.
		if (!StartRatingFooter || getRetainInstance()) {
			Locale locale = this.getResources().getConfiguration().locale;
			String mLocale = locale.toString();
			String mapLang = LangMapping.getMapLang(mLocale);

			// LangMapping turns the locale string into a key, and only the JA-JP key selects the
			// Japanese layout.
			if (mapLang.equals("JA-JP")) {
				return inflater.inflate(R.layout.rating_footer_jp, container,
						false);
			} else {
				return inflater
						.inflate(R.layout.rating_footer, container, false);
			}
		}
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(LOG_TAG, "onActivityCreated()");
		
		// The host must be TMPWPMainActivity, because the click handlers create its inner
		// MyOnClickListener; any other host fails this cast.
		mParentActivity = (TMPWPMainActivity) getActivity();
		mContext = mParentActivity.getApplicationContext();

		Bundle params = new Bundle();
		params.putString("name", "RatingBarShow");

		EventHelper.getInstanse().sendEvent("EV_Rating_Bar", params);

		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy()");
		TMPWPApplication.isRatingBarShowAlready = false;
		StartRatingFooter = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume()");
	}

	private void initViews() {
		StartRatingFooter = true;
		// Views are looked up across the whole activity, so the inflated footer must already be
		// attached when this runs.
		ratingTitle = (TextView) mParentActivity
				.findViewById(R.id.ratingbar_title);
		goRating = (TextView) mParentActivity.findViewById(R.id.ratingbar_go_rating);
		goComment = (TextView) mParentActivity
				.findViewById(R.id.ratingbar_go_comment);
		goClose = (ImageView) mParentActivity
				.findViewById(R.id.ratingbar_go_close_img);

		// When any of these three views is absent, onDestroy is called only to reset the shared
		// flags, and no text or listeners are set.
		if (ratingTitle == null || goRating == null || goComment == null) {
			onDestroy();
			return;
		}

		ratingTitle.setText(R.string.rate_bar_title);
		goRating.setText(R.string.rate_bar_rating);
		goComment.setText(R.string.rate_bar_comment);

		// Each button logs an EV_Rating_Bar event with its own name and then passes its own code
		// to the activity's listener: 3 for rating, 4 for comment and 5 for close.
		goRating.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle params = new Bundle();
				params.putString("name", "RatingBarGoRating");
				EventHelper.getInstanse().sendEvent("EV_Rating_Bar", params);
				mParentActivity.new MyOnClickListener(3).onClick(v);
			}
		});
		
		goComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle params = new Bundle();
				params.putString("name", "RatingBarGoComment");
				EventHelper.getInstanse().sendEvent("EV_Rating_Bar", params);
				mParentActivity.new MyOnClickListener(4).onClick(v);
				
			}
		});
		
		goClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle params = new Bundle();
				params.putString("name", "RatingBarGoClose");
				EventHelper.getInstanse().sendEvent("EV_Rating_Bar", params);
				mParentActivity.new MyOnClickListener(5).onClick(v);
			}
		});

	}
	
	@Override
    public void onDetach() {
        super.onDetach();
    }

}
