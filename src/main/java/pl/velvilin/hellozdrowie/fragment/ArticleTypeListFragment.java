/*
 * Shows a growing list of articles for one article type, read through a cursor loader from the
 * ArticleContract content URI and extended through the ArticlesDAO singleton. The type id stored
 * in the arguments sets the loader id, the query filter, the activity title and which detail
 * fragment a click opens. When the loaded cursor is empty, or the user scrolls near the bottom,
 * the fragment asks the DAO for more articles. The refresh button asks it for newer ones instead.
 * A footer row is added while the DAO has not reached the end, and it is removed once the end is
 * reached or a request fails.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.database.Cursor;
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
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.manuelpeinado.refreshactionitem.ProgressIndicatorType;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;

import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.adapter.ArticleListAdapter;
import pl.velvilin.hellozdrowie.dao.ArticlesDAO;
import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.util.Const;

public class ArticleTypeListFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
		ContentDAO.Callback, RefreshActionItem.RefreshActionListener {
	private static final String TAG = "ArticleTypeListFragment";
	private CursorAdapter mAdapter;
	private View mFooterView;
	private RefreshActionItem mRefreshActionItem;

	@Override
	protected boolean isChildFragment() {
		return false;
	}

	/**
	 * Stores the type id under PARAM; every lifecycle method reads it back from getArguments(), so
	 * the fragment relies on being built here.
	 */
	public static ArticleTypeListFragment getInstance(int typeId) {
		ArticleTypeListFragment articleListFragment = new ArticleTypeListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(PARAM, typeId);
		articleListFragment.setArguments(bundle);
		return articleListFragment;
	}

	public ArticleTypeListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = new ArticleListAdapter(getActivity(), null);

		Bundle bundle = getArguments();
		int typeId = bundle.getInt(PARAM);

		// The loader id is offset by the type id so each type gets its own loader, e.g. type 2
		// uses ARTICLE_TYPE_LIST_LOADER_ID + 2; onDestroy computes the same id to destroy it.
		getLoaderManager().restartLoader(typeId + Const.ARTICLE_TYPE_LIST_LOADER_ID, bundle, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.article_list, container, false);

		ArticlesDAO dao = ArticlesDAO.getInstance();

		// The footer is added only while more pages may exist; otherwise mFooterView stays null,
		// which onScroll uses to tell whether totalItemCount includes a footer row.
		if (!dao.isEndReached()) {
			ListView listView = (ListView) view.findViewById(android.R.id.list);
			mFooterView = inflater.inflate(R.layout.list_footer, listView,
					false);
			listView.addFooterView(mFooterView);
		}

		setListAdapter(mAdapter);
		setHasOptionsMenu(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Set here rather than in onCreateView so it is attached once the list view has been
		// created.
		getListView().setOnScrollListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Bundle bundle = getArguments();
		int typeId = bundle.getInt(PARAM);
		getLoaderManager().destroyLoader(typeId + Const.ARTICLE_TYPE_LIST_LOADER_ID);
	}

	@Override
	public void onResume() {
		super.onResume();

		Bundle bundle = getArguments();
		int typeId = bundle.getInt(PARAM);
		if (typeId == ArticleContract.TYPE_ID_GALLERY)
			getActivity().setTitle(R.string.title_galleries);
		else
			getActivity().setTitle(R.string.title_blogs);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);

		MenuItem refreshItem = menu.findItem(R.id.refresh_button);
		mRefreshActionItem = (RefreshActionItem) refreshItem.getActionView();
		mRefreshActionItem.setMenuItem(refreshItem);
		mRefreshActionItem
				.setProgressIndicatorType(ProgressIndicatorType.INDETERMINATE);
		mRefreshActionItem.setRefreshActionListener(this);
	}

	@Override
	public void onRefreshButtonClick(RefreshActionItem sender) {
		Bundle bundle = getArguments();
		int typeId = bundle.getInt(PARAM);
		mRefreshActionItem.showProgress(true);

		ArticlesDAO dao = ArticlesDAO.getInstance();

		// The inner callback hides the progress indicator on success and on error; on success
		// assertInternetAvailable also refreshes the no-internet view, and the error toast is
		// skipped once the fragment is detached.
		dao.requestForNew(Session.getActiveSession(), typeId, new ContentDAO.Callback() {

			@Override
			public void onCompleted(int newNews) {
				assertInternetAvailable();
				mRefreshActionItem.showProgress(false);
			}

			@Override
			public void onError(HelloRequestError requestError) {
				if (getActivity() != null) {
					Toast.makeText(getActivity(),
							R.string.error_content_not_avialable, Toast.LENGTH_SHORT)
							.show();
				}
				mRefreshActionItem.showProgress(false);
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Skips rows without a real id, such as the footer, for which the list reports -1.
		if (id >= 0) {
			Bundle bundle = getArguments();
			int typeId = bundle.getInt(PARAM);
			if (typeId == ArticleContract.TYPE_ID_GALLERY) // galleries
				getFragmentListener().onFragmentOpened(
						ArticleGalleryFragment.class, (int) id);
			else
				getFragmentListener().onFragmentOpened(ArticleFragment.class,
						(int) id);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {

		int typeId = bundle.getInt(PARAM);
		String selection;
		String[] selectionArgs;

		// Otherwise only articles whose meta_visible_on_type_list equals the type id are listed.
		selection = "meta_visible_on_type_list=?";
		if (typeId == 0) {
			// type 0 lists all articles
			selection = null;
			selectionArgs = null;
		} else
			selectionArgs = new String[] { String.valueOf(typeId) };

		// Sorted newest first, with _id as a tie-breaker so rows published at the same time keep a
		// fixed order.
		CursorLoader loader = new CursorLoader(getActivity(),
				ArticleContract.Article.CONTENT_URI,
				ArticleListAdapter.PROJECTION, selection, selectionArgs,
				"publicate_at DESC, _id DESC");

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		mAdapter.swapCursor(cursor);

		ArticlesDAO dao = ArticlesDAO.getInstance();

		// The DAO may reach the end after onCreateView added the footer, so it is checked again on
		// every load.
		if (dao.isEndReached() && mFooterView != null) {
			getListView().removeFooterView(mFooterView);
			mFooterView = null;
		}

		// An empty result triggers the first page fetch, but only when online;
		// assertInternetAvailable also shows the no-internet view when offline.
		if (cursor.getCount() == 0) {
			if (assertInternetAvailable()) {
				Bundle bundle = getArguments();
				int typeId = bundle.getInt(PARAM);
				dao.requestForMore(Session.getActiveSession(), typeId,
						ArticleTypeListFragment.this);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		Bundle bundle = getArguments();
		int typeId = bundle.getInt(PARAM);

		ArticlesDAO dao = ArticlesDAO.getInstance();

		// Asks for more when no request for this type is pending, more can be loaded, the list
		// holds at least one article beyond the footer, and fewer than three rows remain below the
		// visible ones. Example: total 20, first 15, visible 4 gives 19 > 17, so a request is
		// made.
		if (!dao.isPendingRequest(typeId) && !dao.isEndReached()
				&& totalItemCount > (mFooterView == null ? 0 : 1)
				&& (firstVisibleItem + visibleItemCount) > (totalItemCount - 3)) {
			dao.requestForMore(Session.getActiveSession(), typeId,
					ArticleTypeListFragment.this);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Nothing to do here; in this fragment the adapter receives rows only through onLoadFinished.
	 */
	@Override
	public void onCompleted(int loaded) {
	}

	@Override
	public void onError(HelloRequestError requestError) {
		// Skipped once the view is gone, since getListView would have no list to act on.
		if (getView() != null) {
			getListView().removeFooterView(mFooterView);
			mFooterView = null;
		}
	}

}
