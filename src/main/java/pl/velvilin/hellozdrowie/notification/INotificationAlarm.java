/*
 * Shared keys for alarm extras, the notification tag and the notifications preference, plus two
 * alarm callbacks.
 */
package pl.velvilin.hellozdrowie.notification;

public interface INotificationAlarm {

    String HZ_NOTIFICATIONS = "HZ_NOTIFICATIONS";
    String NAME = "NAME";
    String TIME = "TIME";
    String CHALLENGE_ID = "CHALLENGE_ID";
    String PREFS_NOTIFICATIONS = "PREFS_NOTIFICATIONS";
    String FROM_APP_CLOSE = "FROM_APP_CLOSE";
    
    void onAlarmSet();
    void onAlarmKill();

}
