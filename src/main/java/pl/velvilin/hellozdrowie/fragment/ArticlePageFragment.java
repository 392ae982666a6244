/*
 * Builds one article page from its string arguments and fills in the title, the author and date
 * line, the photo, a video launcher and a web view for the HTML body. The favourite toggle takes
 * its first state from a synchronous query and is then kept in step by a favourites loader tied to
 * the page position. Taps on it call like or dislike in ArticlesDAO with a shared callback that
 * flips the toggle back on error. When LAST_ITEM is set, the page also fetches the question count
 * and loads related articles through a second loader. onLoadFinished and onLoaderReset tell the
 * two loaders apart by the id range, and onDestroyView rebuilds both ids from the arguments so it
 * can destroy them.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Calendar;

import pl.velvilin.hellozdrowie.MainActivity;
import pl.velvilin.hellozdrowie.R;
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

public class ArticlePageFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String TAG = ArticlePageFragment.class.getSimpleName();
	/**
	 * The favourite check needs only a row count, so one column is enough.
	 */
	private static final String[] FAVORITE_PROJECTION = { "_id" };
	/**
	 * onLoadFinished reads these columns by index 0 to 3, so reordering this array changes what
	 * lands in the id, type, title and photo variables.
	 */
	private static final String[] REFERENCE_PROJECTION = { "target_article_id", 
														   "target_article_type_id", 
														   "target_article_title", 
														   "target_article_photo_url"};

	/**
	 * Set only on the last page; the question-count callback writes into it.
	 */
	private TextView mQuestions;
	/**
	 * Stays null unless this is the last page, and the loader callbacks test for that before
	 * touching it.
	 */
	private ViewGroup mRelatedArticles;
	private ToggleButton mFavoriteButton;
	
	@Override
	protected boolean isChildFragment() 
	{
		return true;
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.article_page, parent, false);
		
		// parse arguments
		Bundle b = getArguments();
		// The id and the publication time arrive as strings. A missing or non-numeric value makes
		// parseInt or parseLong throw NumberFormatException.
		final int articleId = Integer.parseInt(b.getString("article_id"));
		String author = b.getString("author");
		long publicateAt = Long.parseLong(b.getString("publicate_at"));
		String title = b.getString("title");
		String subtitle = b.getString("subtitle");
		String photoArticle = b.getString("photo_url");
		final String videoUrl = b.getString("video_url");
		String contentArticle = b.getString("content");
		
		// title
		float scale = getResources().getDisplayMetrics().density;
		// Converts 26 dp to pixels; at density 2.0 this gives 52 px.
		// LeadingMarginSpan.Standard(border, 0) indents only the first line of the title, and
		// later lines start at the margin.
		int border = (int) (26 * scale);
		LeadingMarginSpan articleTitlePadding = new LeadingMarginSpan.Standard(border, 0);
		SpannableString articleTitle = new SpannableString(" " + title);
		articleTitle.setSpan(articleTitlePadding, 0, articleTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		TextView titleView = (TextView) v.findViewById(R.id.title);
		titleView.setText(articleTitle);
		
		// like button (toggle button fav_btn)
		ToggleButton favoriteView = (ToggleButton) v.findViewById(R.id.fav_btn);
		mFavoriteButton = favoriteView;
		mFavoriteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// By the time the click listener runs, the toggle has already flipped, so
				// isChecked gives the state the user asked for.
				onLikeChanged(articleId, mFavoriteButton.isChecked());
			}
		});
		ContentResolver contentResolver = getActivity().getContentResolver();
		// The int id is joined into the selection text, so id 42 gives "_id=42".
		String articleSelection = "_id=" + articleId;
		Cursor cursor = contentResolver.query(ArticleContract.ArticleFavorite.CONTENT_URI, 
				  							  FAVORITE_PROJECTION, 
				  							  articleSelection, 
				  							  null, 
				  							  null);
		// Any matching row means the article is a favourite. Only the count is needed, so the
		// cursor is closed right away.
		boolean articleProcessed = cursor.getCount() > 0;
		favoriteView.setChecked(articleProcessed);
		cursor.close();
		
		// date & author
		Calendar c = Calendar.getInstance();
		// publicate_at holds seconds, and Calendar wants milliseconds, so 1500 becomes 1500000.
		c.setTimeInMillis(publicateAt * 1000);
		TextView infoView = (TextView) v.findViewById(R.id.info);
		// All four date conversions read the same Calendar: weekday name, day of month without
		// padding, month name and four-digit year, in the default locale.
		String info = String.format("%s, %tA, %te %tB %tY", author, c, c, c, c);
		infoView.setText(info);
		
		// subtitle
		TextView subtitleView = (TextView) v.findViewById(R.id.subtitle);
		subtitleView.setText(subtitle);
		// A blank or whitespace-only subtitle hides the view, so it leaves no empty gap.
		if (subtitle == null || subtitle.trim().length() == 0){
			subtitleView.setVisibility(View.GONE);
		}
		
		// photo
		ImageView photoView = (ImageView) v.findViewById(R.id.photo);
		if (photoArticle != null) {
			ImageManagerFactory.loadPhoto(getActivity(), photoView, photoArticle);
		}
		else {
			// With no photo URL, a default drawable fills the space instead.
			photoView.setBackgroundResource(R.drawable.default_mid);
		}
		
		// Video article
		if (videoUrl != null) {
			FrameLayout photoLayout = (FrameLayout) v.findViewById(R.id.photo_wrapper);
			// The play icon is laid over the photo, and a tap hands the video URL to whatever app
			// handles ACTION_VIEW.
			photoLayout.setForeground(getResources().getDrawable(R.drawable.play));
			photoLayout.setBackgroundResource(R.drawable.list_item_background);
			photoLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
					startActivity(i);
				}
			});
		}
		
		// webview for html content
		String content = Utils.createHTML(getResources(), contentArticle);
		WebView webView = (WebView) v.findViewById(R.id.webview); 
		// This setter is what the SetJavaScriptEnabled suppression on the method refers to.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setWebViewClient(new ManagedWebClient((MainActivity) getActivity(), getLoaderManager()));
        webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
		
		// related articles and knowledge module
        int position = b.getInt("POSITION");
        boolean isLastItem = b.getBoolean("LAST_ITEM");
        
		View knowledgeLayout = v.findViewById(R.id.knowledge);
		if (isLastItem) {
			// knowledge
			mQuestions = (TextView) knowledgeLayout.findViewById(R.id.questions);
			knowledgeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					getFragmentListener().onFragmentOpened(KnowledgeListFragment.class, articleId);
				}
			});
			QuoraDAO quoraDao = QuoraDAO.getInstance();
			Session quoraSession = Session.getActiveSession();
			// A count of 7 shows the text "7".
			quoraDao.requestForQuestions(quoraSession, articleId, new ContentDAO.Callback() {
				
				@Override
				public void onError(HelloRequestError error) 
				{
					// zignoruj ewentualne bledy
				}
				
				@Override
				public void onCompleted(int count) 
				{
					mQuestions.setText(String.valueOf(count));
				}
			});
		} else {
			knowledgeLayout.setVisibility(View.GONE);
		}
		
		// loading favorites for article
		Bundle loaderArgs = new Bundle();
		// Both loaders share this bundle, and onCreateLoader reads article_id back from it to
		// build its URI.
		loaderArgs.putInt("article_id", articleId);
		LoaderManager loaderManager = getLoaderManager();
		// One favourites loader per page, in this page's own loader manager. For example, position 3
		// gets id 300000003. onDestroyView rebuilds the same ids from the same arguments.
		loaderManager.restartLoader(Const.ARTICLE_FAVORITE_LOADER_ID + position, 
				  				    loaderArgs, 
				  				    this);
		
		if (isLastItem) {
			// show related articles
			ViewStub stub = (ViewStub) v.findViewById(R.id.stub);
			// Inflating the stub happens only here, so a non-null mRelatedArticles marks the last
			// page.
			mRelatedArticles = (ViewGroup) stub.inflate();
			// Related articles use 400000000 + articleId, for example 400000042. onLoadFinished
			// tells the two loaders apart by id >= 400000000. That holds only while position stays
			// below 100000000.
			loaderManager.restartLoader(Const.ARTICLE_REFERENCE_LOADER_ID + articleId, 
										loaderArgs, 
									    this);
		}
		
		return v;
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		Bundle b = getArguments();
		int position = b.getInt("POSITION");
		int articleId = Integer.valueOf(b.getString("article_id")).intValue();
		// Destroying an id that was never started has no effect, so the related-articles id is
		// destroyed even for pages that did not start it.
		getLoaderManager().destroyLoader(Const.ARTICLE_REFERENCE_LOADER_ID + articleId);
		getLoaderManager().destroyLoader(Const.ARTICLE_FAVORITE_LOADER_ID + position);
	}
	
	public Loader<Cursor> onCreateLoader(int id, Bundle params) 
	{
		Loader<Cursor> loader = null;
		int articleId = params.getInt("article_id");
		// Only the related-articles id for this exact article takes this branch, and every other
		// id builds the favourites loader. For article 42 the URI ends in /42/related.
		if (id == Const.ARTICLE_REFERENCE_LOADER_ID + articleId) {
			Uri articleUri = ArticleContract.Article.CONTENT_URI.buildUpon()
												.appendEncodedPath(String.valueOf(articleId))
												.appendEncodedPath("related")
												.build();
			loader = new CursorLoader(getActivity(),
									  articleUri,
									  REFERENCE_PROJECTION,
									  null,
									  null,
									  null);
		}
		else {
			// For article 42 the URI is the favourites URI with /42 appended.
			Uri articleFavoriteUri = ContentUris.withAppendedId(ArticleContract.ArticleFavorite.CONTENT_URI, articleId);
			loader = new CursorLoader(getActivity(),
									  articleFavoriteUri,
									  FAVORITE_PROJECTION,
									  null,
									  null,
									  null);
		}
		return loader;
	}
	
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) 
	{
		if (loader.getId() >= Const.ARTICLE_REFERENCE_LOADER_ID) {
			if (mRelatedArticles != null) {
				// Clearing first means a new cursor replaces the rows already shown instead of
				// adding to them.
				mRelatedArticles.removeAllViews();
				int length = data.getCount();
				if (length != 0) {
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					HttpImageManager imageManager = ImageManagerFactory.createManager(getActivity());
					while (data.moveToNext()) {
						int targetArticleId = data.getInt(0);
						int type_id = data.getInt(1);
						String title = data.getString(2);
						String photoUrl = data.getString(3);
						View relatedArticle = inflater.inflate(R.layout.related_article_list_item, null);
						TextView titleView = (TextView) relatedArticle.findViewById(R.id.related_article_title);
						titleView.setText(title);
						// A row with no photo URL keeps the thumbnail from the layout.
						if (photoUrl != null) {
							ImageView photoView = (ImageView) relatedArticle.findViewById(R.id.related_article_thumb);
							HttpImageManager.LoadRequest request = new HttpImageManager.LoadRequest(Uri.parse(photoUrl), photoView);
							imageManager.loadImage(request);
						}
						// set article open listener and add article
						relatedArticle.setOnClickListener(new OpenRelatedArticleListener(targetArticleId, type_id));
						mRelatedArticles.addView(relatedArticle);
					}
				}
			}
		} else {
			if (mFavoriteButton != null) {
				// Runs each time the favourites loader delivers a cursor, so the toggle follows
				// whatever the provider holds.
				boolean articleProcessed = data.getCount() > 0;
				mFavoriteButton.setChecked(articleProcessed);
			}
		}
	}
	
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// A reset of the favourites loader leaves the toggle as it is; only the related rows are
		// cleared.
		if (loader.getId() >= Const.ARTICLE_REFERENCE_LOADER_ID) {
			if (mRelatedArticles != null) {
				mRelatedArticles.removeAllViews();
			}
		}
	}
	
	/**
	 * Like and dislike share this one callback, so its error handling covers both directions.
	 */
	private ContentDAO.Callback mLikeCallback = new ContentDAO.Callback() {
		
		@Override
		public void onError(HelloRequestError error) 
		{
			if (getActivity() != null) {
				// A failure turns the toggle back to where it was before the tap, whether a like or a
				// dislike failed.
				mFavoriteButton.setChecked(!mFavoriteButton.isChecked());
				// An authorization failure gets its own message; every other error code is
				// reported as a failed action with no connection.
				if (error.getErrorCode() == HelloRequestError.AUTHORIZATION_REQUIRED_CODE) {
					Toast.makeText(getActivity(), R.string.error_authorization_required, Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(getActivity(), R.string.error_action_failed_no_internet, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		@Override
		public void onCompleted(int count) 
		{
			// LOGIC on loader finished will set whether favorite or not
		}
	};
	
	/**
	 * Like/dislike article by authorized user
	 * @param articleId
	 * @param liked
	 */
	private void onLikeChanged(int articleId, boolean liked)
	{
		// The new toggle state picks the call: checked sends a like and unchecked sends a dislike,
		// both with the active session.
		ArticlesDAO articleDao = ArticlesDAO.getInstance();
		if (liked) {
			articleDao.like(Session.getActiveSession(), articleId, mLikeCallback);
		} else {
			articleDao.dislike(Session.getActiveSession(), articleId, mLikeCallback);
		}
	}
	
	/**
	 * The gallery type opens ArticleGalleryFragment and every other type opens ArticleFragment,
	 * the same split the user's article list makes.
	 */
	private class OpenRelatedArticleListener implements View.OnClickListener
	{
		private int mTargetArticleId;
		private int mTypeId;
		
		public OpenRelatedArticleListener(int targetArticleId, int typeId)
		{
			mTargetArticleId = targetArticleId;
			mTypeId = typeId;
		}
		
		public void onClick(View v)
		{
			if (mTypeId == ArticleContract.TYPE_ID_GALLERY) {
				getFragmentListener().onFragmentOpened(ArticleGalleryFragment.class, mTargetArticleId);
			} else {
				getFragmentListener().onFragmentOpened(ArticleFragment.class, mTargetArticleId);
			}
		}
	}
	
}
