/*
 * Builds many kinds of modal dialogs from one DialogFragment, picking the layout and buttons in
 * onCreateDialog by the integer "mode" argument. The newInstance overloads put the mode, id, title
 * and item strings into the argument Bundle, but put the context, listeners and adapter into
 * static fields, so the right overload must be called before the dialog is created, and the latest
 * call sets them for every instance. User input is kept in static fields (edit texts, color
 * string, selection bitmask) and in the two ID strings, and callers read it back through the
 * getters. The action, condition and preference sections expand through click listeners, and the
 * preference section is filled once by the PopulatePreferences task.
 */
package com.dalnovik.common;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SpinnerAdapter;

import com.dalnovik.ui.Button;
import com.dalnovik.ui.CheckBox;
import com.dalnovik.ui.ColorPreference;
import com.dalnovik.ui.ItemPreference;
import com.dalnovik.ui.PreferenceCategory;
import com.dalnovik.ui.Spinner;
import com.dalnovik.ui.TextView;

import fr.obrinor.jdcaptcha.Communities;
import fr.obrinor.jdcaptcha.Config;
import fr.obrinor.jdcaptcha.Device;
import fr.obrinor.jdcaptcha.Devices;
import fr.obrinor.jdcaptcha.HomeFragment;
import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Instances come from the newInstance overloads; onCreateDialog reads getArguments() without a
 * null check, so a dialog created with no arguments throws.
 */
public class ContextFragmentDialog extends DialogFragment {
	/**
	 * Set from the "id" argument each time onCreateDialog runs; package-private and not read
	 * anywhere else in this class.
	 */
	int itemID;
	/**
	 * Semicolon-joined community hashes for the community picker, rebuilt from the bitmask in
	 * onCreateDialog and edited by onCommunityClickListener; it stays null until that picker has
	 * been built, so getCommunityIDs throws before then.
	 */
	private String communityIDs;
	/**
	 * Semicolon-joined device UIDs for the device picker, built the same way as communityIDs but
	 * from Device.getUID values.
	 */
	private String deviceIDs;

	/**
	 * Filled by setParams with an optional "digits" string and an "inputType"; being static, it is
	 * also applied to the edit texts of any later text editor dialog.
	 */
	private static Bundle editTextParams;
	/**
	 * Overwritten by every newInstance overload and used for strings, the title locale and views
	 * made at runtime.
	 */
	private static Context context;
	private static DialogInterface.OnClickListener itemClickListener;
	private static DialogInterface.OnClickListener okClickListener;
	private static DialogInterface.OnClickListener cancelClickListener;
	private static DatePickerDialog.OnDateSetListener onDateSetListener;
	private static TimePickerDialog.OnTimeSetListener onTimeSetListener;
	private static View.OnClickListener itemOnClickListener;
	private static View.OnClickListener extraClickListener;
	/**
	 * Static references to the last inflated fields; the value getters return null only while a
	 * field has never been assigned, and afterwards they keep pointing at the views of the last
	 * dialog that set them.
	 */
	private static EditText editText, editText0, editText1;
	private static String color;
	private static SeekBar redSeekBar, greenSeekBar, blueSeekBar;
	private static TextView previewValue;
	private static TextView previewColor;
	private static CheckBox checkBox;
	/**
	 * Selection bitmask shared by the multi-choice, device and community dialogs: bit i set means
	 * item i is selected, so a long can track up to 64 items.
	 */
	private static long multiValue;
	private static SpinnerAdapter spinnerAdapter;
	private static LinearLayout actionsLayout;
	private static LinearLayout conditionsLayout;
	private static LinearLayout preferencesLayout;
	private TextView preferenceCategoryView;
	private static final int PREFERENCES_ID = 1000;

	/**
	 * Each header's tag holds the view id of the section that follows it (see formatActionView); a
	 * click toggles that section and swaps the expander icon.
	 */
	View.OnClickListener expandActionsOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			View layout = actionsLayout.findViewById(((Integer) view.getTag()).intValue());
			if (layout.getVisibility() == View.GONE) {
				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_less, 0);
				((TextView) view).setLoading(true);
				layout.setVisibility(View.VISIBLE);
				LinearLayout actionLayout = (LinearLayout) actionsLayout.findViewById(((Integer) view.getTag()).intValue());
				// An untagged section is a plain action list; in it, even-index children are
				// actions and odd-index children are the separators between them.
				if (actionLayout.getTag() == null) {
					// normal action
					for (int i = 0; i < actionLayout.getChildCount(); i += 2) {
						// The tag of an action item is its action type string, and that decides
						// whether the item is shown.
						String actionType = actionLayout.getChildAt(i).getTag().toString();
						if (actionType.equals("add_to_send_captcha_to") || actionType.equals("remove_from_send_captcha_to")) {
							Devices devices = new Devices(context);
							// Send-to actions stay visible if there is more than one device, or
							// else if there is more than one community and the "anonymous" config
							// has "subscribed" true; e.g. one device, two communities and
							// subscribed true leaves them visible.
							boolean invisible = (devices.getCount() > 1) ? false : true;
							if (invisible) {
								Communities communities = new Communities(context);
								if (communities.getCount() > 1) {
									Config config = new Config(context, "anonymous");
									if (config.hasKey("subscribed") && config.getKeyAsBoolean("subscribed") == true) {
										invisible = false;
									}
								}
							}
							if (invisible == true) {
								// The first item has no separator before it, so only later items
								// hide the separator at i - 1 as well.
								if (i > 0) {
									actionLayout.getChildAt(i - 1).setVisibility(View.GONE);
								}
								actionLayout.getChildAt(i).setVisibility(View.GONE);
							}
						} else if (actionType.equals("add_to_receive_captcha_from") || actionType.equals("remove_from_receive_captcha_from")) {
							// Receive-from actions are visible when any community exists, or, with
							// none, when the "anonymous" config marks the user as subscribed.
							Communities communities = new Communities(context);
							boolean invisible = true;
							if (communities.getCount() == 0) {
								Config config = new Config(context, "anonymous");
								if (config.hasKey("subscribed") && config.getKeyAsBoolean("subscribed") == true) {
									invisible = false;
								}
							} else {
								invisible = false;
							}
							if (invisible == true) {
								if (i > 0) {
									actionLayout.getChildAt(i - 1).setVisibility(View.GONE);
								}
								actionLayout.getChildAt(i).setVisibility(View.GONE);
							}
						}
						// Every action item, hidden or not, gets the shared listener set through
						// newInstance; if no overload set it, this stores null.
						actionLayout.getChildAt(i).setOnClickListener(itemOnClickListener);
					}
					((TextView) view).setLoading(false);
				} else if (actionLayout.getTag().toString().equals("populate_preferences")) {
					// preferences
					for (int i = 1; i < actionLayout.getChildCount(); i += 2) {
						actionLayout.getChildAt(i).getTag().toString();
						// In the preference section the loop starts at 1 and steps by 2, so it
						// wires the odd-index children.
						actionLayout.getChildAt(i).setOnClickListener(itemOnClickListener);
					}
					// Stored in fields because PopulatePreferences.onPostExecute adds the
					// categories to this layout and clears the loading state on this header.
					preferencesLayout = actionLayout;
					preferencesLayout.setPadding(5, 0, 5, 0);
					preferenceCategoryView = (TextView) view;
					// The loading indicator stays on until onPostExecute finishes. That method
					// then adds "_populated" to the section tag, so a later expand no longer
					// matches "populate_preferences", falls to the else branch, and only clears
					// loading instead of filling the section again.
					new PopulatePreferences().execute();
				}
				else {
					((TextView) view).setLoading(false);
				}
			} else {
				// Collapsing only hides the section; its children and listeners stay, and the next
				// expand sets the listeners again.
				layout.setVisibility(View.GONE);
				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_more, 0);
			}
		}
	};

	/**
	 * Same toggle as for actions, but every even-index condition item gets the item listener with
	 * no visibility filtering.
	 */
	View.OnClickListener expandConditionsOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			View layout = conditionsLayout.findViewById(((Integer) view.getTag()).intValue());
			if (layout.getVisibility() == View.GONE) {
				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_less, 0);
				((TextView) view).setLoading(true);
				layout.setVisibility(View.VISIBLE);
				LinearLayout actionLayout = (LinearLayout) conditionsLayout.findViewById(((Integer) view.getTag()).intValue());
				for (int i = 0; i < actionLayout.getChildCount(); i += 2) {
					actionLayout.getChildAt(i).setOnClickListener(itemOnClickListener);
				}
				((TextView) view).setLoading(false);
			} else {
				layout.setVisibility(View.GONE);
				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_more, 0);
			}
		}
	};

	/**
	 * Steps the tagged seek bar by one within 0..255; e.g. LEFT at 0 stays 0, RIGHT at 254 goes to
	 * 255. setProgress then fires onSeekBarChangeListener, which rebuilds the color string.
	 */
	View.OnClickListener onColorClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			int progress, type;
			ColorTag colorTag = (ColorTag) view.getTag();
			progress = colorTag.getSeekBar().getProgress();
			type = colorTag.getType();
			switch (type) {
			case ContextFragmentDialog.ColorTag.LEFT:
				if (progress > 0) {
					progress = progress - 1;
				}
				break;
			case ContextFragmentDialog.ColorTag.RIGHT:
				if (progress < 255) {
					progress = progress + 1;
				}
				break;
			}
			colorTag.getSeekBar().setProgress(progress);
		}
	};

	/**
	 * A long press steps by 15 and clamps at the ends; e.g. LEFT at 10 gives 0 and RIGHT at 250
	 * gives 255. Returning true consumes the long press.
	 */
	View.OnLongClickListener onColorLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View view) {
			int progress, type;
			ColorTag colorTag = (ColorTag) view.getTag();
			progress = colorTag.getSeekBar().getProgress();
			type = colorTag.getType();
			switch (type) {
			case ContextFragmentDialog.ColorTag.LEFT:
				if (progress > 15) {
					progress = progress - 15;
				} else {
					progress = 0;
				}
				break;
			case ContextFragmentDialog.ColorTag.RIGHT:
				if (progress < 240) {
					progress = progress + 15;
				} else {
					progress = 255;
				}
				break;
			}
			colorTag.getSeekBar().setProgress(progress);
			return true;
		}
	};

	/**
	 * Toggles one device row. The row index comes from the tag on its "line" view, set in
	 * onCreateDialog, and the Device comes from the row's own tag.
	 */
	View.OnClickListener onDeviceClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			long mask = 0;
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			Device device = (Device) view.getTag();
			long position = Long.valueOf(view.findViewById(R.id.line).getTag().toString());
			if (checkBox.isChecked() == true) {
				checkBox.setChecked(false);
				// remove the current device from deviceIDs string
				deviceIDs = deviceIDs.replace(String.valueOf(device.getUID()), "");
				deviceIDs = deviceIDs.replaceAll("^;", "");
				deviceIDs = deviceIDs.replaceAll(";;", ";");
				deviceIDs = deviceIDs.replaceAll(";$", "");
			} else {
				// The cast limits the shift to an int, and a long shift uses only the low six
				// bits, so indexes above 63 wrap around.
				mask = 1L << (int) position;
				checkBox.setChecked(true);
				// add the current device to deviceIDs string
				if (deviceIDs.equals("")) {
					deviceIDs = String.valueOf(device.getUID());
				} else {
					deviceIDs += ";" + device.getUID();
				}
			}
			// Clears the row's bit and then ORs in mask, which stays zero when unchecking; e.g.
			// position 2 on 0b101 gives 0b001 when unchecked and 0b101 when checked.
			multiValue = (multiValue & ~(1L << (int) position)) | mask;
		}
	};

	/**
	 * Same toggle as for devices, except that the row's tag is the community hash string that gets
	 * added to or removed from communityIDs.
	 */
	View.OnClickListener onCommunityClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			long mask = 0;
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			String hash = view.getTag().toString();
			long position = Long.valueOf(view.findViewById(R.id.line).getTag().toString());
			if (checkBox.isChecked() == true) {
				checkBox.setChecked(false);
				// remove the current community from communityIDs string
				communityIDs = communityIDs.replace(hash, "");
				communityIDs = communityIDs.replaceAll("^;", "");
				communityIDs = communityIDs.replaceAll(";;", ";");
				communityIDs = communityIDs.replaceAll(";$", "");
			} else {
				mask = 1L << (int) position;
				checkBox.setChecked(true);
				// add the current community to communityIDs string
				if (communityIDs.equals("")) {
					communityIDs = hash;
				} else {
					communityIDs += ";" + hash;
				}
			}
			multiValue = (multiValue & ~(1L << (int) position)) | mask;
		}
	};

	/**
	 * Category headers made by onPostExecute carry the string form of i + PREFERENCES_ID, which
	 * matches the id of their hidden section; a click toggles that section.
	 */
	View.OnClickListener onPreferenceCategoryClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			int id = Integer.valueOf(view.getTag().toString());
			LinearLayout layout = (LinearLayout) preferencesLayout.findViewById(id);
			if (layout.getVisibility() == View.GONE) {
				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_less, 0);
				layout.setVisibility(View.VISIBLE);
			} else {
				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_more, 0);
				layout.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Keeps multiValue in step with the built-in multi-choice list; e.g. checking item 3 sets bit
	 * value 8 and unchecking clears it.
	 */
	DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			long val = 0;
			if (isChecked == true) {
				val = 1L << which;
			}
			multiValue = (multiValue & ~(1L << which)) | val;
		}
	};

	/**
	 * Any progress change, whether from the user or from code, rebuilds the color string and the
	 * preview through updateColor.
	 */
	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			updateColor();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Tag on each color arrow button that pairs the seek bar it moves with the direction, LEFT to
	 * decrease and RIGHT to increase.
	 */
	class ColorTag {
		public static final int LEFT = 0;
		public static final int RIGHT = 1;
		private SeekBar seekBar;
		private int type;

		public ColorTag(SeekBar seekBar, int type) {
			this.seekBar = seekBar;
			this.type = type;
		}

		public SeekBar getSeekBar() {
			return seekBar;
		}

		public int getType() {
			return type;
		}
	}

	/**
	 * Simplest factory: only the mode, menu id and title go into the arguments, and the other
	 * static listeners keep whatever earlier calls stored.
	 */
	static ContextFragmentDialog newInstance(Context c, int num, int id, String title) {
		context = c;
		ContextFragmentDialog f = new ContextFragmentDialog();
		Bundle args = new Bundle();
		args.putInt("mode", num);
		args.putInt("id", id);
		args.putString("title", title);
		f.setArguments(args);
		return f;
	}

	/**
	 * Adds the digits string under the "extra" key.
	 */
	static ContextFragmentDialog newInstance(Context c, int num, int id, String title, String digits) {
		context = c;
		ContextFragmentDialog f = new ContextFragmentDialog();
		Bundle args = new Bundle();
		args.putInt("mode", num);
		args.putInt("id", id);
		args.putString("title", title);
		args.putString("extra", digits);
		f.setArguments(args);
		return f;
	}

	/**
	 * Like the previous overload, plus the clear flag stored under "accepted".
	 */
	static ContextFragmentDialog newInstance(Context c, int num, int id, String title, String digits, boolean clear) {
		context = c;
		ContextFragmentDialog f = new ContextFragmentDialog();
		Bundle args = new Bundle();
		args.putInt("mode", num);
		args.putInt("id", id);
		args.putString("title", title);
		args.putString("extra", digits);
		args.putBoolean("accepted", clear);
		f.setArguments(args);
		return f;
	}

	/**
	 * Stores the four strings under "priority", "limit", "add" and "status" next to the usual
	 * mode, id and title.
	 */
	static ContextFragmentDialog newInstance(Context c, int num, int id, String title, String priority, String limit, String add, String status) {
		context = c;
		ContextFragmentDialog f = new ContextFragmentDialog();
		Bundle args = new Bundle();
		args.putInt("mode", num);
		args.putInt("id", id);
		args.putString("title", title);
		args.putString("priority", priority);
		args.putString("limit", limit);
		args.putString("add", add);
		args.putString("status", status);
		f.setArguments(args);
		return f;
	}

	/**
	 * For the error dialog: type becomes "errorID", which decides the message type and text, and
	 * dummyLinkID and dummyObjects become the link id and its objects.
	 */
	static ContextFragmentDialog newInstance(Context c, int num, int id, String title, int type, int dummyLinkID, String[] objects, String[] dummyObjects) {
		context = c;
		ContextFragmentDialog f = new ContextFragmentDialog();
		Bundle args = new Bundle();
		args.putInt("mode", num);
		args.putInt("id", id);
		args.putString("title", title);
		args.putInt("errorID", type);
		args.putInt("urlID", dummyLinkID);
		args.putStringArray("errorObjects", objects);
		args.putStringArray("urlObjects", dummyObjects);
		f.setArguments(args);
		return f;
	}

	/**
	 * The view listener goes into the static itemOnClickListener that the action, condition, icon
	 * and preference items use.
	 */
	static ContextFragmentDialog newInstance(Context c, int num, int id, String title, View.OnClickListener listener) {
		context = c;
		ContextFragmentDialog f = new ContextFragmentDialog();
		Bundle args = new Bundle();
		args.putInt("mode", num);
		args.putInt("id", id);
		args.putString("title", title);
		itemOnClickListener = listener;
		f.setArguments(args);
		return f;
	}

	/**
	 * Create a new instance of ContextFragmentDialog
	 * 
	 * @param int
	 *            num Dialog number (see ContextFragmentDialog code)
	 * @param int
	 *            id Menu item identifier
	 * @param String
	 *            title Dialog title
	 * @param SpinnerAdapter
	 *            adapter List adapter for the dialog
	 * @param DialogInterface.OnClickListener
	 *            listener Listener on list item click
	 */
	static ContextFragmentDialog newInstance(Context c, int num, int id, String title, SpinnerAdapter adapter, DialogInterface.OnClickListener listener) {
		// Adapter and listener are kept statically for mode 101, and getAdapter later returns the
		// same adapter.
		context = c;
		ContextFragmentDialog f = new ContextFragmentDialog();
		Bundle args = new Bundle();
		args.putInt("mode", num);
		args.putInt("id", id);
		args.putString("title", title);
		itemClickListener = listener;
		spinnerAdapter = adapter;
		f.setArguments(args);
		return f;
	}

	static ContextFragmentDialog newInstance(Context c, int num, int id, String title, String[] items, DialogInterface.OnClickListener itemsClickListener) {
		// Passes -1 as the choice so mode 113 shows a plain list; the nulls also clear the OK,
		// cancel, extra and picker listeners left by earlier calls.
		return newInstance(c, num, id, title, items, -1, itemsClickListener, null, null, null, null, null);
	}

	/**
	 * Create a new instance of ContextFragmentDialog
	 * 
	 * @param int
	 *            num Dialog number (see ContextFragmentDialog code)
	 * @param int
	 *            id Menu item identifier
	 * @param String
	 *            title Dialog title
	 * @param String[]
	 *            l List data for the dialog
	 * @param long
	 *            choice Selected item of a single choice list (plain list if negative), or bitmask of the selected items
	 * @param DialogInterface.OnClickListener
	 *            listener Listener on list item click
	 * @param DialogInterface.OnClickListener
	 *            ok Listener on dialog confirmation button
	 * @param View.OnClickListener
	 *            extra Listener on extra dialog button
	 * @param DatePickerDialog.OnDateSetListener
	 *            onDateSet Listener when date is changed
	 * @param TimePickerDialog.OnTimeSetListener
	 *            onTimeSet Listener when time is changed
	 * @param DialogInterface.OnClickListener
	 *            cancel Listener on dialog cancellation button
	 */
	static ContextFragmentDialog newInstance(Context c, int num, int id, String title, String[] l, long choice, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener ok, View.OnClickListener extra, DatePickerDialog.OnDateSetListener onDateSet, TimePickerDialog.OnTimeSetListener onTimeSet, DialogInterface.OnClickListener cancel) {
		// All six listener fields are overwritten, including with null, so a dialog opened after
		// this call sees only these listeners.
		context = c;
		ContextFragmentDialog f = new ContextFragmentDialog();
		Bundle args = new Bundle();
		args.putInt("mode", num);
		args.putInt("id", id);
		args.putString("title", title);
		args.putStringArray("items", l);
		args.putLong("itemID", choice);
		itemClickListener = listener;
		okClickListener = ok;
		cancelClickListener = cancel;
		onDateSetListener = onDateSet;
		onTimeSetListener = onTimeSet;
		extraClickListener = extra;
		f.setArguments(args);
		return f;
	}

	/**
	 * checkBox is only set by the links dialog (mode 102); before that dialog is built, this call
	 * throws NullPointerException.
	 */
	public boolean checkBoxIsChecked() {
		return checkBox.isChecked();
	}

	public SpinnerAdapter getAdapter() {
		return spinnerAdapter;
	}

	public String getColorValue() {
		return color;
	}

	public String[] getCommunityIDs() {
		// The empty case is handled apart because "".split(";") gives one empty string, not an
		// empty array.
		return (communityIDs.equals("")) ? new String[0] : communityIDs.split(";");
	}

	public String[] getDeviceIDs() {
		return (deviceIDs.equals("")) ? new String[0] : deviceIDs.split(";");
	}

	/**
	 * Returns null when the field was never inflated; otherwise it returns the current text of the
	 * last text field stored.
	 */
	public String getEditTextValue() {
		return (editText != null && editText.getText() != null) ? editText.getText().toString() : null;
	}

	public String getEditText0Value() {
		return (editText0 != null && editText0.getText() != null) ? editText0.getText().toString() : null;
	}

	public String getEditText1Value() {
		return (editText1 != null && editText1.getText() != null) ? editText1.getText().toString() : null;
	}

	public long getMultiChoiceValue() {
		return multiValue;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		boolean builderBool = false;
		boolean timeBool = false;
		boolean dateBool = false;
		Dialog dialog = null;
		DatePickerDialog datePicker = null;
		TimePickerDialog timePicker = null;
		// A builder is made for every mode but used only when builderBool stays true; the date and
		// time modes return their own picker dialogs.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String title = getArguments().getString("title");
		// Capitalizes the first letter with the configured locale, e.g. "pick date" becomes "Pick
		// date"; null and empty titles are skipped because substring(0, 1) would throw on them.
		if (title != null && !title.equals("")) {
			title = title.substring(0, 1).toUpperCase(context.getResources().getConfiguration().locale) + title.substring(1);
		}
		builder.setTitle(title);
		itemID = getArguments().getInt("id");
		// True unless a picker mode clears it; an unknown mode therefore gets a builder dialog
		// showing only the title.
		builderBool = true;
		switch (getArguments().getInt("mode")) {
		case 101: // single choice from adapter
			// The adapter is wrapped in Spinner.SpinnerFixAdapter, and the first row is
			// preselected.
			builder.setSingleChoiceItems(new Spinner.SpinnerFixAdapter(spinnerAdapter), 0, itemClickListener);
			builder.setNegativeButton(Utilities.getString(context, R.string.cancel), null);
			break;
		case 100: // context action
			ScrollView actionLayout = (ScrollView) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_action, null);
			formatActionView(actionLayout);
			builder.setView(actionLayout);
			builder.setNegativeButton(Utilities.getString(context, R.string.cancel), null);
			break;
		case 106: // context condition
			ScrollView conditionLayout = (ScrollView) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_condition, null);
			formatConditionView(conditionLayout);
			builder.setView(conditionLayout);
			builder.setNegativeButton(Utilities.getString(context, R.string.cancel), null);
			break;
		case 109: // text editor
			LinearLayout editLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edittext, null);
			editText = (EditText) editLayout.findViewById(R.id.edittext);
			// Item layout: [0] text, [1] hint, [2] label of an extra button, [3] text and [4] hint
			// of a second field that is shown only when at least four items are passed.
			String[] data = getArguments().getStringArray("items");
			if (data != null && data.length > 0) {
				if (data[0] != null) {
					editText.setText(data[0]);
				}
				if (data.length > 1 && data[1] != null) {
					editText.setHint(data[1]);
				}
				if (data.length > 2 && data[2] != null) {
					Button button = (Button) editLayout.findViewById(R.id.button);
					button.setCustomText(data[2]);
					button.setOnClickListener(extraClickListener);
					button.setVisibility(View.VISIBLE);
				}
				if (data.length > 3) {
					editText0 = (EditText) editLayout.findViewById(R.id.edittext0);
					editText0.setVisibility(View.VISIBLE);
					if (data[3] != null) {
						editText0.setText(data[3]);
					}
					if (data.length > 4 && data[4] != null) {
						editText0.setHint(data[4]);
					}
				}
			}
			// parameters
			setEditTextParams();
			// view
			builder.setView(editLayout);
			// The OK listener reads nothing by itself; the entered text stays in the static
			// editText and is read through getEditTextValue.
			builder.setPositiveButton(Utilities.getString(context, R.string.ok), okClickListener);
			builder.setNegativeButton(Utilities.getString(context, R.string.cancel), null);
			break;
		case 103: // change color
			LinearLayout colorLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.change_color, null);
			// The color is a dot-separated decimal triple such as "255.128.0", in the form that
			// refreshColorView parses.
			color = getArguments().getStringArray("items")[0];
			previewValue = (TextView) colorLayout.findViewById(R.id.preview_value);
			previewColor = (TextView) colorLayout.findViewById(R.id.preview_color);
			redSeekBar = (SeekBar) colorLayout.findViewById(R.id.red_seek);
			greenSeekBar = (SeekBar) colorLayout.findViewById(R.id.green_seek);
			blueSeekBar = (SeekBar) colorLayout.findViewById(R.id.blue_seek);
			redSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
			greenSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
			blueSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
			// Each of the six arrows gets a ColorTag naming its bar and direction, plus the shared
			// click and long-click handlers.
			colorLayout.findViewById(R.id.red_left).setTag(new ColorTag(redSeekBar, ColorTag.LEFT));
			colorLayout.findViewById(R.id.red_left).setOnClickListener(onColorClickListener);
			colorLayout.findViewById(R.id.red_left).setOnLongClickListener(onColorLongClickListener);
			colorLayout.findViewById(R.id.green_left).setTag(new ColorTag(greenSeekBar, ColorTag.LEFT));
			colorLayout.findViewById(R.id.green_left).setOnClickListener(onColorClickListener);
			colorLayout.findViewById(R.id.green_left).setOnLongClickListener(onColorLongClickListener);
			colorLayout.findViewById(R.id.blue_left).setTag(new ColorTag(blueSeekBar, ColorTag.LEFT));
			colorLayout.findViewById(R.id.blue_left).setOnClickListener(onColorClickListener);
			colorLayout.findViewById(R.id.blue_left).setOnLongClickListener(onColorLongClickListener);
			colorLayout.findViewById(R.id.red_right).setTag(new ColorTag(redSeekBar, ColorTag.RIGHT));
			colorLayout.findViewById(R.id.red_right).setOnClickListener(onColorClickListener);
			colorLayout.findViewById(R.id.red_right).setOnLongClickListener(onColorLongClickListener);
			colorLayout.findViewById(R.id.green_right).setTag(new ColorTag(greenSeekBar, ColorTag.RIGHT));
			colorLayout.findViewById(R.id.green_right).setOnClickListener(onColorClickListener);
			colorLayout.findViewById(R.id.green_right).setOnLongClickListener(onColorLongClickListener);
			colorLayout.findViewById(R.id.blue_right).setTag(new ColorTag(blueSeekBar, ColorTag.RIGHT));
			colorLayout.findViewById(R.id.blue_right).setOnClickListener(onColorClickListener);
			colorLayout.findViewById(R.id.blue_right).setOnLongClickListener(onColorLongClickListener);
			// Loads the initial color into the bars and preview; setProgress here also fires
			// updateColor.
			refreshColorView();
			builder.setView(colorLayout);
			builder.setPositiveButton(Utilities.getString(context, R.string.ok), okClickListener);
			builder.setNegativeButton(Utilities.getString(context, R.string.cancel), null);
			break;
		case 110: // error
			LinearLayout errorLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.error, null);
			// A positive errorID shows message type 1 with a link built from "urlID" and
			// "urlObjects"; otherwise errorID itself is the type and no link is set.
			if (getArguments().getInt("errorID") > 0) {
				((TextView) errorLayout.findViewById(R.id.message)).setType(1);
				((TextView) errorLayout.findViewById(R.id.message)).setLink(getArguments().getInt("urlID"), getArguments().getStringArray("urlObjects"));
			} else {
				((TextView) errorLayout.findViewById(R.id.message)).setType(getArguments().getInt("errorID"));
				((TextView) errorLayout.findViewById(R.id.message)).setLink(0, null);
			}
			((TextView) errorLayout.findViewById(R.id.message)).setCustomText(getArguments().getInt("errorID"), getArguments().getStringArray("errorObjects"));
			// Not cancelable, and the OK listener is empty, so pressing OK only dismisses the
			// dialog.
			builder.setCancelable(false);
			builder.setView(errorLayout);
			builder.setPositiveButton(Utilities.getString(context, R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			break;
		case 111: // icon selection
			ScrollView iconScrollView = (ScrollView) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.icon_list, null);
			// Each icon's index in the list becomes its tag before the shared item listener is
			// attached.
			for (int i = 0; i < ((LinearLayout) iconScrollView.getChildAt(0)).getChildCount(); i++) {
				((LinearLayout) iconScrollView.getChildAt(0)).getChildAt(i).setTag(Integer.valueOf(i));
				((LinearLayout) iconScrollView.getChildAt(0)).getChildAt(i).setOnClickListener(itemOnClickListener);
			}
			builder.setView(iconScrollView);
			builder.setNegativeButton(Utilities.getString(context, R.string.cancel), null);
			break;
		case 113: // plain list or single choice list
			// A negative itemID, as the short list overload passes, gives a plain list; otherwise
			// it is the checked index, narrowed to int.
			if (getArguments().getLong("itemID") < 0) {
				builder.setItems(getArguments().getStringArray("items"), itemClickListener);
			} else {
				builder.setSingleChoiceItems(getArguments().getStringArray("items"), (int) getArguments().getLong("itemID"), itemClickListener);
			}
			if (okClickListener != null) {
				builder.setPositiveButton(Utilities.getString(context, R.string.ok), okClickListener);
			}
			builder.setNegativeButton(Utilities.getString(context, R.string.cancel), null);
			break;
		case 115: // multiple selection
			String[] copy = getArguments().getStringArray("items");
			boolean value[] = new boolean[copy.length];
			// Seeds the checked array from the bitmask; e.g. itemID 5 (0b101) checks items 0 and
			// 2.
			multiValue = getArguments().getLong("itemID");
			for (int i = 0; i < copy.length; i++) {
				if ((multiValue & (1L << i)) != 0) {
					value[i] = true;
				} else {
					value[i] = false;
				}
			}
			builder.setMultiChoiceItems(copy, value, onMultiChoiceClickListener);
			if (okClickListener != null) {
				builder.setPositiveButton(Utilities.getString(context, R.string.ok), okClickListener);
			}
			builder.setNegativeButton(Utilities.getString(context, R.string.cancel), null);
			break;
		case 108: // pick devices
			LinearLayout deviceLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.devices, null);
			View deviceView;
			// deviceIDs is rebuilt in device order from the set bits; e.g. bits 0 and 2 give
			// "uid0;uid2".
			deviceIDs = "";
			multiValue = getArguments().getLong("itemID");
			Devices devices = new Devices(context);
			for (int i = 0; i < devices.getCount(); i++) {
				Device device = devices.getDevice(i);
				// Only the last device's view gets true as its first argument.
				deviceView = device.getView((i == devices.getCount() - 1) ? true : false, onDeviceClickListener);
				// onDeviceClickListener reads this index back to know which bit to toggle.
				deviceView.findViewById(R.id.line).setTag(Integer.valueOf(i));
				// This test shifts an int 1, not 1L, so only indexes below 32 can be found set
				// here.
				if ((multiValue & (1 << i)) != 0) {
					((CheckBox) deviceView.findViewById(R.id.checkbox)).setChecked(true);
					if (!deviceIDs.equals("")) {
						deviceIDs += ";";
					}
					deviceIDs += device.getUID();
				}
				deviceLayout.addView(deviceView);
			}
			builder.setView(deviceLayout);
			if (okClickListener != null) {
				builder.setPositiveButton(Utilities.getString(context, R.string.ok), okClickListener);
			}
			// Unlike most modes, the cancel button here calls the stored cancelClickListener.
			builder.setNegativeButton(Utilities.getString(context, R.string.cancel), cancelClickListener);
			break;
		case 104: // pick communities
			LinearLayout communityLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.communities, null);
			communityIDs = "";
			multiValue = getArguments().getLong("itemID");
			// Each row is fixed in the layout; its logo, name and checkbox are made unclickable
			// and unfocusable so that taps reach the row's own listener.
			for (int i = 0; i < communityLayout.getChildCount(); i++) {
				communityLayout.getChildAt(i).setOnClickListener(onCommunityClickListener);
				communityLayout.getChildAt(i).findViewById(R.id.logo).setClickable(false);
				communityLayout.getChildAt(i).findViewById(R.id.logo).setFocusable(false);
				communityLayout.getChildAt(i).findViewById(R.id.name).setClickable(false);
				communityLayout.getChildAt(i).findViewById(R.id.name).setFocusable(false);
				communityLayout.getChildAt(i).findViewById(R.id.checkbox).setClickable(false);
				communityLayout.getChildAt(i).findViewById(R.id.checkbox).setFocusable(false);
				communityLayout.getChildAt(i).findViewById(R.id.line).setTag(Integer.valueOf(i));
				if ((multiValue & (1 << i)) != 0) {
					((CheckBox) communityLayout.getChildAt(i).findViewById(R.id.checkbox)).setChecked(true);
					if (!communityIDs.equals("")) {
						communityIDs += ";";
					}
					// The row's tag is the community hash that goes into communityIDs.
					communityIDs += communityLayout.getChildAt(i).getTag().toString();
				}
			}
			builder.setView(communityLayout);
			if (okClickListener != null) {
				builder.setPositiveButton(Utilities.getString(context, R.string.ok), okClickListener);
			}
			builder.setNegativeButton(Utilities.getString(context, R.string.cancel), cancelClickListener);
			break;
		case 112: // community limit
			LinearLayout limitLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.community_limit, null);
			String[] limitList = getArguments().getStringArray("items");
			// A null limit is treated as "0", which means unlimited; the value is written back
			// into the argument array.
			if (limitList[0] == null) {
				limitList[0] = "0";
			}
			((CheckBox) limitLayout.findViewById(R.id.unlimited)).setChecked(limitList[0].equals("0") ? true : false);
			editText = ((EditText) limitLayout.findViewById(R.id.limit));
			editText.setEnabled(!limitList[0].equals("0") ? true : false);
			if (limitList[0].equals("0")) {
				editText.setText("");
			} else {
				editText.setText(limitList[0]);
			}
			// Checking "unlimited" disables and clears the field; unchecking enables it again with
			// empty text.
			limitLayout.findViewById(R.id.unlimited).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// toggle field and clear it when unlimited
					if (((CheckBox) view).isChecked() == true) {
						editText.setEnabled(false);
						editText.setText("");
					} else {
						editText.setEnabled(true);
					}
				}
			});
			builder.setView(limitLayout);
			if (okClickListener != null) {
				builder.setPositiveButton(Utilities.getString(context, R.string.ok), okClickListener);
			}
			builder.setNegativeButton(Utilities.getString(context, R.string.cancel), null);
			break;
		case 105: // community delete
			LinearLayout deleteLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.community_delete, null);
			String[] deleteList = getArguments().getStringArray("items");
			((TextView) deleteLayout.findViewById(R.id.delete)).setCustomText(Utilities.getString(context, R.string.community_delete, new Object[] { deleteList[0], deleteList[0] }));
			((TextView) deleteLayout.findViewById(R.id.warning)).setCustomText(Utilities.getString(context, R.string.community_warning, new Object[] { deleteList[0], deleteList[0] }));
			// The second item decides whether the warning shows; the first item fills both format
			// arguments of the two strings.
			if (deleteList[1].equals("false")) {
				deleteLayout.findViewById(R.id.warning).setVisibility(View.GONE);
			}
			builder.setView(deleteLayout);
			builder.setPositiveButton(Utilities.getString(context, R.string.yes), okClickListener);
			builder.setNegativeButton(Utilities.getString(context, R.string.no), null);
			break;
		case 107: // pick date
			builderBool = false;
			dateBool = true;
			String[] date = getArguments().getStringArray("items");
			// Items are [0] day, [1] month, [2] year; Android's DatePickerDialog counts months
			// from zero, so date[1] must be zero-based.
			datePicker = new DatePickerDialog(getActivity(), onDateSetListener, Integer.valueOf(date[2]), Integer.valueOf(date[1]), Integer.valueOf(date[0]));
			dialog = datePicker;
			datePicker.setTitle(title);
			datePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, Utilities.getString(context, R.string.cancel), (DialogInterface.OnClickListener) null);
			// DatePickerDialog is itself a DialogInterface.OnClickListener, and its positive click
			// reports the chosen date to onDateSetListener.
			datePicker.setButton(DatePickerDialog.BUTTON_POSITIVE, Utilities.getString(context, R.string.ok), datePicker);
			break;
		case 119: // pick time
			builderBool = false;
			timeBool = true;
			String[] time = getArguments().getStringArray("items");
			// Items are [0] hour and [1] minute; the last argument sets a 24-hour clock.
			timePicker = new TimePickerDialog(getActivity(), onTimeSetListener, Integer.valueOf(time[0]), Integer.valueOf(time[1]), true);
			dialog = timePicker;
			timePicker.setTitle(title);
			timePicker.setButton(TimePickerDialog.BUTTON_NEGATIVE, Utilities.getString(context, R.string.cancel), (DialogInterface.OnClickListener) null);
			timePicker.setButton(TimePickerDialog.BUTTON_POSITIVE, Utilities.getString(context, R.string.ok), timePicker);
			break;
		case 117: // pick where to send captchas
			// Loads the adapter and stores it in spinnerAdapter so getAdapter returns the same
			// list the user chose from.
			HomeFragment.SendToAdapter sendToadapter = new HomeFragment.SendToAdapter(context);
			sendToadapter.load();
			spinnerAdapter = sendToadapter;
			builder.setSingleChoiceItems(new Spinner.SpinnerFixAdapter(sendToadapter), 0, itemClickListener);
			builder.setNegativeButton(Utilities.getString(context, R.string.cancel), null);
			break;
		case 116: // pick where to receive captchas from
			HomeFragment.ReceiveFromAdapter receiveFromadapter = new HomeFragment.ReceiveFromAdapter(context);
			receiveFromadapter.load();
			spinnerAdapter = receiveFromadapter;
			builder.setSingleChoiceItems(new Spinner.SpinnerFixAdapter(receiveFromadapter), 0, itemClickListener);
			builder.setNegativeButton(Utilities.getString(context, R.string.cancel), null);
			break;
		case 102: // links manager
			LinearLayout urlLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.links_add, null);
			String[] urlList = getArguments().getStringArray("items");
			// Item layout: [0] main field label, [1] checkbox text, [2] second field hint, [3]
			// main field text, [4] and [5] qualifiers of the main and second field; a qualifier
			// equal to the "mandatory" string colors the hint as required.
			editText0 = ((EditText) urlLayout.findViewById(R.id.edittext0));
			if (urlList.length > 2 && urlList[2] != null) {
				if (urlList.length > 5) {
					editText0.setHint(urlList[2] + " (" + urlList[5] + ")");
					if (urlList[5].equals(Utilities.getString(context, R.string.mandatory))) {
						editText0.setHintTextColor(getResources().getColor(R.color.text_required));
					} else {
						editText0.setHintTextColor(getResources().getColor(R.color.text_optional));
					}
				} else {
					editText0.setHint(urlList[2]);
				}
			} else {
				// Without a hint at [2], the second field is hidden.
				editText0.setVisibility(View.GONE);
			}
			editText1 = ((EditText) urlLayout.findViewById(R.id.edittext1));
			if (urlList.length > 4) {
				editText1.setHint(urlList[0] + " (" + urlList[4] + ")");
				if (urlList[4].equals(Utilities.getString(context, R.string.mandatory))) {
					editText1.setHintTextColor(getResources().getColor(R.color.text_required));
				} else {
					editText1.setHintTextColor(getResources().getColor(R.color.text_optional));
				}
			} else {
				editText1.setHint(urlList[0]);
			}
			if (urlList.length > 3 && urlList[3] != null) {
				editText1.setText(urlList[3]);
			}
			checkBox = ((CheckBox) urlLayout.findViewById(R.id.checkbox));
			if (urlList.length > 1 && urlList[1] != null) {
				checkBox.setCustomText(urlList[1]);
			} else {
				// Without text at [1], the checkbox is hidden, though checkBoxIsChecked can still
				// read it.
				checkBox.setVisibility(View.GONE);
			}
			builder.setView(urlLayout);
			builder.setPositiveButton(Utilities.getString(context, R.string.ok), okClickListener);
			builder.setNegativeButton(Utilities.getString(context, R.string.cancel), null);
			break;
		// Reuses the error layout with type 1 and shows the first item as the message.
		case 114: // alert
			LinearLayout alertLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.error, null);
			String[] alert = getArguments().getStringArray("items");
			((TextView) alertLayout.findViewById(R.id.message)).setType(1);
			((TextView) alertLayout.findViewById(R.id.message)).setCustomText(alert[0]);
			builder.setView(alertLayout);
			builder.setPositiveButton(Utilities.getString(context, R.string.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			break;
		case 118: // startup
			LinearLayout startUpAlertLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.startup, null);
			// Checking "don't show" stores prefStartUp as false, and unchecking stores true.
			startUpAlertLayout.findViewById(R.id.dontshow).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Preferences p = new Preferences(getActivity());
					p.setBoolean("prefStartUp", !((CheckBox) view).isChecked());
				}
			});
			// Not cancelable, so only OK closes it.
			builder.setCancelable(false);
			builder.setView(startUpAlertLayout);
			builder.setPositiveButton(Utilities.getString(context, R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			break;
		// The last case, so the missing break has no effect.
		case 120: // yes / no question
			String[] question = getArguments().getStringArray("items");
			builder.setMessage(question[0]);
			builder.setPositiveButton(Utilities.getString(context, R.string.yes), okClickListener);
			builder.setNegativeButton(Utilities.getString(context, R.string.no), null);
		}
		// Picks which dialog to return; only the date and time modes clear builderBool.
		if (builderBool) {
			dialog = builder.create();
		} else if (dateBool) {
			dialog = datePicker;
		} else if (timeBool) {
			dialog = timePicker;
		}
		return dialog;
	}

	/**
	 * Replaces any earlier parameters; a null value stores only the input type. The bundle is
	 * applied at once to existing edit texts and again when a later text editor dialog is built.
	 */
	public void setParams(String value, int type) {
		editTextParams = new Bundle();
		if (value != null) {
			editTextParams.putString("digits", value);
		}
		editTextParams.putInt("inputType", type);
		setEditTextParams();
	}

	/**
	 * Children alternate header and section; each header's tag becomes the id of the next child,
	 * so an odd child count makes getChildAt(i + 1) return null and throw.
	 */
	private void formatActionView(ScrollView scrollView) {
		actionsLayout = (LinearLayout) scrollView.getChildAt(0);
		for (int i = 0; i < actionsLayout.getChildCount(); i += 2) {
			actionsLayout.getChildAt(i).setTag(Integer.valueOf(actionsLayout.getChildAt(i + 1).getId()));
			actionsLayout.getChildAt(i).setOnClickListener(expandActionsOnClickListener);
		}
	}

	private void formatConditionView(ScrollView scrollView) {
		conditionsLayout = (LinearLayout) scrollView.getChildAt(0);
		for (int i = 0; i < conditionsLayout.getChildCount(); i += 2) {
			conditionsLayout.getChildAt(i).setTag(Integer.valueOf(conditionsLayout.getChildAt(i + 1).getId()));
			conditionsLayout.getChildAt(i).setOnClickListener(expandConditionsOnClickListener);
		}
	}

	private void refreshColorView() {
		// The preview text is "#" followed by the three chunks that ColorPreference.getRGB returns
		// for the color string.
		String[] chunks = ColorPreference.getRGB(color);
		previewValue.setCustomText("#" + chunks[0] + chunks[1] + chunks[2]);
		String[] list = color.split(Pattern.quote("."));
		int red = Integer.valueOf(list[0]);
		redSeekBar.setProgress(red);
		int green = Integer.valueOf(list[1]);
		greenSeekBar.setProgress(green);
		int blue = Integer.valueOf(list[2]);
		blueSeekBar.setProgress(blue);
		// Builds an opaque ARGB int; e.g. "255.128.0" gives 0xFF000000 + 0xFF0000 + 0x8000, which
		// is 0xFFFF8000.
		previewColor.setBackgroundColor(0xFF000000 + (red << 16) + (green << 8) + blue);
	}

	private void setEditTextParams() {
		if (editText != null && editTextParams != null) {
			if (editTextParams.containsKey("inputType")) {
				// The raw input type picks the keyboard without replacing the key listener; a
				// digits entry then installs a listener that accepts only those characters.
				editText.setRawInputType(editTextParams.getInt("inputType"));
			}
			if (editTextParams.containsKey("digits")) {
				editText.setKeyListener(new CustomNumberKeyListener(editTextParams.getString("digits")));
			}
		}
		if (editText0 != null && editTextParams != null) {
			if (editTextParams.containsKey("inputType")) {
				editText0.setRawInputType(editTextParams.getInt("inputType"));
			}
			if (editTextParams.containsKey("digits")) {
				editText0.setKeyListener(new CustomNumberKeyListener(editTextParams.getString("digits")));
			}
		}
	}

	private void updateColor() {
		int redValue = redSeekBar.getProgress();
		int greenValue = greenSeekBar.getProgress();
		int blueValue = blueSeekBar.getProgress();
		color = String.valueOf(redValue) + "." + String.valueOf(greenValue) + "." + String.valueOf(blueValue);
		refreshColorView();
	}

	/**
	 * Restricts input to the characters of the digits string and reports a number input type that
	 * fits them.
	 */
	class CustomNumberKeyListener extends NumberKeyListener {
		private String digits;

		public CustomNumberKeyListener(String digits) {
			super();
			this.digits = digits;
		}

		@Override
		public int getInputType() {
			// e.g. digits "0123456789-." give TYPE_CLASS_NUMBER with both the signed and decimal
			// flags; digits without "-" or "." give a plain number.
			int result = InputType.TYPE_CLASS_NUMBER;
			if (digits.indexOf("-") >= 0) {
				result |= InputType.TYPE_NUMBER_FLAG_SIGNED;
			}
			if (digits.indexOf(".") >= 0) {
				result |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
			}
			return result;
		}

		@Override
		protected char[] getAcceptedChars() {
			// Copies the digits one char at a time; the result holds the same chars as the string.
			char[] array = new char[digits.length()];
			for (int i = 0; i < digits.length(); i++) {
				array[i] = digits.charAt(i);
			}
			return array;
		}
	}

	/**
	 * Builds one PreferenceContent per visible category in doInBackground, then adds them to
	 * preferencesLayout in onPostExecute.
	 */
	class PopulatePreferences extends AsyncTask<String, Void, Integer> {
		private ArrayList<PreferenceContent> arrayList;

		@Override
		protected Integer doInBackground(String... type) {
			arrayList = new ArrayList<PreferenceContent>();
			int i, j;
			LinearLayout inflatedSettingsLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preferences, null);
			for (i = 0; i < inflatedSettingsLayout.getChildCount(); i++) {
				PreferenceCategory category = (PreferenceCategory) inflatedSettingsLayout.getChildAt(i);
				// Categories reported as gone get no header.
				if (category.isGone()) {
					continue;
				}
				PreferenceContent elementObject = new PreferenceContent();
				elementObject.setTitleID(category.getTextID());
				// A category with fewer than two children takes its items from its own layout
				// resource; otherwise every child after the first becomes an item.
				if (category.getChildCount() < 2) {
					LinearLayout inflatedLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(category.getLayoutID(), null);
					elementObject.setElementCount(inflatedLayout.getChildCount());
					for (j = 0; j < inflatedLayout.getChildCount(); j++) {
						elementObject.setElement(j, (ItemPreference) inflatedLayout.getChildAt(j));
					}
				} else {
					elementObject.setElementCount(category.getChildCount() - 1);
					for (j = 1; j < category.getChildCount(); j++) {
						elementObject.setElement(j - 1, (ItemPreference) category.getChildAt(j));
					}
				}
				arrayList.add(elementObject);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			int i, j, position;
			position = 0;
			TextView menu;
			// Each category adds a header and then a hidden section at positions 0, 1, 2, ..., so
			// they come before the section's existing children; header tag and section id share i
			// + PREFERENCES_ID, e.g. 1002 for the third category.
			for (i = 0; i < arrayList.size(); i++) {
				menu = new TextView(context, null, android.R.attr.listSeparatorTextViewStyle);
				menu.setTag(String.valueOf(i + PREFERENCES_ID));
				menu.setOnClickListener(onPreferenceCategoryClickListener);
				menu.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_more, 0);
				menu.setCustomText(arrayList.get(i).getTitleID(), new Object[0]);
				preferencesLayout.addView(menu, position, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				position++;
				LinearLayout myLayout = new LinearLayout(context);
				preferencesLayout.addView(myLayout, position, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				position++;
				myLayout.setVisibility(View.GONE);
				myLayout.setPadding(10, 0, 10, 0);
				myLayout.setId(i + PREFERENCES_ID);
				myLayout.setOrientation(LinearLayout.VERTICAL);
				myLayout.removeAllViews();
				for (j = 0; j < arrayList.get(i).getElementCount(); j++) {
					// A one-pixel gradient separator comes before every item but the first.
					if (j > 0) {
						// separator
						View separator = new View(context);
						separator.setBackgroundResource(R.drawable.gradient);
						myLayout.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
					}
					ItemPreference elementList = arrayList.get(i).getElement(j);
					TextView dummyText = new TextView(context);
					dummyText.setMinHeight(75);
					dummyText.setTextSize(18);
					dummyText.setPadding(10, 10, 10, 10);
					dummyText.setGravity(Gravity.CENTER_VERTICAL);
					dummyText.setText(elementList.getTitleText());
					// The item's preferences tag is copied so the shared item listener receives
					// the same tag as the source preference.
					dummyText.setTag(elementList.getPreferencesTag());
					// Items stay without a listener when none was stored.
					if (itemOnClickListener != null) {
						dummyText.setOnClickListener(itemOnClickListener);
					}
					myLayout.addView(dummyText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			}
			preferenceCategoryView.setLoading(false);
			// The suffix turns "populate_preferences" into "populate_preferences_populated", which
			// stops expandActionsOnClickListener from starting this task again.
			preferencesLayout.setTag(preferencesLayout.getTag() + "_populated");
		}

		/**
		 * setElementCount must be called before setElement, because it allocates the array that
		 * setElement fills by index.
		 */
		class PreferenceContent {
			private ItemPreference[] itemPreference;
			private int titleID;

			public ItemPreference getElement(int i) {
				return itemPreference[i];
			}

			public int getElementCount() {
				return itemPreference.length;
			}

			public int getTitleID() {
				return titleID;
			}

			public void setElement(int i, ItemPreference elementList) {
				itemPreference[i] = elementList;
			}

			public void setElementCount(int i) {
				itemPreference = new ItemPreference[i];
			}

			public void setTitleID(int id) {
				titleID = id;
			}
		}
	}
}
