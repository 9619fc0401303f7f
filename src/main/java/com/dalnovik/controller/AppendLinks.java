/*
 * Headless activity that keeps shared text or an opened data URI for later by appending it to the
 * saved "links_stack" config value, then shows a toast saying whether the save succeeded and
 * finishes.
 */
package com.dalnovik.controller;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dalnovik.common.FragmentActivity;

import fr.obrinor.jdcaptcha.Config;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

public class AppendLinks extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean success = false;
		String links = null;
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			String dataString = intent.getDataString();

			if ((action != null) && (action.equals(Intent.ACTION_SEND)) && (intent.getType() != null)) {
				links = intent.getStringExtra(Intent.EXTRA_TEXT);
			} else if (dataString != null) {
				links = dataString;
			}
		}

		if (links != null) {
			Config c = new Config(context, "links_stack");
			String value = c.getValue();
			// A non-empty stack gets the new links on a new line, e.g. "a" plus "b" becomes
			// "a\nb"; otherwise the links become the whole value.
			if ((value != null) && !(value.equals(""))) {
				value += "\n" + links;
			} else {
				value = links;
			}
			c.setValue(value);
			success = c.save();
		}

		// success stays false when the intent supplied no links, so that case also shows the
		// failure toast.
		if (success) {
			Toast.makeText(context, Utilities.getString(1, context, R.string.append_links_succeed), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, Utilities.getString(1, context, R.string.append_links_failed), Toast.LENGTH_LONG).show();
		}

		finish();
	}
}
