/*
 * Holds a button's label, url, action and response codes, which are set through the setters, and
 * runs a press in execute. execute can send up to two requests through sendService. sendService
 * wraps each request in a bundle that carries the response codes and hands it to the listener.
 * execute tracks whether a reply is awaited and calls onFormClose only when none is. Without a
 * listener nothing is sent and the form is never closed.
 */
package fr.obrinor.jdcaptcha;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One button of a server form: its label and what a press does. A press asks the server for the
 * button's url (DownloadService ACTION_FORM) and runs the button's action, a JSON text
 * {"name":..., "params":[...]}: "configUpdate" sets config keys on the server (params are key,
 * value, key, value...) and "formClose" closes the form. The form closes at once when no request
 * is left waiting for a reply; otherwise the reply carries one of the response codes given to
 * setResponse.
 */
public class ButtonMap {
	/**
	 * Implemented by the form that shows the button.
	 */
	public interface ButtonMapListener {
		/**
		 * Called when a press leaves no reply to wait for.
		 */
		void onFormClose();

		/**
		 * Receives each complete request bundle that sendService builds.
		 */
		void onSendService(Bundle bundle);
	}

	private static final String ACTION_CONFIG_UPDATE = "configUpdate";
	private static final String ACTION_FORM_CLOSE = "formClose";

	private String name = null;
	private String url = null;
	private String action = null;
	/**
	 * All three codes are 0 until setResponse runs, and they go into every bundle sent.
	 */
	private int responseOK = 0;
	private int responseFail = 0;
	private int responseNotRegistered = 0;
	private ButtonMapListener buttonMapListener = null;

	public void execute() {
		// Becomes true once a request is sent whose reply decides what the form does; if it is
		// still false at the end, the form closes now.
		boolean waiting = false;

		// A null or empty url sends nothing.
		if (url != null && !url.equals("")) {
			Bundle parameters = new Bundle();
			parameters.putInt(InternalForm.ACTION, InternalForm.ACTION_DOWNLOAD);
			parameters.putString(InternalForm.URL, url);
			sendService(DownloadService.ACTION_FORM, parameters);
			waiting = true;
		}

		if (action != null && !action.equals("")) {
			try {
				JSONObject jsonAction = new JSONObject(action);
				String actionName = jsonAction.getString("name");
				if (actionName.equals(ACTION_CONFIG_UPDATE)) {
					// The OR keeps the url request's wait. For example, with a url and an empty
					// params array, updateConfig returns false and waiting stays true.
					waiting = updateConfig(jsonAction.optJSONArray("params")) || waiting;
				} else if (actionName.equals(ACTION_FORM_CLOSE)) {
					// A url request already sent still reaches the server; only its reply is
					// not waited for.
					waiting = false;
				} else {
					// An unknown name sends nothing, so waiting keeps the value the url part gave
					// it.
					Log.e("Unknown button action: " + actionName);
				}
			} catch (JSONException e) {
				// A malformed action or a missing name also ends here, and nothing is sent for the
				// action.
				Log.e("Fail to parse the button action: " + action, e);
			}
		}

		// A press with neither a url nor an action therefore closes the form at once.
		if (!waiting && buttonMapListener != null) {
			buttonMapListener.onFormClose();
		}
	}

	public String getName() {
		return name;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setButtonMapListener(ButtonMapListener listener) {
		buttonMapListener = listener;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setResponse(int responseOK, int responseFail, int responseNotRegistered) {
		this.responseOK = responseOK;
		this.responseFail = responseFail;
		this.responseNotRegistered = responseNotRegistered;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Sends the pairs of params as config names and values; an odd last entry is ignored.
	 * Returns false when there is no pair to send.
	 */
	private boolean updateConfig(JSONArray params) throws JSONException {
		// Integer division drops an odd last entry. For example, 5 params give a count of 2, the
		// pairs at (0,1) and (2,3).
		int count = (params == null) ? 0 : params.length() / 2;
		if (count == 0) {
			return false;
		}

		String[] names = new String[count];
		String[] values = new String[count];
		for (int i = 0; i < count; i++) {
			// Even indexes hold names and odd ones hold values; a JSONException here reaches the
			// catch in execute before anything is sent.
			names[i] = params.getString(i * 2);
			values[i] = params.getString(i * 2 + 1);
		}

		Bundle parameters = new Bundle();
		parameters.putInt(Config.ACTION, Config.ACTION_UPDATE_CONFIG);
		parameters.putStringArray(Config.NAMES, names);
		parameters.putStringArray(Config.VALUES, values);
		sendService(DownloadService.ACTION_CONFIG, parameters);
		return true;
	}

	private void sendService(int serviceAction, Bundle parameters) {
		Bundle bundle = new Bundle();
		bundle.putInt(DownloadService.ACTION, serviceAction);
		bundle.putInt(DownloadService.SERVICE_CALLER, 0);
		bundle.putInt(DownloadService.SERVICE_RESPONSE_OK, responseOK);
		bundle.putInt(DownloadService.SERVICE_RESPONSE_FAIL, responseFail);
		// A form has no expiry screen of its own, so an expired reply counts as a failure.
		bundle.putInt(DownloadService.SERVICE_RESPONSE_EXPIRED, responseFail);
		bundle.putInt(DownloadService.SERVICE_RESPONSE_NOTREGISTERED, responseNotRegistered);
		// The button's own parameters travel inside the service bundle under PARAMETERS.
		bundle.putBundle(DownloadService.PARAMETERS, parameters);
		if (buttonMapListener != null) {
			buttonMapListener.onSendService(bundle);
		}
	}
}
