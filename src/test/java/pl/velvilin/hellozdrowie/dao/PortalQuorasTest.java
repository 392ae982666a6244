/*
 * Tests QuoraDAO against the portal served by PortalRule: list pages of questions, questions of an
 * article, answers of a question, posting a question and an answer, and voting on an answer.
 * session() builds a new Session for every request, so one made after PortalRule.signIn carries
 * the stored token. Each request is awaited through its Result before the provider is read with
 * answersOf, rate or PortalRule.count.
 */
package pl.velvilin.hellozdrowie.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.velvilin.hellozdrowie.PortalRule;
import pl.velvilin.hellozdrowie.PortalRule.Result;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.provider.KnowledgeContract.Quora;

@RunWith(RobolectricTestRunner.class)
public class PortalQuorasTest {

    @Rule
    public final PortalRule mPortal = new PortalRule();

    private FragmentActivity mActivity;
    private QuoraDAO mDao;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mDao = QuoraDAO.getInstance();
        mDao.init(mActivity);
    }

    /**
     * A new Session per call, so it reflects whatever sign-in state is stored at that moment.
     */
    private Session session() {
        return new Session(mActivity);
    }

    /**
     * Answers of a question live under the question's own Quora URI, for question 3003 ending in
     * "3003/answers".
     */
    private static Uri answersOf(int questionId) {
        return Quora.CONTENT_URI.buildUpon().appendPath(String.valueOf(questionId)).appendPath("answers").build();
    }

    /**
     * Answers are read by id from Quora.CONTENT_URI; the row must already be loaded, since the
     * cursor position is not checked before getInt.
     */
    private int rate(int answerId) {
        Cursor c = mActivity.getContentResolver().query(Uri.withAppendedPath(Quora.CONTENT_URI, String.valueOf(answerId)),
                new String[] { "rate" }, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void allQuestionsNewThenOlder() throws Exception {
        Result fresh = new Result();
        mDao.requestForNew(session(), fresh);
        assertEquals(8, fresh.await());
        assertEquals(8, PortalRule.count(Quora.CONTENT_URI, "meta_visible_on_list=1"));

        Result older = new Result();
        // The older page adds 10 rows without replacing the first 8, so 8 + 10 = 18 rows are
        // visible on the list.
        mDao.requestForMore(session(), older);
        assertEquals(10, older.await());
        assertEquals(18, PortalRule.count(Quora.CONTENT_URI, "meta_visible_on_list=1"));
    }

    @Test
    public void questionsOfAnArticleAndTheirAnswers() throws Exception {
        Result questions = new Result();
        mDao.requestForQuestions(session(), 104, questions);
        assertEquals(2, questions.await());
        // Article 104's two questions are stored under that article's quoras URI.
        assertEquals(2, PortalRule.count(Uri.parse("content://pl.hellozdrowie/articles/104/quoras"), null));

        Result answers = new Result();
        mDao.requestForAnswers(session(), 3003, answers);
        // Only the stored rows are checked here, not the count the request reports.
        answers.await();
        assertEquals(3, PortalRule.count(answersOf(3003), null));
    }

    @Test
    public void askAndAnswerThenTheyAppear() throws Exception {
        PortalRule.signIn("ala");
        Result ask = new Result();
        // The text holds an ampersand and Polish letters; the assertion below requires it to come
        // back unchanged.
        mDao.sendQuestion(session(), 111, "Czy można ćwiczyć jogę & pilates?", ask);
        ask.await();

        Result mine = new Result();
        // Only the question just asked belongs to this user, so exactly one comes back.
        mDao.requestForNewMine(session(), mine);
        assertEquals(1, mine.await());
        Cursor c = mActivity.getContentResolver().query(Quora.CONTENT_URI, new String[] { "_id", "content", "author" },
                "meta_user_item=1", null, null);
        c.moveToFirst();
        int questionId = c.getInt(0);
        assertEquals("Czy można ćwiczyć jogę & pilates?", c.getString(1));
        assertEquals("Ala Kowalska", c.getString(2));
        c.close();

        Result answer = new Result();
        mDao.sendAnswer(session(), 111, questionId, "Tak, na zmianę.", answer);
        answer.await();
        Result answers = new Result();
        mDao.requestForAnswers(session(), questionId, answers);
        answers.await();
        assertEquals(1, PortalRule.count(answersOf(questionId), "content=?", "Tak, na zmianę."));
    }

    @Test
    public void voteUpRaisesTheRateOnceOnly() throws Exception {
        PortalRule.signIn("ala");
        Result load = new Result();
        mDao.requestForAnswers(session(), 3001, load);
        load.await();
        // The rate is captured first so the assertion does not depend on the portal's starting
        // value.
        int before = rate(5001);

        Result vote = new Result();
        mDao.promote(session(), 5001, vote);
        vote.await();
        // The stored rate is only checked after reloading the answers, which must show it raised
        // by exactly one.
        Result reload = new Result();
        mDao.requestForAnswers(session(), 3001, reload);
        reload.await();
        assertEquals(before + 1, rate(5001));

        Result second = new Result();
        // Voting on the same answer again, even downward, is rejected with
        // OPERATION_DONE_BEFORE_ERROR.
        mDao.demote(session(), 5001, second);
        // Waits with done because this call is expected to fail, leaving count null.
        PortalRule.await(second::done);
        assertEquals(QuoraDAO.OPERATION_DONE_BEFORE_ERROR, second.error.getErrorCode());
        assertTrue(second.count == null);
    }
}
