/*
 * Shows one gallery article as a list. The list header holds the article's photo, title, byline,
 * subtitle and HTML body, the rows are the gallery's photos, and two footers hold a question-count
 * link and the related articles. onCreate starts three cursor loaders, each with a base id plus
 * the article id, and onCreateLoader, onLoadFinished and onLoaderReset tell them apart by
 * comparing the id with those bases. onDestroy must use the same ids to destroy them. The header
 * stays hidden until the content loader returns a row, which is also kept in mCursor so the share
 * menu can read the article URL. The favorite toggle starts from a local favorites query and then
 * sends like or dislike requests, which are undone on error.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Calendar;

import pl.velvilin.hellozdrowie.ImageViewerActivity;
import pl.velvilin.hellozdrowie.MainActivity;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.adapter.ArticleGalleryAdapter;
import pl.velvilin.hellozdrowie.dao.ArticlesDAO;
import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.QuoraDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.image.HttpImageManager;
import pl.velvilin.hellozdrowie.image.ImageManagerFactory;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.util.Const;
import pl.velvilin.hellozdrowie.util.Utils;

public class ArticleGalleryFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String TAG = ArticleGalleryFragment.class.getSimpleName();
	private ToggleButton mFavoriteButton;
	
	private View mHeaderView;
	private ImageView mPhotoView;
	private TextView mTitleView;
	private TextView mInfoView;
	private TextView mSubtitleView;
	private WebView mContentView;
	
	/**
	 * Backs the photo rows; it is created in onCreate, filled by the pages loader and emptied by
	 * onLoaderReset.
	 */
	private CursorAdapter mAdapter;
	/**
	 * Footer container of related-article rows; it is emptied and refilled on every related load.
	 */
	private ViewGroup mRelatedArticles;
	private TextView mQuestions;
	/**
	 * Content cursor from the last non-empty content load; createShareIntent reads the article URL
	 * from its column 7.
	 */
	private Cursor mCursor;
	
	private static final String[] FAVORITE_PROJECTION = new String[] {
		"_id"
	};
	private static final String[] REFERENCE_PROJECTION = new String[] {
		"target_article_id",
		"target_article_type_id",
		"target_article_title",
		"target_article_photo_url"
	};
	/**
	 * Column order matters: showArticleData and createShareIntent read these by index, from 1 for
	 * author to 7 for url.
	 */
	public static final String[] PROJECTION = new String[] {
		"article_id",
		"author",
		"title",
		"publicate_at",
		"subtitle",
		"photo_url",
		"content",
		"url"
	};

	@Override
	protected boolean isChildFragment()
	{
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAdapter = new ArticleGalleryAdapter(getActivity(), null);
		Bundle args = getArguments();
		// The article id comes under the key PARAM; every loader id and query in this class is
		// derived from it.
		int articleId = args.getInt("PARAM");

		LoaderManager lm = getLoaderManager();
		// restartLoader replaces any existing loader under the same id, so each creation of the
		// fragment queries afresh.
		lm.restartLoader(Const.ARTICLE_DETAILS_LOADER_ID+articleId, args, this); //load article
		lm.restartLoader(Const.ARTICLE_PAGES_LOADER_ID+articleId, getArguments(), this); //load images
		lm.restartLoader(Const.ARTICLE_REFERENCE_LOADER_ID+articleId, getArguments(), this); //load related articles
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.article_gallery, container, false);
		ListView listView = (ListView)v.findViewById(android.R.id.list);
		
		final int articleId = getArguments().getInt("PARAM");

		// Inflated against the list for its layout params but not attached; addHeaderView below
		// attaches it.
		mHeaderView = inflater.inflate(R.layout.article_gallery_header, listView, false);
		mPhotoView = (ImageView)mHeaderView.findViewById(R.id.photo);
		mTitleView = (TextView)mHeaderView.findViewById(R.id.title);
		mInfoView = (TextView)mHeaderView.findViewById(R.id.info);
		mSubtitleView = (TextView)mHeaderView.findViewById(R.id.subtitle);
		mContentView = (WebView)mHeaderView.findViewById(R.id.webview);

		mFavoriteButton = (ToggleButton)mHeaderView.findViewById(R.id.fav_btn);
		mFavoriteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				onLikeChanged(articleId, mFavoriteButton.isChecked());
			}
		});
		
		ContentResolver cr = getActivity().getContentResolver();
		// Synchronous query on the calling thread: any favorites row with this article's _id makes
		// the toggle start checked.
		String selection = "_id=" + articleId;
		Cursor favCursor = cr.query(ArticleContract.ArticleFavorite.CONTENT_URI,
				FAVORITE_PROJECTION, selection, null, null);
		mFavoriteButton.setChecked(favCursor.getCount() > 0);
		favCursor.close();

		// Made visible only in onLoadFinished once a content row exists, so an empty header is not
		// shown first.
		mHeaderView.setVisibility(View.GONE);
		listView.addHeaderView(mHeaderView);
		
		View footer = inflater.inflate(R.layout.knowledge_link, listView, false);
		mQuestions = (TextView)footer.findViewById(R.id.questions);
		footer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				getFragmentListener().onFragmentOpened(KnowledgeListFragment.class, articleId);
			}
		});
		
		QuoraDAO dao = QuoraDAO.getInstance();
		// Errors are ignored, leaving the question text as laid out; on success the count replaces
		// it.
		dao.requestForQuestions(Session.getActiveSession(), articleId, new ContentDAO.Callback() {
			
			@Override
			public void onError(HelloRequestError e)
			{
			}
			
			@Override
			public void onCompleted(int count)
			{
				mQuestions.setText(String.valueOf(count));
			}
		});
		
		listView.addFooterView(footer);

		// One footer per list view; the related loader fills it again when the view is recreated.
		if (mRelatedArticles == null) {
			mRelatedArticles = (ViewGroup)inflater.inflate(R.layout.related_article_list, listView, false);
		}
		// Added after the questions footer, so the related articles appear below the question
		// link.
		listView.addFooterView(mRelatedArticles);

		setListAdapter(mAdapter);

		// The menu is built in onCreateOptionsMenu and rebuilt when the content load calls
		// invalidateOptionsMenu.
		setHasOptionsMenu(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		return v;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// the footer stays a child of the old list, so the next view inflates its own
		mRelatedArticles = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		int articleId = getArguments().getInt("PARAM");

		LoaderManager lm = getLoaderManager();
		// Must match the ids from onCreate; a different base or argument would leave these loaders
		// alive.
		lm.destroyLoader(Const.ARTICLE_DETAILS_LOADER_ID+articleId);
		lm.destroyLoader(Const.ARTICLE_PAGES_LOADER_ID+articleId);
		lm.destroyLoader(Const.ARTICLE_REFERENCE_LOADER_ID+articleId);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		getActivity().setTitle(R.string.title_galleries);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.share, menu);
		
		MenuItem shareItem = menu.findItem(R.id.share_button);
		ShareActionProvider mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
		// mCursor is null until content arrives, so the first menu shares the portal's home link;
		// the invalidateOptionsMenu call in onLoadFinished rebuilds it with the article URL.
		Intent shareIntent = createShareIntent(mCursor);
		mShareActionProvider.setShareIntent(shareIntent);
	}
	
	private Intent createShareIntent(Cursor cursor)
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.action_share_title));

		// The standard text extra and the custom link extra always carry the same URL.
		if (cursor == null || cursor.getCount() == 0) {
			sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.sample-portal.example/");
			sendIntent.putExtra("link", "http://www.sample-portal.example/");
		} else {
			// The cursor is repositioned because other readers may have moved it; index 7 is url
			// in PROJECTION.
			cursor.moveToFirst();
			String articleUrl = cursor.getString(7);
			sendIntent.putExtra(Intent.EXTRA_TEXT, articleUrl);
			sendIntent.putExtra("link", articleUrl);
		}
		
		return sendIntent;
	}

	/**
	 * A photo row opens the image viewer on that photo of the gallery.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Header and footer views were added without data, so getItemAtPosition returns null for
		// them and only photo rows open the viewer.
		Cursor c = (Cursor) l.getItemAtPosition(position);
		if (c != null) {
			Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
			intent.putExtra(ImageViewerActivity.EXTRA_ARTICLE_ID, c.getInt(ArticleGalleryAdapter.ARTICLE_ID_COLUMN));
			intent.putExtra(ImageViewerActivity.EXTRA_PAGE_NUMBER, c.getInt(ArticleGalleryAdapter.NUMBER_COLUMN));
			startActivity(intent);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		CursorLoader loader = null;
		int articleId = args.getInt("PARAM");
		
		// Each id is a base constant plus the article id. The related loader is matched exactly
		// and checked first. The other two are told apart by range, with the details base tested
		// before the pages base.
		if (id == Const.ARTICLE_REFERENCE_LOADER_ID+articleId) { //related
			final Uri uri = ArticleContract.Article.CONTENT_URI.buildUpon()
					.appendEncodedPath(String.valueOf(articleId)).appendEncodedPath("related").build();
			loader = new CursorLoader(getActivity(), 
					uri, REFERENCE_PROJECTION, null, null, null);
		}
		
		else if (id >= Const.ARTICLE_DETAILS_LOADER_ID) { //content
			final Uri uri = ArticleContract.Article.CONTENT_URI.buildUpon()
					.appendEncodedPath(String.valueOf(articleId)).appendPath("content").build();
			loader = new CursorLoader(getActivity(), 
					uri, PROJECTION, null, null, "number ASC LIMIT 1");
		}
		
		else if (id >= Const.ARTICLE_PAGES_LOADER_ID) //images
		{
			final Uri uri = ArticleContract.ArticlePage.CONTENT_URI;
			// Pages numbered above zero are the gallery photos, listed in number order.
			final String selection = "article_id=? AND number > 0";
			final String[] selectionArgs = new String[] {
					String.valueOf(articleId)
			};
			loader = new CursorLoader(getActivity(), 
					uri, ArticleGalleryAdapter.PROJECTION, selection, selectionArgs, "number ASC");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c)
	{
		final int id = loader.getId();
		Bundle args = getArguments();
		int articleId = args.getInt("PARAM");

		// Related rows are rebuilt from scratch: the old views are removed before the new cursor
		// is walked.
		if (id > Const.ARTICLE_REFERENCE_LOADER_ID) { //related
			mRelatedArticles.removeAllViews();
			int count = c.getCount();
			if (count != 0) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				final HttpImageManager himg = ImageManagerFactory.createManager(getActivity());
				
				// a cursor delivered again to a new view has been read to its end already
				c.moveToPosition(-1);
				while (c.moveToNext())
				{
					final int targetArticleId = c.getInt(0);
					final int typeId = c.getInt(1);
					String title = c.getString(2);
					String url = c.getString(3);

					// Inflated with no parent, so the item's root layout params are dropped and
					// addView applies the container's defaults.
					View ch = inflater.inflate(R.layout.related_article_list_item, null);
					TextView titleView = (TextView)ch.findViewById(R.id.related_article_title);
					titleView.setText(title);
					
					// Rows without a photo URL keep the thumbnail from the item layout.
					if (url != null) {
						ImageView thumbView = (ImageView)ch.findViewById(R.id.related_article_thumb);
						himg.loadImage(new HttpImageManager.LoadRequest(Uri.parse(url), thumbView));
					}
					ch.setOnClickListener(new OpenRelatedArticleListener(targetArticleId, typeId));
					
					mRelatedArticles.addView(ch);
				}
			}
		}
		
		else if (id >= Const.ARTICLE_DETAILS_LOADER_ID) { //content
			int count = c.getCount();
			if (count == 0) {
				// An empty content cursor means the body is not stored yet. A fetch is requested
				// without a callback, only if the network check passes, and the header stays
				// hidden meanwhile.
				if (assertInternetAvailable()) 
				{
					ArticlesDAO dao = ArticlesDAO.getInstance();
					dao.requestForContent(Session.getActiveSession(), articleId);
				}
			}
			else {
				showArticleData(c);
				mCursor = c;
				// Rebuilds the menu so that onCreateOptionsMenu builds a share intent with this
				// article's URL.
				getSherlockActivity().invalidateOptionsMenu();
				
				mHeaderView.setVisibility(View.VISIBLE);
				mHeaderView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
		}
		
		else //images
		{
			mAdapter.swapCursor(c);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		int id = loader.getId();
		// Related rows are cleared only while a footer exists, because onDestroyView nulls it; the
		// photo adapter is emptied for ids below the details base.
		if (id >= Const.ARTICLE_REFERENCE_LOADER_ID && mRelatedArticles != null)
			mRelatedArticles.removeAllViews();
		if (id < Const.ARTICLE_DETAILS_LOADER_ID)
			mAdapter.swapCursor(null);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void showArticleData(Cursor c)
	{
		// Columns are read by their index in PROJECTION.
		c.moveToFirst();
		final String img = c.getString(5);
		final String title = c.getString(2);
		final String author = c.getString(1);
		long publicateAt = c.getLong(3);
		
		Calendar cal = Calendar.getInstance();
		// publicate_at is in seconds; for example, 1500 becomes 1,500,000 ms for the Calendar.
		cal.setTimeInMillis(publicateAt * 1000);
		
		final String subtitle = c.getString(4);
		final String content = c.getString(6);
		
		final float scale = getResources().getDisplayMetrics().density;
		// 26 dp converted to pixels, for example 52 px at density 2.0, used only as the title's
		// first-line indent; the following lines get 0.
		int margin = (int)(26 * scale);
		LeadingMarginSpan st = new LeadingMarginSpan.Standard(margin, 0);
		SpannableString ss = new SpannableString(" " + title);
		ss.setSpan(st, 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		mTitleView.setText(ss);
		
		// Formats author, weekday name, day of month, month name and year in the default locale,
		// all from the same Calendar.
		String info = String.format("%s, %tA, %te %tB %tY", author, cal, cal, cal, cal);
		mInfoView.setText(info);

		mSubtitleView.setText(subtitle);
		// A null, empty or whitespace-only subtitle hides the view so it takes no space.
		if (subtitle == null || subtitle.trim().length() == 0)
			mSubtitleView.setVisibility(View.GONE);

		ImageManagerFactory.loadPhoto(getActivity(), mPhotoView, img);

		// Blank content hides the WebView; otherwise the body is wrapped into a full HTML page.
		if (content == null || content.trim().length() == 0) {
			mContentView.setVisibility(View.GONE);
		}
		else {
			String html = Utils.createHTML(getResources(), content);

			WebSettings webSettings = mContentView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDefaultTextEncodingName("UTF-8");

			mContentView.setWebViewClient(new ManagedWebClient((MainActivity)getActivity(), getLoaderManager()));
			
			// The asset base URL lets relative references in the generated HTML resolve against
			// the app's assets.
			mContentView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
		}
	}
	
	/**
	 * Shared by like and dislike; only failures act, and a success leaves the toggle as the user
	 * set it.
	 */
	private ContentDAO.Callback mLikeCallback = new ContentDAO.Callback()
	{
		@Override
		public void onError(HelloRequestError e)
		{
			// The request may finish after the fragment is detached. The toggle is turned back and
			// a toast is shown only while attached.
			if (getActivity() != null) {
				// The click had already flipped the toggle, so flipping it again restores the
				// state from before the click.
				mFavoriteButton.setChecked(!mFavoriteButton.isChecked());
				if (e.getErrorCode() == HelloRequestError.AUTHORIZATION_REQUIRED_CODE) {
					Toast.makeText(getActivity(), R.string.error_authorization_required, Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(getActivity(), R.string.error_action_failed_no_internet, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		@Override
		public void onCompleted(int chunkSize)
		{
		}
	};

	private void onLikeChanged(int articleId, boolean checked)
	{
		// The toggle's state after the click chooses between like and dislike.
		ArticlesDAO dao = ArticlesDAO.getInstance();
		if (checked) {
			dao.like(Session.getActiveSession(), articleId, mLikeCallback);
		}
		else {
			dao.dislike(Session.getActiveSession(), articleId, mLikeCallback);
		}
	}
	
	/**
	 * Click target of one related row; its type id decides whether the gallery or the plain
	 * article fragment opens the target.
	 */
	private class OpenRelatedArticleListener implements View.OnClickListener
	{
		private final int mTargetArticleId;
		private final int mTypeId;
		
		public OpenRelatedArticleListener(int targetArticleId, int typeId)
		{
			mTargetArticleId = targetArticleId;
			mTypeId = typeId;
		}

		@Override
		public void onClick(View v)
		{
			if (mTypeId == ArticleContract.TYPE_ID_GALLERY) { //gallery article
				getFragmentListener().onFragmentOpened(ArticleGalleryFragment.class, mTargetArticleId);
			} else {
				getFragmentListener().onFragmentOpened(ArticleFragment.class, mTargetArticleId);
			}
		}
	}
}
