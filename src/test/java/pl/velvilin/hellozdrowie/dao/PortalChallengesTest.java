/*
 * Exercises the challenge, user-challenge and notes data-access objects against the portal served
 * by PortalRule, checking both the counts reported to callbacks and the rows left in the content
 * provider. setUp builds an activity, initialises the singleton DAOs with it and installs a new
 * active Session, so each test starts signed out until it calls PortalRule.signIn. Requests finish
 * asynchronously: Result and Done are polled with PortalRule.await before anything is read back.
 * userSteps queries the provider directly to see what starting, confirming, failing and restarting
 * a challenge did to the user's step rows.
 */
package pl.velvilin.hellozdrowie.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import pl.velvilin.hellozdrowie.PortalRule;
import pl.velvilin.hellozdrowie.PortalRule.Result;
import pl.velvilin.hellozdrowie.challenge.ChallengeParser;
import pl.velvilin.hellozdrowie.model.UserChallengeStep;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;

@RunWith(RobolectricTestRunner.class)
public class PortalChallengesTest {

    @Rule
    public final PortalRule mPortal = new PortalRule();

    private FragmentActivity mActivity;
    private ChallengesDAO mChallenges;
    private UserChallengesDAO mUserChallenges;

    @Before
    public void setUp() {
        // The activity supplies both the Context the DAOs are initialised with and the content
        // resolver the assertions query.
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // init is called in every setUp, so the instance returned by getInstance works with this
        // test's activity.
        mChallenges = ChallengesDAO.getInstance();
        mChallenges.init(mActivity);
        mUserChallenges = UserChallengesDAO.getInstance(mActivity);
        mUserChallenges.init(mActivity);
        // No token has been stored yet, so this session is signed out; the third test depends on
        // that to get an authorisation error.
        Session.setActiveSession(new Session(mActivity));
    }

    /**
     * ok stays null while the action runs, then becomes false on onError or true on onCompleted,
     * so null is the "not finished" signal that await polls for.
     */
    private static class Done implements UserChallengesDAO.ViewCallback {
        Boolean ok;

        @Override
        public void onError() {
            ok = false;
        }

        @Override
        public void onCompleted() {
            ok = true;
        }

        void await() throws Exception {
            // Waits for either callback, then fails the test only if the one that fired was
            // onError.
            PortalRule.await(() -> ok != null);
            assertTrue("the action failed", ok);
        }
    }

    /** The user's steps of a challenge, in order: _id, confirmed, user_failed. */
    private int[][] userSteps(int challengeId) {
        // Builds the Status URI for one challenge, for challenge 41 ending in
        // "41/user_challenges".
        Uri uri = ChallengeContract.Status.CONTENT_URI.buildUpon().appendPath(String.valueOf(challengeId))
                .appendPath("user_challenges").build();
        Cursor c = mActivity.getContentResolver().query(uri, new String[] { "_id", "confirmed", "user_failed" }, null,
                null, "_id");
        try {
            // The array is sized from the cursor count, and rows are sorted by _id, so index 0 is
            // always the step with the lowest _id.
            int[][] steps = new int[c.getCount()][];
            for (int i = 0; c.moveToNext(); i++) {
                steps[i] = new int[] { c.getInt(0), c.getInt(1), c.getInt(2) };
            }
            return steps;
        } finally {
            // The cursor is closed even when reading a column throws.
            c.close();
        }
    }

    @Test
    public void newChallengesTopTenAndOneBySlug() throws Exception {
        Result fresh = new Result();
        // false asks for the whole list: 13 challenges come back and all 13 are stored as visible
        // on the list.
        mChallenges.requestForNew(Session.getActiveSession(), false, fresh);
        assertEquals(13, fresh.await());
        assertEquals(13, PortalRule.count(ChallengeContract.Challenge.CONTENT_URI, "meta_visible_on_list=1"));

        Result top = new Result();
        // true asks for the top list, which holds 10 and is read back through the "top" path.
        mChallenges.requestForNew(Session.getActiveSession(), true, top);
        assertEquals(10, top.await());
        assertEquals(10, PortalRule.count(Uri.withAppendedPath(ChallengeContract.Challenge.CONTENT_URI, "top"), null));

        Result bySlug = new Result();
        // One challenge matches the slug; its three steps are stored under challenge_id 48.
        mChallenges.requestForChallenge(Session.getActiveSession(), "pierwsze-5-km", bySlug);
        assertEquals(1, bySlug.await());
        assertEquals(3, PortalRule.count(ChallengeContract.ChallengeStep.CONTENT_URI, "challenge_id=48"));
    }

    @Test
    public void startThenConfirmFailAndRestart() throws Exception {
        // Starting a challenge needs a signed-in user, so the token is stored first.
        PortalRule.signIn("ala");
        Done start = new Done();
        mUserChallenges.startChallenge(41, start);
        start.await();
        assertEquals(1, PortalRule.count(ChallengeContract.Challenge.CONTENT_URI, "_id=41 AND meta_user_item=1"));
        // Each row is { _id, confirmed, user_failed }; challenge 41 yields four steps.
        int[][] steps = userSteps(41);
        assertEquals(4, steps.length);

        Done confirm = new Done();
        // Confirming takes the challenge id and a step _id, while failing below takes only the
        // step _id.
        mUserChallenges.confirmChallengeStep(41, steps[0][0], confirm);
        confirm.await();
        assertEquals(1, userSteps(41)[0][1]);

        Done fail = new Done();
        mUserChallenges.failChallengeStep(steps[1][0], fail);
        fail.await();
        assertEquals(1, userSteps(41)[1][2]);

        Done restart = new Done();
        mUserChallenges.restartChallenge(41, restart);
        restart.await();
        int[][] again = userSteps(41);
        assertEquals(4, again.length);
        // Restarting replaces the step rows: the first _id changes and the confirmed and failed
        // flags read 0 again.
        assertTrue(again[0][0] != steps[0][0]);
        assertEquals(0, again[0][1]);
        assertEquals(0, again[1][2]);
    }

    @Test
    public void userChallengesLoadAfterARefreshThatNeededSigningIn() throws Exception {
        Result signedOut = new Result();
        // The error is read straight after the call without awaiting, so the test expects the
        // signed-out request to have reported AUTHORIZATION_REQUIRED_CODE before returning.
        mUserChallenges.requestForUserChallenges(Session.getActiveSession(), signedOut);
        assertEquals(HelloRequestError.AUTHORIZATION_REQUIRED_CODE, signedOut.error.getErrorCode());

        // After signing in, the same DAO starts challenge 41 normally.
        PortalRule.signIn("ala");
        Done start = new Done();
        mUserChallenges.startChallenge(41, start);
        start.await();
        assertEquals(1, PortalRule.count(ChallengeContract.Challenge.CONTENT_URI, "_id=41 AND meta_user_item=1"));
    }

    @Test
    public void userChallengesSkipKeysTheyDoNotRead() throws Exception {
        // Only id and challengeSteps matter here; meta, tags, author and count, including their
        // nested arrays and objects, must be skipped without derailing the parser.
        JsonParser jp = new JsonFactory().createParser("{\"meta\":[1,{\"a\":2}],\"resources\":[{\"id\":\"41\","
                + "\"tags\":[\"ruch\"],\"author\":{\"id\":\"7\"},\"challengeSteps\":[]}],\"count\":1}");
        // Results are keyed by challenge id, so the string id "41" becomes the int key 41.
        SparseArray<List<UserChallengeStep>> parsed = ChallengeParser.parseUserChallenges(jp);
        assertEquals(1, parsed.size());
        assertEquals(41, parsed.keyAt(0));
    }

    @Test
    public void notesOfAStep() throws Exception {
        PortalRule.signIn("ala");
        NotesDAO notes = NotesDAO.getInstance();
        notes.init(mActivity);
        Result result = new Result();
        // Step 391 has two notes, which are stored under the steps/391/notes URI.
        notes.requestForStepNotes(Session.getActiveSession(), 391, result);
        assertEquals(2, result.await());
        assertEquals(2, PortalRule.count(Uri.parse("content://pl.hellozdrowie/steps/391/notes"), null));
    }
}
