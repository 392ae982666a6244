/*
 * Launches MainActivity under Robolectric and drives it as a user would. Each driver is recorded
 * in a static list, so PortalRule can close every launched activity after the test. The actions
 * (tap, open, home, refresh) each click something and then run the main looper for a short while
 * through PortalRule.idleFor, so background answers reach the screen. The queries read fragments,
 * pager pages, list rows and texts from the view tree. The driver relies on PortalRule having
 * reset app statics and started the portal first.
 */
package pl.velvilin.hellozdrowie;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.ShareActionProvider;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import pl.velvilin.hellozdrowie.fragment.AboutFragment;

/**
 * Drives the app the way a user does: starts MainActivity on the dashboard, opens menu entries,
 * taps views and reads what the screen shows.
 */
public class AppDriver {

    /**
     * Every driver started in the current test; closeAll closes them and empties the list.
     */
    private static final java.util.List<AppDriver> OPEN = new java.util.ArrayList<AppDriver>();

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public AppDriver() throws Exception {
        this(true);
    }

    /** Starts the app; waits until the dashboard shows the latest articles, if asked to. */
    public AppDriver(boolean waitForDashboard) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The driver is recorded before the wait, so the activity is still closed by closeAll even
        // if the wait times out.
        OPEN.add(this);
        activity = controller.get();
        final View latest = activity.findViewById(R.id.latest_articles);
        if (waitForDashboard) {
            // await ticks the main looper until the view is visible, failing after 20 seconds.
            PortalRule.await(() -> latest.getVisibility() == View.VISIBLE);
        }
    }

    /** Closes the apps the test started, so that nothing of them runs into the next test. */
    public static void closeAll() {
        for (AppDriver app : OPEN) {
            app.controller.close();
        }
        OPEN.clear();
    }

    /** The page fragment a section's pager shows at the given position. */
    public static Fragment page(Fragment section, int position) {
        // This is the tag the support FragmentPagerAdapter gives a page ("android:switcher:" +
        // pager id + ":" + item id), where the item id defaults to the position.
        return section.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /** The view of the pager page that shows the given view id, visible. */
    public static View pageShowing(ViewPager pager, int id) {
        // Only page views the pager currently holds as children are searched. The first page whose
        // matching view is visible wins, and the result is null when none matches.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View view = pager.getChildAt(i).findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** The intent the share button of the action bar would send. */
    public Intent shared() throws Exception {
        // ActivityChooserModel is reached through reflection. get(context, history file) returns
        // the model for ShareActionProvider's default history file, and getIntent returns the
        // intent set on that model.
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Method get = model.getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Method getIntent = model.getMethod("getIntent");
        getIntent.setAccessible(true);
        return (Intent) getIntent.invoke(get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
    }

    /** The screen shown in the content area. */
    public Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps a view and lets the app react. */
    public void tap(View view) throws Exception {
        view.performClick();
        PortalRule.idleFor(50);
    }

    public void open(int menuEntry) throws Exception {
        tap(activity.findViewById(menuEntry));
    }

    public void home() throws Exception {
        Shadows.shadowOf(activity).clickMenuItem(android.R.id.home);
        PortalRule.idleFor(50);
    }

    /** Taps the refresh button of the action bar. */
    public void refresh() throws Exception {
        // The refresh button's first child takes the tap; refreshing() treats a visible second
        // child as a load in progress.
        tap(((ViewGroup) activity.findViewById(R.id.refresh_button)).getChildAt(0));
    }

    /** Taps refresh and leaves for the about screen before the answer comes, then lets it come. */
    public void refreshThenLeave() throws Exception {
        ((ViewGroup) activity.findViewById(R.id.refresh_button)).getChildAt(0).performClick();
        // The about screen is opened directly and its transaction is executed at once, so the
        // dashboard is gone before any answer arrives. The 500 ms idle then lets the refresh's
        // answer or failure land.
        activity.onBlankFragmentOpened(AboutFragment.class, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        PortalRule.idleFor(500);
    }

    public boolean refreshing() {
        return ((ViewGroup) activity.findViewById(R.id.refresh_button)).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    /** Taps the row of the list showing the given text. */
    public void tapRow(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView builds a fresh row for every position, so rows that are
            // off screen are checked too.
            View row = list.getAdapter().getView(i, null, list);
            if (shows(row, text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                PortalRule.idleFor(50);
                return;
            }
        }
        // The failure message lists every row's title, to show what the list held instead.
        throw new AssertionError("no row shows " + text + " in " + rows(list, R.id.title));
    }

    /** The texts of the list's rows that show the given view id. */
    public static java.util.List<String> rows(ListView list, int id) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View view = row.findViewById(id);
            // Rows without a TextView under that id are skipped, so the result can be shorter than
            // the adapter's count.
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static ViewPager pager(View parent) {
        return (ViewPager) parent.findViewById(R.id.viewpager);
    }

    /** Whether the view, or one inside it, shows exactly this text. */
    public static boolean shows(View view, String text) {
        // Matches by exact equality and searches depth-first, stopping at the first match.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
