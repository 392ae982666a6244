/*
 * Lists the locally stored articles of one category, or of all categories when the id is 0, newest
 * first, through one cursor loader. When the loaded cursor is empty or the user scrolls near the
 * end, it asks the shared ArticlesDAO for more. onCompleted does nothing, so new rows appear only
 * when the loader delivers a new cursor. A loading footer exists only while the DAO has not
 * reached the end, and it is removed once the end is reached or a request fails.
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

import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.adapter.ArticleListAdapter;
import pl.velvilin.hellozdrowie.dao.ArticlesDAO;
import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.util.Const;

public class ArticleListFragment extends BaseListFragment implements 
	LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, ContentDAO.Callback
{
	public static final String PARAM_CATEGORY_ID = "PARAM_CATEGORY_ID";
	private static final String TAG = ArticleListFragment.class.getSimpleName();
	
	private CursorAdapter mAdapter;
	private View mFooterView;
	
	/**
	 * Stores the category id in the arguments, where onCreate and onCreateLoader read it.
	 */
	public static ArticleListFragment getInstance(int categoryId)
	{
		ArticleListFragment fragment = new ArticleListFragment();
		Bundle args = new Bundle();
		args.putInt(PARAM_CATEGORY_ID, categoryId);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	protected boolean isChildFragment()
	{
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAdapter = new ArticleListAdapter(getActivity(), null);
		Bundle args = getArguments();
		int categoryId = args.getInt(PARAM_CATEGORY_ID);
		// The loader id includes the category, so each category's list has its own loader;
		// onDestroy destroys it with the same id.
		getLoaderManager().restartLoader(Const.ARTICLE_LIST_LOADER_ID + categoryId, args, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.article_list, container, false);
		ArticlesDAO dao = ArticlesDAO.getInstance();
		if (dao.isEndReached() == false) { //footer only while more articles can be loaded
			ListView listView = (ListView)v.findViewById(android.R.id.list);
			mFooterView = inflater.inflate(R.layout.list_footer, listView, false);
			listView.addFooterView(mFooterView);
		}
		setListAdapter(mAdapter);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Registered here because the list view exists only after onCreateView; onScroll drives
		// paging.
		getListView().setOnScrollListener(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		int categoryId = getArguments().getInt(PARAM_CATEGORY_ID);
		getLoaderManager().destroyLoader(Const.ARTICLE_LIST_LOADER_ID + categoryId);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
        Cursor c = (Cursor)l.getItemAtPosition(position);
        if (c != null)
        {
        	// Column 1 holds the article type; the row id is passed on as the article id.
        	if (c.getInt(1) == ArticleContract.TYPE_ID_GALLERY) //gallery article
        		getFragmentListener().onFragmentOpened(ArticleGalleryFragment.class, (int)id);
        	else
        		getFragmentListener().onFragmentOpened(ArticleFragment.class, (int)id);
        }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		int categoryId = args.getInt(PARAM_CATEGORY_ID);

		String selection = "meta_visible_on_list=1";
		// For example, category 5 gives "meta_visible_on_list=1 AND category_id=?" with the
		// argument "5"; category 0 adds no filter.
		if (categoryId > 0) selection += " AND category_id=?";
		
		String[] selectionArgs = categoryId == 0 ? null :
			new String[] { String.valueOf(categoryId) };
		
		return new CursorLoader(getActivity(), 
				ArticleContract.Article.CONTENT_URI, ArticleListAdapter.PROJECTION, 
				selection, selectionArgs, 
				"publicate_at DESC, _id DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c)
	{
		mAdapter.swapCursor(c);
		ArticlesDAO dao = ArticlesDAO.getInstance();
		// The footer is dropped once the DAO reports the end; it is nulled so onScroll no longer
		// counts it.
		if (dao.isEndReached() && mFooterView != null) {
			getListView().removeFooterView(mFooterView);
			mFooterView = null;
		}
		
		if (c.getCount() > 0)
			forceShowContent();
		// An empty result starts a fetch only when the network check passes.
		if (c.getCount() == 0 && assertInternetAvailable()) 
		{
			dao.requestForMore(Session.getActiveSession(), this);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		mAdapter.swapCursor(null);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		ArticlesDAO dao = ArticlesDAO.getInstance();
		// Paging needs no request in flight, more articles to fetch, and at least one real row
		// besides the footer.
		if (!dao.isPendingRequest() && !dao.isEndReached() && totalItemCount > (mFooterView == null ? 0 : 1))
		{
			// Fires when fewer than three items remain below the visible range. For example, with
			// 21 items, 4 visible from index 15 gives 19 > 18, so more are requested.
			if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount) > (totalItemCount - 3))
			{
				dao.requestForMore(Session.getActiveSession(), this);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	@Override
	public void onCompleted(int chunkSize)
	{
	}

	@Override
	public void onError(HelloRequestError e)
	{
		// getView is null once the view is destroyed, and the list is left alone then. The
		// no-internet state replaces an empty list only, and the footer is dropped in either case.
		if (getView() != null) {
			if (mAdapter.getCount() == 0)
				forceShowNoInternet();
			getListView().removeFooterView(mFooterView);
			mFooterView = null;
		}
	}
}
