/*
 * Base for app fragments that links them to the hosting activity and manages a content view, an
 * optional progress view and an optional no-internet view. onStart casts the activity to
 * FragmentListener and, for top-level fragments, reports itself as the current fragment.
 * onViewCreated finds the views and hides the content behind the progress view when one exists. It
 * also wires any ViewPager to a page listener and sets the sliding menu touch mode. Subclasses
 * then call assertInternetAvailable, setDataLoaded, forceShowContent or forceShowNoInternet to
 * switch which view is shown.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;
import com.viewpagerindicator.PageIndicator;

import pl.velvilin.hellozdrowie.IHasMenu;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.util.Utils;

public abstract class BaseFragment extends SherlockFragment {
	public static final String PARAM = "PARAM";
	private FragmentListener mFragmentListener;
	private View mContent;
	private static final String TAG = "BaseFragment";
	private View mNoInternet;
	protected View mProgress;

	@Override
	public void onStart() {
		super.onStart();

		Activity activity = getActivity();

		try {
			// A failed cast is rethrown with a message naming the activity.
			mFragmentListener = (FragmentListener) activity;
			if (!isChildFragment())
				mFragmentListener.onFragmentChanged(this);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FragmentListener");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mNoInternet = view.findViewById(R.id.no_internet);
		mProgress = view.findViewById(R.id.progress);

		// The pager is checked before the list, so a layout with both ends up with the list as
		// mContent.
		ViewPager viewpager = (ViewPager) view.findViewById(R.id.viewpager);
		if (viewpager != null) {
			mContent = viewpager;
			if (mProgress != null) {
				viewpager.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);
			}

			SimplePagerListener listener = getPagerListener();

			PageIndicator indicator = (PageIndicator) view
					.findViewById(R.id.indicator);
			// With an indicator present, page changes are routed through it; otherwise the pager
			// gets the listener directly.
			if (indicator != null) {
				indicator.setViewPager(viewpager);
				indicator.setOnPageChangeListener(listener);
			} else {
				viewpager.setOnPageChangeListener(listener);
			}
		}

		ListView listView = (ListView) view.findViewById(android.R.id.list);
		if (listView != null) {
			mContent = listView;
			if (mProgress != null) {
				listView.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);
			}
		}

		// Top-level fragments require the activity to implement IHasMenu; child fragments leave
		// the menu touch mode alone.
		if (!isChildFragment()) {
			IHasMenu mainActivity = (IHasMenu) getActivity();
			mainActivity.setMenuTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	protected ActionBar getSupportActionBar() {
		SherlockFragmentActivity activity = getSherlockActivity();
		return activity.getSupportActionBar();
	}

	protected FragmentListener getFragmentListener() {
		return mFragmentListener;
	}

	protected abstract boolean isChildFragment();

	protected void forceShowContent() {
		if (mNoInternet != null) {
			mNoInternet.setVisibility(View.GONE);
		}

		setDataLoaded();
	}

	protected void forceShowNoInternet() {
		if (mNoInternet != null) {
			mNoInternet.setVisibility(View.VISIBLE);
		}
		if (mProgress != null) {
			mProgress.setVisibility(View.GONE);
		}
		if (mContent != null) {
			mContent.setVisibility(View.GONE);
		}
	}

	/**
	 * Online hides the no-internet view and shows the content only when there is no progress view,
	 * leaving that case to setDataLoaded. Offline shows the no-internet view, hides the progress
	 * view, and hides the content only when a no-internet view exists.
	 */
	protected boolean assertInternetAvailable() {
		boolean ret = Utils.isInternetConnection(getActivity());
		if (mNoInternet != null) {
			mNoInternet.setVisibility(ret ? View.GONE : View.VISIBLE);
			if (!ret && mProgress != null)
				mProgress.setVisibility(View.GONE);
		}
		if (mContent != null) {
			if (ret && mProgress == null)
				mContent.setVisibility(View.VISIBLE);
			if (!ret && mNoInternet != null)
				mContent.setVisibility(View.GONE);
		}

		return ret;
	}

	protected void setDataLoaded() {
		try {
			if (mProgress != null)
				mProgress.setVisibility(View.GONE);
			// The fade-in runs only when the content was GONE, so repeated calls do not replay it.
			if (mContent != null && mContent.getVisibility() == View.GONE) {
				mContent.setVisibility(View.VISIBLE);
				mContent.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
			}
		} catch (Throwable t) {
			// errors are ignored
		}
	}

	protected boolean isProgressVisible() {
		return mProgress != null && mProgress.getVisibility() == View.VISIBLE;
	}

	protected SimplePagerListener getPagerListener() {
		return new SimplePagerListener();
	}

	protected class SimplePagerListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			IHasMenu mainActicvity = (IHasMenu) getActivity();

			if (mainActicvity == null) {
				Log.d(TAG, "Activity is not set in PagerListener");
				return;
			}

			// Only the first page lets the menu be dragged open from anywhere; later pages limit
			// it to the margin.
			switch (position) {
			case 0:
				mainActicvity.setMenuTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				break;
			default:
				mainActicvity.setMenuTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				break;
			}
		}
	}
}
