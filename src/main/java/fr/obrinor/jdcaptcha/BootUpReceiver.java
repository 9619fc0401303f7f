/*
 * Starts the download and scheduler services on any broadcast it receives. When log cleaning is
 * enabled in the preferences, it also schedules a one-off clean-up broadcast.
 */
package fr.obrinor.jdcaptcha;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import com.dalnovik.scheduler.SchedulerService;

public class BootUpReceiver extends BroadcastReceiver {
    public final static String SERVICE_ID = "BootUpReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        startServices(context);
        setCleanUp(context);
    }

    private void startServices(Context context) {
        Intent serviceIntent = new Intent(context, DownloadService.class);
        // Only the download service gets the id extra; the scheduler service is started with a
        // bare intent.
        serviceIntent.putExtra("id", SERVICE_ID);
        context.startService(serviceIntent);
        serviceIntent = new Intent(context, SchedulerService.class);
        context.startService(serviceIntent);
    }

    private void setCleanUp(Context context) {
        Preferences preferences = new Preferences(context);
        // Off by default, so without the preference nothing is scheduled.
        if (preferences.getBoolean("prefLogsClean", false)) {
            // The trigger time is wall-clock now plus the delay, which matches the RTC alarm type;
            // RTC does not wake a sleeping device, so delivery waits until it next wakes.
            Time now = new Time();
            now.setToNow();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(context
                    .ALARM_SERVICE);
            Intent cleanIntent = new Intent(context, CleanUp.class);
            cleanIntent.putExtra("recursive", true);
            // Request code 0 and flags 0 give an equal PendingIntent on each boot, and setting an
            // alarm for an equal PendingIntent replaces the earlier alarm.
            PendingIntent cleanPendingIntent = PendingIntent.getBroadcast(context, 0, cleanIntent,
                    0);
            // First clean-up ten minutes after boot
            alarmManager.set(AlarmManager.RTC, now.toMillis(true) + 600000L, cleanPendingIntent);
        }
    }
}
