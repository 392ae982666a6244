/*
 * Robolectric tests that drive the question-and-answer screens through AppDriver, with PortalRule
 * serving the portal's data. Each test builds a fresh AppDriver and opens a screen, either from a
 * menu id or through onFragmentOpened with an article id. It then polls with PortalRule.await
 * until the list holds the expected rows, and taps rows or the shared form button to check texts,
 * visibility and toasts. The helpers read from whatever app.shown() returns at call time, so they
 * follow the fragment as taps replace it. Failure paths come from stopping the portal in the
 * middle of a test.
 */
package pl.velvilin.hellozdrowie.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import pl.velvilin.hellozdrowie.AppDriver;
import pl.velvilin.hellozdrowie.LoginActivity;
import pl.velvilin.hellozdrowie.PortalRule;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.util.DateTimeUtils;

@RunWith(RobolectricTestRunner.class)
public class KnowledgeScreenTest {

    /**
     * A JUnit rule field must be public; the rule wraps every test in this class.
     */
    @Rule
    public final PortalRule mPortal = new PortalRule();

    private static ListView list(AppDriver app) {
        // The cast throws ClassCastException if the shown screen is not a BaseListFragment, so
        // only call this while a list screen is in front.
        return ((BaseListFragment) app.shown()).getListView();
    }

    private static List<String> questions(AppDriver app) {
        // Collects the R.id.question text of each adapter row through AppDriver.rows, so it
        // reflects the adapter as it is at the moment of the call.
        return AppDriver.rows(list(app), R.id.question);
    }

    private static void openQuestionsOf(AppDriver app, int articleId) throws Exception {
        // Opens the list for an article directly on the activity, without going through the menu.
        app.activity.onFragmentOpened(KnowledgeListFragment.class, articleId);
        // A short idle lets the fragment transaction run and the first load start before callers
        // begin polling.
        PortalRule.idleFor(50);
    }

    /** Opens the question about "Stres w pracy" with three answers, from the article's questions. */
    private static void openQuestion(final AppDriver app) throws Exception {
        // Article 104 has exactly two questions, and waiting for both makes sure the row exists
        // before tapRow searches for it by text.
        openQuestionsOf(app, 104);
        PortalRule.await(() -> questions(app).size() == 2);
        app.tapRow(list(app), "Co robić, gdy stres nie pozwala zasnąć?");
    }

    /** The rates of the answers, best first; the question above them shows none. */
    private static List<String> rates(AppDriver app) {
        // Rows are read through R.id.rate, where the question row gives an empty string.
        List<String> rates = AppDriver.rows(list(app), R.id.rate);
        // List.remove(Object) drops only the first empty entry, e.g. ["", "5", "4", "3"] becomes
        // ["5", "4", "3"].
        rates.remove("");
        return rates;
    }

    /** The row of the answer with this text. */
    private static View answer(AppDriver app, String content) {
        ListView list = list(app);
        // Starts at 2 because row 0 is the article header and row 1 is the question, as the
        // asserts in questionShowsItsArticleAndAnswersBestRatedFirst show; a null convertView
        // makes the adapter build a fresh row each time.
        for (int i = 2; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.shows(row, content)) {
                return row;
            }
        }
        // Fails the test with the missing text instead of returning null.
        throw new AssertionError("no answer " + content);
    }

    private static Button button(AppDriver app) {
        // One button serves as ask, send, sign-in and answer, and its label changes between
        // "Wyślij", "Zaloguj się" and "Odpowiedz"; it is looked up anew on every call.
        return (Button) app.shown().getView().findViewById(R.id.new_question);
    }

    private static EditText field(AppDriver app) {
        return (EditText) app.shown().getView().findViewById(R.id.field);
    }

    @Test
    public void allQuestionsNewestFirstWithPagingRefreshAndOpening() throws Exception {
        final AppDriver app = new AppDriver();
        app.open(R.id.menu_knowledge);
        // At least 8 questions arrive on the first load, and the newest comes first.
        PortalRule.await(() -> questions(app).size() >= 8);
        assertEquals("Czy owsianka na śniadanie wystarczy do obiadu?", questions(app).get(0));
        // The footer row stays while older questions can be loaded.
        assertEquals(questions(app).size() + 1, list(app).getCount());
        assertEquals(View.VISIBLE, list(app).getVisibility());

        int shown = questions(app).size();
        ((KnowledgeListFragment) app.shown()).onScroll(list(app), shown - 2, 3, shown + 1);
        // The second page brings the count to at least 18, and index 11 lies on that page.
        PortalRule.await(() -> questions(app).size() >= 18);
        assertEquals("Jaki ciśnieniomierz kupić?", questions(app).get(11));

        int count = questions(app).size();
        app.refresh();
        PortalRule.await(() -> !app.refreshing());
        // A refresh must not shrink the list that already holds older pages, and the newest
        // question still comes first.
        assertTrue(questions(app).size() >= count);
        assertEquals("Czy owsianka na śniadanie wystarczy do obiadu?", questions(app).get(0));

        app.tapRow(list(app), "Co robić, gdy stres nie pozwala zasnąć?");
        assertEquals(KnowledgeFragment.class, app.shown().getClass());
        // The question's id, 3003, reaches the opened fragment under the "PARAM" argument.
        assertEquals(3003, app.shown().getArguments().getInt("PARAM"));

        // refreshes that fail after the user has left the screen are no crash
        mPortal.stopPortal();
        // Called twice, once on the first instance of the screen and once on the instance reopened
        // from the menu.
        app.refreshThenLeave();
        app.open(R.id.menu_knowledge);
        app.refreshThenLeave();
    }

    @Test
    public void articleQuestionsShowTheArticleOnTopWhichGoesBack() throws Exception {
        final AppDriver app = new AppDriver();
        // Opens article 1, whose pager ends in a page with the knowledge link.
        app.tap(app.activity.findViewById(R.id.article_1));
        final ViewPager pager = AppDriver.pager(app.shown().getView());
        // The pager must first have all 3 pages before the third can be selected.
        PortalRule.await(() -> pager.getAdapter().getCount() == 3);
        pager.setCurrentItem(2);
        PortalRule.await(() -> AppDriver.pageShowing(pager, R.id.knowledge) != null);
        app.tap(AppDriver.pageShowing(pager, R.id.knowledge).findViewById(R.id.knowledge));

        PortalRule.await(() -> questions(app).size() == 2);
        assertTrue(questions(app).contains("Czy można pić sok do śniadania?"));
        // On an article's list the ask button shows from the start.
        assertEquals(View.VISIBLE, button(app).getVisibility());
        // Row 0 is the related-article header, built fresh here so its text can be read.
        View header = list(app).getAdapter().getView(0, null, list(app));
        assertEquals("Śniadanie mistrzów", AppDriver.text(header, R.id.related_article_title));
        app.tap(header);
        assertEquals(ArticleFragment.class, app.shown().getClass());
    }

    @Test
    public void questionShowsItsArticleAndAnswersBestRatedFirst() throws Exception {
        final AppDriver app = new AppDriver();
        openQuestion(app);
        // Three rates means all answers have loaded.
        PortalRule.await(() -> rates(app).size() == 3);
        View header = list(app).getAdapter().getView(0, null, list(app));
        assertEquals("Stres w pracy", AppDriver.text(header, R.id.related_article_title));
        View question = list(app).getAdapter().getView(1, null, list(app));
        assertEquals("DR EWA", AppDriver.text(question, R.id.author));
        assertEquals("EKSPERT", AppDriver.text(question, R.id.author_rank));
        assertEquals("Co robić, gdy stres nie pozwala zasnąć?", AppDriver.text(question, R.id.content));
        // Answers are ordered by rate, highest first.
        assertEquals(Arrays.asList("5", "4", "3"), rates(app));
        assertEquals("Pomaga spokojny oddech i brak ekranu przed snem.",
                AppDriver.text(list(app).getAdapter().getView(2, null, list(app)), R.id.content));
        assertEquals("Znasz lepszą odpowiedź?", button(app).getText().toString());

        // an answer that cannot be sent can be sent again
        PortalRule.signIn("ala");
        // The first tap opens the form and the second tap sends it.
        app.tap(button(app));
        field(app).setText("Melisa na noc.");
        mPortal.stopPortal();
        app.tap(button(app));
        // After the send fails, the button and the field are enabled again, so the same text can
        // be sent once more.
        PortalRule.await(() -> button(app).isEnabled());
        assertTrue(field(app).isEnabled());

        app.tap(header);
        assertEquals(ArticleFragment.class, app.shown().getClass());
        // The header leads back to article 104, the one the question was opened from.
        assertEquals(104, app.shown().getArguments().getInt("PARAM"));
    }

    @Test
    public void votingChangesTheRateOnceAndNeedsSigningIn() throws Exception {
        final AppDriver app = new AppDriver();
        openQuestion(app);
        PortalRule.await(() -> rates(app).size() == 3);

        app.tap(answer(app, "Warto porozmawiać z psychologiem.").findViewById(R.id.action_promote));
        // When signed out, a vote only shows the sign-in toast.
        assertEquals("Musisz się zalogować, aby to zrobić.", ShadowToast.getTextOfLatestToast());

        PortalRule.signIn("ala");
        app.tap(answer(app, "Warto porozmawiać z psychologiem.").findViewById(R.id.action_promote));
        // This answer's rate goes from 3 to 4, so the rates read 5, 4, 4.
        PortalRule.await(() -> rates(app).equals(Arrays.asList("5", "4", "4")));

        app.tap(answer(app, "Warto porozmawiać z psychologiem.").findViewById(R.id.action_demote));
        // A second vote on the same answer is refused with a toast and leaves the rates as they
        // were.
        PortalRule.await(() -> "Już oceniłeś tę odpowiedź.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("5", "4", "4"), rates(app));
    }

    @Test
    public void askAQuestionAndAnswerIt() throws Exception {
        // Signing in before the driver starts means the screen opens already signed in.
        PortalRule.signIn("ala");
        final AppDriver app = new AppDriver();
        openQuestionsOf(app, 101);
        PortalRule.await(() -> questions(app).size() == 2);
        app.tap(button(app));
        assertEquals(View.VISIBLE, field(app).getVisibility());
        assertEquals("Wyślij", button(app).getText().toString());
        // A send with an empty field is stopped locally with a toast.
        app.tap(button(app));
        assertEquals("Wpisz treść pytania.", ShadowToast.getTextOfLatestToast());

        field(app).setText("Ile razy w tygodniu ćwiczyć jogę?");
        app.tap(button(app));
        PortalRule.await(() -> questions(app).contains("Ile razy w tygodniu ćwiczyć jogę?"));
        // After a successful send the form closes and the new question shows in the list.
        assertEquals(View.GONE, field(app).getVisibility());

        app.tapRow(list(app), "Ile razy w tygodniu ćwiczyć jogę?");
        assertEquals(KnowledgeFragment.class, app.shown().getClass());
        // The label changes to "Odpowiedz" once the new question has loaded.
        PortalRule.await(() -> "Odpowiedz".equals(button(app).getText().toString()));
        app.tap(button(app));
        // The second tap sends an empty answer, which is refused with a toast.
        app.tap(button(app));
        assertEquals("Wpisz treść odpowiedzi.", ShadowToast.getTextOfLatestToast());
        field(app).setText("Trzy razy wystarczy.");
        app.tap(button(app));
        // The new answer appears at row 2, the first answer position under header and question.
        PortalRule.await(() -> AppDriver.shows(list(app).getAdapter().getView(2, null, list(app)), "Trzy razy wystarczy."));
        app.tap(button(app));
        assertTrue(field(app).isEnabled());
    }

    @Test
    public void myQuestionsAboutAnArticleSignInThenSendAgainAfterAFailure() throws Exception {
        final AppDriver app = new AppDriver();
        // Opens the user's own questions for article 101 while signed out.
        app.activity.onFragmentOpened(KnowledgeMineFragment.class, 101);
        PortalRule.idleFor(50);
        app.tap(button(app));
        assertEquals("Zaloguj się", button(app).getText().toString());

        PortalRule.signIn("ala");
        // Running the lifecycle from pause through resume stands for coming back from the sign-in
        // screen, so the fragment picks up the new signed-in state.
        app.controller.pause().stop().restart().start().resume();
        PortalRule.idleFor(50);
        app.tap(button(app));
        assertEquals(View.VISIBLE, field(app).getVisibility());
        assertEquals("Wyślij", button(app).getText().toString());
        field(app).setText("Czy jajka na śniadanie są zdrowe?");
        mPortal.stopPortal();
        app.tap(button(app));
        PortalRule.await(() -> button(app).isEnabled());
        assertTrue(field(app).isEnabled());
        // After a failed send the button still reads "Wyślij", not a sign-in label.
        assertEquals("Wyślij", button(app).getText().toString());
    }

    @Test
    public void questionsOfAnArticleNotStoredShow() throws Exception {
        PortalRule.signIn("ala");
        final AppDriver app = new AppDriver();
        openQuestionsOf(app, 130);
        // Article 130 is not stored locally, yet its one question still shows.
        PortalRule.await(() -> questions(app).size() == 1);
        app.activity.onFragmentOpened(KnowledgeMineFragment.class, 130);
        // The longer idle gives the fragment time to load before the check that it is still the
        // one shown.
        PortalRule.idleFor(300);
        assertEquals(KnowledgeMineFragment.class, app.shown().getClass());
    }

    @Test
    public void signedOutFormSignsInThenSendsAndSendsAgainAfterAFailure() throws Exception {
        final AppDriver app = new AppDriver();
        openQuestionsOf(app, 101);
        PortalRule.await(() -> questions(app).size() == 2);
        app.tap(button(app));
        // While signed out the field is disabled and the button asks the user to sign in.
        assertFalse(field(app).isEnabled());
        assertEquals("Zaloguj się", button(app).getText().toString());
        app.tap(button(app));
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());

        // Back from signing in, the same form sends.
        PortalRule.signIn("ala");
        app.controller.pause().stop().restart().start().resume();
        PortalRule.idleFor(50);
        app.tap(button(app));
        assertTrue(field(app).isEnabled());
        field(app).setText("Joga rano czy wieczorem?");

        mPortal.stopPortal();
        app.tap(button(app));
        PortalRule.await(() -> button(app).isEnabled());
        // The network failure toast is shown and the typed text is kept.
        assertEquals("Nie udało się wykonać operacji. Sprawdź połączenie z internetem.", ShadowToast.getTextOfLatestToast());
        assertTrue(field(app).isEnabled());

        mPortal.restartPortal();
        // Once the portal is back, the same tap sends the kept text.
        app.tap(button(app));
        PortalRule.await(() -> questions(app).contains("Joga rano czy wieczorem?"));
    }

    @Test
    public void timesUnderADayReadInHours() {
        // 15 * 3600 * 1000L is 54,000,000 ms, i.e. 15 hours, and the L keeps the arithmetic in
        // long.
        assertEquals("15 godzin temu", DateTimeUtils.getTimeDiffString(RuntimeEnvironment.getApplication(),
                System.currentTimeMillis() - 15 * 3600 * 1000L));
    }

    @Test
    public void myQuestionsNeedSigningIn() throws Exception {
        AppDriver app = new AppDriver();
        app.open(R.id.menu_knowledge_mine);
        assertEquals(View.VISIBLE, app.shown().getView().findViewById(R.id.login).getVisibility());
        // When signed out, the login view replaces the list.
        assertEquals(View.GONE, list(app).getVisibility());
    }

    @Test
    public void myQuestionsListTheUsersQuestions() throws Exception {
        PortalRule.signIn("ala");
        final AppDriver app = new AppDriver();
        openQuestionsOf(app, 101);
        PortalRule.await(() -> questions(app).size() == 2);
        app.tap(button(app));
        field(app).setText("Czy pilates pomaga na plecy?");
        app.tap(button(app));
        // The new question joins the two existing ones, making 3.
        PortalRule.await(() -> questions(app).size() == 3);

        app.open(R.id.menu_knowledge_mine);
        assertEquals("Moje pytania", app.activity.getTitle().toString());
        // The "Moje pytania" screen lists only the question this user asked.
        PortalRule.await(() -> questions(app).equals(Arrays.asList("Czy pilates pomaga na plecy?")));
        assertEquals(View.VISIBLE, list(app).getVisibility());
        app.refresh();
        PortalRule.await(() -> !app.refreshing());

        // a refresh that fails after the user has left the screen is no crash
        mPortal.stopPortal();
        // The refresh is started with the portal stopped, and its failure lands after the screen
        // is gone.
        app.refreshThenLeave();
    }
}
