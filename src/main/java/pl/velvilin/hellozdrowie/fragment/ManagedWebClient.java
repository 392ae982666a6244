/*
 * Intercepts link taps inside a WebView and routes them: YouTube watch links open in an external
 * viewer, portal challenge and article links open the matching in-app screen, and any other link
 * goes to a browser app. For portal links, the slug taken from the URL is looked up by a cursor
 * loader in the challenge or article content provider. When a row exists, the matching fragment
 * opens through the activity; otherwise a progress fragment is shown while the DAO downloads the
 * item by slug. The loader id carries the kind of link from shouldOverrideUrlLoading to
 * onLoadFinished. The slug travels in the loader bundle and is read back from the loader URI.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.velvilin.hellozdrowie.MainActivity;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.dao.ArticlesDAO;
import pl.velvilin.hellozdrowie.dao.ChallengesDAO;
import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.fragment.challenge.ChallengeFragment;
import pl.velvilin.hellozdrowie.fragment.challenge.ChallengeTakenFragment;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;
import pl.velvilin.hellozdrowie.util.Const;

public class ManagedWebClient extends WebViewClient implements LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * A slug is one or more letters, digits or hyphens, so it never spans a slash.
   */
  private static final String SLUG = "[a-zA-Z0-9-]+";
  /**
   * Group 1 captures the challenge slug.
   */
  private static final String CHALLENGE = "wyzwania/([a-zA-Z0-9-]+)";
  private static final String ARTICLE = SLUG + "/([a-zA-Z0-9-]+)";
  /**
   * Group 1 captures only the last segment; the middle blog segment is matched but not kept.
   */
  private static final String ARTICLE_BLOG = "blogi/" + SLUG + "/([a-zA-Z0-9-]+)";

  private static final String YOUTUBE_URL = "http://www.youtube.com/watch?v=";
  private static final String HELLO_URL = "http://www.portal.example/";

  private MainActivity mActivity;
  private LoaderManager mLoaderManager;

  private Pattern mChallenge;
  private Pattern mArticle;
  private Pattern mArticleBlog;

  public ManagedWebClient(MainActivity activity, LoaderManager loaderManager) {
    super();
    mActivity = activity;
    mLoaderManager = loaderManager;
    // Patterns are compiled once per client, and matches() requires the whole URL to fit. A link
    // with a trailing slash or a query string therefore falls through to the browser.
    mChallenge = Pattern.compile(HELLO_URL + CHALLENGE);
    mArticle = Pattern.compile(HELLO_URL + ARTICLE);
    mArticleBlog = Pattern.compile(HELLO_URL + ARTICLE_BLOG);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    boolean result = false;
    if (url.startsWith(YOUTUBE_URL)) {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      mActivity.startActivity(i);
      // Returning true tells the WebView not to load the URL itself.
      result = true;

    } else {
      Matcher matcher = mChallenge.matcher(url);
      final int loaderId;
      String slug;

      // Challenge links are tested first; blog and plain article links share the article loader
      // id.
      if (matcher.matches()) {
        slug = matcher.group(1); // Slug for challenge
        loaderId = Const.CHALLENGE_SLUG_LOADER_ID;

      } else {
        matcher = mArticleBlog.matcher(url);
        // Either article pattern leaves the slug in group 1: a blog link ending in "blogi/a/b"
        // yields "b", and a plain link ending in "a/b" also yields "b".
        if (!matcher.matches()) {
          matcher = mArticle.matcher(url);
          if (!matcher.matches()) {
            // Open an intent to browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // This extra lets a browser reuse one window for links coming from this app.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, mActivity.getPackageName());
            try {
              mActivity.startActivity(intent);
              return true;

            } catch (ActivityNotFoundException e) {
              // result is still false here, so with no browser app installed the WebView loads the
              // link itself.
              return result;
            }
          }
        }

        // Slug for article
        slug = matcher.group(1);
        loaderId = Const.ARTICLE_SLUG_LOADER_ID;
      }

      Bundle bundle = new Bundle();
      bundle.putString("slug", slug);

      // restartLoader replaces a loader left by an earlier link, such as one whose item could not
      // be downloaded, so each link gets a fresh query for its own slug.
      mLoaderManager.restartLoader(loaderId, bundle, this);
      result = true;
    }
    return result;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    CursorLoader loader = null;

    switch (loaderId) {
    case Const.CHALLENGE_SLUG_LOADER_ID:
      String slug = args.getString("slug");
      String[] projection = new String[] {
          "_id", "meta_user_item"
      };

      // The slug is appended without encoding; the patterns limit it to letters, digits and
      // hyphens.
      Uri uri = ChallengeContract.Challenge.CONTENT_URI.buildUpon().appendEncodedPath(slug).build();
      loader = new CursorLoader(mActivity, uri, projection, null, null, null);
      break;

    default:
      slug = args.getString("slug");
      // Column 1 is the article type, read by openOrDownloadArticle to pick the fragment.
      projection = new String[] {
          "_id", "type_id"
      };

      uri = ArticleContract.Article.CONTENT_URI.buildUpon().appendEncodedPath(slug).build();
      loader = new CursorLoader(mActivity, uri, projection, null, null, null);
      break;
    }

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Any id other than the challenge loader id is treated as an article lookup.
    switch (loader.getId()) {
    case Const.CHALLENGE_SLUG_LOADER_ID:
      openOrDownloadChallenge(loader, cursor);
      break;

    default:
      openOrDownloadArticle(loader, cursor);
      break;
    }
  }

  private void openOrDownloadChallenge(Loader<Cursor> loader, Cursor cursor) {
    // On a freshly delivered cursor moveToNext lands on the first row; an empty cursor means the
    // item is not stored locally.
    if (cursor.moveToNext()) {
      final int chId = cursor.getInt(0);
      // A flag value of 1 opens the taken-challenge screen; any other value opens the plain
      // challenge screen.
      boolean userChallenge = 1 == cursor.getInt(1);

      // Open challenge
      if (!userChallenge) {
        mActivity.onFragmentOpened(ChallengeFragment.class, chId);
      } else {
        mActivity.onFragmentOpened(ChallengeTakenFragment.class, chId);
      }

      // Clear loader
      mLoaderManager.destroyLoader(Const.CHALLENGE_SLUG_LOADER_ID);

    } else {
      // Display loading indicator
      final AsyncTaskFragment fragment = new AsyncTaskFragment();
      FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
      ft.add(fragment, null);
      // The DAO callback can run after the activity has saved its state, so the transient
      // indicator is committed and removed allowing state loss.
      ft.commitAllowingStateLoss();

      CursorLoader cl = (CursorLoader) loader;
      // The slug is recovered from the last segment of the loader URI, where onCreateLoader
      // appended it.
      String slug = cl.getUri().getLastPathSegment();

      // Download this challenge
      ChallengesDAO dao = ChallengesDAO.getInstance();
      dao.requestForChallenge(Session.getActiveSession(), slug, new ContentDAO.Callback() {

        @Override
        public void onError(HelloRequestError error) {
          // On failure the indicator is removed and an error dialog is shown; nothing opens.
          FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
          ft.remove(fragment);
          ft.commitAllowingStateLoss();

          new AlertDialog.Builder(mActivity).setTitle(R.string.error_title)
              .setMessage(R.string.error_content_not_avialable)
              .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }).show();
        }

        @Override
        public void onCompleted(int records) {
          // Success only removes the indicator; this callback opens no screen itself.
          FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
          ft.remove(fragment);
          ft.commitAllowingStateLoss();
        }
      });
    }
  }

  private void openOrDownloadArticle(Loader<Cursor> loader, Cursor cursor) {
    if (cursor.moveToNext()) {
      final int articleId = cursor.getInt(0);
      int typeId = cursor.getInt(1);

      // Type 5 opens the gallery screen; every other type opens the plain article screen.
      if (5 == typeId) { // Gallery
        mActivity.onFragmentOpened(ArticleGalleryFragment.class, articleId);
      } else {
        mActivity.onFragmentOpened(ArticleFragment.class, articleId);
      }

      // Clear loader
      mLoaderManager.destroyLoader(Const.ARTICLE_SLUG_LOADER_ID);

    } else {
      // Display loading indicator
      final AsyncTaskFragment fragment = new AsyncTaskFragment();
      FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
      ft.add(fragment, null);
      ft.commitAllowingStateLoss();

      CursorLoader cl = (CursorLoader) loader;
      // As for challenges, the slug comes back from the last path segment of the loader URI.
      String slug = cl.getUri().getLastPathSegment();

      // Download this article
      ArticlesDAO dao = ArticlesDAO.getInstance();
      dao.requestForContent(Session.getActiveSession(), slug, new ContentDAO.Callback() {

        @Override
        public void onError(HelloRequestError error) {
          FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
          ft.remove(fragment);
          ft.commitAllowingStateLoss();

          new AlertDialog.Builder(mActivity).setTitle(R.string.error_title)
              .setMessage(R.string.error_content_not_avialable)
              .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }).show();
        }

        @Override
        public void onCompleted(int records) {
          FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
          ft.remove(fragment);
          ft.commitAllowingStateLoss();
        }
      });
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }
}
