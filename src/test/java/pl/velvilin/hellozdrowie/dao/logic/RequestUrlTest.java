/*
 * Checks the URLs Request builds for a signed-out and a signed-in Session. AppStatics.reset gives
 * each test a clean start, and signIn stores the access token that a Session created afterwards
 * picks up.
 */
package pl.velvilin.hellozdrowie.dao.logic;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.velvilin.hellozdrowie.AppStatics;

@RunWith(RobolectricTestRunner.class)
public class RequestUrlTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
        mContext = RuntimeEnvironment.getApplication();
    }

    private static void signIn(Context context, String token) {
        // commit writes synchronously, so the Session built on the next line already sees the
        // token.
        context.getSharedPreferences("unipass", Context.MODE_PRIVATE).edit().putString("access_token", token).commit();
    }

    @Test
    public void signedOutUrlCarriesNoToken() {
        Session session = new Session(mContext);
        Request request = Request.newGetArticlesRequest(session, null);
        request.setFrom(100);
        request.setCount(2000);
        // Signed out, from and per_page are appended each followed by '&', and no access_token is
        // added.
        assertEquals("https://www.portal.example/api/articles?from=100&per_page=2000&", request.toString());
        // User articles need a signed-in session, so no request is built.
        assertEquals(null, Request.newGetUserArticlesRequest(session, null));
    }

    @Test
    public void signedInUrlEndsWithToken() {
        signIn(mContext, "ala");
        Session session = new Session(mContext);
        Request request = Request.newGetUserArticlesRequest(session, null);
        request.setCount(50);
        assertEquals("https://www.portal.example/api/user/articles?status=1&per_page=50&access_token=ala",
                request.toString());
        // Here the access token is the only query parameter.
        assertEquals("https://www.portal.example/api/challenge/start/Y2hhbGxlbmdlX2lkPTUmc3RlcF9pZD0w?access_token=ala",
                Request.newStartChallengeRequest(session, 5, null).toString());
    }
}
