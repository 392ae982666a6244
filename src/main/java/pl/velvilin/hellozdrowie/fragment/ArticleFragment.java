/*
 * Shows one article's content pages in a swipeable pager, fed by a CursorLoader over the article's
 * content rows. The article id comes from the "PARAM" argument and also offsets the loader id.
 * When the local query returns no rows and the connection check passes, ArticlesDAO is asked to
 * fetch the content, and the onCompleted and onError callbacks toggle mNoInternetFlag and rebuild
 * the options menu. Once rows arrive, the cursor goes to the adapter and the share menu points at
 * the first page's URL.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.viewpagerindicator.CirclePageIndicator;

import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.adapter.CursorPagerAdapter;
import pl.velvilin.hellozdrowie.dao.ArticlesDAO;
import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.util.Const;

public class ArticleFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ContentDAO.Callback {
   private final static String TAG = "ArticleFragment";

   /**
    * Column order matters: createShareIntent reads the URL by index 1, which is "url".
    */
   private final static String[] PROJECTION = new String[] {
            "article_id", "url",
            "author", "title",
            "publicate_at", "type_id",
            "subtitle", "photo_url",
            "video_url", "content" };

   private CursorPagerAdapter<ArticlePageFragment> mAdapter;
   /**
    * Set by onError and cleared by onCompleted; while it is true, the share menu is not inflated.
    */
   private boolean mNoInternetFlag;
   private CirclePageIndicator mCircleIndicator;

   @Override
   protected boolean isChildFragment() {
      return false;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mAdapter = new CursorPagerAdapter<ArticlePageFragment>(getChildFragmentManager(), ArticlePageFragment.class,
               PROJECTION, null);

      Bundle args = getArguments();
      // The arguments must not be null and should hold an int under "PARAM"; a missing key reads
      // as 0.
      int id = args.getInt("PARAM");

      // loader id is offset so content loaders don't clash with other loaders
      getLoaderManager().restartLoader(Const.ARTICLE_PAGES_LOADER_ID + id, args, this);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View contentView = inflater.inflate(R.layout.article, container, false);
      ViewPager viewPager = (ViewPager) contentView.findViewById(R.id.viewpager);
      viewPager.setAdapter(mAdapter);

      mCircleIndicator = (CirclePageIndicator) contentView.findViewById(R.id.indicator);

      setHasOptionsMenu(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      return contentView;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      int id = getArguments().getInt("PARAM");

      // Uses the same offset id as onCreate, so for article 7 it frees loader
      // ARTICLE_PAGES_LOADER_ID + 7.
      getLoaderManager().destroyLoader(Const.ARTICLE_PAGES_LOADER_ID + id);
   }

   @Override
   public void onResume() {
      super.onResume();
      getActivity().setTitle(R.string.title_articles);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      if (!mNoInternetFlag) {
         inflater.inflate(R.menu.share, menu);
         MenuItem item = menu.findItem(R.id.share_button);
         ShareActionProvider sap = (ShareActionProvider) item.getActionProvider();
         Intent shareIntent = createShareIntent(mAdapter.getCursor());
         sap.setShareIntent(shareIntent);
      }
   }

   private Intent createShareIntent(Cursor cursor) {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.action_share_title));
      // With no rows yet, the share text falls back to the portal's home address, so the share
      // action still has a link.
      if ((cursor == null) || (cursor.getCount() == 0)) {
         shareIntent.putExtra(Intent.EXTRA_TEXT, "http://www.portal.example/");
         shareIntent.putExtra("link", "http://www.portal.example/");
      } else {
         // The first row's URL is shared, whichever page is showing.
         cursor.moveToFirst();
         String url = cursor.getString(1);
         shareIntent.putExtra(Intent.EXTRA_TEXT, url);
         shareIntent.putExtra("link", url);
      }
      return shareIntent;
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      int articleId = args.getInt("PARAM");

      // For article 12 this builds CONTENT_URI/12/content, and the rows come back sorted by their
      // number column.
      Uri uri = ArticleContract.Article.CONTENT_URI.buildUpon().appendEncodedPath(String.valueOf(articleId))
               .appendPath("content").build();

      return new CursorLoader(getActivity(), uri, PROJECTION, null, null, "number ASC");
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // An empty result starts a fetch instead of filling the pager, and the adapter keeps its
      // previous cursor; if assertInternetAvailable returns false, nothing is requested.
      if (cursor.getCount() == 0) {
         if (assertInternetAvailable()) {
            int articleId = getArguments().getInt("PARAM");

            ArticlesDAO dao = ArticlesDAO.getInstance();

            dao.requestForContent(Session.getActiveSession(), articleId, this);
         }
      } else {
         mAdapter.swapCursor(cursor);
         // Rebuilds the menu so that onCreateOptionsMenu reads the first URL from the new cursor.
         getSherlockActivity().invalidateOptionsMenu();
         setDataLoaded();
         // A single page needs no position dots, so the indicator is hidden.
         mCircleIndicator.setVisibility(cursor.getCount() == 1 ? View.GONE : View.VISIBLE);
         mCircleIndicator.notifyDataSetChanged();
      }
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
      mAdapter.swapCursor(null);
   }

   @Override
   public void onCompleted(int changes) {
      // The request may finish after the fragment is detached, and without an activity the menu
      // cannot be rebuilt.
      if (getActivity() != null) {
         mNoInternetFlag = false;
         getSherlockActivity().invalidateOptionsMenu();
      }
   }

   @Override
   public void onError(HelloRequestError hre) {
      if (getActivity() != null) {
         forceShowNoInternet();
         mNoInternetFlag = true;
         getSherlockActivity().invalidateOptionsMenu();
      }
   }
}
