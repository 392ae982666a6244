/*
 * JUnit rule that gives each test fresh app statics and a freshly started portal replacement.
 * before() resets statics, brings the clock to real time, starts PortalServer and routes the JVM's
 * HTTP and HTTPS traffic to it through proxy system properties; after() closes the apps and stops
 * the server. The static helpers run the main looper while real time passes, so background
 * requests can complete. Result collects a DAO callback so a test can wait for it.
 */
package pl.velvilin.hellozdrowie;

import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import portal.PortalServer;

/**
 * Starts the portal replacement on a free port and points the app's HTTP at it, the way the JVM
 * settings do for the start command. Each test gets fresh app statics and fresh portal data.
 */
public class PortalRule extends ExternalResource {

    /**
     * Null after stopPortal; after() checks for that before stopping the server.
     */
    private PortalServer mServer;

    @Override
    protected void before() throws Throwable {
        AppStatics.reset();
        // The host clock and pending main-looper work are brought up to date before the server and
        // app start.
        tick();
        // Port 0 for both ports lets the server pick free ones: the plain port serves HTTP, and
        // the tunnel port is the HTTPS proxy.
        mServer = PortalServer.start(0, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(mServer.getTunnelPort()));
    }

    @Override
    protected void after() {
        AppDriver.closeAll();
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** The portal can no longer be reached, as when the network is gone. */
    public void stopPortal() {
        mServer.stop();
        mServer = null;
    }

    /** The portal is back, on the same port, with fresh data. */
    public void restartPortal() throws Exception {
        // The ports are read back from the proxy properties, so the app's routing stays valid
        // without being set again.
        mServer = PortalServer.start(Integer.parseInt(System.getProperty("http.proxyPort")),
                Integer.parseInt(System.getProperty("https.proxyPort")));
    }

    /** Signs in through the sign-in stand-in's store, as its screen does. */
    public static void signIn(String name) {
        // The token is stored under "access_token" in the "unipass" preferences. commit writes it
        // synchronously, so it is visible at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("unipass", Context.MODE_PRIVATE).edit()
                .putString("access_token", name).commit();
    }

    /** Runs the UI thread until the condition holds, while requests run in the background. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // A 20-second limit. fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            tick();
            Thread.sleep(5);
        }
        // One more tick after the condition holds, so work it queued on the UI thread also runs.
        tick();
    }

    /**
     * Brings the host's clock, which otherwise stands still, to the real time and runs what is due
     * on the UI thread. The app's challenge states and reminders read that clock.
     */
    private static void tick() {
        // The clock is set before idling, so tasks that became due by real time run in this pass.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread for the given time, letting background work land. */
    public static void idleFor(long millis) throws Exception {
        // For example, idleFor(50) ticks about five times, 10 ms apart.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
            Thread.sleep(10);
        }
    }

    public static int count(Uri uri, String selection, String... args) {
        // Only _id is selected, since only the row count is used. Empty args become null selection
        // arguments.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { "_id" },
                selection, args.length == 0 ? null : args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** A DAO callback that remembers what it was told. */
    public static class Result implements ContentDAO.Callback {
        /**
         * Stays null until an answer arrives, so done() can tell "no answer yet" from a count of
         * zero.
         */
        public Integer count;
        public HelloRequestError error;

        @Override
        public void onError(HelloRequestError error) {
            this.error = error;
        }

        @Override
        public void onCompleted(int rowsAffected) {
            count = rowsAffected;
        }

        public boolean done() {
            return count != null || error != null;
        }

        /** Waits for the answer and returns the count; an error fails the test. */
        public int await() throws Exception {
            PortalRule.await(this::done);
            if (error != null) {
                fail("request failed: " + error.getErrorCode() + " " + error.getErrorMessage());
            }
            // Unboxes the count, which is set whenever no error was reported.
            return count;
        }
    }
}
