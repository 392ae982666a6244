/*
 * Base for list screens. The adapter is kept in a field, so setListAdapter works both before and
 * after onViewCreated. onViewCreated finds the ListView, forwards item clicks to onListItemClick
 * and wires the login button; onDestroyView drops those view references. On each resume,
 * assertUserLogged switches between the login panel and the list. onUserLogged is called then, or
 * is deferred to the next onPrepareOptionsMenu when the fragment has an options menu that is not
 * yet prepared. setDataLoaded shows the empty view when the adapter holds no rows.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.hellozdrowie.R;

/**
 * A fragment around the @android:id/list ListView of its layout. The adapter may be set before
 * the view exists. In a layout with a login panel (@id/login), the list shows only while the user
 * is signed in; onUserLogged runs on each resume while that holds, and in other layouts always.
 */
public abstract class BaseListFragment extends BaseFragment {

	/**
	 * Subclasses set this. While it is null, no empty view is shown or hidden.
	 */
	protected View mEmptyView;
	private ListAdapter mAdapter;
	private ListView mList;
	private View mLogin;
	/**
	 * True while assertUserLogged has hidden the list for the login panel. The views are restored
	 * only once, on the first signed-in check after that.
	 */
	private boolean mHiddenForLogin;
	private boolean mHasMenu;
	private boolean mMenuReady;
	/**
	 * Set when onUserLogged was due on resume but the menu was not yet prepared.
	 * onPrepareOptionsMenu clears the flag and makes the call.
	 */
	private boolean mUserLoggedPending;

	public void setListAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		// Before onViewCreated, mList is null and onViewCreated applies the stored adapter
		// instead.
		if (mList != null) {
			mList.setAdapter(adapter);
		}
	}

	public ListView getListView() {
		return mList;
	}

	/**
	 * Called when an item of the list is clicked.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	/**
	 * Called on resume while the user is signed in, or always in a layout without a login panel.
	 */
	public void onUserLogged() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mList = (ListView) view.findViewById(android.R.id.list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick((ListView) parent, v, position, id);
			}
		});
		if (mAdapter != null) {
			mList.setAdapter(mAdapter);
		}
		mLogin = view.findViewById(R.id.login);
		if (mLogin != null) {
			mLogin.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentListener().onStartLogin();
				}
			});
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The views are dropped so the destroyed hierarchy is not held. Afterwards setListAdapter
		// only stores the adapter, and assertUserLogged returns true because mLogin is null.
		mList = null;
		mLogin = null;
	}

	@Override
	public void setHasOptionsMenu(boolean hasMenu) {
		super.setHasOptionsMenu(hasMenu);
		// Recorded for onResume, which waits for the menu only when the fragment asked for one.
		mHasMenu = hasMenu;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (assertUserLogged()) {
			// onUserLogged may use the refresh item, so a fragment with an action bar menu hears
			// it once the menu exists.
			if (mHasMenu && !mMenuReady) {
				mUserLoggedPending = true;
			} else {
				onUserLogged();
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// mMenuReady is never reset here, so later resumes of the same instance call onUserLogged
		// at once.
		mMenuReady = true;
		if (mUserLoggedPending) {
			mUserLoggedPending = false;
			onUserLogged();
		}
	}

	/**
	 * Without a login panel this is true. Otherwise it returns whether the user is signed in, and
	 * shows the panel instead of the list, progress and empty views while not.
	 */
	protected boolean assertUserLogged() {
		if (mLogin == null) {
			return true;
		}
		// Session validity is read from Unipass on every call, so a sign-in or sign-out made on
		// another screen shows on the next resume.
		boolean logged = Unipass.getInstance(getActivity()).isSessionValid();
		mLogin.setVisibility(logged ? View.GONE : View.VISIBLE);
		if (!logged) {
			mHiddenForLogin = true;
			mList.setVisibility(View.GONE);
			if (mProgress != null) {
				mProgress.setVisibility(View.GONE);
			}
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.GONE);
			}
		} else if (mHiddenForLogin) {
			// When coming back from the login panel, the progress view is shown if there is one,
			// and the list stays hidden; without a progress view, the list is shown directly. The
			// empty view stays hidden here either way.
			mHiddenForLogin = false;
			if (mProgress != null) {
				mProgress.setVisibility(View.VISIBLE);
			} else {
				mList.setVisibility(View.VISIBLE);
			}
		}
		return logged;
	}

	@Override
	protected void setDataLoaded() {
		super.setDataLoaded();
		if (mEmptyView != null && mAdapter != null) {
			// This runs after the base class's handling. With no adapter yet, the empty view is
			// left as it was.
			mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}
}
