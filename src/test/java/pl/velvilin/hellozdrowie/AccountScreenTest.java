/*
 * Robolectric tests of signing in and out through the app's menu. PortalRule is a JUnit rule whose
 * static helpers sign in, count provider rows and wait for conditions; AppDriver drives the main
 * activity. signInFromTheMenu walks the whole flow, from the menu entry through the login form and
 * the synchronisation screen back to a restarted main activity. The tests then check what the
 * signed-in and signed-out screens show, and that the settings store the notifications choice.
 * They also check that signing out empties the user's favourites, articles, challenges, steps and
 * notes from the content providers.
 */
package pl.velvilin.hellozdrowie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.hellozdrowie.dao.NotesDAO;
import pl.velvilin.hellozdrowie.dao.UserChallengesDAO;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.fragment.DashboardFragment;
import pl.velvilin.hellozdrowie.notification.INotificationAlarm;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;
import pl.velvilin.hellozdrowie.provider.NotesContract;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {

    @Rule
    public final PortalRule mPortal = new PortalRule();

    /**
     * Depth-first search that returns the first view of the given type, starting with the view
     * itself, or null when there is none. It is used to reach the login form's first text field
     * and button without using their ids.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Signs in from the menu entry: the sign-in screen, then the synchronisation, then back. */
    private static void signInFromTheMenu(AppDriver app, String name) throws Exception {
        app.home();
        app.open(R.id.menu_login_logout);
        // The menu entry starts LoginActivity by intent, so the test takes the recorded intent and
        // builds that activity itself.
        Intent login = Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        final LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        View form = signIn.findViewById(android.R.id.content);
        // A click with the name still empty must be rejected with a toast and must leave the
        // session invalid.
        find(form, Button.class).performClick();
        assertEquals("Podaj nazwę użytkownika", ShadowToast.getTextOfLatestToast());
        assertFalse(Unipass.getInstance(signIn).isSessionValid());

        find(form, EditText.class).setText(name);
        find(form, Button.class).performClick();
        // A filled-in name must finish the login screen and start the next activity. The test
        // takes that intent and builds the synchronisation activity from it.
        assertTrue(signIn.isFinishing());
        Intent next = Shadows.shadowOf(signIn).getNextStartedActivity();
        final SynchronizationActivity sync = Robolectric.buildActivity(SynchronizationActivity.class, next).setup().get();
        // Polls until the synchronisation activity finishes on its own.
        PortalRule.await(sync::isFinishing);
        // Takes the main activity through pause, stop, restart and resume, as when the user
        // returns from the other screens, so that its resume sees the new session.
        app.controller.pause().stop().restart().start().resume();
        // Lets the work posted by the resume run before the assertions.
        PortalRule.idleFor(50);
    }

    @Test
    public void signingInSynchronisesAndShowsTheUser() throws Exception {
        final AppDriver app = new AppDriver();
        signInFromTheMenu(app, "ala");

        View user = app.activity.findViewById(R.id.user_logged);
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals(View.GONE, app.activity.findViewById(R.id.user_not_logged).getVisibility());
        assertEquals("Ala Kowalska", AppDriver.text(user, R.id.user_name));
        TextView rank = (TextView) user.findViewById(R.id.user_rank);
        assertEquals("SWOJAK 120", rank.getText().toString());
        // The rank badge's drawable level is expected to carry the same number as the rank text.
        assertEquals(120, rank.getBackground().getLevel());
        // Synchronisation must also have stored the favourite whose _id is 102.
        assertEquals(1, PortalRule.count(ArticleContract.ArticleFavorite.CONTENT_URI, "_id=102"));

        app.home();
        // After sign-in, the menu's login entry must show its other text and the settings entry
        // must be visible.
        assertEquals("Wyloguj się", AppDriver.text(app.activity.findViewById(R.id.menu), R.id.menu_login_logout));
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.menu_settings).getVisibility());
    }

    @Test
    public void settingsShowTheUserAndStoreTheNotificationsChoice() throws Exception {
        final AppDriver app = new AppDriver();
        signInFromTheMenu(app, "ala");
        app.home();
        app.open(R.id.menu_settings);
        View settings = app.shown().getView();
        assertEquals("Ala Kowalska", AppDriver.text(settings, R.id.user_name));
        assertEquals("SWOJAK 120", AppDriver.text(settings, R.id.user_rank));
        CheckBox notifications = (CheckBox) settings.findViewById(R.id.notifications);
        assertTrue(notifications.isChecked());
        // Unchecking must store false. With the getBoolean default of true, a missing key also
        // fails the assertion.
        app.tap(notifications);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app.activity)
                .getBoolean(INotificationAlarm.PREFS_NOTIFICATIONS, true));

        // Signed out, the settings close.
        app.home();
        // The same menu entry now signs out. The open settings screen must close, leaving the
        // dashboard shown.
        app.open(R.id.menu_login_logout);
        assertEquals(DashboardFragment.class, app.shown().getClass());
    }

    @Test
    public void signingOutClearsTheUsersDataAndReloadsSignedOut() throws Exception {
        // The user is signed in before the activity starts, so its first load already runs with
        // the session.
        PortalRule.signIn("ala");
        final AppDriver app = new AppDriver();
        // Waits until the three user articles have loaded.
        PortalRule.await(() -> PortalRule.count(ArticleContract.Article.User.CONTENT_URI, null) == 3);
        app.activity.getContentResolver().insert(ArticleContract.ArticleFavorite.CONTENT_URI, favourite(102));
        final boolean[] taken = new boolean[1];
        // Starting challenge 39 through the DAO fills the user challenge steps. The callback sets
        // a flag so the test can wait for completion.
        UserChallengesDAO.getInstance(app.activity).startChallenge(39, new UserChallengesDAO.ViewCallback() {
            @Override
            public void onError() {
            }

            @Override
            public void onCompleted() {
                taken[0] = true;
            }
        });
        PortalRule.await(() -> taken[0]);
        PortalRule.await(() -> PortalRule.count(ChallengeContract.UserChallengeStep.CONTENT_URI, null) == 7);
        // Notes for step 391 are requested without a callback, so the test polls the notes table
        // instead.
        NotesDAO.getInstance().requestForStepNotes(Session.getActiveSession(), 391, null);
        PortalRule.await(() -> PortalRule.count(NotesContract.Note.CONTENT_URI, null) == 2);
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.user_logged).getVisibility());

        app.home();
        app.open(R.id.menu_login_logout);
        assertFalse(Unipass.getInstance(app.activity).isSessionValid());
        // Sign-out must remove every user-owned row: favourites, user articles, challenges flagged
        // meta_user_item=1, challenge steps and notes.
        assertEquals(0, PortalRule.count(ArticleContract.ArticleFavorite.CONTENT_URI, null));
        assertEquals(0, PortalRule.count(ArticleContract.Article.User.CONTENT_URI, null));
        assertEquals(0, PortalRule.count(ChallengeContract.Challenge.CONTENT_URI, "meta_user_item=1"));
        assertEquals(0, PortalRule.count(ChallengeContract.UserChallengeStep.CONTENT_URI, null));
        assertEquals(0, PortalRule.count(NotesContract.Note.CONTENT_URI, null));
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.user_not_logged).getVisibility());
        assertEquals(View.GONE, app.activity.findViewById(R.id.user_logged).getVisibility());
        app.home();
        assertEquals("Zaloguj się", AppDriver.text(app.activity.findViewById(R.id.menu), R.id.menu_login_logout));
    }

    /**
     * Content values for a favourite row that holds only its _id.
     */
    private static android.content.ContentValues favourite(int id) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("_id", id);
        return values;
    }
}
