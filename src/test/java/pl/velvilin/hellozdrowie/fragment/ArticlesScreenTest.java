/*
 * End-to-end tests of the article section and the reader through AppDriver while PortalRule serves
 * content: category pages, paging to older articles, refresh, the offline view, reader pages shown
 * in WebViews, related articles, a video, favourites and links inside articles. The section is a
 * ViewPager of list pages; AppDriver.page returns a page's fragment and list() its ListView.
 * Loading is asynchronous, so views are read only after PortalRule.await or idleFor. Some tests
 * edit the provider through ContentResolver first, to remove an article or to add one with a large
 * id that is already a favourite.
 */
package pl.velvilin.hellozdrowie.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pl.velvilin.hellozdrowie.AppDriver;
import pl.velvilin.hellozdrowie.PortalRule;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.provider.ArticleContract;

@RunWith(RobolectricTestRunner.class)
public class ArticlesScreenTest {

    @Rule
    public final PortalRule mPortal = new PortalRule();

    private ListView list(android.support.v4.app.Fragment fragment) {
        // The fragment must be a BaseListFragment or the cast throws.
        return ((BaseListFragment) fragment).getListView();
    }

    @Test
    public void categoryPagesListNewestFirstAndPageOlderOnes() throws Exception {
        AppDriver app = new AppDriver();
        app.open(R.id.menu_articles);
        ArticleSectionFragment section = (ArticleSectionFragment) app.shown();
        // Page 0, titled "Wszystkie", lists articles of every category, newest first.
        assertEquals("Wszystkie", AppDriver.pager(section.getView()).getAdapter().getPageTitle(0));
        final ArticleListFragment all = (ArticleListFragment) AppDriver.page(section, 0);
        List<String> titles = AppDriver.rows(list(all), R.id.title);
        assertTrue(titles.size() >= 14);
        assertEquals("Śniadanie mistrzów", titles.get(0));
        assertEquals("Spacer zamiast windy", titles.get(1));
        // The footer row stays while older articles can be loaded.
        assertEquals(titles.size() + 1, list(all).getCount());

        // Scrolling to the footer row loads older articles.
        all.onScroll(list(all), titles.size() - 2, 3, titles.size() + 1);
        // onScroll above gets first visible size-2 and 3 visible rows out of size+1; with 14
        // titles rows 12 to 14 are visible and row 14 is the footer, which loads the older page
        // and brings at least 24 rows.
        PortalRule.await(() -> AppDriver.rows(list(all), R.id.title).size() >= 24);
        // Index 14 is the first older article, right after the first 14.
        assertEquals("Kręgosłup przy biurku", AppDriver.rows(list(all), R.id.title).get(14));

        AppDriver.pager(section.getView()).setCurrentItem(1);
        PortalRule.idleFor(50);
        // Page 1 is a single category: it holds the breakfast article but not the walking one.
        List<String> diet = AppDriver.rows(list(AppDriver.page(section, 1)), R.id.title);
        assertTrue(diet.contains("Śniadanie mistrzów"));
        assertFalse(diet.contains("Spacer zamiast windy"));

        app.open(R.id.menu_health_styles);
        // The test reads page 7 through the section reference taken before this menu was opened.
        List<String> styles = AppDriver.rows(list(AppDriver.page(section, 7)), R.id.title);
        assertEquals("Sen to regeneracja", styles.get(0));
        assertTrue(styles.contains("Uważność na co dzień"));
    }

    @Test
    public void refreshFetchesNewArticles() throws Exception {
        AppDriver app = new AppDriver();
        app.open(R.id.menu_articles);
        // Article 101 is removed locally so only a refresh can bring it back.
        app.activity.getContentResolver().delete(ArticleContract.Article.CONTENT_URI, "_id=101", null);
        final ArticleListFragment all = (ArticleListFragment) AppDriver.page(app.shown(), 0);
        // Gives the list time to reflect the deletion before it is checked.
        PortalRule.idleFor(100);
        assertFalse(AppDriver.rows(list(all), R.id.title).contains("Śniadanie mistrzów"));

        app.refresh();
        PortalRule.await(() -> AppDriver.rows(list(all), R.id.title).contains("Śniadanie mistrzów"));
        // Refreshing ends only after the restored row has appeared.
        PortalRule.await(() -> !app.refreshing());

        // a refresh that fails after the user has left the screen is no crash
        mPortal.stopPortal();
        // The refresh now fails; leaving the screen while it does must not crash.
        app.refreshThenLeave();
    }

    @Test
    public void articleOpensTheReaderAndAGalleryTheGalleryScreen() throws Exception {
        AppDriver app = new AppDriver();
        app.open(R.id.menu_articles);
        ArticleListFragment all = (ArticleListFragment) AppDriver.page(app.shown(), 0);
        app.tapRow(list(all), "Spacer zamiast windy");
        assertEquals(ArticleFragment.class, app.shown().getClass());
        // The reader gets the tapped article's id, 102, as PARAM.
        assertEquals(102, app.shown().getArguments().getInt("PARAM"));

        app.activity.onBackPressed();
        PortalRule.idleFor(50);
        // The page fragment is looked up again after going back instead of reusing the one from
        // before.
        all = (ArticleListFragment) AppDriver.page(app.shown(), 0);
        app.tapRow(list(all), "Zielone warzywa na talerzu");
        assertEquals(ArticleGalleryFragment.class, app.shown().getClass());
        assertEquals(105, app.shown().getArguments().getInt("PARAM"));
    }

    @Test
    public void offlineShowsTheNoInternetView() throws Exception {
        mPortal.stopPortal();
        AppDriver app = new AppDriver(false);
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app treats itself as offline.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        app.open(R.id.menu_articles);
        View page = AppDriver.page(app.shown(), 0).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_internet).getVisibility());
        // The first page shows the no-internet view and hides the list.
        assertEquals(View.GONE, page.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void readerShowsPagesQuestionsAndRelatedArticles() throws Exception {
        AppDriver app = new AppDriver();
        app.tap(app.activity.findViewById(R.id.article_1));
        final ViewPager pager = AppDriver.pager(app.shown().getView());
        // The reader of article 1 has three pages, and the pager becomes visible once they are
        // loaded.
        PortalRule.await(() -> pager.getAdapter().getCount() == 3 && pager.getVisibility() == View.VISIBLE);
        View first = AppDriver.pageShowing(pager, R.id.title);
        // The title text starts with a space, as in the gallery header.
        assertEquals(" Śniadanie mistrzów", AppDriver.text(first, R.id.title));
        assertTrue(AppDriver.text(first, R.id.info).startsWith("Anna Nowak, "));
        assertEquals("Wprowadzenie", AppDriver.text(first, R.id.subtitle));
        // The knowledge row is hidden on the first page and appears only on the last.
        assertEquals(View.GONE, first.findViewById(R.id.knowledge).getVisibility());
        // Page HTML reaches the WebView through loadDataWithBaseURL, so the shadow's last call
        // holds the body text.
        assertTrue(Shadows.shadowOf((WebView) first.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data
                .contains("Co zjeść rano"));
        // The share intent carries the article's portal URL as its text.
        assertEquals("http://www.portal.example/dieta/sniadanie-mistrzow", app.shared().getStringExtra(Intent.EXTRA_TEXT));

        // Item 2 is the last of the three pages.
        pager.setCurrentItem(2);
        PortalRule.await(() -> AppDriver.pageShowing(pager, R.id.knowledge) != null);
        final View last = AppDriver.pageShowing(pager, R.id.knowledge);
        // The last page shows 2 as the number of questions.
        PortalRule.await(() -> "2".equals(AppDriver.text(last, R.id.questions)));
        PortalRule.await(() -> AppDriver.shows(last, "Spacer zamiast windy"));
        assertTrue(AppDriver.shows(last, "Sen to regeneracja"));

        // The last page has a video: its photo opens it.
        app.tap(last.findViewById(R.id.photo_wrapper));
        // The started activity gets the video's URL as its data.
        assertEquals("http://www.youtube.com/watch?v=dQw4w9WgXcQ",
                Shadows.shadowOf(app.activity).getNextStartedActivity().getDataString());

        app.tap(last.findViewById(R.id.knowledge));
        assertEquals(KnowledgeListFragment.class, app.shown().getClass());
        // The knowledge list opens for the article being read, 101.
        assertEquals(101, app.shown().getArguments().getInt("PARAM"));
    }

    @Test
    public void favouriteArticleOfALargeIdOpens() throws Exception {
        AppDriver app = new AppDriver();
        ContentValues article = new ContentValues();
        // An id of 100001 is far above the ids the portal serves; the article, its single page and
        // its favourite row are all inserted locally.
        article.put("_id", 100001);
        article.put("slug", "duzy-numer");
        article.put("url", "http://www.portal.example/dieta/duzy-numer");
        article.put("title", "Duży numer");
        article.put("lead", "");
        article.put("publicate_at", 1000000000L);
        article.put("updated_at", 1000000000L);
        ContentValues page = new ContentValues();
        page.put("article_id", 100001);
        page.put("number", 0);
        page.put("content", "<p>Treść</p>");
        ContentValues favourite = new ContentValues();
        favourite.put("_id", 100001);
        ContentResolver cr = app.activity.getContentResolver();
        cr.insert(ArticleContract.Article.CONTENT_URI, article);
        cr.insert(ArticleContract.ArticlePage.CONTENT_URI, page);
        cr.insert(ArticleContract.ArticleFavorite.CONTENT_URI, favourite);

        // The reader is opened directly with that id rather than from a list.
        app.activity.onFragmentOpened(ArticleFragment.class, 100001);
        PortalRule.idleFor(50);
        final ViewPager pager = AppDriver.pager(app.shown().getView());
        PortalRule.await(() -> AppDriver.pageShowing(pager, R.id.fav_btn) != null);
        // Extra idle time after the button appears, so the favourite state has loaded before it is
        // checked.
        PortalRule.idleFor(100);
        // The button is checked because a favourite row for 100001 exists.
        assertTrue(((ToggleButton) AppDriver.pageShowing(pager, R.id.fav_btn).findViewById(R.id.fav_btn)).isChecked());
    }

    @Test
    public void relatedArticleOpens() throws Exception {
        AppDriver app = new AppDriver();
        app.tap(app.activity.findViewById(R.id.article_2));
        final ViewPager pager = AppDriver.pager(app.shown().getView());
        PortalRule.await(() -> pager.getAdapter().getCount() == 2);
        pager.setCurrentItem(1);
        PortalRule.await(() -> AppDriver.pageShowing(pager, R.id.knowledge) != null);
        final View last = AppDriver.pageShowing(pager, R.id.knowledge);
        PortalRule.await(() -> AppDriver.shows(last, "Mój pierwszy półmaraton"));
        View related = last.findViewById(R.id.related_article_title);
        app.tap((View) related.getParent());
        assertEquals(ArticleFragment.class, app.shown().getClass());
        assertEquals(103, app.shown().getArguments().getInt("PARAM"));
    }

    @Test
    public void favouriteToggleLikesAndUnlikes() throws Exception {
        AppDriver app = new AppDriver();
        app.tap(app.activity.findViewById(R.id.article_1));
        final ViewPager pager = AppDriver.pager(app.shown().getView());
        PortalRule.await(() -> AppDriver.pageShowing(pager, R.id.fav_btn) != null);
        final ToggleButton favourite = (ToggleButton) AppDriver.pageShowing(pager, R.id.fav_btn).findViewById(R.id.fav_btn);

        // Signed out, the tap is undone and a toast asks the user to log in.
        app.tap(favourite);
        PortalRule.await(() -> !favourite.isChecked());
        assertEquals("Musisz się zalogować, aby to zrobić.", ShadowToast.getTextOfLatestToast());

        PortalRule.signIn("ala");
        app.tap(favourite);
        // Signed in, a tap stores the favourite row for 101 and leaves the button checked; the
        // next tap removes the row again.
        PortalRule.await(() -> PortalRule.count(ArticleContract.ArticleFavorite.CONTENT_URI, "_id=101") == 1);
        assertTrue(favourite.isChecked());
        app.tap(favourite);
        PortalRule.await(() -> PortalRule.count(ArticleContract.ArticleFavorite.CONTENT_URI, "_id=101") == 0);
        assertFalse(favourite.isChecked());
    }

    @Test
    public void portalLinksOpenInTheAppAndOthersLeaveIt() throws Exception {
        AppDriver app = new AppDriver();
        app.tap(app.activity.findViewById(R.id.article_1));
        final ViewPager pager = AppDriver.pager(app.shown().getView());
        PortalRule.await(() -> pager.getAdapter().getCount() == 3);
        // Page 1 holds the body text searched for below.
        pager.setCurrentItem(1);
        PortalRule.idleFor(50);
        WebView body = null;
        // The pager's children are not in page order, so every page's WebView is checked for the
        // expected text.
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView web = (WebView) pager.getChildAt(i).findViewById(R.id.webview);
            if (Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Najważniejsze rady")) {
                body = web;
            }
        }
        String html = Shadows.shadowOf(body).getLastLoadDataWithBaseURL().data;
        // The portal link stays an absolute href in the HTML.
        assertTrue(html.contains("href=\"http://www.portal.example/rodzina/rozmowa-z-nastolatkiem\""));

        // A link outside the portal is handled by the app: the call returns true and an activity
        // is started with that URL as data.
        assertTrue(Shadows.shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "http://www.who.int/"));
        assertEquals("http://www.who.int/", Shadows.shadowOf(app.activity).getNextStartedActivity().getDataString());

        // an article that cannot be had, then another one
        Shadows.shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body,
                "http://www.portal.example/rodzina/nie-ma-takiego");
        // the loading dialog is an AlertDialog too: wait for the error message itself
        PortalRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Dismissed so the next article's dialogs are the latest ones.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Shadows.shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body,
                "http://www.portal.example/rodzina/rozmowa-z-nastolatkiem");
        // A portal link to an existing article opens the reader for article 122 inside the app.
        PortalRule.await(() -> app.shown() instanceof ArticleFragment && app.shown().getArguments().getInt("PARAM") == 122);
        // The loading indicator showed while the article was fetched by its slug, and is gone.
        assertEquals("Ładowanie…", Shadows.shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
