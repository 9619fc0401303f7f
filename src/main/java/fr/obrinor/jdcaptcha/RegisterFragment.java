/*
 * Lets the user register this device with the server by username and password or by a three-part
 * code, shows whether it is registered, and lists the account's devices so each can be renamed,
 * given a new icon or unregistered. Every server request goes through RegisterAction, which packs
 * it into a Bundle for sendService. ServiceRegister then runs it in the download service, stores
 * the returned keys in the "register" Config and adds response codes to the result. Results come
 * back through parseResponse or the static parseResponseFromActivity, which redraw through
 * refreshUI and deviceListUpdate.
 */
package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnovik.common.ContextFragmentDialog;
import com.dalnovik.common.Fragment;
import com.dalnovik.common.FragmentActivity;
import com.dalnovik.ui.CheckBox;
import com.dalnovik.ui.EditText;
import com.dalnovik.ui.TextView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {
	public static final int ACTION_REFRESH = 0;
	public static final int ACTION_REGISTER = 1;
	public static final int ACTION_UNREGISTER = 2;
	public static final String ACTION = "action";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String ID = "id";
	public static final String CODE = "code";
	public static final String KEY = "key";

	/**
	 * Last instance that passed through onCreate; parseResponseFromActivity and the sendService
	 * call in RegisterAction reach the fragment through it, and nothing here clears it.
	 */
	private static RegisterFragment fragment;

	/**
	 * Values of the "response" key: ServiceRegister copies the request's responseOK or
	 * responseFail value there, and parseResponse switches on them.
	 */
	private static final int RESPONSE_OK = 203;
	private static final int RESPONSE_FAIL = 204;
	private static final int RESPONSE_DEVICE = 205;
	private static final int RESPONSE_NOTREGISTERED = 206;

	/**
	 * Detail codes in the "extraReponse" key when the response is RESPONSE_FAIL, set from the
	 * server's WRONGACCOUNT, WRONGPASSWORD and WRONGCODE answers.
	 */
	private static final int RESPONSE_WRONG_ACCOUNT = 200;
	private static final int RESPONSE_WRONG_PASSWORD = 201;
	private static final int RESPONSE_WRONG_CODE = 202;

	/**
	 * First element of the String array given to RegisterAction; it selects both the outer action
	 * number and the inner ACTION value sent to the service.
	 */
	private static final String ACTION_REGISTER_REFRESH = "registerRefresh";
	private static final String ACTION_REGISTER_REGISTER = "registerRegister";
	private static final String ACTION_REGISTER_UNREGISTER = "registerUnregister";

	private static final String ACTION_DEVICE_REFRESH = "deviceRefresh";
	private static final String ACTION_DEVICE_UPDATE = "deviceUpdate";

	/**
	 * Positions in the item menu built by updateItem; they must stay in the same order as its
	 * three strings, because the click listener receives only the index.
	 */
	private static final int ITEM_UPDATE_NAME = 0;
	private static final int ITEM_UPDATE_ICON = 1;
	private static final int ITEM_UNREGISTER = 2;

	/**
	 * Device picked by updateItem and read by the item menu, name, icon and unregister listeners;
	 * null means the unregister dialog targets this device.
	 */
	private Device device;

	/**
	 * Last dialog opened by a listener; the name listener reads the typed text from it and the
	 * icon listener dismisses it.
	 */
	private ContextFragmentDialog contextFragmentDialog;
	
	DialogInterface.OnClickListener itemMenuOnClickListener=new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case ITEM_UPDATE_NAME:
				// Confirming calls updateNameClickListener, which reads the new name back from
				// contextFragmentDialog.
				contextFragmentDialog = showDialog(109, R.string.update_name, new String[] { device.getName() }, -1, null,
						updateNameClickListener, null);
				break;
			case ITEM_UPDATE_ICON:
				contextFragmentDialog = showDialog(111, R.string.update_icon, updateIconClickListener);
				break;
			case ITEM_UNREGISTER:
				contextFragmentDialog = showDialog(120, R.string.unregister_device, new String[] { Utilities.getString(context, R.string.unregister_confirm, device.getName()) }, -1, null, onUnregisterClickListener, null);
				break;
			}
		}
	};

	View.OnClickListener itemOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each row's first child carries its Device as the tag, set in deviceListUpdate.
			updateItem((Device) v.getTag());
		}
	};

	DialogInterface.OnClickListener onUnregisterClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Uses the shared device field: the row's device after updateItem, or null after
			// unregisterListener, which sends an unregister without an ID.
			unregisterDevice(device);
		}
	};

	View.OnClickListener registerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			registerDevice(null);
		}
	};

	View.OnClickListener showHideListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only visibility changes here; the rows themselves are rebuilt by deviceListUpdate.
			LinearLayout ll = (LinearLayout) getView().findViewById(R.id.devices);

			if (ll.getVisibility() == View.GONE)
				ll.setVisibility(View.VISIBLE);
			else
				ll.setVisibility(View.GONE);
		}
	};

	View.OnClickListener showPasswordListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText editText = (EditText)getView().findViewById(R.id.password);

			// Checked shows the password as plain single-line text; unchecked masks it again.
			if (((CheckBox) v).isChecked()) {
				editText.setTransformationMethod(new SingleLineTransformationMethod());
			} else {
				editText.setTransformationMethod(new PasswordTransformationMethod());
			}
		}
	};

	View.OnClickListener unregisterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing device makes onUnregisterClickListener unregister this device rather than a
			// listed one.
			device = null;
			contextFragmentDialog = showDialog(120, R.string.unregister_device, new String[] { Utilities.getString(context, R.string.unregister_confirm, Utilities.getString(context, R.string.this_)) }, -1, null,
					onUnregisterClickListener, null);
		}
	};

	View.OnClickListener updateIconClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tapped icon view's tag holds the icon id as text; it is saved locally before the
			// server update is sent, so the local value changes even if the request fails.
			device.setIconId(Integer.valueOf(v.getTag().toString()));
			device.save();
			contextFragmentDialog.dismiss();
			showProgressDialog(R.string.loading);
			new RegisterAction().execute(new String[] { ACTION_DEVICE_UPDATE, String.valueOf(device.getUID()), "icon", v.getTag().toString() });
		}
	};

	DialogInterface.OnClickListener updateNameClickListener=new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface pDialog, int pWhichButton) {
			// Saves the typed name locally first, then sends the same text to the server as the
			// "name" field of a device update.
			device.setName(contextFragmentDialog.getEditTextValue());
			device.save();
			showProgressDialog(R.string.loading);
			new RegisterAction().execute(new String[] { ACTION_DEVICE_UPDATE, String.valueOf(device.getUID()), "name", contextFragmentDialog.getEditTextValue() });
		}
	};

	/**
	 * Registration code in the form part-part-part, taken from the fragment arguments; refreshUI
	 * splits it into the three code fields, and most responses clear it.
	 */
	private String code;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		code = null;
		// Publishes this instance for the static callback parseResponseFromActivity.
		fragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();

		// Reset each time the view is built so a code from earlier arguments is not reused.
		code = null;

		if (arguments != null) {
			code = arguments.getString("code");
		}

		View view = inflater.inflate(R.layout.register, container, false);

		view.findViewById(R.id.show_password).setOnClickListener(showPasswordListener);
		view.findViewById(R.id.button0).setOnClickListener(unregisterListener);
		view.findViewById(R.id.button1).setOnClickListener(registerListener);
		view.findViewById(R.id.devices_list).setOnClickListener(showHideListener);
		// The new view is passed in because getView() still returns null while onCreateView runs.
		refreshUI(view);

		// A code from the arguments is submitted at once, but only when button1 is enabled, which
		// refreshUI does only for an unregistered device.
		if (view.findViewById(R.id.button1).isEnabled() && code != null) {
			view.findViewById(R.id.button1).setFocusableInTouchMode(true);
			view.findViewById(R.id.button1).requestFocus();
			registerDevice(view);
		}

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.register_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Asks the server to refresh the registration with this device's registration id; the
		// progress dialog is dismissed when a response arrives.
		case R.id.resynch_register:
			showProgressDialog(R.string.loading);
			new RegisterAction().execute(new String[] { ACTION_REGISTER_REFRESH });
			return true;
		// Redraws from local state and, if registered, also requests a fresh device list.
		case R.id.refresh_register:
			refreshUI();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Handles results delivered to the activity instead of this fragment, through the static
	 * fragment, and does nothing when no instance exists. Codes 1 and 2 show an error only when
	 * caller is 5, the value RegisterAction puts in every request.
	 */
	public static void parseResponseFromActivity(Bundle response) {
		if (fragment != null) {
			fragment.dismissProgressDialog();

			switch (response.getInt("response")) {
			case 0:
			case 4:
				break;
			case 1:
				if (response.getInt("caller") == 5) {
					fragment.refreshUI(null);
					fragment.deviceListUpdate(null);
					fragment.showErrorDialog(R.string.server_fail_error, R.string.contact_url);
				}
				break;
			case 2:
				if (response.getInt("caller") == 5) {
					fragment.refreshUI(null);
					fragment.deviceListUpdate(null);
					fragment.showErrorDialog(R.string.unregistered_error, R.string.contact_url);
				}
				break;
			case 3:
			case 5:
				fragment.refreshUI(null);
				fragment.deviceListUpdate(null);
				break;
			default:
				Log.e("RegisterFragment[parseResponseFromActivity]: Invalid response: " + response.getInt("response"));
				fragment.showErrorDialog(R.string.undefined_error, 0);
				break;
			}
		}
	}

	/**
	 * Handles the bundle built by ServiceRegister.parseParameters. Register and unregister
	 * requests carry RESPONSE_OK as success and reload everything; device refresh and update carry
	 * RESPONSE_DEVICE and only rebuild the list. For example a wrong password arrives as response
	 * 204 with extraReponse 201, which re-enables button1 and keeps the typed fields.
	 */
	protected void parseResponse(Bundle response) {
		dismissProgressDialog();

		View view = getView();

		switch (response.getInt("response")) {
		case RESPONSE_OK:
			code = null;
			refreshUI(null);
			reloadAll();
			break;
		case RESPONSE_FAIL:
			// The key is spelled "extraReponse" here and in parseParameters; both must change
			// together.
			switch (response.getInt("extraReponse")) {
			case RESPONSE_WRONG_ACCOUNT:
				String username = "";

				// The view may already be gone when the response arrives, so UI updates are
				// skipped but the error dialog is still shown.
				if (view != null) {
					username = ((EditText) view.findViewById(R.id.username)).getText().toString();
					view.findViewById(R.id.button1).setEnabled(true);
				}

				showErrorDialog(R.string.status_wrong_account, R.string.create_url, null, new String[] { username });
				break;
			case RESPONSE_WRONG_PASSWORD:
				if (view != null)
					view.findViewById(R.id.button1).setEnabled(true);

				showErrorDialog(R.string.status_wrong_password, 0);
				break;
			case RESPONSE_WRONG_CODE:
				if (view != null)
					view.findViewById(R.id.button1).setEnabled(true);

				showErrorDialog(R.string.wrongcode_error, 0);
				break;
			// Any other detail, including 204 set for a server FAIL or 0 when no detail was set,
			// clears the code and shows a generic account error.
			default:
				code = null;
				refreshUI(null);
				showErrorDialog(R.string.account_error, R.string.contact_url);
				break;
			}
			break;
		case RESPONSE_DEVICE:
		case 5:
			code = null;
			deviceListUpdate(null);
			break;
		default:
			code = null;
			refreshUI(null);
			Log.e("RegisterFragment[parseResponse]: Invalid response: " + response.getInt("response"));
			showErrorDialog(R.string.undefined_error, 0);
			break;
		}
	}

	/**
	 * Rebuilds the device rows from the locally stored Devices list; a null view falls back to
	 * getView(), and nothing happens when there is no view yet.
	 */
	private void deviceListUpdate(View view) {
		if (view == null) {
			view = getView();
		}

		if (view != null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.devices);

			// Old rows are removed first so repeated refreshes don't duplicate devices.
			layout.removeAllViews();

			Devices devices = new Devices(context);

			for (int i = 0; i < devices.getCount(); i++) {
				Device device = devices.getDevice(i);
				LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.device_item, null);

				((TextView) linearLayout.findViewById(R.id.name)).setText(device.getName());
				// The click target is the row's first child, whose tag carries the Device that
				// itemOnClickListener passes to updateItem.
				linearLayout.getChildAt(0).setTag(device);
				linearLayout.getChildAt(0).setOnClickListener(itemOnClickListener);
				// Name and icon are made non-focusable and non-clickable so they take neither
				// focus nor clicks themselves.
				linearLayout.findViewById(R.id.name).setFocusable(false);
				linearLayout.findViewById(R.id.name).setClickable(false);
				linearLayout.findViewById(R.id.icon).setFocusable(false);
				linearLayout.findViewById(R.id.icon).setClickable(false);
				((ImageView) linearLayout.findViewById(R.id.icon)).setImageResource(device.getIcon());

				layout.addView(linearLayout);
			}
		}
	}

	/**
	 * Refresh the device list
	 */
	private void refreshDeviceList(View view) {
		deviceListUpdate(view);
	}

	/**
	 * Redraws the view and, only when the device counts as registered, asks the server for a fresh
	 * device list behind a progress dialog.
	 */
	private void refreshUI() {
		if (refreshUI(null)) {
			showProgressDialog(R.string.loading);
			new RegisterAction().execute(new String[] { ACTION_DEVICE_REFRESH });
		}
	}

	/**
	 * Shows either the login form or the registered account, depending on stored state; returns
	 * true only when registered, and false also when there is no view.
	 */
	private boolean refreshUI(View view) {
		if (view == null) {
			view = getView();
		}

		if (view == null) {
			return false;
		}

		boolean isRegistered = false;

		if (code != null) {
			// Only a code with exactly two dashes fills the fields: "AB-CD-EF" gives AB, CD and
			// EF, while "AB-CD" leaves all three as they were.
			String[] codes = code.split(Pattern.quote("-"));

			if (codes.length == 3) {
				((EditText) view.findViewById(R.id.code0)).setText(codes[0]);
				((EditText) view.findViewById(R.id.code1)).setText(codes[1]);
				((EditText) view.findViewById(R.id.code2)).setText(codes[2]);
			}
		}

		Config register = new Config(context, "register");

		// Registered means both a non-empty registration id and a stored device_id; if either is
		// missing, the unregistered form shows with only button1 enabled.
		if (FragmentActivity.getRegistrationId(context).equals("") || register.getKeyAsString("device_id") == null) {
			view.findViewById(R.id.unregistered).setVisibility(View.VISIBLE);
			view.findViewById(R.id.registered).setVisibility(View.GONE);
			view.findViewById(R.id.button0).setEnabled(false);
			view.findViewById(R.id.button1).setEnabled(true);

			((EditText) view.findViewById(R.id.unregistered).findViewById(R.id.username)).setText(register.getKeyAsString("username"));
		} else {
			view.findViewById(R.id.unregistered).setVisibility(View.GONE);
			view.findViewById(R.id.registered).setVisibility(View.VISIBLE);
			view.findViewById(R.id.button0).setEnabled(true);
			view.findViewById(R.id.button1).setEnabled(false);

			((TextView) view.findViewById(R.id.registered).findViewById(R.id.username)).setCustomText(register.getKeyAsString("username"));
			refreshDeviceList(view);

			isRegistered = true;
		}

		return isRegistered;
	}

	/**
	 * Reads the form and sends one registration request; button1 stays disabled until a response
	 * or the empty-form case enables it again.
	 */
	private void registerDevice(View view) {
		if (view == null) {
			view = getView();
		}

		if (view != null) {
			view.findViewById(R.id.button1).setEnabled(false);

			String username = ((EditText) view.findViewById(R.id.username)).getText().toString();
			String password = ((EditText) view.findViewById(R.id.password)).getText().toString();
			String code = ((EditText) view.findViewById(R.id.code0)).getText().toString();

			// The dashed code is rebuilt only when the first field is filled, so empty fields give
			// an empty code rather than "--".
			if (code != null && !code.equals("")) {
				code += "-" + ((EditText) view.findViewById(R.id.code1)).getText().toString();
				code += "-" + ((EditText) view.findViewById(R.id.code2)).getText().toString();
			}

			showProgressDialog(R.string.loading);

			// A username takes precedence over a code: with both filled, only username and
			// password are sent.
			if (username != null && !username.equals("")) {
				new RegisterAction().execute(new String[] { ACTION_REGISTER_REGISTER, username, password });
			} else if (code != null && !code.equals("")) {
				new RegisterAction().execute(new String[] { ACTION_REGISTER_REGISTER, code });
			} else {
				// Nothing to send, so the progress dialog and the disabled button are undone at
				// once.
				dismissProgressDialog();
				view.findViewById(R.id.button1).setEnabled(true);
			}
		}
	}

	/**
	 * A null device sends an unregister without an ID, which ServiceRegister maps to the
	 * "unregistration" call; otherwise the device's UID selects "deviceUnregistration".
	 */
	private void unregisterDevice(Device device) {
		showProgressDialog(R.string.loading);

		if (device == null) {
			new RegisterAction().execute(new String[] { ACTION_REGISTER_UNREGISTER });
		} else {
			new RegisterAction().execute(new String[] { ACTION_REGISTER_UNREGISTER, String.valueOf(device.getUID()) });
		}
	}

	/**
	 * Remembers the tapped device in the shared field, then opens a menu whose item indexes match
	 * ITEM_UPDATE_NAME, ITEM_UPDATE_ICON and ITEM_UNREGISTER.
	 */
	private void updateItem(Device device) {
		if (device != null) {
			this.device = device;

			showDialog(113, device.getName(), new String[] { Utilities.getString(context, R.string.update_name), Utilities.getString(context, R.string.update_icon), Utilities.getString(context, R.string.unregister_device) }, -1,
					itemMenuOnClickListener, null, null);
		}
	}

	/**
	 * Builds the service request off the main thread. The outer bundle holds caller, the response
	 * codes to report and an action number. The inner "parameters" bundle holds the ACTION value
	 * and the data that ServiceRegister reads.
	 */
	private class RegisterAction extends AsyncTask<String, Void, Integer> {
		private static final int STATUS_FAIL = 2;
		private static final int STATUS_OK = 1;

		@Override
		protected Integer doInBackground(String... params) {
			Bundle parametersServer = new Bundle();
			Bundle successResponse = new Bundle();

			parametersServer.putInt("caller", 5);
			// Defaults used by refresh and update requests; register and unregister override
			// responseOK with RESPONSE_OK below.
			parametersServer.putInt("responseOK", RESPONSE_DEVICE);
			parametersServer.putInt("responseFail", RESPONSE_FAIL);
			parametersServer.putInt("responseNotRegistered", RESPONSE_NOTREGISTERED);

			if (params[0].equals(ACTION_DEVICE_REFRESH)) {
				parametersServer.putInt("action", 103);
				successResponse.putInt(RegisterFragment.ACTION, RegisterFragment.ACTION_REFRESH);
			} else if (params[0].equals(ACTION_DEVICE_UPDATE)) {
				parametersServer.putInt("action", 103);
				successResponse.putInt(RegisterFragment.ACTION, RegisterFragment.ACTION_REGISTER);

				successResponse.putString("uid", params[1]);
				successResponse.putString("name", params[2]);
				successResponse.putString("value", params[3]);
			} else if (params[0].equals(ACTION_REGISTER_REFRESH)) {
				parametersServer.putInt("action", 112);
				successResponse.putInt(RegisterFragment.ACTION, RegisterFragment.ACTION_REFRESH);
				successResponse.putString(RegisterFragment.KEY, JdCaptcha.getRegistrationId(context));
			} else if (params[0].equals(ACTION_REGISTER_REGISTER)) {
				parametersServer.putInt("action", 112);
				parametersServer.putInt("responseOK", RESPONSE_OK);
				successResponse.putInt(RegisterFragment.ACTION, RegisterFragment.ACTION_REGISTER);

				// Two elements mean a code was given; three mean username and password.
				if (params.length == 2) {
					successResponse.putString(RegisterFragment.CODE, params[1]);
				} else {
					successResponse.putString(RegisterFragment.USERNAME, params[1]);

					try {
						MessageDigest md = MessageDigest.getInstance("MD5");
						byte[] digestMD5;
						String myHash;

						md.reset();
						// The password is trimmed and sent only as its MD5 digest in lowercase
						// hex.
						md.update(params[2].trim().getBytes());
						digestMD5 = md.digest();

						BigInteger bigInt = new BigInteger(1, digestMD5);

						myHash = bigInt.toString(16);

						// BigInteger drops leading zero digits, so a digest starting with byte
						// 0x0a prints as 31 characters and gets one leading zero to reach 32.
						while (myHash.length() < 32) {
							myHash = "0" + myHash;
						}

						successResponse.putString(RegisterFragment.PASSWORD, myHash);
					} catch (NoSuchAlgorithmException e) {
						// If MD5 is unavailable, no password goes into the bundle and the request
						// is still sent.
						Log.e("Algorithm issue", e);
					}
				}
			} else if (params[0].equals(ACTION_REGISTER_UNREGISTER)) {
				parametersServer.putInt("action", 112);
				parametersServer.putInt("responseOK", RESPONSE_OK);
				successResponse.putInt(RegisterFragment.ACTION, RegisterFragment.ACTION_UNREGISTER);

				if (params.length == 2) {
					successResponse.putString(RegisterFragment.ID, params[1]);
				}
			}

			parametersServer.putBundle("parameters", successResponse);

			// A false result from sendService becomes STATUS_FAIL, which onPostExecute reports.
			if (sendService(200, parametersServer, fragment)) {
				return STATUS_OK;
			}

			return STATUS_FAIL;
		}

		protected void onPostExecute(Integer status) {
			// On success nothing happens here; the progress dialog stays until parseResponse or
			// parseResponseFromActivity dismisses it.
			if (status != STATUS_OK) {
				dismissProgressDialog();
				showErrorDialog(R.string.internal_error, R.string.contact_url);
			}
		}
	}
	

	/**
	 * Runs in the download service: calls the server for the request built by RegisterAction,
	 * stores the returned account keys and records the codes that parseParameters adds to the
	 * result.
	 */
	public static class ServiceRegister extends DownloadService.ServiceTask {
		private int caller;
		private int actionResponse;
		private int extraResponse;

		@Override
		protected Integer doInBackground(Bundle... parameters) {
			Integer status = super.doInBackground(parameters);

			// Only a 101 from the base task leads to a server call; every other value becomes 102.
			// actionResponse starts as the request's failure code and changes only on an OK
			// answer.
			if (status == 101) {
				status = 102;
				actionResponse = parameters[0].getInt("responseFail");
				caller = parameters[0].getInt("caller");

				Bundle parametersServer = parameters[0].getBundle("parameters");
				boolean server = checkServer(false);

				if (server) {
					JSONObject json = null;

					// Switches on the inner bundle's ACTION value, not on the outer action number.
					switch (parametersServer.getInt("action")) {
					case ACTION_REFRESH:
						json = serverGetJSON("updateRegistration", parametersServer.getString("key"));
						break;
					case ACTION_REGISTER:
						if (parametersServer.containsKey(USERNAME)) {
							json = serverGetJSON("usernameRegistration", parametersServer.getString(USERNAME), parametersServer.getString(PASSWORD));
						} else {
							json = serverGetJSON("codeRegistration", parametersServer.getString(CODE));
						}
						break;
					case ACTION_UNREGISTER:
						if (parametersServer.containsKey(ID)) {
							json = serverGetJSON("deviceUnregistration", parametersServer.getString(ID));
						} else {
							json = serverGetJSON("unregistration");
						}
						break;
					}

					status = checkStatus(json);

					// The JSON fields are read only when checkStatus returns 103.
					if (status == 103) {
						try {
							if (json.has("response") && json.getString("response").equals("OK")) {
								Config registerKeys = new Config(getContext(), "register");

								// An unregister answer only blanks device_id; otherwise the
								// username, uid and both device keys are all replaced.
								if (json.has("unregister") && json.getBoolean("unregister")) {
									registerKeys.setKey("device_id", "");
								} else {
									registerKeys.setKey("username", json.getString("username"));
									registerKeys.setKey("uid", String.valueOf(json.getInt("uid")));
									registerKeys.setKey("device_did", String.valueOf(json.getInt("device_did")));
									registerKeys.setKey("device_id", json.getString("device_id"));
								}

								// Only an OK answer sets the caller's success code, RESPONSE_OK or
								// RESPONSE_DEVICE.
								actionResponse = parameters[0].getInt("responseOK");

								registerKeys.save();

								resetServer();
							} else if (json.has("response")) {
								// Error answers keep actionResponse as the failure code and set
								// only the detail; an unrecognised string leaves extraResponse
								// unchanged.
								if (json.getString("response").equals("WRONGACCOUNT")) {
									extraResponse = RESPONSE_WRONG_ACCOUNT;
								} else if (json.getString("response").equals("WRONGPASSWORD")) {
									extraResponse = RESPONSE_WRONG_PASSWORD;
								} else if (json.getString("response").equals("WRONGCODE")) {
									extraResponse = RESPONSE_WRONG_CODE;
								} else if (json.getString("response").equals("FAIL")) {
									extraResponse = parameters[0].getInt("responseFail");
								}
							}
						} catch (JSONException e) {
							Log.e("Fail to parse the JSON response", e);
							actionResponse = RESPONSE_FAIL;
						}
					}
				}
			} else {
				status = 102;
			}

			return status;
		}

		/**
		 * Adds the three codes to the base result bundle; when the base returns null, nothing is
		 * added and null is passed on.
		 */
		protected Bundle parseParameters() {
			Bundle bundle = super.parseParameters();

			if (bundle != null) {
				bundle.putInt("response", actionResponse);
				bundle.putInt("extraReponse", extraResponse);
				bundle.putInt("caller", caller);
			}

			return bundle;
		}
	}
}
