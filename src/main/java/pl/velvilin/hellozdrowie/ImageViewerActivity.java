/*
 * Shows the photo pages of one article in a swipeable ViewPager. The article id comes from the
 * intent, and the activity finishes at once without one. A CursorLoader queries that article's
 * "pages" URI, and onLoadFinished hands the cursor to a CursorPagerAdapter that produces an
 * ImageFragment per row. The starting position is the saved pager index after a restore, otherwise
 * the 1-based page number from the intent.
 */
package pl.velvilin.hellozdrowie;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import pl.velvilin.hellozdrowie.adapter.CursorPagerAdapter;
import pl.velvilin.hellozdrowie.image.ImageManagerFactory;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.util.Const;

public class ImageViewerActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String EXTRA_ARTICLE_ID = "EXTRA_ARTICLE_ID";
	public static final String EXTRA_PAGE_NUMBER = "EXTRA_PAGE_NUMBER";

	/**
	 * The adapter is given this same column list, and ImageFragment reads a "photo_url" argument,
	 * so the column name and that key must stay in step.
	 */
	private static final String[] PROJECTION = { "_id", "photo_url" };

	private final String CURRENT_PAGE = "CURRENT_PAGE";

	/**
	 * Index to select once data arrives; -1 means nothing saved yet, so onLoadFinished falls back
	 * to the intent's page number.
	 */
	private int mLastIndex;
	private View mProgress;
	private ViewPager mPager;
	private CursorPagerAdapter<ImageFragment> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);

		int articleId = getIntent().getIntExtra(EXTRA_ARTICLE_ID, 0);
		// 0 is the getIntExtra default, so it stands for a missing article id.
		if (articleId == 0) {
			finish();
			return;
		}

		mProgress = findViewById(R.id.progress);
		mPager = (ViewPager) findViewById(R.id.viewpager);
		mPager.setAdapter( mAdapter = new CursorPagerAdapter<ImageFragment>(getSupportFragmentManager(), ImageFragment.class, PROJECTION, null) );

		if (savedInstanceState != null) {
			// Restore value of members from saved state
			mLastIndex = savedInstanceState.getInt(CURRENT_PAGE);
		} else {
			mLastIndex = -1;
		}

		// restartLoader drops any existing loader with this id and runs a fresh query instead of
		// reusing old results.
		getSupportLoaderManager().restartLoader(Const.ARTICLE_IMAGES_LOADER_ID, null, this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the user's current pager position
		outState.putInt(CURRENT_PAGE, mPager.getCurrentItem());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		int articleId = getIntent().getIntExtra(EXTRA_ARTICLE_ID, 0);
		Uri uri = ArticleContract.Article.CONTENT_URI.buildUpon()
				.appendEncodedPath(String.valueOf(articleId)).appendEncodedPath("pages").build();

		// Only rows with number above 0, ordered by number, so pager positions follow page order.
		return new CursorLoader(this, uri, PROJECTION, "number > 0", null, "number ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// on a reload, the page the user has moved to is kept
		if (mAdapter.getCursor() != null) {
			mLastIndex = mPager.getCurrentItem();
		}
		mAdapter.swapCursor(data);
		mProgress.setVisibility(View.GONE);

		int pageNumber = getIntent().getIntExtra(EXTRA_PAGE_NUMBER, 0);
		// First load only: EXTRA_PAGE_NUMBER 3 gives pager index 2.
		if (mLastIndex == -1) {
			mLastIndex = pageNumber - 1;
		}

		mPager.setCurrentItem(mLastIndex, false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the cursor so the adapter no longer reads from it once the loader drops it.
		mAdapter.swapCursor(null);
	}

	/**
	 * Static nested class with the default constructor, so the fragment manager can recreate it by
	 * reflection.
	 */
	public static class ImageFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ImageView image = (ImageView) inflater.inflate(R.layout.activity_image_viewer_item, container, false);
			String url = getArguments().getString("photo_url");

			// Requests the URL without the "_mid" part, e.g. "a_mid.jpg" becomes "a.jpg".
			ImageManagerFactory.loadPhoto(getActivity(), image, false, url.replace("_mid.", "."));
			return image;
		}

	}

}
