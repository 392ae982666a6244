package pl.velvilin.hellozdrowie.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import pl.velvilin.hellozdrowie.R;

public class DateTimeUtils extends DateUtils {
        public static final long millisInADay = 86400000L;
        /**
         * Indexed by Calendar.SUNDAY..SATURDAY (1 to 7), so index 0 is unused. The names are taken
         * in the default locale when the class loads.
         */
        public static String[] weekdays = new DateFormatSymbols().getWeekdays();

        /**
         * The order of the checks matters. Under one hour the result is in minutes, from 1 to 23
         * hours it is in hours, then in days below 30, then in months. For example, 90 minutes
         * gives hours = 1 and "1 hour ago". A time in the future makes diff negative and lands in
         * the minutes branch.
         */
        public static String getTimeDiffString(Context context, long timedate){
            Calendar startDateTime = Calendar.getInstance();
            Calendar endDateTime = Calendar.getInstance();
            endDateTime.setTimeInMillis(timedate);
            long milliseconds1 = startDateTime.getTimeInMillis();
            long milliseconds2 = endDateTime.getTimeInMillis();
            long diff = milliseconds1 - milliseconds2;

            // a month is counted as 30 days
            int months = (int) (diff / (30 * DateUtils.DAY_IN_MILLIS));
            int days = (int) (diff / DateUtils.DAY_IN_MILLIS);
            int hours = (int) (diff / DateUtils.HOUR_IN_MILLIS);
            // The remainder after whole hours. It is only used when hours is 0 or less.
            int minutes = (int) (diff / DateUtils.MINUTE_IN_MILLIS) - (hours*60);

            Resources resources = context.getResources();

            if(hours>0 && hours<24) {
                return resources.getQuantityString(R.plurals.timestamp_hours_ago, hours, hours);
            }
            else if(hours<=0){
                return resources.getQuantityString(R.plurals.timestamp_minutes_ago, minutes, minutes);
            }
            else if(days<30) {
                return resources.getQuantityString(R.plurals.timestamp_days_ago, days, days);
            }
            else{
                return resources.getQuantityString(R.plurals.timestamp_months_ago, months, months);
            }

        }
}
