/*
 * The start command. Under native graphics and a 360x640 dp screen, it starts MainActivity against
 * the portal replacement, waits until the dashboard's latest articles show, idles a little longer
 * and then draws the window into a PNG. PortalRule supplies the portal and proxy settings, just as
 * it does for the tests.
 */
package pl.velvilin.hellozdrowie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (./start): starts the portal replacement, launches MainActivity against it,
 * waits until the dashboard has loaded and writes what the screen shows to target/start.png.
 * It is left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w360dp-h640dp")
public class StartApp {

    @Rule
    public final PortalRule mPortal = new PortalRule();

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View latest = activity.findViewById(R.id.latest_articles);
        // Waits up to 20 seconds, as PortalRule.await allows.
        PortalRule.await(() -> latest != null && latest.getVisibility() == View.VISIBLE);
        // Two extra seconds let later background work reach the screen before it is captured.
        PortalRule.idleFor(2000);
        writeScreen(activity, "target/start.png");
        System.out.println("The first screen is in target/start.png");
    }

    /** Measures, lays out and draws the activity's window into a PNG file. */
    public static void writeScreen(MainActivity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measuring to exactly the display size, then laying out at the origin, gives the decor
        // view the full screen before it is drawn into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        FileOutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
