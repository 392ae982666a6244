/*
 * Shows settings for the signed-in user: a notifications checkbox backed by the default shared
 * preferences, and the name, photo, rank and points of the active session's user. The checkbox
 * writes its state on every change. On each resume the screen closes itself through the back
 * action if the session is no longer valid.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.dao.logic.User;
import pl.velvilin.hellozdrowie.image.ImageManagerFactory;

public class SettingsFragment extends BaseFragment {

	private final static String TAG = "SettingsFragment";

	@Override
	protected boolean isChildFragment() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		final TextView userView = (TextView) view.findViewById(R.id.user_name);
		final TextView rankView = (TextView) view.findViewById(R.id.user_rank);

		CheckBox notifications = (CheckBox) view.findViewById(R.id.notifications);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults to checked when the key has never been written.
		notifications.setChecked(preferences.getBoolean("PREFS_NOTIFICATIONS", true));
		notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("PREFS_NOTIFICATIONS", isChecked);
				// commit writes synchronously, so the value is stored before the callback returns.
				editor.commit();
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		final User user = Session.getActiveSession().getUser();
		// A missing user is only logged; the view is still returned, with its name and rank left
		// as the layout has them.
		if (user == null) {
			Log.wtf(TAG, "User not set when creating SettingsFragment!");
		} else {
			if (user.getPhotoUrl() != null) {
				final ImageView photo = (ImageView) view.findViewById(R.id.user_photo);
				ImageManagerFactory.loadPhoto(getActivity(), photo, user.getPhotoUrl());
			}
			userView.setText(user.getName());
			// Example: rank "gold" with 120 points reads "GOLD 120"; Locale.US keeps the
			// upper-casing independent of the device language.
			rankView.setText(new StringBuilder(user.getRank().toUpperCase(Locale.US)).append(" ")
					.append(user.getPoints()).toString());
			// The background drawable's level follows the point count, for example 120.
			rankView.getBackground().setLevel(user.getPoints());
		}
		return view;
	}


	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.title_settings);
		Unipass unipass = Unipass.getInstance(getActivity());
		// Checked on every resume, so a session that ended while the screen was hidden sends the
		// user back.
		if (!unipass.isSessionValid()) {
			getActivity().onBackPressed();
		}
	}
}
