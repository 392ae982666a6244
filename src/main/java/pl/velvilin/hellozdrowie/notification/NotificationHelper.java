/*
 * Builds the list of alarms to schedule from the content provider's pending challenges.
 * getNotifications queries challenges whose deadline lies ahead, and NotificationData.fromCursor
 * turns each row into a name and alarm time, or drops it when the deadline is too close.
 */
package pl.velvilin.hellozdrowie.notification;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import pl.velvilin.hellozdrowie.provider.ChallengeContract;
import pl.velvilin.hellozdrowie.util.Utils;

public class NotificationHelper {

    private static final int COLUMN_ID = 0;
    private static final int COLUMN_TITLE = 1;
    private static final int COLUMN_BARRIER_DATE = 2;
    private static final long ONE_HOUR = 60000L * 60;
    private static final long FIVE_MINUTES = 5 * 60000L;
    private static final long THIRTY_SEC = 30000L;
    /**
     * Column order must match COLUMN_ID, COLUMN_TITLE and COLUMN_BARRIER_DATE, which fromCursor
     * reads by index.
     */
    private static final String projection [] = new String[]{"_id", "title", "barrier_date"};

    public static List<NotificationData> getNotifications(Context context, long timeNow, boolean fromAppClose) {
        List<NotificationData> notificationList = new ArrayList<NotificationHelper.NotificationData>(); 
        ContentResolver cr = context.getContentResolver();
        Uri statusUri = ChallengeContract.Status.CONTENT_URI.buildUpon().appendEncodedPath("pending_challenges").build();
        String selection = "barrier_date > ?";
        // barrier_date is held in seconds and timeNow in milliseconds, as the conversions here
        // assume, so now is divided by 1000 for the comparison.
        String[] selectionArgs = { String.valueOf(timeNow / 1000L) };
        Cursor cursor = cr.query(statusUri, projection, selection, selectionArgs, null);
        // A null cursor or an empty result yields an empty list.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    NotificationData nd = NotificationData.fromCursor(cursor, timeNow, fromAppClose);
                    if (nd != null) {
                        notificationList.add(nd);
                    }
                }
            }
            cursor.close();
        }
        return notificationList;
    }

    public static class NotificationData {

        public final int challengeId;
        public final String name;
        public final long time;

        private NotificationData(int challengeId, String name, long time) {
            super();
            this.challengeId = challengeId;
            this.name = name;
            this.time = time;
        }

        public static NotificationData fromCursor(Cursor cursor, long timeNow, boolean fromAppClose) {
            int challengeId = cursor.getInt(COLUMN_ID);
            String title = cursor.getString(COLUMN_TITLE);
            // Converted to milliseconds so it can be compared with timeNow.
            long barrier_date = cursor.getLong(COLUMN_BARRIER_DATE) * 1000L;
            long time = timeNow + THIRTY_SEC;
            // After the app closes, the alarm goes one hour before the deadline, but only if the
            // deadline is more than 65 minutes away: 2 hours ahead gives an alarm at 1 hour ahead,
            // while 1 hour ahead is dropped.
            if (fromAppClose) {
                if (barrier_date - timeNow <= ONE_HOUR + FIVE_MINUTES) {
                    return null;
                }
                time = barrier_date - ONE_HOUR;
            } else {
                // Otherwise the alarm falls at the deadline itself and is dropped when 30 seconds
                // or less remain.
                if (barrier_date - timeNow <= THIRTY_SEC) {
                    return null;
                }
                time = barrier_date;
            }
            return new NotificationData(challengeId, title, time);
        }
        
        @Override
        public String toString() {
            return String.format("Wyzwanie '%s' mija %s", name, Utils.getStringDate(time));
        }
    }

}
