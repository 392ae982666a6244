/*
 * Stand-in for the RefreshActionItem library, which no registry serves: an action view with a
 * refresh button that reports taps to its listener, and an indeterminate progress indicator shown
 * in the button's place while showProgress(true).
 */
package com.manuelpeinado.refreshactionitem;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.MenuItem;

public class RefreshActionItem extends FrameLayout implements View.OnClickListener {

	public interface RefreshActionListener {
		void onRefreshButtonClick(RefreshActionItem sender);
	}

	private final ImageButton mRefreshButton;
	private final ProgressBar mProgress;
	private RefreshActionListener mListener;
	private ProgressIndicatorType mProgressIndicatorType = ProgressIndicatorType.INDETERMINATE;

	public RefreshActionItem(Context context) {
		super(context);
		mRefreshButton = new ImageButton(context);
		mRefreshButton.setImageResource(android.R.drawable.ic_menu_rotate);
		mRefreshButton.setBackgroundColor(0);
		mRefreshButton.setOnClickListener(this);
		addView(mRefreshButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mProgress = new ProgressBar(context);
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(GONE);
		addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setMenuItem(MenuItem menuItem) {
		mRefreshButton.setContentDescription(menuItem.getTitle());
	}

	public void setProgressIndicatorType(ProgressIndicatorType type) {
		// The type is only stored: the indicator stays an indeterminate spinner even for PIE,
		// while the library draws a pie for that type.
		mProgressIndicatorType = type;
	}

	public void setRefreshActionListener(RefreshActionListener listener) {
		mListener = listener;
	}

	public void showProgress(boolean show) {
		mProgress.setVisibility(show ? VISIBLE : GONE);
		mRefreshButton.setVisibility(show ? GONE : VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			mListener.onRefreshButtonClick(this);
		}
	}
}
