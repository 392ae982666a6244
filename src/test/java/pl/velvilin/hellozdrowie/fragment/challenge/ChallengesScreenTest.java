/*
 * Robolectric tests of the challenge screens: the three list tabs, a challenge's details and
 * sharing, taking a challenge and working through its steps, reminders through AlarmManager and
 * notifications, and local step actions written to the challenge provider. The helpers build on
 * each other: openChallenge reaches a detail screen, startChallenge adds taking the challenge, and
 * takeAndWait adds waiting for ChallengeManager to report status 3, so each test starts at the
 * stage it needs. Signing in with PortalRule before the AppDriver is created makes the screens
 * start signed in. Challenge 39 is the one taken in most of these tests.
 */
package pl.velvilin.hellozdrowie.fragment.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import pl.velvilin.hellozdrowie.AppDriver;
import pl.velvilin.hellozdrowie.PortalRule;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.challenge.ChallengeManager;
import pl.velvilin.hellozdrowie.challenge.local.LocalChallengeActionBase;
import pl.velvilin.hellozdrowie.challenge.local.LocalChallengeActionConfirm;
import pl.velvilin.hellozdrowie.challenge.local.LocalChallengeActionFail;
import pl.velvilin.hellozdrowie.challenge.local.LocalChallengeActionPerformer;
import pl.velvilin.hellozdrowie.fragment.ArticleFragment;
import pl.velvilin.hellozdrowie.fragment.BaseListFragment;
import pl.velvilin.hellozdrowie.notification.INotificationAlarm;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;

@RunWith(RobolectricTestRunner.class)
public class ChallengesScreenTest {

    @Rule
    public final PortalRule mPortal = new PortalRule();

    private static ListView tab(AppDriver app, int position) {
        app.shown().getView().findViewById(R.id.viewpager);
        // Tab 0 lists recommended challenges, tab 1 the Top 10 and tab 2 the user's own; the tab
        // is selected before its page fragment is read.
        AppDriver.pager(app.shown().getView()).setCurrentItem(position);
        return ((BaseListFragment) AppDriver.page(app.shown(), position)).getListView();
    }

    private static List<String> titles(ListView list) {
        return AppDriver.rows(list, R.id.title);
    }

    /** Opens the challenges, refreshes them and opens the challenge with this title. */
    private static void openChallenge(final AppDriver app, String title) throws Exception {
        app.open(R.id.menu_challange);
        final ListView list = tab(app, 0);
        // A refresh is forced here, and the wait also requires it to have finished, so the tap
        // acts on settled rows.
        app.refresh();
        PortalRule.await(() -> titles(list).size() >= 10 && !app.refreshing());
        app.tapRow(list, title);
    }

    private static void startChallenge(final AppDriver app, String title) throws Exception {
        openChallenge(app, title);
        // The detail view stays hidden until it has loaded, so the start button is only tapped
        // once it shows.
        PortalRule.await(() -> app.shown().getView().getVisibility() == View.VISIBLE);
        app.tap(app.shown().getView().findViewById(R.id.challenge_btn_start));
        // Taking the challenge swaps the screen for ChallengeTakenFragment.
        PortalRule.await(() -> app.shown() instanceof ChallengeTakenFragment);
    }

    private static ExpandableListView steps(AppDriver app) {
        return (ExpandableListView) app.shown().getView().findViewById(android.R.id.list);
    }

    private static View step(AppDriver app, int position) {
        ExpandableListView list = steps(app);
        // The group's current expanded state is passed so the fresh row is built the same way as
        // the one on screen.
        return list.getExpandableListAdapter().getGroupView(position, list.isGroupExpanded(position), null, list);
    }

    @Test
    public void tabsListRecommendedTopTenAndMine() throws Exception {
        final AppDriver app = new AppDriver();
        app.open(R.id.menu_challange);
        assertEquals("Wyzwania", app.activity.getTitle().toString());
        assertEquals("Top 10", AppDriver.pager(app.shown().getView()).getAdapter().getPageTitle(1));

        final ListView recommended = tab(app, 0);
        // Some cached rows show first, then the forced refresh brings at least 10.
        PortalRule.await(() -> titles(recommended).contains("Korzystaj mądrze ze słońca"));
        app.refresh();
        PortalRule.await(() -> titles(recommended).size() >= 10 && !app.refreshing());
        assertEquals("Szklanka wody co godzinę", titles(recommended).get(0));
        View row = recommended.getAdapter().getView(0, null, recommended);
        // The row shows its step count and a corner drawable at level 0.
        assertEquals("4 kroki", AppDriver.text(row, R.id.challenge_step_count));
        assertEquals(0, ((ImageView) row.findViewById(R.id.corner)).getDrawable().getLevel());

        ((ChallengeListFragment) AppDriver.page(app.shown(), 0)).onScroll(recommended, 8, 3, 11);
        PortalRule.await(() -> titles(recommended).size() > 10);
        assertTrue(titles(recommended).contains("Zdrowe śniadanie"));

        final ListView top = tab(app, 1);
        // The Top 10 tab holds exactly 10 challenges.
        PortalRule.await(() -> titles(top).size() == 10);
        assertTrue(titles(top).contains("Pierwsze 5 km"));

        app.open(R.id.menu_challange_mine);
        View mine = AppDriver.page(app.shown(), 2).getView();
        // When signed out, the mine tab shows its login view.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.login).getVisibility());

        // a refresh that fails after the user has left the screen is no crash
        app.open(R.id.menu_challange);
        mPortal.stopPortal();
        app.refreshThenLeave();
    }

    @Test
    public void mineWithoutChallengesShowsTheHeaderAndRecommendations() throws Exception {
        PortalRule.signIn("ala");
        final AppDriver app = new AppDriver();
        app.open(R.id.menu_challange_mine);
        final ListView mine = tab(app, 2);
        // With no challenges taken, the mine tab holds a header row plus one recommendation.
        PortalRule.await(() -> titles(mine).size() == 2);
        assertTrue(titles(mine).contains("Korzystaj mądrze ze słońca"));
        String header = app.activity.getString(R.string.challenge_list_header);
        assertTrue(AppDriver.shows(mine.getAdapter().getView(0, null, mine), header));
        app.tapRow(mine, header);
        // Tapping the header switches the pager to the recommended tab.
        assertEquals(0, AppDriver.pager(app.shown().getView()).getCurrentItem());
    }

    @Test
    public void challengeShowsItsDetailsRelatedArticlesAndShare() throws Exception {
        final AppDriver app = new AppDriver();
        // The trailing space is part of the stored title and must match exactly.
        openChallenge(app, "Naucz się chodzić... dużo chodzić! ");
        assertEquals(ChallengeFragment.class, app.shown().getClass());
        final View screen = app.shown().getView();
        // Waiting for a related article's title makes sure the related articles have loaded as
        // well.
        PortalRule.await(() -> screen.getVisibility() == View.VISIBLE && AppDriver.shows(screen, "Spacer zamiast windy"));
        assertEquals("7 kroków", AppDriver.text(screen, R.id.challenge_step_count));
        assertEquals("7 dni", AppDriver.text(screen, R.id.challenge_day_count));
        assertEquals("Włącz chodzenie do swojego codziennego treningu. Pokażemy Ci, że to jest fajne!",
                AppDriver.text(screen, R.id.lead));
        // Sharing sends the challenge's own web link as EXTRA_TEXT.
        assertEquals("http://www.portal.example/wyzwania/naucz-sie-chodzic-duzo-chodzic",
                app.shared().getStringExtra(Intent.EXTRA_TEXT));

        // The click is handled by the row that contains the title, so its parent is tapped.
        app.tap((View) screen.findViewById(R.id.related_article_title).getParent());
        assertEquals(ArticleFragment.class, app.shown().getClass());
        // Related article 102 opens with its id in "PARAM".
        assertEquals(102, app.shown().getArguments().getInt("PARAM"));

        // back from the article, the related articles show again
        app.activity.onBackPressed();
        PortalRule.idleFor(50);
        assertEquals(ChallengeFragment.class, app.shown().getClass());
        // The related articles must show again without another load step in the test.
        assertTrue(AppDriver.shows(app.shown().getView(), "Spacer zamiast windy"));
    }

    @Test
    public void takingAChallengeNeedsSigningIn() throws Exception {
        final AppDriver app = new AppDriver();
        openChallenge(app, "Dzień bez windy");
        PortalRule.await(() -> app.shown().getView().getVisibility() == View.VISIBLE);
        View screen = app.shown().getView();
        app.tap(screen.findViewById(R.id.challenge_btn_start));
        // Starting while signed out hides the challenge and shows the login view.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.challenge).getVisibility());
    }

    @Test
    public void takenChallengeShowsStepsNotesAndConfirming() throws Exception {
        PortalRule.signIn("ala");
        final AppDriver app = new AppDriver();
        startChallenge(app, "Naucz się chodzić... dużo chodzić! ");
        assertEquals(39, app.shown().getArguments().getInt("PARAM"));
        // This challenge has 7 steps, one group each.
        PortalRule.await(() -> steps(app).getExpandableListAdapter().getGroupCount() == 7);
        View current = step(app, 0);
        assertEquals("Dzień 1: 3000 kroków", AppDriver.text(current, R.id.title));
        // The current step's left drawable starts at level 3.
        assertEquals(3, ((TextView) current.findViewById(R.id.title)).getCompoundDrawables()[0].getLevel());
        assertEquals("Pozostało 23 godziny", AppDriver.text(current, R.id.info));
        assertEquals(View.VISIBLE, current.findViewById(R.id.challenge_panel_confirm).getVisibility());

        final ExpandableListView list = steps(app);
        // Notes on the step load as its children, and there are 2 of them here.
        PortalRule.await(() -> list.getExpandableListAdapter().getChildrenCount(0) == 2);
        View note = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("KASIA", AppDriver.text(note, R.id.author));
        assertEquals("swojak 80", AppDriver.text(note, R.id.author_rank));
        assertEquals("Udało mi się z psem, polecam!", AppDriver.text(note, R.id.content));

        app.tap(current.findViewById(R.id.challenge_btn_confirm));
        // Confirming step 0 makes step 1 count down to its start and moves step 0's drawable from
        // level 3 to level 2.
        PortalRule.await(() -> AppDriver.text(step(app, 1), R.id.info).startsWith("Następny krok za"));
        assertEquals(2, ((TextView) step(app, 0).findViewById(R.id.title)).getCompoundDrawables()[0].getLevel());

        // the challenge's details go; sharing then gives the site's link
        app.activity.getContentResolver().delete(ContentUris.withAppendedId(ChallengeContract.Challenge.CONTENT_URI, 39),
                null, null);
        PortalRule.idleFor(100);
        // Rebuilding the options menu makes the share action read its link again, and without the
        // challenge it falls back to the site's link.
        app.activity.supportInvalidateOptionsMenu();
        PortalRule.idleFor(50);
        assertEquals("http://www.sample-site.example/", app.shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failedStepRestartsAndADoneChallengeLeadsToANewOne() throws Exception {
        PortalRule.signIn("ala");
        final AppDriver app = new AppDriver();
        startChallenge(app, "Dzień bez windy");
        // This challenge has a single step.
        PortalRule.await(() -> steps(app).getExpandableListAdapter().getGroupCount() == 1);

        app.tap(step(app, 0).findViewById(R.id.challenge_btn_fail));
        PortalRule.await(() -> "Krok nie został wykonany".equals(AppDriver.text(step(app, 0), R.id.info)));
        // A failed step shows its notice in red and offers a restart.
        assertEquals(Color.RED, ((TextView) step(app, 0).findViewById(R.id.info)).getCurrentTextColor());
        assertEquals(View.VISIBLE, step(app, 0).findViewById(R.id.challenge_btn_restart).getVisibility());

        app.tap(step(app, 0).findViewById(R.id.challenge_btn_restart));
        // The restart brings back a countdown ("Pozostało").
        PortalRule.await(() -> AppDriver.text(step(app, 0), R.id.info).startsWith("Pozostało"));

        app.tap(step(app, 0).findViewById(R.id.challenge_btn_confirm));
        PortalRule.await(() -> "Wyzwanie ukończone!".equals(AppDriver.text(step(app, 0), R.id.info)));
        app.tap(step(app, 0).findViewById(R.id.challenge_btn_new));
        // Once the only step is confirmed the challenge is done, and the "new" button leads to the
        // challenge section.
        assertEquals(ChallengeSectionFragment.class, app.shown().getClass());
    }

    private static void takeAndWait(final AppDriver app) throws Exception {
        startChallenge(app, "Naucz się chodzić... dużo chodzić! ");
        // The null check comes first so that polling before the status exists does not throw.
        PortalRule.await(() -> ChallengeManager.getInstance().getStatus(39) != null
                && ChallengeManager.getInstance().getStatus(39).getChallengeStatus() == 3);
    }

    @Test
    public void remindersComeAnHourBeforeTheDeadlineAndGoWhenTheAppStarts() throws Exception {
        PortalRule.signIn("ala");
        final AppDriver app = new AppDriver();
        takeAndWait(app);
        // The barrier date is kept in seconds and is turned into milliseconds for comparison with
        // the alarm.
        long deadline = ChallengeManager.getInstance().getStatus(39).getBarierDate() * 1000L;
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = Shadows.shadowOf(
                (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE));

        // Stopping the activity is what schedules the reminder.
        app.controller.pause().stop();
        PortalRule.idleFor(100);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 3,600,000 ms is one hour, so the alarm fires an hour before the deadline.
        assertEquals(deadline - 3600000L, alarm.triggerAtTime);

        // Firing the alarm's PendingIntent posts exactly one notification, titled "Wyzwanie: "
        // plus the challenge title.
        alarm.operation.send();
        PortalRule.idleFor(50);
        assertEquals(1, notifications.size());
        assertEquals("Wyzwanie: Naucz się chodzić... dużo chodzić! ",
                notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Coming back to the app clears both the notification and the pending alarm.
        app.controller.restart().start().resume();
        PortalRule.idleFor(50);
        assertEquals(0, notifications.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void noReminderWhenTheSettingIsOff() throws Exception {
        PortalRule.signIn("ala");
        final AppDriver app = new AppDriver();
        takeAndWait(app);
        // commit() writes the setting at once, so the stop that follows already sees notifications
        // switched off.
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit()
                .putBoolean(INotificationAlarm.PREFS_NOTIFICATIONS, false).commit();
        app.controller.pause().stop();
        PortalRule.idleFor(100);
        assertTrue(Shadows.shadowOf((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().isEmpty());
    }

    @Test
    public void localActionsMarkTheCurrentStepAndRevert() throws Exception {
        PortalRule.signIn("ala");
        final AppDriver app = new AppDriver();
        takeAndWait(app);
        // The current user step row is the one every action below reads and writes.
        int userStep = ChallengeManager.getInstance().getStatus(39).getCurrentUserStepId();
        Uri row = ContentUris.withAppendedId(ChallengeContract.UserChallengeStep.CONTENT_URI, userStep);

        // Confirming any step other than the current one returns false and writes nothing.
        assertFalse(LocalChallengeActionPerformer.confirmStep(app.activity, 39, userStep + 1));
        assertEquals(0, flag(app, row, "confirmed"));

        LocalChallengeActionConfirm confirm = new LocalChallengeActionConfirm(app.activity, 39, userStep);
        // perform() sets confirmed to 1 and revert() resets it to 0.
        assertEquals(LocalChallengeActionBase.OK, confirm.perform());
        assertEquals(1, flag(app, row, "confirmed"));
        confirm.revert();
        assertEquals(0, flag(app, row, "confirmed"));

        // Failing the step sets the user_failed column.
        assertTrue(LocalChallengeActionPerformer.failStep(app.activity, 39, userStep));
        assertEquals(1, flag(app, row, "user_failed"));

        // Clearing the "unipass" preferences signs the user out, after which an action returns
        // ERR_NOT_LOGGED.
        app.activity.getSharedPreferences("unipass", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(LocalChallengeActionBase.ERR_NOT_LOGGED, new LocalChallengeActionFail(app.activity, 39, userStep).perform());
    }

    private static int flag(AppDriver app, Uri row, String column) {
        // Reads one int column from a single row; the finally block closes the cursor even when
        // the read throws.
        Cursor c = app.activity.getContentResolver().query(row, new String[] { column }, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }
}
