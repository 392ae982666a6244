/*
 * Runs after login as LoginActivity's target and syncs user data before moving on. Without an
 * active session it finishes at once. Otherwise it requests the user, and that callback starts the
 * challenge and favorite-article requests. Three flags, set by those steps on success or error,
 * gate onSychronizedCompleted, and the call that completes the set finishes the activity. In both
 * exits the START_MAIN_ACTIVITY extra decides whether MainActivity is launched first.
 */
package pl.velvilin.hellozdrowie;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import pl.velvilin.hellozdrowie.dao.ArticlesDAO;
import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.UserChallengesDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Request;
import pl.velvilin.hellozdrowie.dao.logic.Response;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.dao.logic.User;

public class SynchronizationActivity extends FragmentActivity {

	public static final  String START_MAIN_ACTIVITY="START_MAIN_ACTIVITY";
	private static final String TAG = "SynchronizationActivity";

	/**
	 * Each flag is set once its step reports; all three true lets onSychronizedCompleted finish.
	 */
	private boolean mUserSyncCompleted = false;
	private boolean mUserChallengesSyncCompleted = false;
	private boolean mUserFavoriteArticlesSyncCompleted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_synchronization);

		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
		}

		// A session that is not ACTIVE has nothing to sync, so the activity leaves straight away.
		if (!Session.State.ACTIVE.equals(session.getSessionState())) {
			boolean startMainActivity = getIntent().getBooleanExtra(START_MAIN_ACTIVITY, false);
			if (startMainActivity) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}

			finish();
		} else {
			// Both DAOs used by onUserSyncCompleted are initialized here, as MainActivity also
			// does.
			ArticlesDAO.getInstance().init(this);
			UserChallengesDAO.getInstance(this).init(this);

			// The user callback routes to onUserSyncCompleted, which launches the remaining two
			// requests.
			Request request = Request.newGetUserRequest(session, new Request.UserCallback() {

				@Override
				public void onCompleted(User user, Response response) {
					onUserSyncCompleted(user, response);
				}

			});

			request.executeAsync();
		}
	}

	public void onUserChallengesSyncCompleted() {
		mUserChallengesSyncCompleted = true;
		onSychronizedCompleted();
	}

	public void onUserFavoriteArticlesSyncCompleted() {
		mUserFavoriteArticlesSyncCompleted = true;
		onSychronizedCompleted();
	}

	public void onUserSyncCompleted(User user, Response response) {
		// Uses the session carried by the response rather than the active one.
		Session session = response.getSession();

		UserChallengesDAO userChallengesDAO = UserChallengesDAO.getInstance(this);
		userChallengesDAO.requestForUserChallenges(session, new ContentDAO.Callback() {

			@Override
			public void onError(HelloRequestError error) {
				// An error still marks the step done, so the screen cannot hang on a failed
				// request; it is only logged.
				onUserChallengesSyncCompleted();
				Log.e(TAG, "Unable to load user challenges");
			}

			@Override
			public void onCompleted(int status) {
				onUserChallengesSyncCompleted();
			}

		});

		ArticlesDAO articlesDAO = ArticlesDAO.getInstance();
		articlesDAO.getUserFavoriteArticles(session, new ContentDAO.Callback() {

			@Override
			public void onError(HelloRequestError error) {
				Log.e(TAG, "Unable to load user favorite");
				onUserFavoriteArticlesSyncCompleted();
			}

			@Override
			public void onCompleted(int status) {
				onUserFavoriteArticlesSyncCompleted();
			}

		});

		// Set after both requests start, so even if their callbacks arrive first, finishing waits
		// for this flag; the third report then finishes.
		mUserSyncCompleted = true;
		onSychronizedCompleted();
	}

	private void onSychronizedCompleted() {
		// Earlier calls return doing nothing; only the one that sees all three flags true leaves
		// the screen.
		if (mUserSyncCompleted && mUserChallengesSyncCompleted && mUserFavoriteArticlesSyncCompleted) {
			boolean startMainActivity = getIntent().getBooleanExtra(START_MAIN_ACTIVITY, false);
			if (startMainActivity) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}

			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// synchronization can't be cancelled with "BACK"
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session.saveSession(Session.getActiveSession(), outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
