/*
 * Runs a four-step wizard (general, conditions, actions, summary) that creates or edits one
 * Scheduler, loaded by the ID in the launching intent, where 0 means a new task. refreshTabs is
 * the hub: it writes the values of the step being left back into the scheduler, then rebuilds the
 * form for the current step and rewires the two bottom buttons. Conditions and actions are picked
 * through chains of dialogs. Their listeners pass state through shared fields such as
 * conditionType, actionType, betweenStart, preferenceTag and contextFragmentDialog, so each field
 * holds the choice made earlier in the same chain. On OK the scheduler is saved and the scheduler
 * service notified before the activity closes.
 */
package com.dalnovik.scheduler;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TimePicker;

import com.dalnovik.common.ContextFragmentDialog;
import com.dalnovik.common.FragmentActivity;
import com.dalnovik.controller.Controller;
import com.dalnovik.controller.Controllers;
import com.dalnovik.ui.Button;
import com.dalnovik.ui.CheckBox;
import com.dalnovik.ui.ItemPreference;
import com.dalnovik.ui.PatternPreference;
import com.dalnovik.ui.RingtonePreference;
import com.dalnovik.ui.TextView;

import fr.obrinor.jdcaptcha.Communities;
import fr.obrinor.jdcaptcha.Config;
import fr.obrinor.jdcaptcha.Devices;
import fr.obrinor.jdcaptcha.HomeFragment;
import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import java.util.Arrays;
import java.util.List;

/**
 * SchedulerForm allows user create or update a scheduled task.
 * 
 * @see FragmentActivity
 */
public class SchedulerForm extends FragmentActivity
{
	/** The service ID */
	public static final String		SERVICE_ID		= "SchedulerForm";

	/** The key of the scheduled task ID in the intent extras */
	public static final String		ID				= "id";

	/**
	 * Step indices double as positions in tabs and as the tag stored on each tab and on
	 * layoutForm; refreshTabs shows the summary for any value other than the first three.
	 */
	private static final int		STEP_GENERAL	= 0;
	private static final int		STEP_CONDITION	= 1;
	private static final int		STEP_ACTION		= 2;
	private static final int		STEP_SUMMARY	= 3;

	/**
	 * One layout per step, indexed by the STEP_ constants; refreshTabs shows child 1 of each only
	 * for the current step.
	 */
	private LinearLayout[]			tabs;
	private Button					leftButton;
	private Button					rightButton;
	private HorizontalScrollView	scrollView;

	private LinearLayout			buttonsList;
	private LinearLayout			layoutForm;
	private LayoutInflater			layoutInflater;
	private ContextFragmentDialog	contextFragmentDialog;

	/**
	 * Computed once in onCreate; they decide only which target dialog action types 6 and 8 open.
	 */
	private boolean					hasMultipleDevices;
	private boolean					hasCommunity;
	private boolean					hasAnonymous;

	/**
	 * Holds one row per condition followed by addConditionItem, which is kept as the last child
	 * because rows are always inserted before it.
	 */
	private LinearLayout			conditionList;
	private RelativeLayout			addConditionItem;

	private LinearLayout			actionList;
	private RelativeLayout			addActionItem;

	/**
	 * actionType and conditionType hold the type picked in the first dialog of a chain; every
	 * later listener in that chain switches on them.
	 */
	private int						actionType;
	/**
	 * A string resource used in dialog titles, set by action types 6 to 9 and reused by
	 * onAddRemoveListener when it opens the second dialog.
	 */
	private int						actionID;
	/**
	 * Extra argument passed to actions.add with the chosen IDs: the picked send-to or receive-from
	 * item index, or 1 for action types 7 and 9.
	 */
	private int						actionWhich;
	private int						conditionType;
	/**
	 * currentAction and currentCondition hold the index of the row long-clicked for deletion, read
	 * back by the matching confirm listener.
	 */
	private int						currentAction;
	private int						currentCondition;
	/**
	 * Position of the chosen ringtone in the ringtone value list, or -1 when the preference's
	 * current value is not in that list.
	 */
	private int						currentRingtone;
	/**
	 * -1 while the first bound of a between condition is still pending; afterwards the first
	 * bound, as an hour, minute, day, year or epoch seconds depending on the condition type.
	 */
	private int						betweenStart;
	/**
	 * Sorted SSIDs without their surrounding quotes; bit i of a multi-choice value refers to
	 * wifiList[i].
	 */
	private String					wifiList[];
	private ItemPreference.PreferenceTag	preferenceTag;

	private Controller				controller;
	private Controllers				controllers;
	private Schedulers				schedulers;
	private Scheduler				scheduler;
	/**
	 * Taken from the scheduler when their step is shown, filled by the dialog listeners, and
	 * written back by refreshTabs when the step is left.
	 */
	private Scheduler.Conditions	conditions;
	private Scheduler.Actions		actions;

	/**
	 * Current step; the navigation listeners keep it between STEP_GENERAL and STEP_SUMMARY.
	 */
	private int						step;

	@Override
	public void initUI()
	{
		// Each tab gets its index as tag so tabsClickListener can jump straight to that step.
		tabs = new LinearLayout[4];
		tabs[STEP_GENERAL] = (LinearLayout) findViewById(R.id.general_tab);
		tabs[STEP_CONDITION] = (LinearLayout) findViewById(R.id.condition_tab);
		tabs[STEP_ACTION] = (LinearLayout) findViewById(R.id.action_tab);
		tabs[STEP_SUMMARY] = (LinearLayout) findViewById(R.id.summary_tab);
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTag(i);
			tabs[i].setOnClickListener(tabsClickListener);
			// The tab's two children are made non-focusable and non-clickable so touches reach the
			// tab's own click listener.
			tabs[i].getChildAt(0).setFocusable(false);
			tabs[i].getChildAt(0).setClickable(false);
			tabs[i].getChildAt(1).setFocusable(false);
			tabs[i].getChildAt(1).setClickable(false);
		}

		buttonsList = (LinearLayout) findViewById(R.id.buttons);
		leftButton = (Button) findViewById(R.id.button0);
		rightButton = (Button) findViewById(R.id.button1);
		layoutForm = (LinearLayout) findViewById(R.id.form);
		scrollView = (HorizontalScrollView) findViewById(R.id.tabs);
		// Fill viewport stretches the tab row to the scroll view's width when the tabs are
		// narrower than it.
		scrollView.setFillViewport(true);
		// First build of the form: layoutForm has no tag yet, so nothing is saved back and no
		// scrolling happens.
		refreshTabs();
	}

	@Override
	public void onBackPressed()
	{
		// Back goes through the same unsaved-changes check as the home button.
		cancelScheduler();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setServiceID(SERVICE_ID, false, true);

		// Read data from the associated intent when it is used in order to
		// update the scheduled task
		Bundle bundle = getIntent().getExtras();
		// Without extras the ID is 0; bundle.getInt also returns 0 when the key is absent, and the
		// title below treats 0 as a new task.
		if (bundle != null) {
			scheduler = new Scheduler(context, bundle.getInt(ID));
		} else {
			scheduler = new Scheduler(context, 0);
		}

		// A scheduler that reports ID 0 is treated as new, any other ID as an update.
		if (scheduler.getID() == 0) {
			setTitle(Utilities.getString(context, R.string.create_scheduled_task));
		} else {
			setTitle(Utilities.getString(context, R.string.update_scheduled_task));
		}

		// Every opening of the form starts on the general step.
		step = STEP_GENERAL;

		Devices devices = new Devices(context);
		hasMultipleDevices = devices.getCount() > 1;

		Communities communities = new Communities(context);
		hasCommunity = communities.getCount() > 0;

		// Anonymous mode counts only when the stored value is exactly the string true; a missing
		// key gives null and therefore false.
		Config config = new Config(context, "anonymous");
		String subscribed = config.getKeyAsString("subscribed");
		hasAnonymous = subscribed != null && subscribed.equals("true");

		layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// scheduler, step and layoutInflater must be set before initUI runs, since its call to
		// refreshTabs reads all three.
		setContentView(R.layout.scheduler_form);

		ActionBar actionBar = getSupportActionBar();
		// Shows the up arrow, whose press arrives in onOptionsItemSelected as android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		// Only the home item is handled here; every other item goes to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				cancelScheduler();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/** Cancel the scheduler creation or update */
	private void cancelScheduler()
	{
		// With unsaved edits a confirmation dialog is shown whose listener, closeClickListener,
		// finishes the activity; without them it closes at once.
		if (scheduler.hasChanged()) {
			showDialog(120, R.string.cancel,
					new String[] {Utilities.getString(context, R.string.scheduler_cancel)}, -1L,
					null, closeClickListener, null);
		} else {
			finish();
		}
	}

	/**
	 * Return list of checked SSID
	 * 
	 * @param ssids
	 *            The binary SSID
	 * @return The list of SSID selected
	 */
	private String[] getWifiList(long ssids)
	{
		// Two passes: the first counts the set bits to size the array, the second copies the
		// matching names in ascending index order.
		int count = 0;
		String[] result;
		for (int i = 0; i < wifiList.length; i++) {
			if ((ssids & (1 << i)) != 0) {
				count++;
			}
		}

		result = new String[count];
		count = 0;
		for (int i = 0; i < wifiList.length; i++) {
			if ((ssids & (1 << i)) != 0) {
				// Names get their double quotes back. Example: with wifiList a, b, c and ssids 5
				// (bits 0 and 2), the result holds a and c, each wrapped in quotes.
				result[count] = "\"" + wifiList[i] + "\"";
				count++;
			}
		}
		return result;
	}

	/** Initialize the Wi-Fi LIST string array */
	private void initWiFiList()
	{
		// Get list of Wi-Fi
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		if (list == null) {
			// No configured network is returned while Wi-Fi is turned off
			wifiList = new String[0];
			return;
		}
		// Each configured SSID loses its first and last character, the quotes the platform puts
		// around UTF-8 network names.
		wifiList = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			wifiList[i] = list.get(i).SSID.substring(1, list.get(i).SSID.length() - 1);
		}
		// The dialog's selected bits index this sorted array, so it must be sorted before it is
		// shown.
		Arrays.sort(wifiList);
	}

	/** Notify the scheduler service to do something */
	private void notifyService()
	{
		// Called only after a successful save, just before the activity finishes.
		Bundle bundle = new Bundle();
		bundle.putInt("action", 100);
		sendService(201, bundle);
	}

	/** Refresh all tabs */
	private void refreshTabs()
	{
		int i;
		// Every step indicator is hidden, then only the current step's is shown.
		buttonsList.setVisibility(View.VISIBLE);
		for (i = 0; i < tabs.length; i++) {
			tabs[i].getChildAt(1).setVisibility(View.INVISIBLE);
		}
		tabs[step].getChildAt(1).setVisibility(View.VISIBLE);
		// layoutForm's tag holds the step whose views are currently inflated; it is null only
		// before the first call.
		Integer previousStep = (Integer) layoutForm.getTag();
		if (previousStep == null) {
			previousStep = -1;
		} else {
			// Save the values of the step being left
			switch (previousStep) {
				case STEP_GENERAL:
					scheduler.setName(((EditText) layoutForm.findViewById(R.id.name)).getText()
							.toString());
					scheduler.setEnable(((CheckBox) layoutForm.findViewById(R.id.enabled))
							.isChecked());
					break;
				case STEP_CONDITION:
					scheduler.setConditions(conditions);
					break;
				case STEP_ACTION:
					scheduler.setActions(actions);
					break;
			}
		}
		layoutForm.removeAllViews();
		switch (step) {
			case STEP_GENERAL:
				leftButton.setCustomText(R.string.cancel);
				leftButton.setOnClickListener(cancelClickListener);
				rightButton.setCustomText(R.string.next);
				rightButton.setEnabled(true);
				rightButton.setOnClickListener(nextClickListener);

				// Fields are refilled from the scheduler, so values saved on the way out reappear
				// when the user returns.
				layoutInflater.inflate(R.layout.scheduler_general, layoutForm, true);
				((EditText) layoutForm.findViewById(R.id.name)).setText(scheduler.getName());
				((CheckBox) layoutForm.findViewById(R.id.enabled)).setChecked(scheduler.getEnable());
				break;
			case STEP_CONDITION:
				leftButton.setCustomText(R.string.previous);
				leftButton.setOnClickListener(previousClickListener);
				rightButton.setCustomText(R.string.next);
				rightButton.setEnabled(true);
				rightButton.setOnClickListener(nextClickListener);

				layoutInflater.inflate(R.layout.scheduler_condition, layoutForm, true);
				conditionList = (LinearLayout) layoutForm.findViewById(R.id.condition_list);
				// The freshly inflated list holds only the add item; each stored condition is
				// inserted before the last child so the add item stays at the end.
				addConditionItem = (RelativeLayout) conditionList.getChildAt(0);
				for (i = 0; i < addConditionItem.getChildCount(); i++) {
					addConditionItem.getChildAt(i).setFocusable(false);
					addConditionItem.getChildAt(i).setClickable(false);
				}
				addConditionItem.setOnClickListener(addConditionClickListener);

				// New conditions go into this object, and setConditions writes it back when the
				// step is left.
				conditions = scheduler.getConditions();
				for (i = 0; i < conditions.getCount(); i++) {
					conditionList.addView(conditions.getView(i, deleteConditionLongClickListener),
							conditionList.getChildCount() - 1);
				}
				break;
			case STEP_ACTION:
				leftButton.setCustomText(R.string.previous);
				leftButton.setOnClickListener(previousClickListener);
				rightButton.setCustomText(R.string.next);
				rightButton.setEnabled(true);
				rightButton.setOnClickListener(nextClickListener);

				layoutInflater.inflate(R.layout.scheduler_action, layoutForm, true);
				actionList = (LinearLayout) layoutForm.findViewById(R.id.list);
				addActionItem = (RelativeLayout) actionList.getChildAt(0);
				for (i = 0; i < addActionItem.getChildCount(); i++) {
					addActionItem.getChildAt(i).setFocusable(false);
					addActionItem.getChildAt(i).setClickable(false);
				}
				addActionItem.setOnClickListener(addActionClickListener);

				// Same pattern as the condition step: actions are rebuilt from the scheduler, and
				// rows go in before the add item.
				actions = scheduler.getActions();
				for (i = 0; i < actions.getCount(); i++) {
					actionList.addView(actions.getView(i, deleteActionLongClickListener),
							actionList.getChildCount() - 1);
				}
				break;
			default:
				// Any step other than the first three shows the read-only summary, built from the
				// values already written back to the scheduler.
				layoutInflater.inflate(R.layout.scheduler_summary, layoutForm, true);
				((TextView) layoutForm.findViewById(R.id.name_value)).setCustomText("<i>"
						+ scheduler.getName() + "</i> ");

				// The enabled state is shown as a green yes or a red no.
				if (scheduler.getEnable()) {
					((TextView) layoutForm.findViewById(R.id.enabled_value)).setCustomText("<font color=\"green\"><i>"
							+ Utilities.getString(context, R.string.yes) + "</i></font> ");
				} else {
					((TextView) layoutForm.findViewById(R.id.enabled_value)).setCustomText("<font color=\"red\"><i>"
							+ Utilities.getString(context, R.string.no) + "</i></font> ");
				}

				((TextView) layoutForm.findViewById(R.id.condition_value)).setCustomText(scheduler
						.getConditionsSummary());
				((TextView) layoutForm.findViewById(R.id.action_value)).setCustomText(scheduler
						.getActionsSummary());

				leftButton.setCustomText(R.string.previous);
				leftButton.setOnClickListener(previousClickListener);
				rightButton.setCustomText(R.string.ok);
				// OK is enabled only when the scheduler reports itself fully defined, so an
				// incomplete task cannot be saved from here.
				rightButton.setEnabled(scheduler.isFullyDefined());
				rightButton.setOnClickListener(okClickListener);
				break;
		}
		// Records the step now shown so the next call knows which values to save.
		layoutForm.setTag(step);

		// Move tab if it is not visible
		Rect scrollBounds = new Rect();
		// If the current tab lies partly or wholly outside the scroll view, the view scrolls one
		// tab width toward the direction of travel; on the first build, or when the step is
		// unchanged, nothing scrolls.
		scrollView.getHitRect(scrollBounds);
		if (!tabs[step].getLocalVisibleRect(scrollBounds)
				|| scrollBounds.width() < tabs[step].getWidth()) {
			if (previousStep >= 0 && previousStep < step) {
				scrollView.smoothScrollBy(tabs[step].getWidth(), 0);
			} else if (previousStep >= 0 && previousStep > step) {
				scrollView.smoothScrollBy(-tabs[step].getWidth(), 0);
			}
		}
	}

	/**
	 * The returned dialog is kept so actionChoiceListener can dismiss it.
	 */
	View.OnClickListener	addActionClickListener	= new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			contextFragmentDialog = showDialog(100, R.string.add_action, actionChoiceListener);
		}
	};

	View.OnClickListener	tabsClickListener		= new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// Jumps to the step stored as the tab's tag; refreshTabs saves the step being left
			// before rebuilding.
			step = Integer.valueOf(v.getTag().toString());
			refreshTabs();
		}
	};

	View.OnClickListener	previousClickListener	= new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// Steps back one, clamped at the first step.
			step--;
			if (step < STEP_GENERAL) {
				step = STEP_GENERAL;
			}
			refreshTabs();
		}
	};

	View.OnClickListener	nextClickListener		= new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// Steps forward one, clamped at the summary, the last tab.
			step++;
			if (step > tabs.length - 1) {
				step = tabs.length - 1;
			}
			refreshTabs();
		}
	};

	View.OnClickListener	addConditionClickListener	= new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// Kept in contextFragmentDialog so conditionChoiceListener can dismiss it.
			contextFragmentDialog = showDialog(106, R.string.add_condition,
					conditionChoiceListener);
		}
	};

	View.OnClickListener	okClickListener			= new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// Saves, notifies the service and closes; on failure it only logs and stays open with
			// the form unchanged.
			if (scheduler.save()) {
				notifyService();
				finish();
			} else {
				Log.e("Fail to save the scheduled task");
			}
		}
	};

	/**
	 * Used only on the first step; it closes without the hasChanged check that cancelScheduler
	 * applies.
	 */
	View.OnClickListener	cancelClickListener		= new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			finish();
		}
	};

	View.OnClickListener	actionChoiceListener	= new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// The tag of the clicked entry gives the action type; for types 0 to 3 the same tag is
			// the ItemPreference.PreferenceTag used by the later dialogs.
			Object object = v.getTag();
			actionType = actions.getTypeID(object);
			// The chooser is dismissed before contextFragmentDialog is replaced by the next
			// dialog.
			contextFragmentDialog.dismiss();

			switch (actionType) {
				// Types 17 to 19 need no further input and are added at once; a row is appended
				// only when actions.add reports success.
				case 17:
				case 18:
				case 19:
					if (actions.add(actionType)) {
						actionList.addView(
								actions.getView(actions.getCount() - 1,
										deleteActionLongClickListener),
								actionList.getChildCount() - 1);
					}
					break;
				// Types 10 to 14 first ask for a controller; onControllerSelected continues the
				// chain.
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					// Display list of controllers
					controllers = new Controllers(context);
					controllers.setAll();
					contextFragmentDialog = showDialog(101, R.string.select_controller,
							controllers.getSpinnerAdapter(), onControllerSelected);
					break;
				// Types 15 and 16 ask for another scheduled task; onSchedulerSelected continues
				// the chain.
				case 15:
				case 16:
					// Display list of scheduler
					schedulers = new Schedulers(context);
					schedulers.setAll();
					contextFragmentDialog = showDialog(101, R.string.select_scheduler,
							schedulers.getSpinnerAdapter(), onSchedulerSelected);
					break;
				// Two fixed choices, so onPreferenceValueListener treats which 0 as the enabled
				// value.
				case 0:
					preferenceTag = (ItemPreference.PreferenceTag) object;
					contextFragmentDialog = showDialog(113, preferenceTag.getTitle(),
							new String[] {Utilities.getString(1, context, R.string.enabled),
									Utilities.getString(1, context, R.string.disabled)},
							-1L, onPreferenceValueListener, null, null);
					break;
				// The preference's own string values are listed; the picked index is mapped back
				// through getValue and getStringValue.
				case 1:
					preferenceTag = (ItemPreference.PreferenceTag) object;
					contextFragmentDialog = showDialog(113, preferenceTag.getTitle(),
							preferenceTag.getStringValues(), -1L, onPreferenceValueListener,
							null, null);
					break;
				// A free-text value prefilled with the current one; when the preference has a
				// pattern type, a test entry wired to onPatternListener is added.
				case 2:
					preferenceTag = (ItemPreference.PreferenceTag) object;
					if (preferenceTag.getPatternType() == -1) {
						contextFragmentDialog = showDialog(109, preferenceTag.getTitle(),
								new String[] {preferenceTag.getCurrentValue()}, -1L, null,
								onPreferenceValueListener, null);
					} else {
						contextFragmentDialog = showDialog(109, preferenceTag.getTitle(),
								new String[] {preferenceTag.getCurrentValue(), null,
										Utilities.getString(1, context, R.string.test)},
								-1L, null, onPreferenceValueListener, onPatternListener);
					}
					break;
				case 3:
					preferenceTag = (ItemPreference.PreferenceTag) object;
					String[] ringtoneValues = RingtonePreference.getRingtonesValues(preferenceTag
							.getRingtoneType());
					// Preselects the current ringtone if it is found; taps are previewed by
					// onRingtoneClickListener and stored on confirm.
					currentRingtone = -1;
					for (int i = 0; i < ringtoneValues.length; i++) {
						if (ringtoneValues[i].equals(preferenceTag.getCurrentValue())) {
							currentRingtone = i;
							break;
						}
					}
					contextFragmentDialog = showDialog(113, preferenceTag.getTitle(),
							RingtonePreference.getRingtones(preferenceTag.getRingtoneType()),
							currentRingtone, onRingtoneClickListener, onPreferenceValueListener,
							null);
					break;
				case 4:
					// The targets come from the dialog's adapter; sendToClickListener finishes the
					// choice.
					contextFragmentDialog = showDialog(117,
							Utilities.getString(1, context, R.string.send_captcha_to), null, -1L,
							sendToClickListener, null, null);
					break;
				case 5:
					// The sources come from the dialog's adapter; receiveFromClickListener
					// finishes the choice.
					contextFragmentDialog = showDialog(116,
							Utilities.getString(1, context, R.string.receive_captcha_from), null,
							-1L, receiveFromClickListener, null, null);
					break;
				case 6:
					// actionID keeps the title resource for onAddRemoveListener. With several
					// devices plus a community or anonymous subscription, the user first picks
					// devices or communities; with several devices only, devices are listed;
					// otherwise communities are listed.
					actionID = R.string.add_to_;
					if (hasMultipleDevices && (hasAnonymous || hasCommunity)) {
						String[] elements = new String[] {
								Utilities.getString(1, context, R.string.device_s) + "...",
								Utilities.getString(1, context, R.string.community_s) + "..."};
						contextFragmentDialog = showDialog(113,
								Utilities.getString(1, context, actionID,
										Utilities.getString(1, context, R.string.send_captcha_to)),
								elements, -1L, onAddRemoveListener, null, null);
					} else if (hasMultipleDevices) {
						contextFragmentDialog = showDialog(108,
								Utilities.getString(1, context, actionID,
										Utilities.getString(1, context, R.string.send_captcha_to)),
								null, -1L, null, onAddRemoveDeviceListener, null);
					} else {
						contextFragmentDialog = showDialog(104,
								Utilities.getString(1, context, actionID,
										Utilities.getString(1, context, R.string.send_captcha_to)),
								null, -1L, null, onAddRemoveCommunityListener, null);
					}
					break;
				case 7:
					actionID = R.string.add_to_;
					// actionWhich 1 is passed to actions.add with the chosen community IDs by
					// receiveFromItemClickListener.
					actionWhich = 1;
					contextFragmentDialog = showDialog(104,
							Utilities.getString(1, context, actionID,
									Utilities.getString(1, context, R.string.receive_captcha_from)),
							null, -1L, null, receiveFromItemClickListener, null);
					break;
				case 8:
					// Same branching as type 6, but titled with the remove resource.
					actionID = R.string.remove_from_;
					if (hasMultipleDevices && (hasAnonymous || hasCommunity)) {
						String[] elements = new String[] {
								Utilities.getString(1, context, R.string.device_s) + "...",
								Utilities.getString(1, context, R.string.community_s) + "..."};
						contextFragmentDialog = showDialog(113,
								Utilities.getString(1, context, actionID,
										Utilities.getString(1, context, R.string.send_captcha_to)),
								elements, -1L, onAddRemoveListener, null, null);
					} else if (hasMultipleDevices) {
						contextFragmentDialog = showDialog(108,
								Utilities.getString(1, context, actionID,
										Utilities.getString(1, context, R.string.send_captcha_to)),
								null, -1L, null, onAddRemoveDeviceListener, null);
					} else {
						contextFragmentDialog = showDialog(104,
								Utilities.getString(1, context, actionID,
										Utilities.getString(1, context, R.string.send_captcha_to)),
								null, -1L, null, onAddRemoveCommunityListener, null);
					}
					break;
				case 9:
					actionID = R.string.remove_from_;
					// Same as type 7, but titled with the remove resource.
					actionWhich = 1;
					contextFragmentDialog = showDialog(104,
							Utilities.getString(1, context, actionID,
									Utilities.getString(1, context, R.string.receive_captcha_from)),
							null, -1L, null, receiveFromItemClickListener, null);
					break;
				default:
					// Unknown types are only logged, and no dialog opens.
					Log.e("SchedulerForm[actionChoiceListener]: Case not yet handled: "
							+ actionType);
					break;
			}
		}
	};

	DialogInterface.OnClickListener	onAddRemoveListener	= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Second step of types 6 and 8: entry 0 opens the device list, any other entry the
			// community list, both titled from actionID.
			if (which == 0) {
				contextFragmentDialog = showDialog(108,
						Utilities.getString(1, context, actionID,
								Utilities.getString(1, context, R.string.send_captcha_to)),
						null, -1L, null, onAddRemoveDeviceListener, null);
			} else {
				contextFragmentDialog = showDialog(104,
						Utilities.getString(1, context, actionID,
								Utilities.getString(1, context, R.string.send_captcha_to)),
						null, -1L, null, onAddRemoveCommunityListener, null);
			}
		}
	};

	DialogInterface.OnClickListener	onAddRemoveDeviceListener		= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Reads the device IDs from contextFragmentDialog, which still refers to the device
			// dialog because nothing replaced it; the second argument is 0 here and 1 in the
			// community listener.
			if (actions.add(actionType, 0, contextFragmentDialog.getDeviceIDs())) {
				actionList.addView(
						actions.getView(actions.getCount() - 1, deleteActionLongClickListener),
						actionList.getChildCount() - 1);
			}
		}
	};

	DialogInterface.OnClickListener	onAddRemoveCommunityListener	= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Same as the device listener, but with 1 and the community IDs.
			if (actions.add(actionType, 1, contextFragmentDialog.getCommunityIDs())) {
				actionList.addView(
						actions.getView(actions.getCount() - 1, deleteActionLongClickListener),
						actionList.getChildCount() - 1);
			}
		}
	};

	View.OnLongClickListener		deleteActionLongClickListener	= new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v)
		{
			// The row's tag, parsed as an integer, is the index of the action deleted after
			// confirmation.
			currentAction = Integer.valueOf(v.getTag().toString());
			showDialog(120, R.string.delete_action,
					new String[] {Utilities.getString(context, R.string.delete_action_confirm)},
					-1L, null, deleteActionClickListener, null);
			return true;
		}
	};

	DialogInterface.OnClickListener	deleteActionClickListener		= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Every row except the last child, the add item, is removed; after the delete, all
			// rows are rebuilt from getView with their current positions, since entries after the
			// deleted one shift down.
			while (actionList.getChildCount() > 1) {
				actionList.removeViewAt(0);
			}
			actions.delete(currentAction);
			for (int i = 0; i < actions.getCount(); i++) {
				actionList.addView(actions.getView(i, deleteActionLongClickListener),
						actionList.getChildCount() - 1);
			}
		}
	};

	View.OnClickListener			conditionChoiceListener			= new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			String[] values;

			// The current time supplies the pickers' default values and the first year of the year
			// lists.
			Time date = new Time();
			date.setToNow();
			// The tag becomes the condition type that the result listeners switch on.
			conditionType = conditions.getTypeID(view.getTag().toString());
			contextFragmentDialog.dismiss();
			switch (conditionType) {
				case 0:
					// Day of week is a multi-choice over the days array; the chosen set is read
					// through getMultiChoiceValue in onDateValueListener.
					contextFragmentDialog = showDialog(115,
							Utilities.getString(context, R.string._is,
									Utilities.getString(context, R.string.day_of_week)),
							Utilities.getStringArray(context, R.array.days), 0L, null,
							onDateValueListener, null);
					break;
				case 1:
					// Day-of-month lists show 1 to 31; onDateValueListener adds 1 to the picked
					// index.
					values = new String[31];
					for (int i = 0; i < values.length; i++) {
						values[i] = String.valueOf(i + 1);
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is,
									Utilities.getString(context, R.string.day_of_month)),
							values, -1L, onDateValueListener, null, null);
					break;
				case 2:
					values = new String[31];
					for (int i = 0; i < values.length; i++) {
						values[i] = String.valueOf(i + 1);
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is_before,
									Utilities.getString(context, R.string.day_of_month)),
							values, -1L, onDateValueListener, null, null);
					break;
				case 3:
					values = new String[31];
					for (int i = 0; i < values.length; i++) {
						values[i] = String.valueOf(i + 1);
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is_after,
									Utilities.getString(context, R.string.day_of_month)),
							values, -1L, onDateValueListener, null, null);
					break;
				case 4:
					// First of two picks. Only 1 to 30 are offered, so at least day 31 remains for
					// the end bound.
					betweenStart = -1;
					values = new String[30];
					for (int i = 0; i < values.length; i++) {
						values[i] = String.valueOf(i + 1);
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is_between,
									Utilities.getString(context, R.string.day_of_month)),
							values, -1L, onDateValueListener, null, null);
					break;
				case 5:
					// Months are a multi-choice list handled like the days of the week.
					values = Utilities.getStringArray(context, R.array.months);
					contextFragmentDialog = showDialog(115,
							Utilities.getString(context, R.string._is,
									Utilities.getString(context, R.string.month)),
							values, 0L, null, onDateValueListener, null);
					break;
				case 6:
					// Five years starting with the current one; the picked index is added to the
					// current year.
					values = new String[5];
					for (int i = 0; i < values.length; i++) {
						values[i] = String.valueOf(date.year + i);
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is,
									Utilities.getString(context, R.string.year)),
							values, -1L, onDateValueListener, null, null);
					break;
				case 7:
					values = new String[5];
					for (int i = 0; i < values.length; i++) {
						values[i] = String.valueOf(date.year + i);
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is_before,
									Utilities.getString(context, R.string.year)),
							values, -1L, onDateValueListener, null, null);
					break;
				case 8:
					values = new String[5];
					for (int i = 0; i < values.length; i++) {
						values[i] = String.valueOf(date.year + i);
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is_after,
									Utilities.getString(context, R.string.year)),
							values, -1L, onDateValueListener, null, null);
					break;
				case 9:
					// The second list, built in onDateValueListener, begins after the chosen start
					// year.
					betweenStart = -1;
					values = new String[5];
					for (int i = 0; i < values.length; i++) {
						values[i] = String.valueOf(date.year + i);
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is_between,
									Utilities.getString(context, R.string.year)),
							values, -1L, onDateValueListener, null, null);
					break;
				case 10:
					// The date picker is prefilled with today; onDatePickerListener stores the
					// pick as epoch seconds.
					contextFragmentDialog = showDialog(107,
							Utilities.getString(context, R.string._is,
									Utilities.getString(context, R.string.date)),
							new String[] {String.valueOf(date.monthDay),
									String.valueOf(date.month), String.valueOf(date.year)},
							-1L, null, null, null, onDatePickerListener);
					break;
				case 11:
					contextFragmentDialog = showDialog(107,
							Utilities.getString(context, R.string._is_before,
									Utilities.getString(context, R.string.date)),
							new String[] {String.valueOf(date.monthDay),
									String.valueOf(date.month), String.valueOf(date.year)},
							-1L, null, null, null, onDatePickerListener);
					break;
				case 12:
					contextFragmentDialog = showDialog(107,
							Utilities.getString(context, R.string._is_after,
									Utilities.getString(context, R.string.date)),
							new String[] {String.valueOf(date.monthDay),
									String.valueOf(date.month), String.valueOf(date.year)},
							-1L, null, null, null, onDatePickerListener);
					break;
				case 13:
					// betweenStart -1 makes onDatePickerListener treat the first date as the start
					// of the range.
					betweenStart = -1;
					contextFragmentDialog = showDialog(107,
							Utilities.getString(context, R.string._is_between,
									Utilities.getString(context, R.string.date)),
							new String[] {String.valueOf(date.monthDay),
									String.valueOf(date.month), String.valueOf(date.year)},
							-1L, null, null, null, onDatePickerListener);
					break;
				case 14:
					// Hours 00 to 23, zero-padded, so each index equals its hour.
					values = new String[24];
					for (int i = 0; i < values.length; i++) {
						if (i < 10) {
							values[i] = "0" + String.valueOf(i);
						} else {
							values[i] = String.valueOf(i);
						}
					}
					contextFragmentDialog = showDialog(115,
							Utilities.getString(context, R.string._is,
									Utilities.getString(context, R.string.hour)),
							values, 0L, null, onDateValueListener, null);
					break;
				case 15:
					values = new String[24];
					for (int i = 0; i < values.length; i++) {
						if (i < 10) {
							values[i] = "0" + String.valueOf(i);
						} else {
							values[i] = String.valueOf(i);
						}
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is_before,
									Utilities.getString(context, R.string.hour)),
							values, -1L, onDateValueListener, null, null);
					break;
				case 16:
					values = new String[24];
					for (int i = 0; i < values.length; i++) {
						if (i < 10) {
							values[i] = "0" + String.valueOf(i);
						} else {
							values[i] = String.valueOf(i);
						}
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is_after,
									Utilities.getString(context, R.string.hour)),
							values, -1L, onDateValueListener, null, null);
					break;
				case 17:
					betweenStart = -1;
					// Only 00 to 22 are offered, so a later end hour always exists.
					values = new String[24 - 1];
					for (int i = 0; i < values.length; i++) {
						if (i < 10) {
							values[i] = "0" + String.valueOf(i);
						} else {
							values[i] = String.valueOf(i);
						}
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is_between,
									Utilities.getString(context, R.string.hour)),
							values, -1L, onDateValueListener, null, null);
					break;
				case 18:
					// Minutes 00 to 59, zero-padded, so each index equals its minute.
					values = new String[60];
					for (int i = 0; i < values.length; i++) {
						if (i < 10) {
							values[i] = "0" + String.valueOf(i);
						} else {
							values[i] = String.valueOf(i);
						}
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is,
									Utilities.getString(context, R.string.minute)),
							values, -1L, onDateValueListener, null, null);
					break;
				case 19:
					values = new String[60];
					for (int i = 0; i < values.length; i++) {
						if (i < 10) {
							values[i] = "0" + String.valueOf(i);
						} else {
							values[i] = String.valueOf(i);
						}
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is_before,
									Utilities.getString(context, R.string.minute)),
							values, -1L, onDateValueListener, null, null);
					break;
				case 20:
					values = new String[60];
					for (int i = 0; i < values.length; i++) {
						if (i < 10) {
							values[i] = "0" + String.valueOf(i);
						} else {
							values[i] = String.valueOf(i);
						}
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is_after,
									Utilities.getString(context, R.string.minute)),
							values, -1L, onDateValueListener, null, null);
					break;
				case 21:
					betweenStart = -1;
					// Only 00 to 58 are offered, so a later end minute always exists.
					values = new String[60 - 1];
					for (int i = 0; i < values.length; i++) {
						if (i < 10) {
							values[i] = "0" + String.valueOf(i);
						} else {
							values[i] = String.valueOf(i);
						}
					}
					contextFragmentDialog = showDialog(113,
							Utilities.getString(context, R.string._is_between,
									Utilities.getString(context, R.string.minute)),
							values, -1L, onDateValueListener, null, null);
					break;

				case 22:
					// The time picker is prefilled with the current hour and minute;
					// onTimePickerListener stores the pick.
					contextFragmentDialog = showDialog(119,
							Utilities.getString(context, R.string._is,
									Utilities.getString(context, R.string.time)),
							new String[] {String.valueOf(date.hour), String.valueOf(date.minute)},
							-1L, null, null, null, onTimePickerListener);
					break;
				case 23:
					contextFragmentDialog = showDialog(119,
							Utilities.getString(context, R.string._is_before,
									Utilities.getString(context, R.string.time)),
							new String[] {String.valueOf(date.hour), String.valueOf(date.minute)},
							-1L, null, null, null, onTimePickerListener);
					break;
				case 24:
					contextFragmentDialog = showDialog(119,
							Utilities.getString(context, R.string._is_after,
									Utilities.getString(context, R.string.time)),
							new String[] {String.valueOf(date.hour), String.valueOf(date.minute)},
							-1L, null, null, null, onTimePickerListener);
					break;
				case 25:
					betweenStart = -1;
					contextFragmentDialog = showDialog(119,
							Utilities.getString(context, R.string._is_between,
									Utilities.getString(context, R.string.time)),
							new String[] {String.valueOf(date.hour), String.valueOf(date.minute)},
							-1L, null, null, null, onTimePickerListener);
					break;

				case 26:
				case 27:
				case 28:
				case 29:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
					// These types carry no value and are added at once.
					if (conditions.add(conditionType)) {
						conditionList.addView(
								conditions.getView(conditions.getCount() - 1,
										deleteConditionLongClickListener),
								conditionList.getChildCount() - 1);
					}
					break;
				case 30:
					// The SSID list is rebuilt each time so the multi-choice bits map onto the
					// networks configured right now.
					initWiFiList();
					contextFragmentDialog = showDialog(115,
							Utilities.getString(context, R.string.wifi_ssid_is_connected, ""),
							wifiList, 0L, null, onDateValueListener, null);
					break;
				case 31:
					initWiFiList();
					contextFragmentDialog = showDialog(115,
							Utilities.getString(context, R.string.wifi_ssid_is_disconnected, ""),
							wifiList, 0L, null, onDateValueListener, null);
					break;
			}
		}
	};

	DialogInterface.OnClickListener	onPreferenceValueListener		= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Finishes the preference actions, types 0 to 3, using the preferenceTag set when the
			// dialog opened.
			switch (actionType) {
				case 0:
					// which 0 is the first entry, enabled, so it becomes true.
					if (actions.add(actionType, preferenceTag.getPreference(), (which == 0))) {
						actionList.addView(
								actions.getView(actions.getCount() - 1,
										deleteActionLongClickListener),
								actionList.getChildCount() - 1);
					}
					break;
				case 1:
					// Index which selects both the stored value and its display string.
					if (actions.add(actionType, preferenceTag.getPreference(),
							preferenceTag.getValue(which), preferenceTag.getStringValue(which))) {
						actionList.addView(
								actions.getView(actions.getCount() - 1,
										deleteActionLongClickListener),
								actionList.getChildCount() - 1);
					}
					break;
				case 2:
					// Reads the typed text from the dialog that is still open.
					if (actions.add(actionType, preferenceTag.getPreference(),
							contextFragmentDialog.getEditTextValue())) {
						actionList.addView(
								actions.getView(actions.getCount() - 1,
										deleteActionLongClickListener),
								actionList.getChildCount() - 1);
					}
					break;
				case 3:
					// currentRingtone comes from the preselection or from the last preview tap.
					if (actions.add(actionType, preferenceTag.getPreference(),
							RingtonePreference.getRingtoneValue(preferenceTag.getRingtoneType(),
									currentRingtone),
							RingtonePreference.getRingtone(preferenceTag.getRingtoneType(),
									currentRingtone))) {
						actionList.addView(
								actions.getView(actions.getCount() - 1,
										deleteActionLongClickListener),
								actionList.getChildCount() - 1);
					}
					break;
			}
			// The dialog is dismissed explicitly once the value is handled.
			dialog.dismiss();
		}
	};

	DialogInterface.OnClickListener	sendToItemClickListener			= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Adds a send-to action with the item index kept in actionWhich and the multi-choice
			// selection.
			if (actions.add(actionType, actionWhich, contextFragmentDialog.getMultiChoiceValue())) {
				actionList.addView(
						actions.getView(actions.getCount() - 1, deleteActionLongClickListener),
						actionList.getChildCount() - 1);
			}
		}
	};

	DialogInterface.OnClickListener	sendToClickListener				= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			HomeFragment.SendToItem item;
			SpinnerAdapter adapter = contextFragmentDialog.getAdapter();
			item = (HomeFragment.SendToItem) adapter.getItem(which);

			// actionWhich is stored for sendToItemClickListener before contextFragmentDialog is
			// replaced.
			actionWhich = which;

			contextFragmentDialog.dismiss();

			// Items of type 2 need no more input and are added with just their index; other items
			// open a multi-choice dialog of their values, prefilled with their selected values.
			if (item.getType() == 2) {
				if (actions.add(actionType, actionWhich)) {
					actionList.addView(
							actions.getView(actions.getCount() - 1,
									deleteActionLongClickListener),
							actionList.getChildCount() - 1);
				}
			} else {
				contextFragmentDialog = showDialog(115, item.getTitle(), item.getValues(),
						item.getSelectedValues(), null, sendToItemClickListener, null);
			}
		}
	};

	DialogInterface.OnClickListener	receiveFromItemClickListener	= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Adds a receive-from action with actionWhich and the community IDs chosen in the
			// dialog.
			if (actions.add(actionType, actionWhich, contextFragmentDialog.getCommunityIDs())) {
				actionList.addView(
						actions.getView(actions.getCount() - 1, deleteActionLongClickListener),
						actionList.getChildCount() - 1);
			}
		}
	};

	DialogInterface.OnClickListener	receiveFromClickListener		= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			HomeFragment.ReceiveFromItem item;
			SpinnerAdapter adapter = contextFragmentDialog.getAdapter();
			item = (HomeFragment.ReceiveFromItem) adapter.getItem(which);

			actionWhich = which;

			contextFragmentDialog.dismiss();

			// Items of type 1 are added directly; others open a community selection prefilled with
			// the item's selected values.
			if (item.getType() == 1) {
				if (actions.add(actionType, which)) {
					actionList.addView(
							actions.getView(actions.getCount() - 1,
									deleteActionLongClickListener),
							actionList.getChildCount() - 1);
				}
			} else {
				contextFragmentDialog = showDialog(104, item.getTitle(), null,
						item.getSelectedValues(), null, receiveFromItemClickListener, null);
			}
		}
	};

	DialogInterface.OnClickListener	deleteConditionClickListener	= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Every row except the add item is removed, then the condition is deleted and the rows
			// are rebuilt with their current positions.
			while (conditionList.getChildCount() > 1) {
				conditionList.removeViewAt(0);
			}
			conditions.delete(currentCondition);
			for (int i = 0; i < conditions.getCount(); i++) {
				conditionList.addView(conditions.getView(i, deleteConditionLongClickListener),
						conditionList.getChildCount() - 1);
			}
		}
	};

	View.OnLongClickListener		deleteConditionLongClickListener	= new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v)
		{
			// The row's tag, parsed as an integer, is the index of the condition deleted after
			// confirmation.
			currentCondition = Integer.valueOf(v.getTag().toString());
			showDialog(120, R.string.delete_condition,
					new String[] {Utilities.getString(context, R.string.delete_condition_confirm)},
					-1L, null, deleteConditionClickListener, null);
			return true;
		}
	};

	DatePickerDialog.OnDateSetListener	onDatePickerListener	= new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			Time date = new Time();

			// Time.set takes day, month and year with hour, minute and second at zero; the
			// picker's month is zero-based, as Time expects.
			date.set(dayOfMonth, monthOfYear, year);
			switch (conditionType) {
				case 10:
				case 11:
				case 12:
					// Dates are stored as whole seconds since the epoch, cast to int.
					if (conditions.add(conditionType, (int) (date.toMillis(true) / 1000))) {
						conditionList.addView(
								conditions.getView(conditions.getCount() - 1,
										deleteConditionLongClickListener),
								conditionList.getChildCount() - 1);
					}
					break;
				case 13:
					// The first pick stores the start and reopens the picker, titled with the
					// formatted start and prefilled with that date; the second pick adds the
					// range.
					if (betweenStart == -1) {
						betweenStart = (int) (date.toMillis(true) / 1000);
						contextFragmentDialog = showDialog(107,
								Utilities.getString(context, R.string._is_between,
										Utilities.getString(context, R.string.date))
										+ " "
										+ conditions.formatDate(betweenStart)
										+ " "
										+ Utilities.getString(context, R.string.and),
								new String[] {String.valueOf(date.monthDay),
										String.valueOf(date.month), String.valueOf(date.year)},
								-1L, null, null, null, onDatePickerListener);
					} else {
						if (conditions.add(conditionType, betweenStart,
								(int) (date.toMillis(true) / 1000))) {
							conditionList.addView(
									conditions.getView(conditions.getCount() - 1,
											deleteConditionLongClickListener),
									conditionList.getChildCount() - 1);
						}
					}
					break;
			}
		}
	};

	TimePickerDialog.OnTimeSetListener	onTimePickerListener	= new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			Time date = new Time();

			// A fixed day with the chosen hour and minute, so stored values differ only by time of
			// day; normalize fills the derived fields before conversion.
			date.set(0, minute, hourOfDay, 1, 1, 2000);
			date.normalize(true);
			switch (conditionType) {
				case 22:
				case 23:
				case 24:
					// Stored as the epoch seconds of that fixed day.
					if (conditions.add(conditionType, (int) (date.toMillis(true) / 1000))) {
						conditionList.addView(
								conditions.getView(conditions.getCount() - 1,
										deleteConditionLongClickListener),
								conditionList.getChildCount() - 1);
					}
					break;
				case 25:
					// Two-phase like the date range: the first time becomes the start, and the
					// second pick adds the range.
					if (betweenStart == -1) {
						betweenStart = (int) (date.toMillis(true) / 1000);
						contextFragmentDialog = showDialog(119,
								Utilities.getString(context, R.string._is_between,
										Utilities.getString(context, R.string.time))
										+ " "
										+ conditions.formatTime(betweenStart)
										+ " "
										+ Utilities.getString(context, R.string.and),
								new String[] {String.valueOf(date.hour),
										String.valueOf(date.minute)},
								-1L, null, null, null, onTimePickerListener);
					} else {
						if (conditions.add(conditionType, betweenStart,
								(int) (date.toMillis(true) / 1000))) {
							conditionList.addView(
									conditions.getView(conditions.getCount() - 1,
											deleteConditionLongClickListener),
									conditionList.getChildCount() - 1);
						}
					}
					break;
			}
		}
	};

	DialogInterface.OnClickListener		onDateValueListener		= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Time date = new Time();

			// The current year is the base for the year conditions, matching the list built in
			// conditionChoiceListener.
			date.setToNow();
			switch (conditionType) {
				case 16:
				case 15:
					// The hour and minute lists start at 00, so the index is the value itself.
					if (conditions.add(conditionType, which)) {
						conditionList.addView(
								conditions.getView(conditions.getCount() - 1,
										deleteConditionLongClickListener),
								conditionList.getChildCount() - 1);
					}
					break;
				case 20:
				case 19:
				case 18:
					if (conditions.add(conditionType, which)) {
						conditionList.addView(
								conditions.getView(conditions.getCount() - 1,
										deleteConditionLongClickListener),
								conditionList.getChildCount() - 1);
					}
					break;
				case 17:
					// Example: picking 05 gives which 5 and a second list 06 to 23 of 18 entries;
					// picking 10 there gives which 4, so the end is 5 + 4 + 1 = 10.
					if (betweenStart == -1) {
						betweenStart = which;
						String[] values = new String[24 - betweenStart - 1];
						for (int i = 0; i < values.length; i++) {
							if (betweenStart + 1 + i < 10) {
								values[i] = "0" + String.valueOf(betweenStart + 1 + i);
							} else {
								values[i] = String.valueOf(betweenStart + 1 + i);
							}
						}
						contextFragmentDialog = showDialog(113,
								Utilities.getString(context, R.string._is_between,
										Utilities.getString(context, R.string.hour))
										+ " "
										+ (betweenStart < 10 ? "0" + betweenStart : betweenStart)
										+ " "
										+ Utilities.getString(context, R.string.and),
								values, -1L, onDateValueListener, null, null);
					} else {
						if (conditions.add(conditionType, betweenStart, betweenStart + which + 1)) {
							conditionList.addView(
									conditions.getView(conditions.getCount() - 1,
											deleteConditionLongClickListener),
									conditionList.getChildCount() - 1);
						}
					}
					break;
				case 21:
					// Same scheme for minutes: the second list starts one past the start minute,
					// and the end is betweenStart + which + 1, so a start of 58 leaves only 59.
					if (betweenStart == -1) {
						betweenStart = which;
						String[] values = new String[60 - betweenStart - 1];
						for (int i = 0; i < values.length; i++) {
							if (betweenStart + 1 + i < 10) {
								values[i] = "0" + String.valueOf(betweenStart + 1 + i);
							} else {
								values[i] = String.valueOf(betweenStart + 1 + i);
							}
						}
						contextFragmentDialog = showDialog(113,
								Utilities.getString(context, R.string._is_between,
										Utilities.getString(context, R.string.minute))
										+ " "
										+ (betweenStart < 10 ? "0" + betweenStart : betweenStart)
										+ " "
										+ Utilities.getString(context, R.string.and),
								values, -1L, onDateValueListener, null, null);
					} else {
						if (conditions.add(conditionType, betweenStart, betweenStart + which + 1)) {
							conditionList.addView(
									conditions.getView(conditions.getCount() - 1,
											deleteConditionLongClickListener),
									conditionList.getChildCount() - 1);
						}
					}
					break;
				case 0:
				case 5:
				case 14:
					// Multi-choice conditions store the dialog's selection value as is.
					if (conditions.add(conditionType, contextFragmentDialog.getMultiChoiceValue())) {
						conditionList.addView(
								conditions.getView(conditions.getCount() - 1,
										deleteConditionLongClickListener),
								conditionList.getChildCount() - 1);
					}
					break;
				case 6:
				case 8:
				case 7:
					// Example: which 2 stores the current year plus 2.
					if (conditions.add(conditionType, date.year + which)) {
						conditionList.addView(
								conditions.getView(conditions.getCount() - 1,
										deleteConditionLongClickListener),
								conditionList.getChildCount() - 1);
					}
					break;
				case 9:
					// Example: if the current year is Y and the start pick is index 1, the start
					// is Y+1, the second list runs Y+2 to Y+6, and index 0 there gives end Y+2.
					if (betweenStart == -1) {
						betweenStart = date.year + which;
						String[] values = new String[5];
						for (int i = 0; i < values.length; i++) {
							values[i] = String.valueOf(betweenStart + 1 + i);
						}
						contextFragmentDialog = showDialog(113,
								Utilities.getString(context, R.string._is_between,
										Utilities.getString(context, R.string.year))
										+ " "
										+ betweenStart
										+ " "
										+ Utilities.getString(context, R.string.and),
								values, -1L, onDateValueListener, null, null);
					} else {
						if (conditions.add(conditionType, betweenStart, betweenStart + which + 1)) {
							conditionList.addView(
									conditions.getView(conditions.getCount() - 1,
											deleteConditionLongClickListener),
									conditionList.getChildCount() - 1);
						}
					}
					break;
				case 3:
				case 2:
				case 1:
					// Index 0 stands for day 1.
					if (conditions.add(conditionType, which + 1)) {
						conditionList.addView(
								conditions.getView(conditions.getCount() - 1,
										deleteConditionLongClickListener),
								conditionList.getChildCount() - 1);
					}
					break;
				case 4:
					// Example: picking 10 gives which 9 and start 10; the second list shows 11 to
					// 31 (21 entries), and picking 15 (which 4) gives 10 + 4 + 1 = 15.
					if (betweenStart == -1) {
						betweenStart = which + 1;
						String[] values = new String[31 - betweenStart];
						for (int i = 0; i < values.length; i++) {
							values[i] = String.valueOf(betweenStart + 1 + i);
						}
						contextFragmentDialog = showDialog(113,
								Utilities.getString(context, R.string._is_between,
										Utilities.getString(context, R.string.day_of_month))
										+ " "
										+ betweenStart
										+ " "
										+ Utilities.getString(context, R.string.and),
								values, -1L, onDateValueListener, null, null);
					} else {
						if (conditions.add(conditionType, betweenStart, betweenStart + which + 1)) {
							conditionList.addView(
									conditions.getView(conditions.getCount() - 1,
											deleteConditionLongClickListener),
									conditionList.getChildCount() - 1);
						}
					}
					break;
				case 30:
				case 31:
					// getWifiList turns the selected bits into quoted SSIDs, using the list built
					// when the dialog opened.
					if (conditions.add(conditionType,
							getWifiList(contextFragmentDialog.getMultiChoiceValue()))) {
						conditionList.addView(
								conditions.getView(conditions.getCount() - 1,
										deleteConditionLongClickListener),
								conditionList.getChildCount() - 1);
					}
					break;
			}
		}
	};

	DialogInterface.OnClickListener	onPortClickListener					= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The typed port text, entered with the input set up by setParams in
			// onControllerSelected, is stored with the controller ID.
			if (actions.add(actionType, controller.getID(),
					contextFragmentDialog.getEditTextValue())) {
				actionList.addView(
						actions.getView(actions.getCount() - 1, deleteActionLongClickListener),
						actionList.getChildCount() - 1);
			}
		}
	};

	DialogInterface.OnClickListener	onHostClickListener					= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The typed host text is stored with the ID of the controller picked earlier.
			if (actions.add(actionType, controller.getID(),
					contextFragmentDialog.getEditTextValue())) {
				actionList.addView(
						actions.getView(actions.getCount() - 1, deleteActionLongClickListener),
						actionList.getChildCount() - 1);
			}
		}
	};

	DialogInterface.OnClickListener	onRingtoneClickListener				= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Previews the tapped ringtone and records its index for onPreferenceValueListener;
			// nothing happens without a dialog reference or a value list.
			if (contextFragmentDialog != null) {
				String[] values = RingtonePreference.getRingtonesValues(preferenceTag
						.getRingtoneType());
				if (values != null) {
					currentRingtone = which;
					Ringtone alarmSound = RingtoneManager.getRingtone(getContext(),
							Uri.parse(values[which]));
					alarmSound.play();
				}
			}
		}
	};

	View.OnClickListener			onPatternListener					= new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// The test entry runs the preference's pattern with the text currently typed.
			if (contextFragmentDialog != null) {
				PatternPreference.patternExecute(getContext(), preferenceTag.getPatternType(),
						contextFragmentDialog.getEditTextValue());
			}
		}
	};

	private DialogInterface.OnClickListener	onControllerSelected		= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			contextFragmentDialog.dismiss();
			// The picked controller goes into the shared field, which the host and port listeners
			// read later.
			controller = controllers.getController(which);
			switch (actionType) {
				case 10:
				case 11:
				case 14:
					// These types need only the controller ID.
					if (actions.add(actionType, controller.getID())) {
						actionList.addView(
								actions.getView(actions.getCount() - 1,
										deleteActionLongClickListener),
								actionList.getChildCount() - 1);
					}
					break;
				case 12:
					// The edit field is prefilled with the controller's current host;
					// onHostClickListener stores the result.
					contextFragmentDialog = showDialog(109, R.string.controller_update_host,
							new String[] {controller.getConfiguration().getHost(),
									Utilities.getString(1, context, R.string.host)},
							-1L, null, onHostClickListener, null);
					break;
				case 13:
					contextFragmentDialog = showDialog(109, R.string.controller_update_port,
							new String[] {String.valueOf(controller.getConfiguration().getPort()),
									Utilities.getString(1, context, R.string.port)},
							-1L, null, onPortClickListener, null);
					// Applied to the new dialog after showDialog returns it.
					contextFragmentDialog.setParams("0123456789", InputType.TYPE_CLASS_NUMBER);
					break;
			}
		}
	};

	private DialogInterface.OnClickListener	onSchedulerSelected			= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			contextFragmentDialog.dismiss();
			// A local Scheduler that shadows the one being edited; only its ID goes into the
			// action.
			Scheduler scheduler = schedulers.getScheduler(which);
			switch (actionType) {
				case 15:
				case 16:
					if (actions.add(actionType, scheduler.getID())) {
						actionList.addView(
								actions.getView(actions.getCount() - 1,
										deleteActionLongClickListener),
								actionList.getChildCount() - 1);
					}
					break;
			}
		}
	};

	DialogInterface.OnClickListener			closeClickListener			= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Confirmation from cancelScheduler: closes without saving.
			finish();
		}
	};

}
