/*
 * Turns each alarm broadcast into a start of SchedulerService carrying the timer-execute action,
 * so onStartCommand runs the time-matched tasks and re-arms the alarm.
 */
package com.dalnovik.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TimerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent it) {
		Bundle params = new Bundle();
		params.putInt(SchedulerService.ACTION, SchedulerService.SERVICE_ACTION_TIMER_EXECUTE);
		Intent intent = new Intent(context, SchedulerService.class);
		intent.putExtra(SchedulerService.EXTRA_DATA, params);
		context.startService(intent);
	}
}
