/*
 * Reads the id, tag and url from its extras and cancels the matching notification. For a nonzero
 * id it clears the served count in Log. It then opens the url with ACTION_VIEW and finishes.
 */
package fr.obrinor.jdcaptcha;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * The "browser" captcha solver: opens the notification's url in the web browser and finishes,
 * without a screen of its own. The extras are the ones Notification.getIntent sets: id, type,
 * url and an optional tag.
 */
public class InternetBrowser extends Activity {
	public static final String ID = "id";
	public static final String TAG = "tag";
	public static final String URL = "url";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt gives 0 when the extra is absent.
			int id = extras.getInt(ID);
			String tag = extras.getString(TAG);
			String url = extras.getString(URL);

			// The entry is handled now, so it leaves the status bar and the served count is
			// cleared, as the built-in solver does.
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// A tagged notification must be cancelled with the same tag; cancel by id alone would
			// leave it in place.
			if (tag != null) {
				notificationManager.cancel(tag, id);
			} else {
				notificationManager.cancel(id);
			}
			// Id 0, which is also what a missing extra gives, skips the Log lookup.
			if (id != 0) {
				Log log = new Log(this, id);
				if (log.getServed() > 0) {
					log.resetServed();
				}
			}

			// Even without a url, the notification is still cleared above.
			if (url != null && !url.equals("")) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					Log.e("No browser to open " + url, e);
				}
			}
		}

		// Every path finishes, the one without extras included.
		finish();
	}
}
