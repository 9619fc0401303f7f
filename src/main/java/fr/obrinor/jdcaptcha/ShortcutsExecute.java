/*
 * Turns a shortcut or notification action into one settings change, then closes at once. The
 * action string comes from the intent extras under "action", or from the intent's own action when
 * there are no extras. Server-side notification switches go through StatusUpdate, which sends one
 * name/value pair to the service in the background. Local alert preferences are written straight
 * to the shared preferences.
 */
package fr.obrinor.jdcaptcha;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dalnovik.common.FragmentActivity;

public class ShortcutsExecute extends FragmentActivity
{
	public static final String SERVICE_ID = "ShortcutsExecute";
	public static final String EXTRA_ACTION = "action";

	public void onCreate(Bundle savedInstanceState)
	{
		String action;
		Bundle extras;

		super.onCreate(savedInstanceState);

		setServiceID(SERVICE_ID, true, false);
		setInstance(this);

		// Extras take priority over the intent action. An intent with any extras but no "action"
		// key yields a null action here.
		extras = getIntent().getExtras();
		if (extras == null)
			action = getIntent().getAction();
		else
			action = extras.getString(EXTRA_ACTION);

		// Each check stands alone and the action strings are all distinct, so at most one branch
		// runs. An unknown action changes nothing and still reaches finish().
		if (action.equals("fr.obrinor.jdcaptcha.NOTIFICATION_CAPTCHA_ON"))
			new StatusUpdate().execute("captcha", "true");

		if (action.equals("fr.obrinor.jdcaptcha.NOTIFICATION_CAPTCHA_OFF"))
			new StatusUpdate().execute("captcha", "false");

		if (action.equals("fr.obrinor.jdcaptcha.NOTIFICATION_OTHERS_ON"))
			new StatusUpdate().execute("others", "true");

		if (action.equals("fr.obrinor.jdcaptcha.NOTIFICATION_OTHERS_OFF"))
			new StatusUpdate().execute("others", "false");

		if (action.equals("fr.obrinor.jdcaptcha.NOTIFICATION_EMAIL_ON"))
			new StatusUpdate().execute("email", "true");

		if (action.equals("fr.obrinor.jdcaptcha.NOTIFICATION_EMAIL_OFF"))
			new StatusUpdate().execute("email", "false");

		// Preference values are indices, with -1 meaning off. ON writes 0, the first entry.
		// RINGTONE_SEL1 and RINGTONE_SEL2 pick sound index 0 or 1, so SEL1 has the same effect as
		// RINGTONE_ON.
		if (action.equals("fr.obrinor.jdcaptcha.PREF_VIBRATE_ON"))
			preferences.setInt("prefVibratorSelect0", 0);

		if (action.equals("fr.obrinor.jdcaptcha.PREF_VIBRATE_OFF"))
			preferences.setInt("prefVibratorSelect0", -1);

		if (action.equals("fr.obrinor.jdcaptcha.PREF_LIGHTS_ON"))
			preferences.setInt("prefLightSelect0", 0);

		if (action.equals("fr.obrinor.jdcaptcha.PREF_LIGHTS_OFF"))
			preferences.setInt("prefLightSelect0", -1);

		if (action.equals("fr.obrinor.jdcaptcha.PREF_RINGTONE_ON"))
			preferences.setInt("prefSoundSelect0", 0);

		if (action.equals("fr.obrinor.jdcaptcha.PREF_RINGTONE_OFF"))
			preferences.setInt("prefSoundSelect0", -1);

		if (action.equals("fr.obrinor.jdcaptcha.PREF_RINGTONE_SEL1"))
			preferences.setInt("prefSoundSelect0", 0);

		if (action.equals("fr.obrinor.jdcaptcha.PREF_RINGTONE_SEL2"))
			preferences.setInt("prefSoundSelect0", 1);

		if (action.equals("fr.obrinor.jdcaptcha.DISABLE_DOWNLOADS_ON"))
			new StatusUpdate().execute("download", "true");

		if (action.equals("fr.obrinor.jdcaptcha.DISABLE_DOWNLOADS_OFF"))
			new StatusUpdate().execute("download", "false");

		// The activity closes as soon as the request is dispatched. Any StatusUpdate started above
		// keeps running on its own background thread after this.
		finish();
	}

	/**
	 * Asynchronous notification status update.
	 */
	private class StatusUpdate extends AsyncTask<String, Void, Integer>
	{
		/**
		 * Outcome codes returned by doInBackground: STATUS_OK when sendService reports success,
		 * STATUS_FAIL otherwise.
		 */
		private static final int STATUS_OK = 1;
		private static final int STATUS_FAIL = 2;

		protected Integer doInBackground(String... params)
		{
			Bundle serviceIntentExtras, parameters;

			serviceIntentExtras = new Bundle();
			parameters = new Bundle();

			// The outer bundle carries action 101 and the reply codes 0, 1 and 2 for OK, failure
			// and not registered. The nested "parameters" bundle carries action 3 and parallel
			// single-element "names" and "values" arrays. For example, ("email", "false") becomes
			// names {"email"} and values {"false"}.
			serviceIntentExtras.putInt("action", 101);
			parameters.putStringArray("names", new String[] { params[0] });
			parameters.putStringArray("values", new String[] { params[1] });

			parameters.putInt("action", 3);
			serviceIntentExtras.putInt("responseOK", 0);
			serviceIntentExtras.putInt("responseFail", 1);
			serviceIntentExtras.putInt("responseNotRegistered", 2);

			serviceIntentExtras.putBundle("parameters", parameters);

			// The activity finishes in onCreate and is never resumed, so it never binds the
			// service itself; the static form binds for this one request.
			if (sendService(context, 200, serviceIntentExtras))
				return STATUS_OK;

			return STATUS_FAIL;
		}
	}
}
