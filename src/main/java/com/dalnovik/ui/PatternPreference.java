/*
 * Clicking the preference opens a dialog through the preferences activity, seeded with the stored
 * string. While the dialog is open, one listener plays the typed text as a vibration pattern and
 * the other stores the text and refreshes the summary. The dialog reference is kept in a field so
 * both listeners can read the live edit text. Until a dialog has been shown, neither listener does
 * anything.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;

import com.dalnovik.common.ContextFragmentDialog;

import fr.obrinor.jdcaptcha.PreferencesActivity;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import java.util.Locale;

public class PatternPreference extends EditTextPreference {

	/**
	 * Replaced each time the dialog opens and null before the first opening; every listener checks
	 * it before reading the edit text.
	 */
	private ContextFragmentDialog contextFragmentDialog;

	View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			PreferencesActivity activity = PreferencesActivity.getInstance();

			if (activity != null) {
				// The string array carries the stored value and a test label; both listeners below
				// are handed to the dialog so they can act on its edit text.
				contextFragmentDialog = activity.showDialog(
						109, getTitle(),
						new String[] { getString(), null,
								Utilities.getString(1, getContext(), R.string.test) },
						-1L, null, onUpdateListener, onPatternListener);
				// Runs after showDialog returns, so it acts on the instance just created.
				setInputParams(contextFragmentDialog);
			}
		}
	};

	View.OnClickListener onPatternListener = new View.OnClickListener() {

		public void onClick(View view) {
			if (contextFragmentDialog != null) {
				// Plays the text currently typed, not the stored value, so a pattern can be tried
				// before saving it.
				patternExecute(getContext(), getPatternType(),
						contextFragmentDialog.getEditTextValue());
			}
		}
	};

	DialogInterface.OnClickListener onUpdateListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			if (contextFragmentDialog != null) {
				// The value is stored before refresh so the summary shows the new text.
				setString(contextFragmentDialog.getEditTextValue());
				refresh();
			}
		}
	};

	public PatternPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setType(TYPE_EDITTEXT);
	}

	public PatternPreference(Context context) {
		super(context);

		setType(TYPE_EDITTEXT);
	}

	// Plays a vibration pattern given as durations separated by "." or ","
	public static void patternExecute(Context context, int patternType,
			String pattern) {
		String[] list = null;

		long[] notificationPattern = null;

		// Only type 0 is handled; any other type plays nothing.
		switch (patternType) {
			case 0:
				list = null;
				// A "." separator takes precedence, so "100.200,300" splits into "100" and
				// "200,300", and the second part cannot be read, so nothing is played.
				if (pattern.indexOf(".") >= 0) {
					list = pattern.split("\\.");
				} else if (pattern.indexOf(",") >= 0) {
					list = pattern.split(",");
				}
				// At least two parts are required: "300" or any text without a separator leaves
				// list null, so nothing plays. "0,200,100" becomes {0, 200, 100}, and the -1
				// repeat index plays it once.
				if (list != null && list.length > 1) {
					notificationPattern = new long[list.length];
					for (int i = 0; i < list.length; i++) {
						try {
							notificationPattern[i] = Long.valueOf(list[i].trim());
						} catch (NumberFormatException e) {
							// One unreadable part abandons the whole pattern without vibrating.
							return;
						}
					}
					Vibrator v = (Vibrator) context
							.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(notificationPattern, -1);
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		setIconVisible(true);

		setOnClickListener(onClickListener);

		refresh();
	}

	private void refresh() {
		// A summary resource is used as a format with the stored string as its argument.
		if (getSummary() != 0) {
			setSummary(Utilities.getString(getContext(), getSummary(),
					new Object[] { getString() }));
		} else {
			String string = getString();
			// Capitalises the first letter only; an empty stored string is shown as it is.
			setSummary(string.length() == 0 ? string
					: string.substring(0, 1).toUpperCase(Locale.US)
					+ string.substring(1));
		}
	}

}
