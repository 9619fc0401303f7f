/*
 * Runs on each broadcast it receives. It first clears expired notifications through Logs. If the
 * "prefLogsClean" preference is true, it deletes logs older than the "prefLogsDays" setting. When
 * the intent carries a true "recursive" extra, it also schedules itself again a day later with
 * that extra, so the daily cycle goes on only while cleaning stays enabled.
 */
package fr.obrinor.jdcaptcha;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

public class CleanUp extends BroadcastReceiver {

	public static final String RECURSIVE = "recursive";
	
	@Override
	public void onReceive(Context context, Intent parameters) {
		
		Preferences preferences = new Preferences(context);
		
		cleanUpNotifications(context);

		// The rescheduling sits inside this check, so turning the preference off stops the
		// recurring alarm at its next run.
		if ( preferences.getBoolean("prefLogsClean", false) == true ) {
			cleanUpLogs(context, preferences);
	
			if ( parameters.getExtras() != null ) {
				if ( parameters.getExtras().getBoolean(RECURSIVE, false) == true )
					setAlarm(context);
			}
		}
	}
	
	private void cleanUpLogs(Context context, Preferences preferences) {
		Logs logs = new Logs(context);
		Time time = new Time();
		time.setToNow();
		// The cutoff is now minus the number of days in milliseconds: "7" gives 7 * 24 * 3600000 =
		// 604800000 ms. A value that is not an integer makes Long.parseLong throw.
		time.set(time.toMillis(true) - ((long) (Long.parseLong(preferences.getString("prefLogsDays", "7")) * 24) * 3600000));
		logs.delete(time);
	}
	
	private void cleanUpNotifications(Context context) {
		Logs logs = new Logs(context);
		logs.clearExpired((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}
	
	private void setAlarm(Context context) {
		Time time = new Time();
		time.setToNow();
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, CleanUp.class);
		alarmIntent.putExtra(CleanUp.RECURSIVE, true);
		// The intent targets this receiver and sets RECURSIVE to true, so the alarm's broadcast
		// reschedules again.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
		// Fires 24 * 3600000 = 86400000 ms after the current time.
		alarm.set(1, time.toMillis(true) + ((24 * 3600000)), pendingIntent);
	}

}
