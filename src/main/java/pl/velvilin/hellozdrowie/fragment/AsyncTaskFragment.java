/*
 * A modal loading dialog kept in a fragment. The caller adds it to show an indeterminate progress
 * dialog and removes it when the work ends.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import pl.velvilin.hellozdrowie.R;

/**
 * Shows a loading indicator while it is added; removing the fragment hides it.
 */
public class AsyncTaskFragment extends DialogFragment {

	public AsyncTaskFragment() {
		// The back key and outside taps cannot dismiss it, so only removing the fragment closes
		// it.
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(R.string.loading));
		return dialog;
	}
}
