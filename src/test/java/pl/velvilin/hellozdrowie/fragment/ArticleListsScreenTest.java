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
        return ((BaseListFragment) app.shown()).getListView();
    }

    @Test
    public void galleryRowsOpenTheViewerOnTheTappedPhoto() throws Exception {
        final AppDriver app = new AppDriver();
        app.open(R.id.menu_gallery);
        assertEquals("Galerie", app.activity.getTitle().toString());
        PortalRule.await(() -> AppDriver.rows(list(app), R.id.title).size() == 4);
        assertEquals(Arrays.asList("Zielone warzywa na talerzu", "Góry jesienią", "Na targu", "Nad morzem"),
                AppDriver.rows(list(app), R.id.title));

        app.tapRow(list(app), "Góry jesienią");
        assertEquals(ArticleGalleryFragment.class, app.shown().getClass());
        final ListView photos = list(app);
        PortalRule.await(() -> AppDriver.rows(photos, R.id.subtitle).contains("Zdjęcie 4: góry jesienią"));
        final View header = app.shown().getView().findViewById(R.id.fav_btn).getRootView();
        PortalRule.await(() -> AppDriver.shows(header, " Góry jesienią"));

        app.tapRow(photos, "Zdjęcie 2: góry jesienią");
        Intent viewer = Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(113, viewer.getIntExtra(ImageViewerActivity.EXTRA_ARTICLE_ID, 0));
        assertEquals(2, viewer.getIntExtra(ImageViewerActivity.EXTRA_PAGE_NUMBER, 0));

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

        app.refresh();
        PortalRule.await(() -> !app.refreshing());
        assertEquals(4, AppDriver.rows(list(app), R.id.title).size());

        app.tapRow(list(app), "Kuchnia bez cukru");
        assertEquals(ArticleFragment.class, app.shown().getClass());
        assertEquals(110, app.shown().getArguments().getInt("PARAM"));
    }

    @Test
    public void myArticlesSignedOutShowTheLoginPanel() throws Exception {
        AppDriver app = new AppDriver();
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
        PortalRule.await(() -> AppDriver.rows(list(app), R.id.title).size() == 3);
        assertTrue(AppDriver.rows(list(app), R.id.title).contains("Śniadanie mistrzów"));
        assertEquals(View.VISIBLE, list(app).getVisibility());

        app.refresh();
        PortalRule.await(() -> !app.refreshing());

        // A gallery among them opens the gallery screen.
        app.tapRow(list(app), "Zielone warzywa na talerzu");
        assertEquals(ArticleGalleryFragment.class, app.shown().getClass());
        assertEquals(105, app.shown().getArguments().getInt("PARAM"));
    }
}
