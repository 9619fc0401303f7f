/*
 * Handles a broadcast for a notification: it loads the Log entry for the id in the extras and
 * starts DownloadService with that entry's UID under "read" when it has been served, then resets
 * the count and cancels the notification.
 */
package fr.obrinor.jdcaptcha;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServeNotif extends BroadcastReceiver {
	public static final String ID = "id";

	public void onReceive(Context context, Intent intent) {
		int id = intent.getExtras().getInt(ID);
		Log log = new Log(context, id);

		// Nothing is sent for an empty UID or a served count of zero, but the reset and cancel
		// happen either way.
		if (!log.getUID().equals("") && log.getServed() > 0) {
			startReadService(context, log.getUID());
		}

		log.resetServed();

		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	private void startReadService(Context context, String uid) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("read", uid);
		context.startService(intent);
	}
}
