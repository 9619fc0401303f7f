/*
 * Form activity that sends links to a chosen download controller. On creation it preloads links
 * saved in the "links_stack" config and adds any shared text, data URI or extras from the
 * launching intent; initUI then fills the form and the controller spinner. Pressing add runs the
 * client call in a background task, which empties the saved stack on success when the stack
 * supplied the links. An intent carrying a controller id that matches a spinner entry submits the
 * form right away without user input.
 */
package com.dalnovik.controller;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.dalnovik.common.FragmentActivity;
import com.dalnovik.ui.CheckBox;

import fr.obrinor.jdcaptcha.Config;
import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

public class AddLinks extends FragmentActivity {

	public static final String	CONTROLLER	= "controller";

	public static final String	ID					= "id";

	public static final String	LINKS				= "links";

	public static final String	NAME				= "name";

	/**
	 * Background task taking name, links and the container flag as "true" or "false", in that
	 * order; its result is STATUS_OK or STATUS_FAIL.
	 */
	private class LinksAdd extends AsyncTask<String, Void, Integer> {
		private static final int	STATUS_FAIL	= 1;
		private static final int	STATUS_OK		= 0;

		@Override
		protected Integer doInBackground(String... params) {
			int ret = STATUS_FAIL;

			if (ClientFragment.linksAdd(context, controller, params[0], params[1], params[2])) {
				// The stack is emptied only when the links came from it and the add succeeded, so
				// a failed send keeps the links for later.
				if (linksClear) {
					Config c = new Config(context, "links_stack");
					c.setValue("");
					c.save();
				}
				ret = STATUS_OK;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer ret) {
			// Runs on the UI thread: success closes the activity, while failure leaves the form
			// open with an error dialog.
			if (ret.intValue() == STATUS_OK) {
				dismissProgressDialog();
				finish();
			} else {
				dismissProgressDialog();
				showErrorDialog(null, R.string.fail_add_links, 0, null, null);
			}
		}
	}

	private Controller												controller;
	private Controllers												controllers;
	private int																controllerID;

	private String														links	= null;
	/**
	 * True when the form's links were preloaded from the saved stack and the stack should be
	 * emptied after a successful add; an explicit LINKS extra sets it false.
	 */
	private boolean														linksClear;
	private String														name	= null;

	// Add
	private OnClickListener										onAddClickListener		= new OnClickListener() {
																									@Override
																									public void onClick(View v) {
																										showProgressDialog(R.string.loading);

																										String name = ((EditText) findViewById(R.id.name)).getText().toString();
																										String links = ((EditText) findViewById(R.id.links)).getText().toString();
																										// The checkbox state is read even when the checkbox
																										// is hidden; the flag is passed as text because the
																										// task takes only strings.
																										String isContainer = "false";
																										if (((CheckBox) findViewById(R.id.checkbox)).isChecked()) {
																											isContainer = "true";
																										}
																										new LinksAdd().execute(new String[]{ name, links, isContainer });
																									}
																								};

	// Close
	private OnClickListener										onCloseClickListener	= new OnClickListener() {
																									@Override
																									public void onClick(View v) {
																										finish();
																									}
																								};

	private OnItemSelectedListener						onItemSelectedListener	= new OnItemSelectedListener() {
																									@Override
																									public void onItemSelected(
																											final AdapterView<?> parent,
																											final View view,
																											final int position, final long id) {
																										controller = (Controller) parent
																												.getSelectedItem();
																										updateForm();
																									}

																									@Override
																									public void onNothingSelected(
																											final AdapterView<?> parent) {
																										// With nothing selected getSelectedItem may give
																										// null, which updateForm handles like a
																										// non-jDownloader controller.
																										controller = (Controller) parent
																												.getSelectedItem();
																										updateForm();
																									}

																									private void updateForm() {
																										// For a jDownloader controller the name field is
																										// hidden, and the container checkbox appears only
																										// when its configuration has no username; every
																										// other case shows the name and hides the checkbox.
																										if ((controller != null)
																												&& controller
																														.getClient()
																														.equals("jDownloader")) {
																											findViewById(R.id.name)
																													.setVisibility(
																															View.GONE);

																											final String username = controller
																													.getConfiguration()
																													.getUsername();
																											if ((username == null)
																													|| (username.equals(""))) {
																												findViewById(
																														R.id.checkbox)
																														.setVisibility(
																																View.VISIBLE);
																											} else {
																												findViewById(
																														R.id.checkbox)
																														.setVisibility(
																																View.GONE);
																											}
																										} else {
																											findViewById(R.id.name)
																													.setVisibility(
																															View.VISIBLE);
																											findViewById(
																													R.id.checkbox)
																													.setVisibility(
																															View.GONE);
																										}

																										// Visibility has just changed, so the add button is
																										// rechecked: a hidden name field no longer counts as
																										// required.
																										updateOKButtonState();
																									}
																								};

	private TextWatcher												textWatcher						= new TextWatcher() {
																									@Override
																									public void afterTextChanged(
																											Editable s) {
																										// Re-evaluated after every edit of either field.
																										updateOKButtonState();
																									}

																									@Override
																									public void beforeTextChanged(
																											CharSequence s,
																											int start, int count,
																											int after) {
																									}

																									@Override
																									public void onTextChanged(
																											CharSequence s,
																											int start, int before,
																											int count) {
																									}
																								};

	@Override
	public void initUI() {
		findViewById(R.id.button0).setOnClickListener(onCloseClickListener);
		findViewById(R.id.button1).setOnClickListener(onAddClickListener);

		// Links
		((EditText) findViewById(R.id.links)).setHint(new StringBuilder(Utilities.getString(context, R.string.links_container)).append(" (")
				.append(Utilities.getString(context, R.string.mandatory)).append(")").toString());
		// Links gathered in onCreate prefill the field before the watcher is attached, so the
		// prefill itself does not call updateOKButtonState.
		if (links != null) {
			((EditText) findViewById(R.id.links)).setText(links);
		}
		((EditText) findViewById(R.id.links)).addTextChangedListener(textWatcher);

		// Name
		((EditText) findViewById(R.id.name)).setHint(new StringBuilder(Utilities.getString(context, R.string.name)).append(" (")
				.append(Utilities.getString(context, R.string.mandatory)).append(")").toString());
		if (name != null) {
			((EditText) findViewById(R.id.name)).setText(name);
		}
		((EditText) findViewById(R.id.name)).addTextChangedListener(textWatcher);

		// Controllers
		if (controllers != null) {
			Spinner spinner = (Spinner) findViewById(R.id.controllers);
			SpinnerAdapter adapter = controllers.getSpinnerAdapter();
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(onItemSelectedListener);

			// Zero means no controller was requested. When an adapter entry's item id equals
			// controllerID, that entry is selected and the add button is clicked programmatically;
			// i equals getCount() only when the loop found no match, and then nothing is
			// submitted.
			if (controllerID > 0) {
				int i = 0;
				for (; i < adapter.getCount(); i++) {
					if (adapter.getItemId(i) == controllerID) {
						controller = (Controller) adapter.getItem(i);
						spinner.setSelection(i);
						break;
					}
				}
				if (i != adapter.getCount()) {
					findViewById(R.id.button1).performClick();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Must run first: it sets links and linksClear from the saved stack, and the intent
		// branches below append to or replace that value.
		initLinks();

		controllerID = 0;
		if (intent != null) {
			String action = intent.getAction();
			String dataString = intent.getDataString();

			// A share intent with a MIME type contributes its EXTRA_TEXT and a view intent its
			// data URI; either is added on a new line below any stacked links, e.g. stack "a" and
			// shared "b" give "a\nb".
			if ((action != null) && (action.equals(Intent.ACTION_SEND)) && (intent.getType() != null)) {
				if (links == null) {
					links = intent.getStringExtra(Intent.EXTRA_TEXT);
				} else {
					links = new StringBuilder(links).append("\n").append(intent.getStringExtra(Intent.EXTRA_TEXT)).toString();
				}
			} else if (dataString != null) {
				if (links == null) {
					links = dataString;
				} else {
					links = new StringBuilder(links).append("\n").append(dataString).toString();
				}
			} else {
				// Values passed as extras; without them (the shortcut) the stacked links stay
				if (intent.hasExtra(LINKS)) {
					// An explicit LINKS extra replaces the stacked links and turns off clearing,
					// so the stack is kept after sending.
					links = intent.getStringExtra(LINKS);
					linksClear = false;
				}
				name = intent.getStringExtra(NAME);
				int id = intent.getIntExtra(ID, 0);
				// A positive id names a log entry and its notification: resetServed is called on
				// that log and the notification with the same id is cancelled.
				if (id > 0) {
					Log log = new Log(context, id);
					log.resetServed();
					NotificationManager notification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notification.cancel(id);
				}

				controllerID = intent.getIntExtra(CONTROLLER, 0);
			}
		}

		controllers = new Controllers(context);
		controllers.setAllEnabled();
		setContentView(R.layout.addlinks_form);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setInstance(this);

	}

	private void initLinks() {
		Config c = new Config(context, "links_stack");
		linksClear = true;
		links = c.getValue();
		linksClear = true;
		// An empty stored stack leaves links null, so the form starts blank and nothing is cleared
		// after sending.
		if (links.equals("")) {
			links = null;
			linksClear = false;
		}
	}

	/**
	 * Enables add only when links is non-empty and the name field is either hidden or filled; e.g.
	 * a visible empty name keeps the button disabled even when links are present.
	 */
	private void updateOKButtonState() {
		boolean enable = true;

		EditText editText = (EditText) findViewById(R.id.name);
		if ((editText.getVisibility() == View.VISIBLE) && (editText.getText().toString().equals(""))) {
			enable = false;
		}

		editText = (EditText) findViewById(R.id.links);
		if (editText.getText().toString().equals("")) {
			enable = false;
		}

		findViewById(R.id.button1).setEnabled(enable);
	}
}
