/*
 * Builds the app's home screen: a paged strip of the user's pending challenges, one recommended
 * challenge, one recommended article, up to three latest articles, and a header for logged-in or
 * logged-out users. Four cursor loaders are started in onCreate and destroyed in onDestroy. They
 * feed onLoadFinished, which fills view holders that onCreateView cached as view tags; when a
 * query comes back empty, it asks a DAO to fetch data instead. StepsAdapter draws the strip,
 * sizing pages by how many fixed-width items fit the screen. The refresh action fires several DAO
 * requests and hides its spinner once a shared countdown callback has seen them finish.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.manuelpeinado.refreshactionitem.ProgressIndicatorType;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;
import com.slidingmenu.lib.SlidingMenu;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Locale;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.hellozdrowie.IHasMenu;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.challenge.ChallengeManager;
import pl.velvilin.hellozdrowie.challenge.ChallengeStatus;
import pl.velvilin.hellozdrowie.dao.ArticlesDAO;
import pl.velvilin.hellozdrowie.dao.ChallengesDAO;
import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.UserChallengesDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.dao.logic.User;
import pl.velvilin.hellozdrowie.fragment.challenge.ChallengeFragment;
import pl.velvilin.hellozdrowie.fragment.challenge.ChallengeSectionFragment;
import pl.velvilin.hellozdrowie.fragment.challenge.ChallengeTakenFragment;
import pl.velvilin.hellozdrowie.image.ImageManagerFactory;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;
import pl.velvilin.hellozdrowie.util.Const;
import pl.velvilin.hellozdrowie.util.Utils;

public class DashboardFragment extends BaseFragment 
		implements LoaderManager.LoaderCallbacks<Cursor>, RefreshActionItem.RefreshActionListener {

	private final static String TAG = "DashboardFragment";
	
	/**
	 * Columns for the pending-challenges pager. StepsAdapter reads them by the literal indexes 0,
	 * 1 and 2, so this order must not change.
	 */
	private final static String[] PENDING_CHALLENGE_PROJECTION = new String[] {
		"_id",
		"title",
		"photo_url",
		"barrier_date",
	};
	
	/**
	 * Order must match the CHALLENGE_*_COLUMN indexes read in onLoadFinished for the recommended
	 * challenge.
	 */
	private final static String[] CHALLENGE_PROJECTION = new String[] {
		"_id",
		"title",
		"photo_url",
		"steps",
		"duration",
		"difficulty",
	};

	private final static String[] ARTICLE_PROJECTION = new String[] {
		"_id",
		"title",
		"photo_url",
		"lead",
	};
	
	/**
	 * Carries both the row id and the referenced article_id. The article_id is what gets opened on
	 * click or fetched when the title is still null.
	 */
	private final static String[] USER_ARTICLE_PROJECTION = new String[] {
		"_id",
		"article_id",
		"title",
		"photo_url",
		"lead",
	};
	
	public static final int CHALLENGE_ID_COLUMN           = 0;
	public static final int CHALLENGE_TITLE_COLUMN        = 1;
	public static final int CHALLENGE_PHOTO_URL_COLUMN    = 2;
	public static final int CHALLENGE_STEPS_COLUMN        = 3;
	/**
	 * Shares index 3 with the steps column because it addresses PENDING_CHALLENGE_PROJECTION,
	 * where barrier_date sits fourth.
	 */
	public static final int CHALLENGE_BARRIER_DATE_COLUMN = 3;
	public static final int CHALLENGE_DURATION_COLUMN     = 4;
	public static final int CHALLENGE_DIFFICULTY_COLUMN   = 5;
	
	private static final int ARTICLE_ID_COLUMN       = 0;
	private static final int ARTICLE_TITLE_COLUMN    = 1;
	private static final int ARTICLE_PHOTO_URL_COLUMN = 2;
	private static final int ARTICLE_LEAD_COLUMN     = 3;

	private static final int USER_ARTICLE_ID_COLUMN         = 0;
	private static final int USER_ARTICLE_ARTICLE_ID_COLUMN = 1;
	private static final int USER_ARTICLE_TITLE_COLUMN      = 2;
	private static final int USER_ARTICLE_PHOTO_URL_COLUMN  = 3;
	private static final int USER_ARTICLE_LEAD_COLUMN       = 4;
	
	/**
	 * Both widths are in density-independent units and are multiplied by the display density
	 * before use as pixels. ITEM_WIDTH is the drawn item width. ITEM_SPACE_WIDTH is the slot each
	 * item needs when counting how many fit across the screen.
	 */
	private final static int ITEM_WIDTH = 146;
	private final static int ITEM_SPACE_WIDTH =  150;
	/**
	 * Number of pending-challenge items per pager page, fixed in onCreate from the screen width.
	 */
	private int mItemsOnPage;
	
	/**
	 * Built once in onCreate because they depend on the display density; PARAMS_LEFT adds an 8dp
	 * left margin to the first item of the strip.
	 */
	private LinearLayout.LayoutParams PARAMS_LEFT;
	private LinearLayout.LayoutParams PARAMS_RIGHT;
	
	private ViewGroup mUserLoggedView;
	private ViewGroup mUserNotLoggedView;
	private ViewGroup mRecomendedChallengeView;
	private View mRecomendedArticleViewHint;
	private ViewGroup mRecomendedArticleView;
	private ViewGroup mLatestArticlesView;
	private View mLatestArticlesTitleView;
	private RefreshActionItem mRefreshActionItem;
	
	private StepsAdapter mAdapter;
	private CirclePageIndicator mCircleIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// x is the screen width in dp. For example, a 720px-wide screen at density 2.0 gives x =
		// 360, so mItemsOnPage = (int)(360 / 150) = 2.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float x = metrics.widthPixels / metrics.density;
		
		PARAMS_LEFT = new LinearLayout.LayoutParams((int) (ITEM_WIDTH * metrics.density), LinearLayout.LayoutParams.WRAP_CONTENT);
		PARAMS_LEFT.leftMargin = (int) (8 * metrics.density);
		PARAMS_RIGHT = new LinearLayout.LayoutParams((int) (ITEM_WIDTH * metrics.density), LinearLayout.LayoutParams.WRAP_CONTENT);
		PARAMS_RIGHT.rightMargin = (int) (8 * metrics.density);
		mItemsOnPage = (int) (x / ITEM_SPACE_WIDTH);
		// The adapter is created here, before any view exists, so onCreateView can attach it and
		// loader results have somewhere to go.
		mAdapter = new StepsAdapter(mItemsOnPage);
		// restartLoader, not initLoader, so each fragment creation discards any earlier results
		// for these ids and queries afresh.
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.restartLoader(Const.DASHBOARD_PENDING_CHALLENGES_ID, null, this);
		loaderManager.restartLoader(Const.DASHBOARD_NEW_CHALLENGE_ID, null, this);
		loaderManager.restartLoader(Const.DASHBOARD_RECOMENDED_ARTICLE_ID, null, this);
		loaderManager.restartLoader(Const.DASHBOARD_LATEST_ARTICLES_ID, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v =  inflater.inflate(R.layout.fragment_dashboard, container, false);
		ViewPager steps = (ViewPager) v.findViewById(R.id.viewpager_small);
		steps.setAdapter(mAdapter);
		mCircleIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
		mCircleIndicator.setViewPager(steps);
		
		mUserLoggedView = (ViewGroup) v.findViewById(R.id.user_logged);
		// Sets the header photo early; onResume sets it again together with the name and rank once
		// it knows the session is valid.
		User user = Session.getActiveSession().getUser();
		if (user != null && user.getPhotoUrl() != null) {
			ImageView photo = (ImageView) mUserLoggedView.findViewById(R.id.user_photo);
			ImageManagerFactory.loadPhoto(getActivity(), photo, user.getPhotoUrl());
		}

		mUserNotLoggedView = (ViewGroup) v.findViewById(R.id.user_not_logged);

		mRecomendedChallengeView = (ViewGroup) v.findViewById(R.id.recommended_challenge);
		// Looked-up child views are stored in holders set as each section's tag. onLoadFinished
		// can then refill them on every reload without searching the tree again.
		ChallengeHolder chHolder = new ChallengeHolder();
		chHolder.content = (ViewGroup) mRecomendedChallengeView.findViewById(R.id.content);
		chHolder.photo = (ImageView) mRecomendedChallengeView.findViewById(R.id.photo);
		chHolder.title = (TextView) mRecomendedChallengeView.findViewById(R.id.title);
		chHolder.stepCount = (TextView) mRecomendedChallengeView.findViewById(R.id.challenge_step_count);
		chHolder.duration = (TextView) mRecomendedChallengeView.findViewById(R.id.challenge_day_count);
		chHolder.difficulty = (RatingBar) mRecomendedChallengeView.findViewById(R.id.ratingBar);
		mRecomendedChallengeView.setTag(chHolder);
		
		mRecomendedArticleViewHint =  v.findViewById(R.id.recommended_article_hint); 
		mRecomendedArticleView = (ViewGroup) v.findViewById(R.id.recommended_article);
		ArticleHolder recomArticleHolder = new ArticleHolder();
		recomArticleHolder.content = (ViewGroup) mRecomendedArticleView.findViewById(R.id.content);
		recomArticleHolder.photo = (ImageView) mRecomendedArticleView.findViewById(R.id.photo);
		recomArticleHolder.title = (TextView) mRecomendedArticleView.findViewById(R.id.title);
		recomArticleHolder.lead = (TextView) mRecomendedArticleView.findViewById(R.id.lead);
		mRecomendedArticleView.setTag(recomArticleHolder);
		
		mLatestArticlesTitleView = v.findViewById(R.id.latest_articles_title); 
		mLatestArticlesView = (ViewGroup) v.findViewById(R.id.latest_articles);
		// Exactly three slots, matching the LIMIT 3 of the latest-articles query. onLoadFinished
		// indexes this array by cursor position.
		LatestArticlesHolder latestArticlesHolder = new LatestArticlesHolder();
		latestArticlesHolder.article = new ArticleHolder[3];
        latestArticlesHolder.article[0] = new ArticleHolder();
        latestArticlesHolder.article[0].content =  (ViewGroup) mLatestArticlesView.findViewById(R.id.article_1);
        latestArticlesHolder.article[0].photo = (ImageView) latestArticlesHolder.article[0].content.findViewById(R.id.photo);
        latestArticlesHolder.article[0].title = (TextView) latestArticlesHolder.article[0].content.findViewById(R.id.title);
        latestArticlesHolder.article[0].lead = (TextView) latestArticlesHolder.article[0].content.findViewById(R.id.lead);

        latestArticlesHolder.article[1] = new ArticleHolder();
        latestArticlesHolder.article[1].content = (ViewGroup) mLatestArticlesView.findViewById(R.id.article_2);
        latestArticlesHolder.article[1].photo = (ImageView) latestArticlesHolder.article[1].content.findViewById(R.id.photo);
        latestArticlesHolder.article[1].title = (TextView) latestArticlesHolder.article[1].content.findViewById(R.id.title);
        latestArticlesHolder.article[1].lead = (TextView) latestArticlesHolder.article[1].content.findViewById(R.id.lead);

        latestArticlesHolder.article[2] = new ArticleHolder();
        latestArticlesHolder.article[2].content = (ViewGroup) mLatestArticlesView.findViewById(R.id.article_3);
        latestArticlesHolder.article[2].photo = (ImageView) latestArticlesHolder.article[2].content.findViewById(R.id.photo);
        latestArticlesHolder.article[2].title = (TextView) latestArticlesHolder.article[2].content.findViewById(R.id.title);
        latestArticlesHolder.article[2].lead = (TextView) latestArticlesHolder.article[2].content.findViewById(R.id.lead);
		
        mLatestArticlesView.setTag(latestArticlesHolder);
        
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentListener().onStartLogin();				
			}
		};
		mUserNotLoggedView.findViewById(R.id.login_btn).setOnClickListener(l);
        
        
        // Enables onCreateOptionsMenu, which installs the refresh action item.
        setHasOptionsMenu(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        
		return v;
	}

    @Override
    public void onStart() {
        super.onStart();
        // The host activity must implement IHasMenu; otherwise this cast throws. TOUCHMODE_MARGIN
        // makes only drags from the screen edge open the sliding menu while the dashboard is
        // shown.
        IHasMenu hasMenu = (IHasMenu) getActivity();
        hasMenu.setMenuTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
    }


    @Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.title_dashboard);
		ViewGroup loggedView = mUserLoggedView;
		ViewGroup notLoggedView = mUserNotLoggedView;
		// Login state comes from Unipass, while the displayed user data comes from Session. The
		// header is shown only when the Unipass session is valid.
		Unipass unipass = Unipass.getInstance(getActivity());
		boolean isLogged = unipass.isSessionValid();
		loggedView.setVisibility(isLogged ? View.VISIBLE : View.GONE);
		notLoggedView.setVisibility(!isLogged ? View.VISIBLE : View.GONE);
		
		if (isLogged) {
			// Re-queried on every resume while logged in, so the recommended challenge and article
			// are refreshed after returning from login or from other screens.
			getLoaderManager().restartLoader(Const.DASHBOARD_NEW_CHALLENGE_ID, null, this);
			getLoaderManager().restartLoader(Const.DASHBOARD_RECOMENDED_ARTICLE_ID, null, this);
		    TextView userName = (TextView) loggedView.findViewById(R.id.user_name);
		    TextView userRank = (TextView) loggedView.findViewById(R.id.user_rank);
			User user = Session.getActiveSession().getUser();
			if (user == null) {
				Log.wtf(TAG, "User not set when creating DashboardFragment!");
			} else {
	            ImageManagerFactory.loadPhoto(getActivity(), (ImageView) loggedView.findViewById(R.id.user_photo), user.getPhotoUrl());
	            userName.setText(user.getName());
	            userRank.setText(user.getRank().toUpperCase(Locale.US) + " " + user.getPoints());
	            // Uses the point total as the drawable level of the rank badge background. Per the
	            // Drawable contract, levels run from 0 to 10000.
	            userRank.getBackground().setLevel(user.getPoints());
	        }
		}		
	}


    @Override
    public void onDestroy() {
    	super.onDestroy();
        // Destroys all four loaders started in onCreate so none keep delivering to a dead
        // fragment.
        LoaderManager loaderManager = getLoaderManager();
		loaderManager.destroyLoader(Const.DASHBOARD_PENDING_CHALLENGES_ID);
        loaderManager.destroyLoader(Const.DASHBOARD_NEW_CHALLENGE_ID);
        loaderManager.destroyLoader(Const.DASHBOARD_RECOMENDED_ARTICLE_ID);
        loaderManager.destroyLoader(Const.DASHBOARD_LATEST_ARTICLES_ID);
    }

	@Override
	protected boolean isChildFragment() {
		return false;
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.main, menu);
            MenuItem refreshItem = menu.findItem(R.id.refresh_button);
            // The refresh menu item's action view must be a RefreshActionItem for this cast to
            // work. The listener registration routes taps to onRefreshButtonClick.
            mRefreshActionItem = (RefreshActionItem) refreshItem.getActionView();
            mRefreshActionItem.setMenuItem(refreshItem);
            mRefreshActionItem.setProgressIndicatorType(ProgressIndicatorType.INDETERMINATE);
            mRefreshActionItem.setRefreshActionListener(this);
    }

    @Override
    public void onRefreshButtonClick(RefreshActionItem sender) {
        // The progress indicator stays on until the callback has counted down every request
        // started below, or until one of them fails.
        mRefreshActionItem.showProgress(true);
        Session session = Session.getActiveSession();
        ArticlesDAO articlesDao = ArticlesDAO.getInstance();
        UserChallengesDAO challengesDao = UserChallengesDAO.getInstance(getActivity());
        
        RefreashActionCallback callback;
        // The countdown must equal the number of requests that share the callback. Without an
        // active session only requestForNew runs, giving 1. With one, the mine, user-challenges
        // and new requests run, giving 3.
        if (session == null || !Session.State.ACTIVE.equals(session.getSessionState())) {
            callback = new RefreashActionCallback(1);
        } else {
            callback = new RefreashActionCallback(3);
            articlesDao.requestForMine(session, callback);
            challengesDao.requestForUserChallenges(session, callback);
        }
        articlesDao.requestForNew(session, callback);
    }
    
    /**
     * Shared by every request of one refresh: each completion decrements the counter, and the
     * spinner stops when it reaches zero.
     */
    private class RefreashActionCallback implements ContentDAO.Callback {
    	private Integer mCount;
    
        
		public RefreashActionCallback(Integer i) {
			mCount = i;
		}

		@Override
		public void onError(HelloRequestError error) {
			// The first error zeroes the counter and reports once. Any later error then sees zero
			// and returns without a second toast.
			synchronized (mCount) {
            	if (mCount == 0) {
            		return;
            	}
            	mCount = 0;
            }
	        // The request may finish after the fragment has left its activity; then no toast is
	        // shown, but the spinner is still stopped.
	        if (getActivity() != null) {
	            Toast.makeText(getActivity(), R.string.error_content_not_avialable, Toast.LENGTH_SHORT).show();
	        }
	        mRefreshActionItem.showProgress(false);
		}

		@Override
		public void onCompleted(int recordsInserted) {
			synchronized (mCount) {
            	// Example with a logged-in refresh: the counter goes 3, 2, 1, 0, and only the
            	// third completion hides the progress indicator.
            	mCount--;
            	if (mCount == 0) {
            		mRefreshActionItem.showProgress(false);
            	}
            }
		}
    
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
		switch (id) {
		// First picks one random visible, non-user challenge id with a synchronous query on the
		// calling thread, then narrows the loader's filter to that id. If no row matches, the
		// original filter stays and the loader takes the most recently published one.
		case Const.DASHBOARD_NEW_CHALLENGE_ID: { // random recommended challenge
			Uri uri = ChallengeContract.Challenge.CONTENT_URI;
			String where = "meta_user_item=0 AND meta_visible_on_list=1";
			Cursor c = getActivity().getContentResolver().query(uri, new String[] { "_id" }, where, null, "RANDOM() LIMIT 1");
			try {
				if (c.moveToNext()) {
					where = "_id=" + c.getInt(0);
				}
			} finally {
				c.close();
			}
			loader = new CursorLoader(getActivity(), uri, CHALLENGE_PROJECTION, where, null,
					"publicate_at DESC LIMIT 1");
			break;
		}
		// Takes the user article with the lowest row id as the recommendation.
		case Const.DASHBOARD_RECOMENDED_ARTICLE_ID: { // recommended user article
			Uri uri = ArticleContract.Article.User.CONTENT_URI;
			loader = new CursorLoader(getActivity(), uri, USER_ARTICLE_PROJECTION, null, null,
					"_id ASC LIMIT 1");
			break;
		}
		case Const.DASHBOARD_LATEST_ARTICLES_ID: { // latest articles
			Uri uri = ArticleContract.Article.CONTENT_URI;
			loader = new CursorLoader(getActivity(), uri, ARTICLE_PROJECTION, "meta_visible_on_list=1", null,
					"publicate_at DESC LIMIT 3");
			break;
		}	
		case Const.DASHBOARD_PENDING_CHALLENGES_ID: { // pending challenges
			// Pending challenges come from a sub-path of the challenge status URI rather than a
			// plain table URI.
			Uri uri = ChallengeContract.Status.CONTENT_URI.buildUpon().appendEncodedPath("pending_challenges").build();
			loader = new CursorLoader(getActivity(), uri, PENDING_CHALLENGE_PROJECTION, null, null, null);
			break;
		}
		// Unknown ids return a null loader.
		default:
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int id = loader.getId();
		// The page indicator is hidden exactly when getPageWidth returns full-width pages. With
		// two items per page, counts of 0 or 1 hide it.
		if (id == Const.DASHBOARD_PENDING_CHALLENGES_ID) {
			mAdapter.swapCursor(cursor);
			setDataLoaded();
			mCircleIndicator.setVisibility(cursor.getCount() <= mItemsOnPage -1 ? View.GONE : View.VISIBLE);
			mCircleIndicator.notifyDataSetChanged();
		} else if (id == Const.DASHBOARD_NEW_CHALLENGE_ID) {
			// The query is limited to one row, so only the first row is read.
			if (cursor.moveToFirst()) {
				mRecomendedChallengeView.setVisibility(View.VISIBLE);				
				ChallengeHolder holder = (ChallengeHolder) mRecomendedChallengeView.getTag();
				ImageManagerFactory.loadPhoto(getActivity(), holder.photo, cursor.getString(CHALLENGE_PHOTO_URL_COLUMN));
				holder.title.setText(cursor.getString(CHALLENGE_TITLE_COLUMN));
				int stepsCount = cursor.getInt(CHALLENGE_STEPS_COLUMN);
				holder.stepCount.setText(getResources().getQuantityString(R.plurals.challenge_steps, stepsCount, stepsCount));
				int duration = cursor.getInt(CHALLENGE_DURATION_COLUMN);
		        holder.duration.setText(getResources().getQuantityString(R.plurals.challenge_day_count, duration, duration));
		        holder.difficulty.setRating((float) cursor.getInt(CHALLENGE_DIFFICULTY_COLUMN));
		        holder.content.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // The id is read from the captured cursor when the click happens, not when
                        // the listener is created. This relies on that cursor still sitting on its
                        // single row.
                        getFragmentListener().onFragmentOpened(ChallengeFragment.class, cursor.getInt(CHALLENGE_ID_COLUMN));
                    } 
                
                });				
			} else {
				// With no matching challenge, the section is hidden and a fetch is requested with
				// no callback. Loader updates, if the provider sends any, would then refill it.
				mRecomendedChallengeView.setVisibility(View.GONE);
				// fetch new challenges
				ChallengesDAO challengeDAO = ChallengesDAO.getInstance();
		        challengeDAO.requestForNew(Session.getActiveSession(), false, null);
			}
		} else if (id == Const.DASHBOARD_RECOMENDED_ARTICLE_ID) {
			if (cursor.moveToFirst()) {
				String title = cursor.getString(USER_ARTICLE_TITLE_COLUMN);
				// A user-article row whose title is still null has no loaded content. The article
				// is requested by its article_id and the views are left unchanged until a later
				// load.
				if (title == null) {
					// article content not loaded yet, fetch it
				    ArticlesDAO articlesDAO = ArticlesDAO.getInstance();
				    articlesDAO.requestForArticle(Session.getActiveSession(), cursor.getInt(USER_ARTICLE_ARTICLE_ID_COLUMN));
				} else {
					if (mRecomendedArticleViewHint != null) { 
						mRecomendedArticleViewHint.setVisibility(View.GONE);
					}
					mRecomendedArticleView.setVisibility(View.VISIBLE);
					ArticleHolder holder = (ArticleHolder) mRecomendedArticleView.getTag();
					ImageManagerFactory.loadPhoto(getActivity(), holder.photo, cursor.getString(USER_ARTICLE_PHOTO_URL_COLUMN));
					holder.title.setText(cursor.getString(USER_ARTICLE_TITLE_COLUMN));
					holder.lead.setText(cursor.getString(USER_ARTICLE_LEAD_COLUMN));
					holder.content.setOnClickListener(new ArticleClickListener(cursor.getInt(USER_ARTICLE_ARTICLE_ID_COLUMN)));
				}
			} else {
				// The hint view is checked for null because the layout is not guaranteed to
				// contain it.
				if (mRecomendedArticleViewHint != null) {
					mRecomendedArticleViewHint.setVisibility(View.VISIBLE);
				}
				mRecomendedArticleView.setVisibility(View.GONE);
				// do a fetch
				ArticlesDAO articlesDAO = ArticlesDAO.getInstance();
		        articlesDAO.requestForMine(Session.getActiveSession(), null);
			}
		} else if (id == Const.DASHBOARD_LATEST_ARTICLES_ID) {		    
			ViewGroup latestArticlesView = mLatestArticlesView;
		    // Example with two rows: hideAll(2) hides slot 2, then the loop fills slots 0 and 1
		    // using each row's cursor position as the array index. The query's LIMIT 3 keeps that
		    // index within the three holders.
		    if (cursor.getCount() > 0) {
		    	mLatestArticlesTitleView.setVisibility(View.VISIBLE);
		        latestArticlesView.setVisibility(View.VISIBLE);
		        LatestArticlesHolder holder = (LatestArticlesHolder) latestArticlesView.getTag();
		        holder.hideAll(cursor.getCount());
		        cursor.moveToFirst();
		        do {
		            View v = holder.article[cursor.getPosition()].content;
		            v.setVisibility(View.VISIBLE);
		            v.setOnClickListener(new ArticleClickListener(cursor.getInt(ARTICLE_ID_COLUMN)));
		            ArticleHolder holder2 = holder.article[cursor.getPosition()];
		            ImageManagerFactory.loadPhoto(getActivity(), holder2.photo, cursor.getString(ARTICLE_PHOTO_URL_COLUMN));
		            holder2.title.setText(cursor.getString(ARTICLE_TITLE_COLUMN));
		            holder2.lead.setText(cursor.getString(ARTICLE_LEAD_COLUMN));
		        } while (cursor.moveToNext());
		    } else {
		    	// With no articles, the section and its heading are hidden and new articles are
		    	// requested without a callback.
		    	mLatestArticlesTitleView.setVisibility(View.GONE);
		    	latestArticlesView.setVisibility(View.GONE);
		    	ArticlesDAO articlesDAO = ArticlesDAO.getInstance();
		    	articlesDAO.requestForNew(Session.getActiveSession(), null);
		    }
			
		}
		
	}
	
	/**
	 * Captures the article id by value, so the click does not depend on any cursor staying open.
	 */
	private class ArticleClickListener implements View.OnClickListener {
	    
	    private final int articleId;
	    
	    public ArticleClickListener(int articleId) {
	        this.articleId = articleId;
        }
	    
        @Override
        public void onClick(View v) {
            getFragmentListener().onFragmentOpened(ArticleFragment.class, articleId);
        }
	
	}

	@Override
	public void onLoaderReset(Loader<Cursor> data) {
		// Called for any of the four loaders, but only the pager holds on to a cursor, so only it
		// is cleared.
		mAdapter.swapCursor(null);
	}

	
	private class ChallengeHolder {
		private ViewGroup content;
		private ImageView photo;
		private TextView title;
		private TextView stepCount;
		private TextView duration;
		private RatingBar difficulty;
	}

	private class ArticleHolder {
		private ViewGroup content;
		private ImageView photo;
		private TextView title;
		private TextView lead;
	}
	
	private class LatestArticlesHolder {
	    private ArticleHolder[] article;
	    
	    /**
	     * Hides the slots from startPosition to the end. Slots below it are made visible again by
	     * the caller as it fills them.
	     */
	    private void hideAll(int startPosition) {
            if (article != null) {
                for (int i = startPosition; i < article.length; i++) {
                    article[i].content.setVisibility(View.GONE);
                }
            }
        }
	}


	/**
	 * Pages through pending challenges, mPerPage per page. Each page is a horizontal row of items
	 * whose tag records the cursor it was built from.
	 */
	private class StepsAdapter extends PagerAdapter {
		
		private Cursor mCursor;

		private int mPerPage;
	   

		public StepsAdapter(int mItemsOnPage) {
			mPerPage = mItemsOnPage;
		}
		
		
		/**
		 * Notifying the pager makes it call getItemPosition for existing pages. Those built from
		 * the old cursor report POSITION_NONE and are rebuilt.
		 */
		public void swapCursor(Cursor cursor) {
			mCursor = cursor;
			notifyDataSetChanged();
		}


		@Override
		public int getCount() {
			// There is always one page more than the count of full pages, and that extra page
			// holds the placeholder item. Example with two per page: 3 rows give 2 pages, 4 rows
			// give 3, and 0 rows give 1 page for the hint.
			return mCursor == null || mCursor.getCount() == 0 ? 1 : (mCursor.getCount() / mPerPage) + 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return object == view;
		}
		
	    
		@Override
		public int getItemPosition(Object object) {
			// A page stays only if it was built from the current cursor; any other page is
			// recreated after a swap.
			return ((View)object).getTag() == mCursor ? POSITION_UNCHANGED : POSITION_NONE;
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position) {
	        LayoutInflater inflater = LayoutInflater.from(getActivity());
	        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_dashboard_line, container, false);
	        Cursor cursor = mCursor;
	        long now = Utils.getTimeNow();
	    	for (int i = 0; i < mPerPage; i++) {
				int intPosition = i + (position * mPerPage);
				// With no pending challenges, the first slot shows a hint. Its text changes when
				// the user has taken challenges, and the next slot becomes the placeholder.
				if ((cursor == null || cursor.getCount() == 0) && intPosition == 0) {
					TextView textView = (TextView) inflater.inflate(R.layout.fragment_dashboard_hint, v, false);
					ChallengeManager challengeManager = ChallengeManager.getInstance();
					int takenCount = challengeManager.countTakenChallenges();
					if (takenCount > 0) {
						textView.setText(R.string.dashboard_challenge_none);
					}
					v.addView(textView);
				} else {
						View item = inflater.inflate(R.layout.fragment_dashboard_item, v, false);
						// position + i is zero only for the first item of the first page, which
						// alone gets the left margin.
						if (position + i == 0) {
						    item.setLayoutParams(PARAMS_LEFT);
						}
						ViewGroup content = (ViewGroup) item.findViewById(R.id.content);
						
						ImageView iv = (ImageView) item.findViewById(R.id.photo);
						
						TextView tv1 = (TextView) item.findViewById(R.id.challenge_name);
						TextView tv2 = (TextView) item.findViewById(R.id.step_name);
                        TextView tv3 = (TextView) item.findViewById(R.id.info);

                        // The first slot past the data becomes a placeholder item that opens the
                        // challenge section, and the loop stops. So each page shows at most one
                        // placeholder and nothing after it. Example: 3 rows at two per page put
                        // row 2 and the placeholder on page 1.
                        if (cursor == null || cursor.getCount() <= intPosition) {
							content.setOnClickListener(mDefaultListener);
							v.addView(item);
							break;
						} else {
							cursor.moveToPosition(intPosition);
							int id = cursor.getInt(0);
							// Challenges with no stored status get a fresh status for their id, so
							// the remaining-time and step texts can still be built.
							ChallengeStatus status = ChallengeManager.getInstance().getStatus(id);
							if (status == null) {
								status = ChallengeStatus.newWithChallengeId(id);
							}
							
							ImageManagerFactory.loadPhoto(getActivity(), iv, cursor.getString(2));
							tv1.setText(cursor.getString(1));
							tv1.setTextColor(Color.BLACK);

							tv3.setText(status.getRemainingTimeText(getActivity(), now));
							// Only the very first item of the strip can turn red when its status
							// is urgent; all others stay gray.
							if (position == 0 && intPosition == 0 && status.isUrgent(now)) {
							    tv3.setTextColor(Color.RED);
							} else {
							    tv3.setTextColor(Color.GRAY);
							}
							
							tv2.setText(status.getCurrentStepText());
							content.setOnClickListener(mChallengeListener);	
							// The challenge id is stored on the clickable view so the shared
							// mChallengeListener can open the right challenge.
							content.setTag(id);
							v.addView(item);
						}
				}
			}
	    	container.addView(v);
	    	// The tag is set after the page is built so getItemPosition can match it against the
	    	// adapter's current cursor.
	    	v.setTag(cursor);
		return v;
		}


        @Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
		@Override
		public float getPageWidth(int position) {
		    
			// Pages are full-width when every item fits on one page or when this is the last page.
			// Otherwise the width is the items' share of the screen. For example, on a 360dp
			// screen with two items, page 0 gets (2*146+8)/360 ≈ 0.83 and later pages 292/360 ≈
			// 0.81, so the next page peeks in.
			if (mCursor == null || mCursor.getCount() <= mItemsOnPage - 1 || position == this.getCount() -1) {				
			    return 1;
			}
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float leftMargin = position == 0 ? 8 : 0;
			return (mItemsOnPage * ITEM_WIDTH + leftMargin) / (metrics.widthPixels / metrics.density);
		}
		
		private View.OnClickListener mDefaultListener = new View.OnClickListener() {
		    
            @Override
            public void onClick(View v) {
                // The placeholder item always opens the challenge section with the argument 1.
                getFragmentListener().onFragmentOpened(ChallengeSectionFragment.class, 1);
            }
            
		};
		
		private  View.OnClickListener mChallengeListener = new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		        // The tag was set to the challenge id in instantiateItem, and unboxing it here
		        // expects that integer to be present.
		        int chId = (Integer) v.getTag();
		        getFragmentListener().onFragmentOpened(ChallengeTakenFragment.class, chId);
		    }

		};

	}



}
