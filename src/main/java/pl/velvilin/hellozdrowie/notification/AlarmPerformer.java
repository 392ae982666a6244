/*
 * Broadcast receiver that turns an alarm intent into a status bar notification. It reads the
 * challenge id, name and due time from the extras, builds title and text from string resources,
 * and posts a notification that opens MainActivity when tapped.
 */
package pl.velvilin.hellozdrowie.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.velvilin.hellozdrowie.MainActivity;
import pl.velvilin.hellozdrowie.R;

public class AlarmPerformer extends BroadcastReceiver {

    public static final String TAG = "AlarmPerformer";

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 marks a missing extra for both id and time; the notification is posted only when both
        // are present.
        int challengeId = intent.getIntExtra(INotificationAlarm.CHALLENGE_ID, -1);
        String name = intent.getStringExtra(INotificationAlarm.NAME);
        long time = intent.getLongExtra(INotificationAlarm.TIME, -1);

        if (challengeId != -1 && time != -1) {
            Resources res = context.getResources();
            String title = res.getString(R.string.notification_title, name);
            String description = res.getString(R.string.notification_content, getDueTime(time));
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Intent i = new Intent(context, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using the challenge id as request code gives each challenge its own PendingIntent;
            // FLAG_CANCEL_CURRENT replaces an earlier one for the same id.
            PendingIntent pI = PendingIntent.getActivity(context, challengeId, i, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);
            notifBuilder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
                    .setContentText(description)
                    .setTicker(title).setDefaults(Notification.DEFAULT_ALL)
                    .setOnlyAlertOnce(true)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                    .setWhen(time)
                    .setContentIntent(pI);
            // Tag plus challenge id identify the notification, so a later alarm for the same
            // challenge replaces the one shown instead of adding another.
            nm.notify(INotificationAlarm.HZ_NOTIFICATIONS, challengeId, notifBuilder.build());
        } else {
            Log.d(TAG, "Nie udało się określić danych notyfikacji");
        }
    }

    /**
     * Formats the millisecond time as a short, locale-dependent time of day for the
     * notification_content string.
     */
    private Object getDueTime(long time) {
        DateFormat timeInstance = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        return timeInstance.format(new Date(time));
    }

}
