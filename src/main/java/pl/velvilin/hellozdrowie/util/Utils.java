/*
 * Static helpers for converting density-independent sizes to pixels, wrapping article HTML in a
 * styled page, checking network state, and reading or formatting the current time. createHTML
 * sizes images from the screen metrics and a margin dimension resource, then rewrites
 * site-relative links against Const.HZ_URL. getTimeNow reuses one shared Time object instead of
 * creating a new one on each call.
 */
package pl.velvilin.hellozdrowie.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Time;
import android.util.DisplayMetrics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.velvilin.hellozdrowie.R;

public class Utils {

    private static final String VIMEO_API_URL = "http://vimeo.com/api/v2/video/";
    private static volatile Time nowTime = new Time();

    /**
     * Scales by the display density, so 16 dp at density 2.0 gives 32 px.
     */
    public static float convertDpToPixel(Context context, float dp){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.density);
        return px;
    }

    public static String createHTML(Resources resources, String content) {
        return createHTML(resources, content, "#E6E6E6");
    }

    public static String createHTML(Resources resources, String content, String backgroundColor) {

        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Usable width in CSS pixels is the screen width minus both side margins, divided by
        // density. For example, a 1080 px screen with a 48 px margin at density 3 gives (1080 -
        // 96) / 3 = 328.
        int imgWidth = (int) ((metrics.widthPixels - resources.getDimensionPixelOffset(R.dimen.list_side_margin) * 2) / metrics.density);

        final String bodyStyle = "html,body { background-color: " + backgroundColor + "; margin: 0; padding: 0;}";
        // Subtracts 16 to allow for the 8 px padding on each side, so the padded image still fits:
        // 328 gives a 312 px image.
        final String imageStyle = "img { background-color: #FFFFFF; padding: 8px; " + "width: " + (imgWidth - 16) + "px; box-shadow: 0 2px 2px rgba(0, 0, 0, 0.12);"+"}";
        // The play-icon overlay is a 4:3 box. Its height is a double, so a width of 328 prints as
        // 246.0px.
        final String videoStyle = ".video:before { position: absolute; content: ''; background: url('file:///android_res/drawable/play.png') no-repeat center center; " +
                "width: "+ imgWidth + "px; " +
                "height: "+ imgWidth*0.75 + "px; pointer-events: none;" +
                "}";
        // The content must hold an img whose id is "vimeo-" plus a video id. vimeoLoadingThumb
        // adds a JSONP script request to the Vimeo API, and its showThumb callback sets that
        // image's src to the medium thumbnail.
        String header = "<!DOCTYPE HTML>" +
                "<html>" +
                "<head>" +
                "<meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\">" +
                "<style type=\"text/css\">@font-face { font-family: 'Lato'; src: url('file:///android_asset/fonts/Lato-Light.ttf');}" +
                "@font-face { font-family: 'Oswald'; src: url('file:///android_asset/fonts/Oswald.otf');}" +
                "</style>" +
                "<style type=\"text/css\">" + bodyStyle + "h2 { font-family: Oswald; font-size: 20px; }"+
                "p { font-family: Lato; font-size: 16px; }"
                + imageStyle
                + videoStyle
                + "</style><script type=\"text/javascript\">" +
                "function vimeoLoadingThumb(id){" +
                "var url = \"" + VIMEO_API_URL + "\" + id + \".json?callback=showThumb\"; " +
                "var id_img = \"vimeo-\" + id ; " +
                "var script = document.createElement('script'); " +
                "script.type = 'text/javascript'; " +
                "script.src = url; " +
                "document.getElementById(id_img).parentNode.appendChild(script); " +
                "}" +
                "function showThumb(data){ var id_img = \"vimeo-\" + data[0].id;" +
                "document.getElementById(id_img).src = data[0].thumbnail_medium;" +
                "}" +
                "</script>" +
                "</head>" +
                "<body>";

        String footer = "</body></html>";
        // relative links and images point to the site
        content = content.replaceAll("src=\"/", "src=\"" + Const.HZ_URL);
        content = content.replaceAll("href=\"/", "href=\"" + Const.HZ_URL);
        return header + content + footer;
    }

    /**
     * Returns false for a null context or when there is no active network, and counts a connection
     * that is still being set up as connected.
     */
    public static boolean isInternetConnection(Context context){
        boolean isNetwork = false;
        if(context!=null){
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if(activeNetInfo!=null && activeNetInfo.isConnectedOrConnecting()){
                isNetwork = true;
            }
        }
        return isNetwork;
    }

    public static long getTimeNow(){
        nowTime.setToNow();
        return nowTime.toMillis(true);
    }

    /**
     * Formats with the default locale's short date and time style.
     */
    public static String getStringDate(long time){
        DateFormat sdf = SimpleDateFormat.getInstance();
        return sdf.format(new Date(time));
    }
}
