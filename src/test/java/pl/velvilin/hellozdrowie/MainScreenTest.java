/*
 * UI tests of MainActivity against the portal replacement. PortalRule resets statics and starts
 * the portal before each test, and setUp then starts the app through AppDriver and waits until the
 * dashboard shows. The tests check the dashboard contents, the sliding menu, the screen and title
 * each menu entry opens, the signed-in menu state (including after the activity is recreated) and
 * the about screen. The expected texts come from the portal's data and the app's Polish resources.
 */
package pl.velvilin.hellozdrowie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import pl.velvilin.hellozdrowie.fragment.AboutFragment;
import pl.velvilin.hellozdrowie.fragment.ArticleMineFragment;
import pl.velvilin.hellozdrowie.fragment.ArticleSectionFragment;
import pl.velvilin.hellozdrowie.fragment.ArticleTypeListFragment;
import pl.velvilin.hellozdrowie.fragment.DashboardFragment;
import pl.velvilin.hellozdrowie.fragment.KnowledgeListFragment;
import pl.velvilin.hellozdrowie.fragment.KnowledgeMineFragment;
import pl.velvilin.hellozdrowie.fragment.SettingsFragment;
import pl.velvilin.hellozdrowie.fragment.challenge.ChallengeSectionFragment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final PortalRule mPortal = new PortalRule();

    private AppDriver mApp;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Blocks until the latest-articles box is visible.
        mApp = new AppDriver();
        mActivity = mApp.activity;
    }

    private static String text(View parent, int id) {
        return AppDriver.text(parent, id);
    }

    private Fragment shown() {
        return mApp.shown();
    }

    private void open(int menuEntry) throws Exception {
        mApp.open(menuEntry);
    }

    @Test
    public void startShowsLatestArticlesARecommendedChallengeAndTheLoginBox() throws Exception {
        assertTrue(shown() instanceof DashboardFragment);
        assertEquals("Pulpit", mActivity.getTitle().toString());
        View latest = mActivity.findViewById(R.id.latest_articles);
        // The three latest articles, in the order the dashboard lists them.
        assertEquals("Śniadanie mistrzów", text(latest.findViewById(R.id.article_1), R.id.title));
        assertEquals("Spacer zamiast windy", text(latest.findViewById(R.id.article_2), R.id.title));
        assertEquals("Mój pierwszy półmaraton", text(latest.findViewById(R.id.article_3), R.id.title));

        View challenge = mActivity.findViewById(R.id.recommended_challenge);
        assertEquals(View.VISIBLE, challenge.getVisibility());
        assertTrue(text(challenge, R.id.title).length() > 0);
        assertEquals("7 kroków", text(challenge, R.id.challenge_step_count));

        // Signed out: the login box is shown and the user box is gone.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.user_not_logged).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.user_logged).getVisibility());

        // a refresh that fails after the user has left the screen is no crash
        mPortal.stopPortal();
        // The portal is stopped first so the refresh fails. The test passes as long as no
        // exception escapes while the failure lands on a screen that has already been left.
        mApp.refreshThenLeave();
    }

    @Test
    public void homeButtonOpensTheMenuWithTheCategories() throws Exception {
        // The menu starts closed; the home item opens it.
        assertTrue(!mActivity.getSlidingMenu().isMenuShowing());
        mApp.home();
        assertTrue(mActivity.getSlidingMenu().isMenuShowing());
        assertEquals("Zaloguj się", text(mActivity.findViewById(R.id.menu), R.id.menu_login_logout));
        // Signed out, the settings entry is hidden.
        assertEquals(View.GONE, mActivity.findViewById(R.id.menu_settings).getVisibility());

        ViewGroup categories = (ViewGroup) mActivity.findViewById(R.id.menu_article_categories);
        // There are six categories. The one at index 2 carries drawable level 3, and tapping it
        // closes the menu and opens the article section at pager page 3.
        assertEquals(6, categories.getChildCount());
        assertEquals("Dieta", ((TextView) categories.getChildAt(0)).getText().toString());
        assertEquals(3, ((TextView) categories.getChildAt(2)).getCompoundDrawables()[0].getLevel());

        mApp.tap(categories.getChildAt(2));
        assertTrue(!mActivity.getSlidingMenu().isMenuShowing());
        assertTrue(shown() instanceof ArticleSectionFragment);
        assertEquals(3, AppDriver.pager(mActivity.findViewById(R.id.content)).getCurrentItem());
    }

    @Test
    public void eachMenuEntryOpensItsScreen() throws Exception {
        // Each row holds a menu id, the fragment class it should show and the expected title. All
        // rows are opened in turn in one app, ending on the dashboard.
        Object[][] entries = {
                { R.id.menu_articles, ArticleSectionFragment.class, "Artykuły" },
                { R.id.menu_challange, ChallengeSectionFragment.class, "Wyzwania" },
                { R.id.menu_mine, ArticleMineFragment.class, "Moje artykuły" },
                { R.id.menu_blogs, ArticleTypeListFragment.class, "Blogi" },
                { R.id.menu_gallery, ArticleTypeListFragment.class, "Galerie" },
                { R.id.menu_knowledge, KnowledgeListFragment.class, "Baza wiedzy" },
                { R.id.menu_knowledge_mine, KnowledgeMineFragment.class, "Moje pytania" },
                { R.id.menu_about, AboutFragment.class, "O aplikacji" },
                { R.id.menu_dashboard, DashboardFragment.class, "Pulpit" },
        };
        for (Object[] entry : entries) {
            open((Integer) entry[0]);
            assertEquals(entry[1], shown().getClass());
            assertEquals(entry[2], mActivity.getTitle().toString());
        }

        // These entries open a section at a set page: health styles at 7, top 10 at 1, mine at 2.
        open(R.id.menu_health_styles);
        assertEquals(7, AppDriver.pager(mActivity.findViewById(R.id.content)).getCurrentItem());
        open(R.id.menu_challange_top10);
        assertEquals(1, AppDriver.pager(mActivity.findViewById(R.id.content)).getCurrentItem());
        open(R.id.menu_challange_mine);
        assertEquals(2, AppDriver.pager(mActivity.findViewById(R.id.content)).getCurrentItem());
    }

    @Test
    public void settingsEntryShowsWhenSignedIn() throws Exception {
        // The token is written before the menu is opened, so the menu must read the sign-in state
        // when it is shown.
        PortalRule.signIn("ala");
        mApp.home();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.menu_settings).getVisibility());
        assertEquals("Wyloguj się", text(mActivity.findViewById(R.id.menu), R.id.menu_login_logout));
        open(R.id.menu_settings);
        assertEquals(SettingsFragment.class, shown().getClass());
        assertEquals("Ustawienia", mActivity.getTitle().toString());
    }

    @Test
    public void menuOpenedAfterTheScreenIsRecreatedShowsTheSignInState() throws Exception {
        // recreate yields a new activity instance, and sign-in happens only afterwards. The menu
        // therefore has to read the state when it opens, not when the activity is created.
        MainActivity again = mApp.controller.recreate().get();
        PortalRule.signIn("ala");
        Shadows.shadowOf(again).clickMenuItem(android.R.id.home);
        PortalRule.idleFor(50);
        assertEquals("Wyloguj się", text(again.findViewById(R.id.menu), R.id.menu_login_logout));
    }

    @Test
    public void aboutShowsItsText() throws Exception {
        open(R.id.menu_about);
        View about = shown().getView();
        // Only the prefix is checked, so the rest of the version text may vary.
        assertTrue(text(about, R.id.version).startsWith("Wersja 1.0"));
        assertTrue(AppDriver.shows(about, mActivity.getString(R.string.about_text)));
    }
}
