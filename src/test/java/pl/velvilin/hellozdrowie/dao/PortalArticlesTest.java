/*
 * Tests ArticlesDAO against the portal replacement. Each test starts a blank FragmentActivity,
 * initialises the DAO singleton with it, sends a request with a PortalRule.Result callback and
 * waits for it. It then counts the rows written to the content provider with PortalRule.count. The
 * expected numbers come from the portal's data.
 */
package pl.velvilin.hellozdrowie.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.velvilin.hellozdrowie.PortalRule;
import pl.velvilin.hellozdrowie.PortalRule.Result;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Request;
import pl.velvilin.hellozdrowie.dao.logic.Response;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.dao.logic.User;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.provider.RelatedArticlesContract;

@RunWith(RobolectricTestRunner.class)
public class PortalArticlesTest {

    @Rule
    public final PortalRule mPortal = new PortalRule();

    private FragmentActivity mActivity;
    private ArticlesDAO mDao;

    @Before
    public void setUp() {
        // A plain FragmentActivity, so only the DAO's own requests run and none of the app's
        // screens load anything.
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mDao = ArticlesDAO.getInstance();
        // The DAO is initialised before any request; AppStatics has already dropped the previous
        // test's instance.
        mDao.init(mActivity);
    }

    private Session session() {
        // A new Session for each request, so it reflects the sign-in state at that moment.
        return new Session(mActivity);
    }

    private long oldestListed() {
        Cursor c = mActivity.getContentResolver().query(ArticleContract.Article.CONTENT_URI,
                new String[] { "publicate_at" }, "meta_visible_on_list=1", null, "publicate_at ASC LIMIT 1");
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void newArticlesThenOlderOnes() throws Exception {
        Result fresh = new Result();
        mDao.requestForNew(session(), fresh);
        // The first page brings 14 new articles.
        assertEquals(14, fresh.await());
        long oldest = oldestListed();

        Result older = new Result();
        mDao.requestForMore(session(), older);
        // requestForMore adds 10 older ones, giving 24 listed, and the oldest listed time moves
        // back.
        assertEquals(10, older.await());
        assertEquals(24, PortalRule.count(ArticleContract.Article.CONTENT_URI, "meta_visible_on_list=1"));
        assertTrue(oldestListed() < oldest);
    }

    @Test
    public void contentBringsPagesAndRelatedArticles() throws Exception {
        Result result = new Result();
        // Article 101 by id: one article, three pages and two related articles.
        mDao.requestForContent(session(), 101, result);
        assertEquals(1, result.await());
        assertEquals(3, PortalRule.count(ArticleContract.ArticlePage.CONTENT_URI, "article_id=?", "101"));
        assertEquals(2, PortalRule.count(RelatedArticlesContract.ArticleReference.CONTENT_URI, "article_id=?", "101"));
        // two videos on one line of a page each become a link, and the text between them stays
        assertEquals(1, PortalRule.count(ArticleContract.ArticlePage.CONTENT_URI,
                "article_id=101 AND content LIKE '%watch?v=cwiczenia1\"%A teraz rozciąganie%watch?v=cwiczenia2\"%'"));

        Result bySlug = new Result();
        // The same request by slug; this slug resolves to article 105, which has five pages.
        mDao.requestForContent(session(), "zielone-warzywa", bySlug);
        assertEquals(1, bySlug.await());
        assertEquals(5, PortalRule.count(ArticleContract.ArticlePage.CONTENT_URI, "article_id=?", "105"));
    }

    @Test
    public void articlesOfAType() throws Exception {
        Result galleries = new Result();
        // Galleries are type 5: two new, then three more, leaving four rows of type 5.
        mDao.requestForNew(session(), Request.TYPE_GALLERY, galleries);
        assertEquals(2, galleries.await());
        assertEquals(2, PortalRule.count(ArticleContract.Article.CONTENT_URI, "meta_visible_on_type_list=5 AND type_id=5"));

        Result more = new Result();
        mDao.requestForMore(session(), Request.TYPE_GALLERY, more);
        assertEquals(3, more.await());
        assertEquals(4, PortalRule.count(ArticleContract.Article.CONTENT_URI, "type_id=5"));
    }

    @Test
    public void likeThenDislike() throws Exception {
        // Liking requires a signed-in user.
        PortalRule.signIn("ala");
        Result like = new Result();
        mDao.like(session(), 104, like);
        like.await();
        // After the like, article 104 appears among the favourites.
        assertEquals(1, PortalRule.count(ArticleContract.ArticleFavorite.CONTENT_URI, "_id=104"));

        Result favourites = new Result();
        mDao.getUserFavoriteArticles(session(), favourites);
        // Two favourites after the like.
        assertEquals(2, favourites.await());
        assertEquals(2, PortalRule.count(ArticleContract.ArticleFavorite.CONTENT_URI, null));

        Result dislike = new Result();
        mDao.dislike(session(), 104, dislike);
        dislike.await();
        Result again = new Result();
        mDao.getUserFavoriteArticles(session(), again);
        // After the dislike, one favourite is left and 104 is gone.
        assertEquals(1, again.await());
        assertEquals(0, PortalRule.count(ArticleContract.ArticleFavorite.CONTENT_URI, "_id=104"));
    }

    @Test
    public void likeSignedOutNeedsAuthorization() throws Exception {
        Result like = new Result();
        mDao.like(session(), 104, like);
        // There is no wait: the error must already be set when like returns, or reading like.error
        // would throw.
        assertEquals(HelloRequestError.AUTHORIZATION_REQUIRED_CODE, like.error.getErrorCode());
    }

    @Test
    public void unknownArticleIsAnError() throws Exception {
        Result result = new Result();
        mDao.requestForContent(session(), 999, result);
        // Waits on done() rather than await(), since await() fails the test on an error.
        PortalRule.await(result::done);
        assertEquals(404, result.error.getErrorCode());
    }

    @Test
    public void myArticles() throws Exception {
        PortalRule.signIn("ala");
        Result mine = new Result();
        mDao.requestForMine(session(), mine);
        assertEquals(3, mine.await());
        ContentResolver cr = mActivity.getContentResolver();
        // Sorted by _id, so the first row is article 101.
        Cursor c = cr.query(ArticleContract.Article.User.CONTENT_URI, new String[] { "article_id" }, null, null, "_id");
        try {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals(101, c.getInt(0));
        } finally {
            c.close();
        }
    }

    @Test
    public void signedInUserProfile() throws Exception {
        PortalRule.signIn("ala");
        // One-element arrays let the anonymous callback write results the test can read.
        final User[] user = new User[1];
        final boolean[] done = new boolean[1];
        Request.newGetUserRequest(session(), new Request.UserCallback() {
            @Override
            public void onCompleted(User u, Response response) {
                user[0] = u;
                done[0] = true;
            }
        }).executeAsync();
        // Waits until the callback has set the flag.
        PortalRule.await(() -> done[0]);
        assertEquals("Ala Kowalska", user[0].getName());
        assertEquals(120, user[0].getPoints());
        assertEquals("swojak", user[0].getRank());
    }
}
