package fr.obrinor.jdcaptcha;

import android.content.Context;

import com.dalnovik.common.DataBaseObjects;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Devices class allows the application to retrieves devices from the local database
 */
public class Devices extends DataBaseObjects {
	public static final String SERVICE_IDS = "ids";
	public static final String SERVICE_RESPONSE_OK = "responseOK";
	public static final String SERVICE_RESPONSE_FAIL = "responseFail";
	public static final String SERVICE_RESPONSE_NOTREGISTERED = "responseNotRegistered";
	public static final String SERVICE_CALLER = "caller";
	public static final String SERVICE_NAMES = "names";
	public static final String SERVICE_VALUES = "values";

	public Devices(Context context) {
		super(context);
		DataBase.DeviceTable table = new DataBase.DeviceTable();
		setTable(table, true);
	}

	public Device getDevice(int position) {
		Device result = null;
		int id = getId(position);

		// A negative id means no row at that position, and null is returned.
		if (id >= 0) {
			result = new Device(getContext(), id);
		}

		return result;
	}

	/**
	 * Updates or creates devices descriped in the JSON string
	 * @param json JSON string
	 * @return true if the devices list has been successfuly updated/created, false if not
	 */
	public static boolean updateFromServer(Context context, String json) {
		boolean result = false;
		try {
			result = updateFromServer(context, new JSONArray(json));
		} catch (JSONException e) {
			Log.e("Fail to parse the JSON string", e);
		}

		return result;
	}

	/**
	 * Updates or creates devices descriped in the JSON string
	 * @param json {@link JSONArray} array of devices
	 * @return true if every device has been updated/created, false if not
	 */
	public static boolean updateFromServer(Context context, JSONArray json) {
		// An empty array counts as success and then passes an empty UID list to invertDelete.
		boolean result = false;
		Devices devices = new Devices(context);

		try {
			int []uids = new int[json.length()];
			result = true;

			for (int i = 0; i < json.length(); i++) {
				// Id 0 is expected to match no row, giving a fresh object that updateFromServer
				// then upserts by "uid".
				Device device = new Device(context, 0);

				uids[i] = device.updateFromServer(json.getJSONObject(i));
				// Stops at the first device that fails, so later entries are not processed and no
				// local rows are removed.
				if (uids[i] == 0) {
					result = false;
					break;
				}
			}

			if (result) {
				// Removes local devices whose uid is not in the server list, so the table mirrors
				// the server; runs only after all entries saved.
				devices.invertDelete(uids, "uid");
			}
		} catch (JSONException e) {
			Log.e("Fail to parse the JSON string", e);
			result = false;
		}

		return result;
	}
}
