/*
 * Keeps one device record in the local device table and fills it from JSON sent by the JDCaptcha
 * website. Devices.updateFromServer makes a Device for each entry of a JSON array and calls
 * updateFromServer on it, which saves the record keyed by its uid. Other records are then removed
 * through invertDelete. ServiceDevice is the background task that sends the get or update request.
 * When the reply carries a "list", it passes that list to Devices.updateFromServer, and
 * parseParameters then returns the chosen response code and the caller to whoever started the
 * task.
 */
package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dalnovik.common.DataBaseObject;
import com.dalnovik.ui.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device class allows the application to retrieves or update device information
 * from the local database or the JDCaptcha website
 */
public class Device extends DataBaseObject {
	/**
	 * Bundle keys read by ServiceDevice: ACTION picks ACTION_GET or ACTION_UPDATE. UID, NAME and
	 * VALUE describe a single update, while UIDS, NAMES and VALUES hold parallel arrays for a
	 * batch update.
	 */
	public static final String NAME = "name";
	public static final String UID = "uid";
	public static final String UIDS = "uids";
	public static final String NAMES = "names";
	public static final String ACTION = "action";
	public static final int ACTION_GET = 0;
	public static final int ACTION_UPDATE = 1;

	public static final String VALUE = "value";
	public static final String VALUES = "values";

	/**
	 * State values are bit flags tested by hasState, so several states can be combined in one int.
	 */
	public static final int STATE_NONE = 0x00000000;
	public static final int STATE_CAPTCHA = 0x00000001;

	public static final String CONFIG_STATE_CAPTCHA = "captcha";

	/**
	 * These keys name both the JSON fields sent by the server and the stored fields. SERVER_UID
	 * and UID are the same "uid" key, so setUID and getUID read and write the same value.
	 */
	private static final String SERVER_UID = "uid";
	private static final String SERVER_NAME = "name";
	private static final String SERVER_ICON = "icon";
	private static final String SERVER_STATE = "state";

	public static final int ICON_EMPTY = 0;
	public static final int ICON_PHONE = 1;
	public static final int ICON_TABLET = 2;
	public static final int ICON_COMPUTER = 3;
	public static final int ICON_PHONE_TABLET = 4;

	/**
	 * The database id is converted to a string and matched against the "_id" column.
	 */
	public Device(Context context, int id) {
		super(context);
		init("_id", String.valueOf(id));
	}

	public Device(Context context, String field, String value) {
		super(context);
		init(field, value);
	}

	/**
	 * Defaults (empty name, empty icon, no state) are set before the base class init runs.
	 */
	@Override
	protected void init() {
		setName("");
		setIconId(ICON_EMPTY);
		setState(STATE_NONE);

		super.init();
	}

	/**
	 * Any icon id outside the five constants keeps the initial R.drawable.empty; for example, id 7
	 * gives the empty drawable.
	 */
	public int getIcon() {
		int icon = R.drawable.empty;

		switch (getIconId()) {
		case ICON_EMPTY:
			icon = R.drawable.empty;
			break;
		case ICON_PHONE:
			icon = R.drawable.smartphone;
			break;
		case ICON_TABLET:
			icon = R.drawable.tablet;
			break;
		case ICON_COMPUTER:
			icon = R.drawable.computer;
			break;
		case ICON_PHONE_TABLET:
			icon = R.drawable.phablet;
			break;
		}

		return icon;
	}

	public int getIconId() {
		return getInt(SERVER_ICON, ICON_EMPTY);
	}

	public String getName() {
		return getString(NAME, "");
	}

	public int getState() {
		return getInt(SERVER_STATE, 0);
	}

	public int getUID() {
		return getInt(UID, 0);
	}

	/**
	 * The row is inflated with no parent. When isLast is true, the separator line is hidden.
	 */
	public View getView(boolean isLast, View.OnClickListener clickListener) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.device, null);

		((TextView) v.findViewById(R.id.name)).setCustomText(getName());
		((ImageView) v.findViewById(R.id.icon)).setImageResource(getIcon());

		if (isLast) {
			v.findViewById(R.id.line).setVisibility(View.GONE);
		}

		// The Device is stored as the row's tag so the listener can get it from the clicked view.
		// Child views are made non-clickable so that taps reach the row itself.
		if (clickListener != null) {
			v.setOnClickListener(clickListener);
			v.setTag(this);
			v.findViewById(R.id.name).setFocusable(false);
			v.findViewById(R.id.name).setClickable(false);
			v.findViewById(R.id.icon).setFocusable(false);
			v.findViewById(R.id.icon).setClickable(false);
			v.findViewById(R.id.checkbox).setFocusable(false);
			v.findViewById(R.id.checkbox).setClickable(false);
		}

		return v;
	}

	/**
	 * Checks the flags with a bitwise AND; for example, state 3 with STATE_CAPTCHA (1) gives 1, so
	 * the result is true. Passing 0 always returns false.
	 */
	public boolean hasState(int state) {
		return (getState() & state) != 0;
	}

	public void setIconId(int icon) {
		set(SERVER_ICON, String.valueOf(icon));
	}

	public void setName(String name) {
		set(NAME, name);
	}

	public void setState(int state) {
		set(SERVER_STATE, String.valueOf(state));
	}

	public void setUID(int uid) {
		set(SERVER_UID, String.valueOf(uid));
	}

	/**
	 * Updates this object data with JSON informations retrieved from the JDCaptcha website
	 * @param json JSON string containing informations retrieved from the JDCaptcha website
	 * @return The UID from the website if the update succeed or 0 if not
	 */
	public int updateFromServer(String json) {
		// A string that is not valid JSON is logged and gives 0, the same value that signals
		// failure.
		int uid = 0;
		try {
			uid = updateFromServer(new JSONObject(json));
		} catch (JSONException e) {
			Log.e("Fail to parse the JSON string", e);
		}

		return uid;
	}

	/**
	 * Updates this object data with JSON informations retrieved from the JDCaptcha website
	 * @param json JSONObject containing informations retrieved from the JDCaptcha website
	 * @return The UID from the website if the update succeed or 0 if not
	 */
	public int updateFromServer(JSONObject json) {
		// The uid starts as the stored value, so a reply without a "uid" field still saves under
		// the existing uid. If that uid is 0, the method returns 0, and Devices.updateFromServer
		// treats 0 as a failure.
		int uid = getUID();

		try {
			if (json.has(NAME))
				setName(json.getString(NAME));

			if (json.has(SERVER_ICON))
				setIconId(json.getInt(SERVER_ICON));

			if (json.has(SERVER_STATE))
				setState(json.getInt("state"));

			if (json.has(SERVER_UID)) {
				setUID(json.getInt(SERVER_UID));
				uid = json.getInt(SERVER_UID);
			}

			// Updates the row whose uid matches, or inserts a new one. If saving fails, the method
			// returns 0.
			if (!updateOrInsert("uid", String.valueOf(uid)))
				uid = 0;
		} catch (JSONException e) {
			Log.e("Fail to parse the JSON string", e);
		}

		return uid;
	}

	/**
	 * Inits parameters of this object
	 * @param field The column on which object is linked
	 * @param value The value of the column which object is linked
	 */
	private void init(String field, String value) {
		DataBase.DeviceTable table = new DataBase.DeviceTable();
		setTable(table, field, value);
	}

	/**
	 * ServiceDevice class allows the application to update or retrieve devices
	 * informations from the JDCaptcha website
	 */
	public static class ServiceDevice extends DownloadService.ServiceTask {
		/**
		 * actionResponse starts as the bundle's "responseFail" code and is replaced only when the
		 * reply succeeds. caller is passed back unchanged by parseParameters.
		 */
		private int actionResponse;
		private int caller;

		@Override
		protected Integer doInBackground(Bundle... parameters) {
			int status = super.doInBackground(parameters);

			// The request goes ahead only when the base task returns 101; any other status becomes
			// 102.
			if (status == 101) {
				actionResponse = parameters[0].getInt("responseFail");
				caller = parameters[0].getInt("caller");

				Bundle params = parameters[0].getBundle("parameters");

				status = 102;

				if (checkServer(false)) {
					JSONObject json = null;

					switch (params.getInt(Device.ACTION)) {
					case Device.ACTION_GET:
						json = serverGetJSON("getDevice");
						break;

					case Device.ACTION_UPDATE:
						// A bundle with a single UID sends one update; otherwise the parallel
						// arrays are sent together in one batch request.
						if (params.containsKey(Device.UID)) {
							json = serverGetJSON("updateDevice",
									params.getString(Device.UID),
									params.getString(Device.NAME),
									params.getString(Device.VALUE));
						} else {
							json = serverGetJSON("updateDevices",
									params.getStringArray(Device.UIDS),
									params.getStringArray(Device.NAMES),
									params.getStringArray(Device.VALUES),
									null);
						}
						break;
					}

					status = checkStatus(json);

					// Any status other than 103 returns at once, so the response code stays
					// "responseFail".
					if (status != 103)
						return status;

					try {
						// Status is already 103 at this point. An "OK" reply selects "responseOK"
						// when the device list syncs, when the config updates, or whenever the
						// action was an update. A "NOTREGISTERED" reply selects its own response
						// code.
						if (json.has("response") && json.getString("response").equals("OK")) {
							if (json.has("list") && Devices.updateFromServer(getContext(), json.getJSONArray("list"))) {
								status = 103;
								actionResponse = parameters[0].getInt("responseOK");
							}

							if (json.has("config") && Config.update(getContext(), "config", json.getString("config"))) {
								actionResponse = parameters[0].getInt("responseOK");
							}

							if (params.getInt(Device.ACTION) ==  Device.ACTION_UPDATE) {
								status = 103;
								actionResponse = parameters[0].getInt("responseOK");
							}
						} else if (json.has("response") && json.getString("response").equals("NOTREGISTERED")) {
							actionResponse = parameters[0].getInt("responseNotRegistered");
						}
					} catch (JSONException e) {
						Log.e("Fail to parse JSON string", e);
					}
				}
			} else {
				status = 102;
			}

			return status;
		}

		@Override
		protected Bundle parseParameters() {
			// The response and caller are added only when the base class returns a bundle.
			Bundle params = super.parseParameters();

			if (params != null) {
				params.putInt("response", actionResponse);
				params.putInt("caller", caller);
			}

			return params;
		}
	}
}
