/*
 * Top-level about screen. onCreateView inflates the layout and fills the version line from the
 * package manager. onResume sets the activity title each time the fragment comes back.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.velvilin.hellozdrowie.R;

/**
 * The "about" screen: what the app is, and its version.
 */
public class AboutFragment extends BaseFragment {

	@Override
	protected boolean isChildFragment() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		try {
			// Reads the versionName of this app's own package. NameNotFoundException is a checked
			// exception and has to be caught even though the package is the running one.
			String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			((TextView) view.findViewById(R.id.version)).setText(getString(R.string.about_version, version));
		} catch (PackageManager.NameNotFoundException e) {
			// the version line stays empty
		}
		// The up arrow is turned off because this screen is not opened as a child of another.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set on every resume, so it is restored when the user comes back from a
		// screen that changed it.
		getActivity().setTitle(R.string.title_about);
	}
}
