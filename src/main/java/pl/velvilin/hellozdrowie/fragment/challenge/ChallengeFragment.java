/*
 * Shows one challenge, chosen by the int stored under "PARAM" in the arguments, together with the
 * articles linked to it. Two loaders run. The challenge loader's id is the challenge loader base
 * plus the challenge id, a second loader fetches related articles, and onLoadFinished tells them
 * apart by id. If the row shows the user has already taken the challenge, the fragment is replaced
 * by ChallengeTakenFragment. Otherwise the views are filled and the hidden root fades in. The
 * start button checks the session: when signed out it shows a login prompt, and when signed in it
 * starts the challenge behind a progress overlay and then switches to the taken view.
 */
package pl.velvilin.hellozdrowie.fragment.challenge;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.hellozdrowie.MainActivity;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.dao.UserChallengesDAO;
import pl.velvilin.hellozdrowie.fragment.ArticleFragment;
import pl.velvilin.hellozdrowie.fragment.ArticleGalleryFragment;
import pl.velvilin.hellozdrowie.fragment.BaseFragment;
import pl.velvilin.hellozdrowie.fragment.ManagedWebClient;
import pl.velvilin.hellozdrowie.image.HttpImageManager;
import pl.velvilin.hellozdrowie.image.ImageManagerFactory;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;
import pl.velvilin.hellozdrowie.util.Const;
import pl.velvilin.hellozdrowie.util.Utils;

@SuppressWarnings("unused")
public class ChallengeFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    @Override
    protected boolean isChildFragment() {
        return false;
    }

    private Button btnStartView;
    private TextView titleView;
    private TextView leadView;
    private WebView descriptionView;
    private ImageView photoView;
    private TextView stepCountView;
    private TextView dayCountView;
    private RatingBar ratingBar;

    /**
     * Root view, kept invisible until prepareChallengeView fills it.
     */
    private View mView;
    /**
     * Login prompt, which can be null; when it is, the start button does nothing.
     */
    private View mLoginView;
    private View mMainView;
    /**
     * Progress overlay shown while a start request is pending; checked for null before each use.
     */
    private View mProgressDark;

    private ViewGroup mRelatedArticles;

    private Handler mHandler;

    /**
     * Challenge cursor last shown; read again when the options menu is rebuilt, to fill in the
     * share link.
     */
    private Cursor mChallengeCursor;

    /**
     * Read by position in prepareRelatedArticlesView: article id 0, type id 1, title 2, photo URL
     * 3.
     */
    private static final String[] REFERENCE_PROJECTION = {
        "target_article_id", "target_article_type_id",
        "target_article_title", "target_article_photo_url" };

    public static String[] PROJECTION = {
            "_id",
            "title",
            "lead",
            "description",
            "photo_url",
            "steps",
            "duration",
            "difficulty",
            "meta_user_item",
            "url"
    };

    /**
     * Column indexes into PROJECTION; they must stay in step with its order.
     */
    private static final int ID_COLUMN = 0;
    private static final int TITLE_COLUMN = 1;
    private static final int LEAD_COLUMN = 2;
    private static final int DESCRIPTION_COLUMN = 3;
    private static final int PHOTO_COLUMN = 4;
    private static final int STEPS_COLUMN = 5;
    private static final int DURATION_COLUMN = 6;
    private static final int DIFFICULTY_COLUMN = 7;
    private static final int META_USER_ITEMCOLUMN = 8;
    private static final int URL_COLUMN = 9;

    /**
     * Fails if the fragment has no arguments; a missing key gives 0.
     */
    private int getChallengeId() {
        int cId = getArguments().getInt("PARAM");
        return cId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();

        Bundle args = getArguments();
        int cId = args.getInt("PARAM");
        LoaderManager loaderManager = getLoaderManager();
        // restartLoader discards any loader kept under this id and queries again. Example: if the
        // base were 100, challenge 7 would use loader id 107.
        loaderManager.restartLoader(Const.CHALLENGE_LOADER_ID + cId, args, this);
        // Passing args lets onCreateLoader read the same challenge id for the related-articles
        // query.
        loaderManager.restartLoader(Const.ARTICLE_REFERENCE_LOADER_ID, args, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.challenge, container, false);
        mView = v;
        mProgressDark = v.findViewById(R.id.progress_dark);
        titleView = (TextView) v.findViewById(R.id.title);
        leadView = (TextView) v.findViewById(R.id.lead);
        descriptionView = (WebView) v.findViewById(R.id.description);
        photoView = (ImageView) v.findViewById(R.id.photo);
        stepCountView = (TextView) v.findViewById(R.id.challenge_step_count);
        dayCountView = (TextView) v.findViewById(R.id.challenge_day_count);
        ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
        btnStartView = (Button) v.findViewById(R.id.challenge_btn_start);
        btnStartView.setOnClickListener(new ChallengeStarterBtnListener());

        ViewStub stub = (ViewStub) v.findViewById(R.id.stub);
        // The stub is inflated at once, and the inflated view becomes the container for related
        // articles.
        mRelatedArticles = (ViewGroup) stub.inflate();
        // Hidden until challenge data arrives; a challenge the user has already taken never
        // becomes visible here.
        v.setVisibility(View.INVISIBLE);
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up after onCreateView. The login button hands off to the host's login flow and
        // restores the main view without waiting for the login to finish.
        mMainView = mView.findViewById(R.id.challenge);
        mLoginView = view.findViewById(R.id.login);
        if (mLoginView != null) {
            mLoginView.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getFragmentListener().onStartLogin();
                    mMainView.setVisibility(View.VISIBLE);
                    mLoginView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys both loaders using the same ids as onCreate.
        int cId = getArguments().getInt("PARAM");
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.destroyLoader(Const.CHALLENGE_LOADER_ID + cId);
        loaderManager.destroyLoader(Const.ARTICLE_REFERENCE_LOADER_ID);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_challenges);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share, menu);
        MenuItem item = menu.findItem(R.id.share_button);
        ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
        // mChallengeCursor is null before the first load, which gives the default link;
        // prepareChallengeView invalidates the menu, so this runs again with the real URL.
        Intent shareIntent = createShareIntent(mChallengeCursor);
        provider.setShareIntent(shareIntent);
    }

    private Intent createShareIntent(Cursor c) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.action_share_title));
        // A null or empty cursor falls back to the fixed site address for both the text and the
        // "link" extra.
        if (c == null || c.getCount() == 0) {
            intent.putExtra(Intent.EXTRA_TEXT, "http://www.wellness-site.example/");
            intent.putExtra("link", "http://www.wellness-site.example/");
        } else {
            // Reads the single challenge row; its URL goes into both the standard text extra and a
            // custom "link" extra.
            c.moveToFirst();
            String url = c.getString(URL_COLUMN);
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.putExtra("link", url);
        }
        return intent;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int type, Bundle args) {
        int cId = args.getInt("PARAM");

        CursorLoader loader;
        // Related articles use the challenge URI plus "/<id>/related"; for example, challenge 7
        // queries .../7/related.
        if (type == Const.ARTICLE_REFERENCE_LOADER_ID) {
            Uri uri = ChallengeContract.Challenge.CONTENT_URI.buildUpon().appendEncodedPath(String.valueOf(cId))
                    .appendEncodedPath("related").build();
            loader = new CursorLoader(getActivity(), uri, REFERENCE_PROJECTION, null, null, null);

        } else {
            // Any other id loads the single challenge row at the challenge URI with the id
            // appended.
            Uri uri = ContentUris.withAppendedId(ChallengeContract.Challenge.CONTENT_URI, cId);
            loader = new CursorLoader(getActivity(), uri, PROJECTION, null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int type = loader.getId();
        if (type == Const.ARTICLE_REFERENCE_LOADER_ID) {
            prepareRelatedArticlesView(data);
        } else if (type >= Const.CHALLENGE_LOADER_ID && type < Const.CHALLENGE_STEP_LOADER_ID) {
            // challenge loader ids are offset by the challenge id
            if (data.moveToFirst()) {
                // When meta_user_item is 1, the view is not filled. Instead, the switch to
                // ChallengeTakenFragment is posted to the handler, which defers the fragment
                // change until after this loader callback returns.
                if (data.getInt(META_USER_ITEMCOLUMN) == 1) {
                    mHandler.post(new FragmentSwitcher(data.getInt(ID_COLUMN)));
                } else {
                    prepareChallengeView(data);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the related list is cleared; the challenge views keep their last content.
        if (loader.getId() == Const.ARTICLE_REFERENCE_LOADER_ID) {
            mRelatedArticles.removeAllViews();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void prepareChallengeView(Cursor c) {
        // Kept so that the menu invalidation on the next line can rebuild the share intent from
        // it.
        mChallengeCursor = c;
        getSherlockActivity().invalidateOptionsMenu();
        titleView.setText(c.getString(TITLE_COLUMN));

        leadView.setText(c.getString(LEAD_COLUMN));
        // The description text is passed through Utils.createHTML with a colour argument, and the
        // result is what the WebView loads.
        String html = Utils.createHTML(getResources(), c.getString(DESCRIPTION_COLUMN), "#FFFFFF");
        WebView webView = descriptionView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // The host is cast to MainActivity, so hosting this fragment in any other activity throws
        // ClassCastException here.
        webView.setWebViewClient(new ManagedWebClient((MainActivity) getActivity(), getLoaderManager()));
        // The asset base URL lets relative references in the HTML resolve to files under the app's
        // assets.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);

        ImageManagerFactory.loadPhoto(getActivity(), photoView, c.getString(PHOTO_COLUMN));

        Resources r = getActivity().getResources();
        int steps = c.getInt(STEPS_COLUMN);
        // The plural form is chosen by count, and the count is also placed into the text; for
        // example, 1 and 5 can use different wording.
        stepCountView.setText(r.getQuantityString(R.plurals.challenge_steps, steps, steps));

        int days = c.getInt(DURATION_COLUMN);
        dayCountView.setText(r.getQuantityString(R.plurals.challenge_day_count, days, days));

        // The difficulty value is used directly as the number of stars.
        ratingBar.setRating(c.getInt(DIFFICULTY_COLUMN));
        mView.setVisibility(View.VISIBLE);
        mView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
    }

    private void prepareRelatedArticlesView(Cursor data) {
        // Cleared first, so delivering the cursor again does not duplicate rows.
        mRelatedArticles.removeAllViews();

        // With no rows the container stays empty.
        if (data.getCount() == 0) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        HttpImageManager manager = ImageManagerFactory.createManager(getActivity());
        // A cursor delivered again to a new view has been read already, so reading starts before
        // the first row.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            final int targetArticleId = data.getInt(0);
            final int typeId = data.getInt(1);
            final String title = data.getString(2);
            final String photoUrl = data.getString(3);

            // Inflated without a parent, so the layout params come from addView's defaults.
            View relatedArticle = inflater.inflate(R.layout.related_article_list_item, null);

            TextView titleView = (TextView) relatedArticle.findViewById(R.id.related_article_title);
            titleView.setText(title);

            // Rows without a photo URL keep the thumbnail from the layout.
            if (photoUrl != null) {
                ImageView thumbnailView = (ImageView) relatedArticle.findViewById(R.id.related_article_thumb);
                manager.loadImage(new HttpImageManager.LoadRequest(Uri.parse(photoUrl), thumbnailView));
            }
            relatedArticle.setOnClickListener(new OpenRelatedArticleListener(targetArticleId, typeId));
            mRelatedArticles.addView(relatedArticle);
        }
    }

    /**
     * Opens the related article by id: galleries in ArticleGalleryFragment, any other type in
     * ArticleFragment.
     */
    private class OpenRelatedArticleListener implements View.OnClickListener {

        private int mTargetArticleId;
        private int mTypeId;

        public OpenRelatedArticleListener(int targetArticleId, int typeId) {
            mTargetArticleId = targetArticleId;
            mTypeId = typeId;
        }

        @Override
        public void onClick(View v) {
            // type 5 articles are galleries
            if (mTypeId == ArticleContract.TYPE_ID_GALLERY) {
                getFragmentListener().onFragmentOpened(ArticleGalleryFragment.class, mTargetArticleId);
            } else {
                getFragmentListener().onFragmentOpened(ArticleFragment.class, mTargetArticleId);
            }
        }

    }

    /**
     * Does nothing when the layout has no login view.
     */
    private class ChallengeStarterBtnListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mLoginView != null) {
                Unipass unipass = Unipass.getInstance(getActivity());
                boolean userLogged = unipass.isSessionValid();
                if (userLogged) {
                    mMainView.setVisibility(View.VISIBLE);
                    mLoginView.setVisibility(View.GONE);
                    final int cId = getChallengeId();
                    onProgressStart();
                    // The dark overlay is shown while the request runs, and both callbacks hide
                    // it.
                    UserChallengesDAO.getInstance(getActivity()).startChallenge(cId, new UserChallengesDAO.ViewCallback() {

                        @Override
                        public void onError() {
                            onProgressStop();
                            Toast.makeText(getActivity(), R.string.challenge_error_start, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCompleted() {
                            onProgressStop();
                            // Calls onBackPressed on the listener, then opens
                            // ChallengeTakenFragment with the same id, the same pair of steps
                            // FragmentSwitcher runs.
                            getFragmentListener().onBackPressed();
                            getFragmentListener().onFragmentOpened(ChallengeTakenFragment.class, cId);
                        }
                    });
                } else {
                    // Signed-out users see the login prompt in place of the main content.
                    mMainView.setVisibility(View.GONE);
                    mLoginView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    protected void onProgressStart() {
        if (mProgressDark != null) {
            mProgressDark.setVisibility(View.VISIBLE);
        }
    }

    protected void onProgressStop() {
        if (mProgressDark != null) {
            mProgressDark.setVisibility(View.GONE);
        }
    }

    /**
     * Posted from onLoadFinished so the fragment switch runs after the loader callback; carries
     * the challenge id read from the row.
     */
    private class FragmentSwitcher implements Runnable {

        private final int chId;

        public FragmentSwitcher(int chId) {
            this.chId = chId;
        }

        @Override
        public void run() {
            getFragmentListener().onBackPressed();
            getFragmentListener().onFragmentOpened(ChallengeTakenFragment.class, chId);
        }
    }

}
