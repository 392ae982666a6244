/*
 * Shows the signed-in user's own articles in a list fed by a cursor loader over the user-article
 * content URI, and lets the refresh action ask ArticlesDAO for that list again. The adapter is
 * built in onCreate with no cursor. It is attached, and the loader restarted, only in
 * onUserLogged, and onLoadFinished then swaps each delivered cursor into it. A refresh goes out
 * only while the Unipass session is valid, and its callback shows the content and stops the
 * spinner. Tapping a row opens the gallery screen or the plain article screen, depending on the
 * row's type column.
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
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.manuelpeinado.refreshactionitem.ProgressIndicatorType;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.adapter.UserArticleListAdapter;
import pl.velvilin.hellozdrowie.dao.ArticlesDAO;
import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.util.Const;

public class ArticleMineFragment extends BaseListFragment 
								 implements LoaderManager.LoaderCallbacks<Cursor>, ContentDAO.Callback, 
								 			RefreshActionItem.RefreshActionListener {
	
	/**
	 * Key under which getInstance stores the category id; no method in this class reads it back.
	 */
	public static final String PARAM_CATEGORY_ID = "PARAM_CATEGORY_ID";
	private static final String TAG = ArticleMineFragment.class.getSimpleName();
	private CursorAdapter mAdapter;
	private RefreshActionItem mRefreshActionItem;
	
	/**
	 * The id travels in the argument bundle rather than a field, so it is kept when the system
	 * re-creates the fragment.
	 */
	public static ArticleMineFragment getInstance(int categoryId)
	{
		ArticleMineFragment fragment = new ArticleMineFragment();
		Bundle b = new Bundle();
		b.putInt(ArticleMineFragment.PARAM_CATEGORY_ID, categoryId);
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	protected boolean isChildFragment() 
	{
		return false;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Starts with a null cursor, so the list shows no rows until onLoadFinished swaps one in.
		mAdapter = new UserArticleListAdapter(getActivity(), null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.article_list_login_required, container, false);
		// mEmptyView comes from the base class; it is bound here so that onResume can hide it for
		// a signed-out user.
		mEmptyView = v.findViewById(R.id.empty);
		setHasOptionsMenu(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		return v;
	}
	
	@Override
	public void onUserLogged() 
	{
		// restartLoader drops any loader already held under this id and builds a fresh one through
		// onCreateLoader, so every login runs the query again.
		setListAdapter(mAdapter);
		getLoaderManager().restartLoader(Const.ARTICLE_LIST_LOADER_ID, null, this);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Destroying the loader makes the loader manager call onLoaderReset, which detaches the
		// cursor from the adapter.
		getLoaderManager().destroyLoader(Const.ARTICLE_LIST_LOADER_ID);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		getActivity().setTitle(R.string.title_articles_mine);
		if (!assertUserLogged()) {
			// Hide the empty view if user is not logged
			mEmptyView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.main, menu);
		MenuItem item = menu.findItem(R.id.refresh_button);
		// The menu resource must declare RefreshActionItem as this item's action view, or this
		// cast throws ClassCastException.
		mRefreshActionItem = (RefreshActionItem) item.getActionView();
		mRefreshActionItem.setMenuItem(item);
		mRefreshActionItem.setProgressIndicatorType(ProgressIndicatorType.INDETERMINATE);
		mRefreshActionItem.setRefreshActionListener(this);
	}
	
	@Override
	public void onRefreshButtonClick(RefreshActionItem sender) 
	{
		Unipass unipass = Unipass.getInstance(getActivity());
		boolean userLogged = unipass.isSessionValid();
		// When the session is not valid, the click does nothing: no spinner is shown and no
		// request is made.
		if (userLogged) {
			mRefreshActionItem.showProgress(true);
			ArticlesDAO dao = ArticlesDAO.getInstance();
			dao.requestForMine(Session.getActiveSession(), new ContentDAO.Callback() {

				@Override
				public void onError(HelloRequestError error) 
				{
					// The reply can arrive after the fragment has left its activity; a Toast needs
					// that activity as its context.
					if (getActivity() != null) {
						Toast.makeText(getActivity(), R.string.error_content_not_avialable, Toast.LENGTH_SHORT).show();
					}
					mRefreshActionItem.showProgress(false);
				}

				@Override
				public void onCompleted(int count) 
				{
					// The count is unused here, because the list's rows come only from the cursor
					// loader.
					forceShowContent();
					mRefreshActionItem.showProgress(false);
				}
				
			});
		}
	}
	
	/**
	 * These callbacks on the fragment itself are empty; the refresh uses the anonymous callback
	 * above instead.
	 */
	@Override
	public void onCompleted(int count) 
	{
	}
	
	@Override
	public void onError(HelloRequestError error) 
	{
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		// CursorAdapter reports the _id column as the row id. For example, a row with _id 42 and
		// the gallery type opens ArticleGalleryFragment with 42, and any other type opens
		// ArticleFragment.
		if (id >= 0) {
			Cursor cursor = (Cursor) l.getItemAtPosition(position);
			int typeId = cursor.getInt(UserArticleListAdapter.TYPE_ID_COLUMN);
			// type 5 is a gallery article
			if (typeId == ArticleContract.TYPE_ID_GALLERY) {
				getFragmentListener().onFragmentOpened(ArticleGalleryFragment.class, (int) id);
			} else {
				getFragmentListener().onFragmentOpened(ArticleFragment.class, (int) id);
			}
		}
	}
	
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		// There is no selection, and the rows are sorted by _id ascending, so ids 12, 3 and 7 are
		// listed as 3, 7, 12.
		return new CursorLoader(getActivity(), 
								ArticleContract.Article.User.CONTENT_URI, 
								UserArticleListAdapter.PROJECTION, 
								null, 
								null, 
								"_id ASC");
	}
	
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) 
	{
		// swapCursor leaves the old cursor open for the loader to manage. The base class is told
		// the data has loaded only while the user is signed in.
		mAdapter.swapCursor(data);
		if (assertUserLogged()) {
			setDataLoaded();
		}
	}
	
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}
}
