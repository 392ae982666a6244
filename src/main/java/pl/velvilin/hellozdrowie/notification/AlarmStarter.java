/*
 * Broadcast receiver that schedules the challenge alarms. Unless the notifications preference is
 * off, it asks NotificationHelper for the due entries and sets one alarm per entry, each
 * delivering an intent to AlarmPerformer.
 */
package pl.velvilin.hellozdrowie.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.List;

import pl.velvilin.hellozdrowie.util.Utils;

public class AlarmStarter extends BroadcastReceiver {

    public static final String ALARM_START = "pl.velvilin.hellozdrowie.notification.ALARM_START";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The preference defaults to true, so alarms are set until the user turns them off.
        boolean doNotify = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(INotificationAlarm.PREFS_NOTIFICATIONS, true);
        if (doNotify) {
            long timeNow = Utils.getTimeNow();
            // Passed on to NotificationHelper, where it chooses between an alarm one hour before
            // the deadline and an alarm at the deadline itself.
            boolean fromAppClose = intent.getBooleanExtra(INotificationAlarm.FROM_APP_CLOSE, false);
            List<NotificationHelper.NotificationData> notificationList = NotificationHelper.getNotifications(context,
                    timeNow, fromAppClose);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (NotificationHelper.NotificationData notificationData : notificationList) {
                setAlarm(am, context, notificationData);
            }
        }
    }

    private void setAlarm(AlarmManager am, Context context, NotificationHelper.NotificationData notificationData) {
        Intent notifyingIntent = new Intent(context, AlarmPerformer.class);
        notifyingIntent.putExtra(INotificationAlarm.TIME, notificationData.time);
        notifyingIntent.putExtra(INotificationAlarm.NAME, notificationData.name);
        notifyingIntent.putExtra(INotificationAlarm.CHALLENGE_ID, notificationData.challengeId);
        // The request code is the challenge id, so with FLAG_CANCEL_CURRENT a new alarm for the
        // same challenge cancels its earlier one.
        PendingIntent pI = PendingIntent.getBroadcast(context, notificationData.challengeId, notifyingIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.set(AlarmManager.RTC, notificationData.time, pI);
    }

}
