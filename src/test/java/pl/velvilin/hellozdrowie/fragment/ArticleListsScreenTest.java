/*
 * Drives the list screens through AppDriver while PortalRule serves content: galleries, blogs, the
 * articles of one type, and the user's own articles signed out and in. Each test opens a screen,
 * waits with PortalRule.await until its rows have loaded, then taps rows and checks which fragment
 * or activity follows and with what arguments. list() reads the ListView of whatever fragment is
 * shown now, so it is called again after every navigation. showWhole forces a tall layout so rows
 * below the fold, footers included, exist as child views that can be found and tapped.
 */
package pl.velvilin.hellozdrowie.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;

import pl.velvilin.hellozdrowie.AppDriver;
import pl.velvilin.hellozdrowie.ImageViewerActivity;
import pl.velvilin.hellozdrowie.LoginActivity;
import pl.velvilin.hellozdrowie.PortalRule;
import pl.velvilin.hellozdrowie.R;

@RunWith(RobolectricTestRunner.class)
public class ArticleListsScreenTest {

    @Rule
    public final PortalRule mPortal = new PortalRule();

    private static ListView list(AppDriver app) {
        // Assumes the shown fragment is a BaseListFragment; any other fragment makes the cast
        // throw.
        return ((BaseListFragment) app.shown()).getListView();
    }

    /** Lays the list out tall enough for all its rows, footers included, to be its children. */
    private static void showWhole(ListView list) {
        // Exact 360 by 5000 measure specs, so the list lays out enough children for every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 5000);
    }

    @Test
    public void galleryRowsOpenTheViewerOnTheTappedPhoto() throws Exception {
        final AppDriver app = new AppDriver();
        app.open(R.id.menu_gallery);
        assertEquals("Galerie", app.activity.getTitle().toString());
        // Waits until all four gallery titles have loaded before reading them.
        PortalRule.await(() -> AppDriver.rows(list(app), R.id.title).size() == 4);
        assertEquals(Arrays.asList("Zielone warzywa na talerzu", "Góry jesienią", "Na targu", "Nad morzem"),
                AppDriver.rows(list(app), R.id.title));

        // A gallery row opens ArticleGalleryFragment rather than the article reader.
        app.tapRow(list(app), "Góry jesienią");
        assertEquals(ArticleGalleryFragment.class, app.shown().getClass());
        final ListView photos = list(app);
        PortalRule.await(() -> AppDriver.rows(photos, R.id.subtitle).contains("Zdjęcie 4: góry jesienią"));
        // The header is reached through the root view of the favourite button; its title text
        // starts with a space.
        final View header = app.shown().getView().findViewById(R.id.fav_btn).getRootView();
        PortalRule.await(() -> AppDriver.shows(header, " Góry jesienią"));

        // related articles stay after coming back from the gallery's questions
        PortalRule.await(() -> AppDriver.rows(photos, R.id.related_article_title).contains("Woda: ile pić?"));
        // The questions row is a footer below the fold, so the whole list is laid out before its
        // parent row is tapped.
        showWhole(photos);
        app.tap((View) photos.findViewById(R.id.questions).getParent());
        assertEquals(KnowledgeListFragment.class, app.shown().getClass());
        app.activity.onBackPressed();
        // Lets the back-stack change settle before checking which fragment is shown.
        PortalRule.idleFor(50);
        assertEquals(ArticleGalleryFragment.class, app.shown().getClass());
        // The list is read again from the shown fragment rather than from photos, then laid out
        // whole to reach the footer.
        showWhole(list(app));
        assertEquals("Woda: ile pić?", AppDriver.text(list(app), R.id.related_article_title));

        app.tapRow(list(app), "Zdjęcie 2: góry jesienią");
        // Photo 2 starts ImageViewerActivity for article 113 with page number 2.
        Intent viewer = Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(113, viewer.getIntExtra(ImageViewerActivity.EXTRA_ARTICLE_ID, 0));
        assertEquals(2, viewer.getIntExtra(ImageViewerActivity.EXTRA_PAGE_NUMBER, 0));

        // The viewer is built from that very intent; with page number 2 its pager opens on item 1,
        // so page numbers count from 1 and items from 0.
        ImageViewerActivity images = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get();
        final ViewPager pager = (ViewPager) images.findViewById(R.id.viewpager);
        PortalRule.await(() -> pager.getAdapter().getCount() == 4);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, images.findViewById(R.id.progress).getVisibility());
        pager.setCurrentItem(3);
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void blogsListOpensArticlesAndRefreshes() throws Exception {
        final AppDriver app = new AppDriver();
        app.open(R.id.menu_blogs);
        assertEquals("Blogi", app.activity.getTitle().toString());
        PortalRule.await(() -> AppDriver.rows(list(app), R.id.title).size() == 4);
        assertEquals("Mój pierwszy półmaraton", AppDriver.rows(list(app), R.id.title).get(0));

        // A refresh keeps the four rows instead of adding duplicates.
        app.refresh();
        PortalRule.await(() -> !app.refreshing());
        assertEquals(4, AppDriver.rows(list(app), R.id.title).size());

        app.tapRow(list(app), "Kuchnia bez cukru");
        assertEquals(ArticleFragment.class, app.shown().getClass());
        // PARAM carries the tapped article's id, here 110.
        assertEquals(110, app.shown().getArguments().getInt("PARAM"));

        // a refresh that fails after the user has left the screen is no crash
        app.open(R.id.menu_blogs);
        // With the portal stopped the refresh must fail.
        mPortal.stopPortal();
        app.refreshThenLeave();
    }

    @Test
    public void listOfTypeZeroShowsAllArticles() throws Exception {
        final AppDriver app = new AppDriver();
        // Opens the type-0 list directly; articles from different sections both appear in it.
        app.activity.onFragmentOpened(ArticleTypeListFragment.class, 0);
        PortalRule.idleFor(50);
        PortalRule.await(() -> AppDriver.rows(list(app), R.id.title).contains("Śniadanie mistrzów"));
        assertTrue(AppDriver.rows(list(app), R.id.title).contains("Mój pierwszy półmaraton"));
    }

    @Test
    public void myArticlesSignedOutShowTheLoginPanel() throws Exception {
        AppDriver app = new AppDriver();
        // Signed out, the mine screen shows the login panel in place of the list, and its button
        // starts LoginActivity.
        app.open(R.id.menu_mine);
        View screen = app.shown().getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, screen.findViewById(android.R.id.list).getVisibility());
        app.tap(screen.findViewById(R.id.login_btn));
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myArticlesSignedInListTheUsersArticles() throws Exception {
        PortalRule.signIn("ala");
        final AppDriver app = new AppDriver();
        app.open(R.id.menu_mine);
        assertEquals("Moje artykuły", app.activity.getTitle().toString());
        // The signed-in user has three articles.
        PortalRule.await(() -> AppDriver.rows(list(app), R.id.title).size() == 3);
        assertTrue(AppDriver.rows(list(app), R.id.title).contains("Śniadanie mistrzów"));
        assertEquals(View.VISIBLE, list(app).getVisibility());

        app.refresh();
        PortalRule.await(() -> !app.refreshing());

        // A gallery among them opens the gallery screen.
        app.tapRow(list(app), "Zielone warzywa na talerzu");
        assertEquals(ArticleGalleryFragment.class, app.shown().getClass());
        // A gallery opened from the user's list gets its article id, 105, as PARAM.
        assertEquals(105, app.shown().getArguments().getInt("PARAM"));

        // a refresh that fails after the user has left the screen is no crash
        app.open(R.id.menu_mine);
        // The portal is stopped so the refresh below fails after the screen is left.
        mPortal.stopPortal();
        app.refreshThenLeave();
    }
}
