/*
 * Shows one tab of the challenge list from a content-provider cursor, with the tab index from the
 * arguments choosing the layout, the loader's selection and how paging works. When the base
 * fragment calls onUserLogged, the adapter is attached and this tab's loader is restarted.
 * onLoadFinished swaps cursors, drops the loading footer or the header, and on an empty non-mine
 * tab asks ChallengesDAO for more rows. On the mine tab, an empty own-items result starts a second
 * loader that fills the list with up to three visible challenges. Scrolling near the end also
 * calls ChallengesDAO.requestForMore, and its pending and end-reached flags gate every such
 * request.
 */
package pl.velvilin.hellozdrowie.fragment.challenge;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.adapter.challenge.ChallengeListAdapter;
import pl.velvilin.hellozdrowie.challenge.ChallengeConsts;
import pl.velvilin.hellozdrowie.dao.ChallengesDAO;
import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.fragment.BaseListFragment;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;
import pl.velvilin.hellozdrowie.util.Const;

/**
 * List of challenges shown on one of the challenge section tabs.
 */
public class ChallengeListFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
		ContentDAO.Callback {
	private static final String TAG = "ChallengeListFragment";

	/**
	 * Created once in onCreate and kept across view recreation; it starts with no cursor, and the
	 * loader callbacks supply one.
	 */
	private CursorAdapter mAdapter;

	/**
	 * Read from the arguments in onCreateView; until then it is 0. It feeds the loader id, the
	 * selection and the paging rules.
	 */
	private int mTab;

	/**
	 * Both are nulled in onDestroyView, so the null checks in onCreateView add them again to each
	 * new ListView rather than skipping them.
	 */
	private View mFooterView, mHeaderView;

	/**
	 * Bundle key marking the fallback loader, which gets a LIMIT 3 query and the visible-on-list
	 * selection.
	 */
	private static final String RECOMMENDED = "RECOMMENDED";

	/**
	 * This method should be used to obtain new instance of this fragment.
	 * 
	 * @param selectedTab
	 *            Specifies one of three users tab positions.
	 * @return New fragment object.
	 */
	public static ChallengeListFragment newInstance(int selectedTab) {
		ChallengeListFragment challengeListFragment = new ChallengeListFragment();

		Bundle args = new Bundle();
		args.putInt(ChallengeConsts.SELECTED_TAB, selectedTab);
		challengeListFragment.setArguments(args);

		return challengeListFragment;
	}

	@Override
	protected boolean isChildFragment() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = new ChallengeListAdapter(getActivity(), null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;

		mTab = getTab();

		if (mTab == ChallengeConsts.TAB_MINE) {
			view = inflater.inflate(R.layout.challenge_list_login_required,
					container, false);
		} else {
			view = inflater.inflate(R.layout.challenge_list, container, false);
		}

		ListView listView = (ListView) view.findViewById(android.R.id.list);
		ChallengesDAO dao = ChallengesDAO.getInstance();

		// The footer is added only while the DAO still has pages to fetch; onLoadFinished,
		// onCompleted(0) and onError remove it.
		if (mFooterView == null && mTab == ChallengeConsts.TAB_RECOMMENDED && dao.isEndReached() == false) {
			// lege artis - footer is added before setting the adapter
			mFooterView = inflater.inflate(R.layout.list_footer, listView,
					false);
			listView.addFooterView(mFooterView);
		}

		if (mHeaderView == null && mTab == ChallengeConsts.TAB_MINE) {
			mHeaderView = inflater.inflate(R.layout.challenge_list_header,
					listView, false);
			listView.addHeaderView(mHeaderView);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		return view;
	}

	private int getTab() {
		return getArguments().getInt(ChallengeConsts.SELECTED_TAB);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getListView().setOnScrollListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		mFooterView = null;
		mHeaderView = null;
	}

	@Override
	public void onUserLogged() {
		// The adapter is attached here, after onCreateView has added the footer and header.
		setListAdapter(mAdapter);

		// each tab uses its own loader id starting at 130
		final int loaderId = mTab + Const.CHALLENGE_TAB_LOADER_ID;
		// restartLoader rather than initLoader, so a repeated login callback runs the query again
		// instead of reusing the old result.
		getLoaderManager().restartLoader(loaderId, null, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		final int loaderId = mTab + Const.CHALLENGE_TAB_LOADER_ID;
		// Uses the same id formula as onUserLogged, so mTab must still hold the tab that started
		// the loader.
		getLoaderManager().destroyLoader(loaderId);
	}

	@Override
	public void onResume() {
		super.onResume();

		// set proper title for decoration fragment
		getActivity().setTitle(R.string.title_challenge_start);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter tags item rows with ChallengeData; header rows carry no tag, which is what
		// the null check below relies on.
		final ChallengeListAdapter.ChallengeData holder = (ChallengeListAdapter.ChallengeData) v
				.getTag();

		if (null == holder) {
			// list header clicked (this.onUserLogged() not called)
			getFragmentListener().onFragmentOpened(
					ChallengeSectionFragment.class, ChallengeConsts.TAB_RECOMMENDED);
		}
		// user's item clicked
		else if (holder.userItem) {
			getFragmentListener().onFragmentOpened(
					ChallengeTakenFragment.class, (int) id);
		}
		// list item clicked
		else {
			getFragmentListener().onFragmentOpened(ChallengeFragment.class,
					(int) id);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// Last item in the list reached
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		ChallengesDAO dao = ChallengesDAO.getInstance();

		// Only one DAO request runs at a time; scroll events during it are ignored.
		if (dao.isPendingRequest()) {
			return;
		}

		switch (mTab) {
		case ChallengeConsts.TAB_RECOMMENDED:

			if (dao.isEndReached()) {
				return;
			}
			if (totalItemCount <= 0) {
				return;
			}
			// Fetches when the visible window reaches the last three rows, e.g. total 20 and 5
			// visible: first 13 gives 18 > 17 and requests, first 12 gives 17 > 17 and does not.
			if (!(firstVisibleItem + visibleItemCount > totalItemCount - 3)) {
				return;
			}

			dao.requestForMore(Session.getActiveSession(), false, this);

			break;

		case ChallengeConsts.TAB_TOP10:

			// Top 10 fetches only while it holds fewer than 10 rows, e.g. total 6 with 6 visible
			// from 0 gives 6 >= 0, so a request is made.
			if (totalItemCount >= 10) {
				return;
			}
			if (!(firstVisibleItem + visibleItemCount >= totalItemCount - visibleItemCount)) {
				return;
			}

			dao.requestForMore(Session.getActiveSession(), true, this);

			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// args is null for the tab loader started in onUserLogged; only the restart from
		// onLoadFinished passes RECOMMENDED.
		boolean recommended = args != null
				&& args.getBoolean(RECOMMENDED) == true;
		// The limit rides on the sort-order string, giving "publicate_at DESC, _id DESC LIMIT 3".
		String limit = recommended ? " LIMIT 3" : "";
		// The selection comes from mTab, so on the mine tab the fallback loader gets
		// "meta_visible_on_list=1".
		LoaderParameters lp = getTabLoaderParameters(mTab, recommended);

		Uri uri = ChallengeContract.Challenge.CONTENT_URI.buildUpon()
				.appendEncodedPath("statuses").build();

		CursorLoader loader = new CursorLoader(getActivity(), uri,
				ChallengeListAdapter.PROJECTION, lp.selection,
				lp.selectionArgs, "publicate_at DESC, _id DESC" + limit);

		return loader;
	}

	/**
	 * selectionArgs is never set and stays null; an unknown tab leaves the selection null too, so
	 * no filter is applied.
	 */
	private LoaderParameters getTabLoaderParameters(int tab,
			boolean showRecommended) {
		LoaderParameters lp = new LoaderParameters();

		switch (tab) {
		case ChallengeConsts.TAB_RECOMMENDED:
			lp.selection = "meta_visible_on_list=1 AND meta_user_item<>1";
			break;

		case ChallengeConsts.TAB_TOP10:
			lp.selection = "is_top10=1";
			break;

		case ChallengeConsts.TAB_MINE:
			if (showRecommended == false) {
				lp.selection = "meta_user_item=1";
			} else {
				lp.selection = "meta_visible_on_list=1";
			}
			break;

		default:
			break;
		}
		return lp;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		LoaderManager loaderManager = getLoaderManager();
		// 134 - recommended challenges loader, 132 - user challenges loader
		Loader<Cursor> loaderRecommended = loaderManager.getLoader(134);
		// While the fallback loader exists, only its cursor is shown here. Another loader's data
		// is swapped in below only once it has rows.
		if (null == loaderRecommended || loader.getId() == 134) {
			mAdapter.swapCursor(data);
		}

		ChallengesDAO dao = ChallengesDAO.getInstance();

		if (mTab == ChallengeConsts.TAB_RECOMMENDED && dao.isEndReached() && mFooterView != null) {
			getListView().removeFooterView(mFooterView);
			mFooterView = null;
		}

		// On the mine tab, the rest of the handling runs only when assertUserLogged returns true.
		if (mTab == ChallengeConsts.TAB_MINE && assertUserLogged() == false) {
			return;
		}

		// If own items exist, they replace the header and the fallback list. Otherwise the
		// fallback loader is started once, guarded by the getLoader check so repeated empty
		// results do not restart it.
		if (mTab == ChallengeConsts.TAB_MINE && loader.getId() == 132) {
			if (data.getCount() > 0) {
				getListView().removeHeaderView(mHeaderView);
				mHeaderView = null;
				loaderManager.destroyLoader(134);
				mAdapter.swapCursor(data);
			} else {
				if (null == loaderManager.getLoader(134)) {
					Bundle args = new Bundle();
					args.putBoolean(RECOMMENDED, true);
					loaderManager.restartLoader(134, args, this);
				}
			}
		}

		if (data.getCount() > 0) {
			setDataLoaded();
		}

		// An empty local result on the recommended or top 10 tabs triggers a fetch, but only when
		// assertInternetAvailable returns true. As in onScroll, only top 10 passes true.
		if (mTab != ChallengeConsts.TAB_MINE && data.getCount() == 0 && assertInternetAvailable()) {
			final boolean modifyState = mTab == ChallengeConsts.TAB_TOP10;
			ChallengesDAO.getInstance().requestForMore(
					Session.getActiveSession(), modifyState, this);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor, since the loader is releasing it.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onCompleted(int count) {
		// Zero new items means nothing more to load, so the footer goes. The getView check covers
		// a callback that arrives after the view is destroyed.
		if (count == 0) {
			if (getView() != null) {
				getListView().removeFooterView(mFooterView);
				mFooterView = null;
			}
		}
	}

	@Override
	public void onError(HelloRequestError errors) {
		// On failure the footer is removed as well, so it does not stay on screen.
		if (getView() != null) {
			getListView().removeFooterView(mFooterView);
			mFooterView = null;
		}
	}

	/**
	 * Holds the query filter built by getTabLoaderParameters; a null field means no filter or no
	 * arguments.
	 */
	private class LoaderParameters {
		public String selection = null;
		public String[] selectionArgs = null;
	}
}
