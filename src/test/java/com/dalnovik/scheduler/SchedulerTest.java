/*
 * Runs the scheduler feature end to end under Robolectric: the task list tab inside JdCaptcha, the
 * SchedulerForm wizard, and SchedulerService reacting to alarms, broadcasts and sensor events.
 * task() writes tasks straight to storage as raw condition and action strings. stored() builds a
 * fresh Schedulers on every call, so it sees whatever the UI or the service wrote last. setUp
 * starts the shared Harness server and pins the clock to NOW, and every time the tests expect is
 * derived from that instant. Most service tests give each task a "2,prefX,on" action and use
 * pref() to check whether that task ran.
 */
package com.dalnovik.scheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovik.common.TabsAdapter;
import com.dalnovik.ui.ItemPreference;

import fr.obrinor.jdcaptcha.Harness;
import fr.obrinor.jdcaptcha.JdCaptcha;
import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.appserver.AppServer;

/** Scheduled tasks: the tab, the wizard (SchedulerForm) and SchedulerService. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h2400dp") // main stacks four pagers: room for the rows
@GraphicsMode(GraphicsMode.Mode.NATIVE) // StartTest's sandbox, so Harness (and its server) exists once
public class SchedulerTest {

	/** Wednesday 2024-03-13 10:20:30 in the JVM's zone. */
	private static final long NOW = java.time.LocalDateTime.of(2024, 3, 13, 10, 20, 30)
			.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();

	/**
	 * The Robolectric application, used as the Context for storage, system services and
	 * broadcasts.
	 */
	private Application app;
	/**
	 * The Harness's AppServer. Its state is read and changed by the server while requests come in,
	 * so the tests lock on it before touching state().
	 */
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		// The application must be set before start(), because the helpers and tasks built later
		// use it as their Context.
		app = RuntimeEnvironment.getApplication();
		// Harness.start() hands back the one server the whole sandbox shares, so server state may
		// carry over from earlier tests.
		server = Harness.start();
		// The framework reads the host's clock (Robolectric's, which starts at 1970): a weekday morning.
		SystemClock.setCurrentTimeMillis(NOW);
	}

	/** SchedulerService (re)started, as Android starts it. */
	private SchedulerService startService() {
		// Only onCreate runs. The alarm test delivers onStartCommand itself, with the intent that
		// TimerReceiver starts.
		return Robolectric.buildService(SchedulerService.class).create().get();
	}

	/** A task stored as the wizard stores it. */
	private Scheduler task(String title, String condition, String action) {
		// A Scheduler built with id 0. Tests read getID() after save() so other tasks' action
		// strings can refer to this one.
		Scheduler s = new Scheduler(app, 0);
		s.setName(title);
		s.setEnable(true);
		s.setRawConditions(condition);
		s.setRawActions(action);
		// Fails the test at once if storage rejects the task, instead of failing later on a
		// missing row.
		assertTrue(s.save());
		return s;
	}

	/** The tasks the stand-in keeps for this device. */
	private String savedOnServer() {
		// Looks up the device entry whose deviceId matches this install. It returns "" when there
		// is no such device or no "scheduler" entry, so contains() checks on the result simply
		// fail.
		String did = Harness.deviceId();
		synchronized (server) {
			return server.state().devices.stream().filter(d -> d.deviceId.equals(did))
					.map(d -> d.saved.getOrDefault("scheduler", "")).findFirst().orElse("");
		}
	}

	/** The launcher activity with its scheduler tab shown. */
	private SchedulerFragment openTab(JdCaptcha activity) throws Exception {
		// The layout may split the tabs over up to four pagers. A pager missing from this layout
		// is skipped, and the first adapter whose getTab index is below its count holds the
		// scheduler tab and is switched to it.
		for (int id : new int[] {R.id.pager0, R.id.pager1, R.id.pager2, R.id.pager3}) {
			ViewPager pager = (ViewPager) activity.findViewById(id);
			if (pager == null) continue;
			TabsAdapter tabs = (TabsAdapter) pager.getAdapter();
			int i = tabs.getTab(JdCaptcha.TAB_SCHEDULER);
			if (i < tabs.getCount()) {
				pager.setCurrentItem(i, false);
				break;
			}
		}
		// A one-element array lets the polling lambda hand back the fragment it found.
		SchedulerFragment[] found = new SchedulerFragment[1];
		assertTrue(Harness.waitFor(() -> {
			for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
				if (f instanceof SchedulerFragment && f.getView() != null) found[0] = (SchedulerFragment) f;
			}
			// The count check can never fail. It only makes sure getListView() answers before the
			// fragment is returned.
			return found[0] != null && found[0].getListView().getCount() >= 0;
		}));
		return found[0];
	}

	/** The row of the task list that shows this title. */
	private static View row(ListView list, String title) throws Exception {
		// Rows appear only after layout, so this polls. If several rows show the title, the last
		// one wins.
		View[] found = new View[1];
		assertTrue(Harness.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView t = (TextView) list.getChildAt(i).findViewById(R.id.title);
				if (t != null && t.getText().toString().equals(title)) found[0] = list.getChildAt(i);
			}
			return found[0] != null;
		}));
		return found[0];
	}

	private static AlertDialog dialog() throws Exception {
		// The result of waitFor is ignored, so this returns null if no dialog shows up in time.
		Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Long click on the row, then an item of its menu (0 update, 1 delete, 2 execute). */
	private static void menu(View row, int item) throws Exception {
		// Clearing the latest dialog first makes dialog() wait for the menu this long click opens,
		// not an earlier dialog.
		ShadowAlertDialog.reset();
		row.performLongClick();
		shadowOf(dialog()).clickOnItem(item);
	}

	/** The positive button of the latest dialog. */
	private static void yes() throws Exception {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work that the click posted, so assertions see its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Set by tabWithTasks and read by the tests that call it.
	 */
	private ListView list;

	/** alice registered, two tasks stored, the scheduler tab shown. */
	private JdCaptcha tabWithTasks() throws Exception {
		// The device is registered before the tasks are stored and before the activity starts.
		Harness.register();
		task("Night", "14,1/A", "17");
		task("Plug", "32/A", "0,prefDebug,1");
		JdCaptcha activity = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		list = openTab(activity).getListView();
		// Each poll advances the main looper by 500 ms of fake time, so the throttled reload gets
		// its chance to run.
		boolean ok = Harness.waitFor(() -> { // the list reloads at most every 2 s
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return list.getCount() == 2;
		});
		// On failure the message shows the row count and every stored task.
		assertTrue("rows: " + list.getCount() + " " + new Schedulers(app).exportToString(), ok);
		return activity;
	}

	private static Scheduler stored(String title) {
		// setAll() loads every task. The first task with a matching name is returned, and null
		// when there is none; the delete tests rely on that null.
		Schedulers all = new Schedulers(RuntimeEnvironment.getApplication());
		all.setAll();
		for (int i = 0; i < all.getCount(); i++) {
			if (all.getScheduler(i).getName().equals(title)) return all.getScheduler(i);
		}
		return null;
	}

	@Test
	public void tabListsTasksAndTapShowsSummary() throws Exception {
		// Both rows are checked against a freshly stored task, which has never run and is enabled.
		tabWithTasks();
		View plug = row(list, "Plug");
		assertTrue(((TextView) plug.findViewById(R.id.last)).getText().toString().contains("ever"));
		assertTrue(((CheckBox) plug.findViewById(R.id.enabled)).isChecked());
		ShadowAlertDialog.reset();
		plug.performClick();
		AlertDialog summary = dialog();
		String text = ((TextView) summary.findViewById(R.id.message)).getText().toString();
		assertTrue(text, text.contains("lugged") && text.contains("Debug mode"));
	}

	@Test
	public void enableCheckboxStoresTheState() throws Exception {
		tabWithTasks();
		// Each click toggles the checkbox, and stored() re-reads storage to confirm the write
		// after each one.
		row(list, "Night").findViewById(R.id.enabled).performClick();
		assertFalse(stored("Night").getEnable());
		row(list, "Night").findViewById(R.id.enabled).performClick();
		assertTrue(stored("Night").getEnable());
	}

	@Test
	public void deleteAsksThenRemovesTheTask() throws Exception {
		tabWithTasks();
		// Item 1 of the long-click menu asks before deleting, so yes() is needed before the task
		// is gone.
		menu(row(list, "Night"), 1);
		yes();
		assertNull(stored("Night"));
		// Three seconds passes the 2 s reload limit, so the list can drop the deleted row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the list reloads at most every 2 s
		assertTrue(Harness.waitFor(() -> list.getCount() == 1));
	}

	@Test
	public void runNowExecutesTheActionsWhileEventsNoLongerDo() throws Exception {
		JdCaptcha activity = tabWithTasks();
		// Turns the global scheduler switch off before the service starts. The headset broadcast
		// must then leave prefDebug alone, while "run now" (menu item 2) still runs the action and
		// records a last-run time.
		activity.findViewById(R.id.scheduler_enabled).performClick(); // "Scheduler disabled"
		startService();
		// Broadcasting before the receiver is registered would be lost, so the test waits for the
		// receiver first.
		assertTrue(Harness.waitFor(() -> shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG))));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// Lets any pending work finish, so the assertFalse below is not just ahead of a late run.
		Harness.settle();
		assertFalse(new Preferences(app).getBoolean("prefDebug", false));
		menu(row(list, "Plug"), 2);
		assertTrue(Harness.waitFor(() -> new Preferences(app).getBoolean("prefDebug", false)));
		assertTrue(Harness.waitFor(() -> stored("Plug").getLast() > 0));
	}

	@Test
	public void saveThenRestoreThroughTheServer() throws Exception {
		JdCaptcha activity = tabWithTasks();
		// The save menu item uploads the task list. The test waits until the server's copy
		// mentions Plug.
		shadowOf(activity).clickMenuItem(R.id.save_scheduler);
		assertTrue(Harness.waitFor(() -> savedOnServer().contains("Plug")));
		// The id is read before deleting, so the restore can be checked against it.
		int id = stored("Night").getID();
		menu(row(list, "Night"), 1);
		yes();
		assertNull(stored("Night"));
		shadowOf(activity).clickMenuItem(R.id.restore_scheduler);
		assertTrue(Harness.waitFor(() -> stored("Night") != null));
		assertEquals("14,1/A", stored("Night").getRawCondition());
		assertEquals(id, stored("Night").getID()); // the saved id, so a later restore updates this row
		// Two tasks in total shows that the restore left Plug as a single row rather than adding a
		// copy.
		assertEquals(2, new Schedulers(app).exportToJSONArray().length());
	}

	@Test
	public void saveForADeviceTheServerNoLongerKnowsShowsAnError() throws Exception {
		JdCaptcha activity = tabWithTasks();
		String did = Harness.deviceId();
		// Removing this device from the server state makes the following save fail on the server
		// side.
		synchronized (server) {
			server.state().devices.removeIf(d -> d.deviceId.equals(did));
		}
		ShadowAlertDialog.reset();
		shadowOf(activity).clickMenuItem(R.id.save_scheduler);
		String text = ((TextView) dialog().findViewById(R.id.message)).getText().toString();
		// Only the first 10 characters of each string are compared, and either error message
		// passes.
		assertTrue(text, text.contains(Utilities.getString(app, R.string.unregistered_error).substring(0, 10))
				|| text.contains(Utilities.getString(app, R.string.undefined_error).substring(0, 10)));
	}

	// ---- the wizard (SchedulerForm) ----

	/** The wizard as the tab's "add" menu item opens it. */
	private SchedulerForm openForm() throws Exception {
		// Robolectric does not launch the started intent, so the form is built from exactly that
		// intent after checking its target.
		JdCaptcha activity = tabWithTasks();
		shadowOf(activity).clickMenuItem(R.id.add_scheduler);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SchedulerForm.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(SchedulerForm.class, started).setup().get();
	}

	/** In the latest add-condition/add-action dialog: opens the group of the item tagged so, and taps the item. */
	private static void pick(Object tag) throws Exception {
		// Items sit in groups, and each group's header is the sibling just before the group.
		// Clicking the header opens the group, then the item is tapped, and the looper is idled so
		// any dialog the item opens is there.
		View item = find(dialog().getWindow().getDecorView(), tag);
		ViewGroup group = (ViewGroup) item.getParent(), all = (ViewGroup) group.getParent();
		ShadowAlertDialog.reset();
		all.getChildAt(all.indexOfChild(group) - 1).performClick();
		item.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search for the first view whose tag equals the given one. Tags may be strings or
	 * PreferenceTag objects.
	 */
	private static View find(View v, Object tag) {
		if (tag.equals(v.getTag())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), tag);
			if (found != null) return found;
		}
		return null;
	}

	/** Taps the "add" row (the last one) of the current step's list. */
	private static void add(SchedulerForm form, int listId) throws Exception {
		ViewGroup list = (ViewGroup) form.findViewById(listId);
		ShadowAlertDialog.reset();
		// The "add" row is always the last child of the step's list. dialog() then waits for the
		// chooser it opens.
		list.getChildAt(list.getChildCount() - 1).performClick();
		dialog();
	}

	private static void next(SchedulerForm form) {
		// button1 moves to the next step. On the last step it saves the task and finishes the
		// form.
		form.findViewById(R.id.button1).performClick();
	}

	@Test
	public void wizardAddsConditionsOfEachKindThroughItsDialogs() throws Exception {
		SchedulerForm form = openForm();
		((EditText) form.findViewById(R.id.name)).setText("Evening");
		next(form);
		add(form, R.id.condition_list);
		// A multiple-choice dialog follows. Items 0 and 4 are checked, and then yes() confirms
		// them.
		pick("day_of_week_is"); // multiple choice: Monday and Friday
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(4);
		yes();
		add(form, R.id.condition_list);
		pick("time_is");
		((TimePickerDialog) dialog()).updateTime(21, 30);
		yes();
		add(form, R.id.condition_list);
		pick("flight_mode_is_off");
		add(form, R.id.condition_list);
		pick("headset_is_plugged");
		// Five children means the four added conditions plus the "add" row.
		assertEquals(5, ((ViewGroup) form.findViewById(R.id.condition_list)).getChildCount());
		next(form);
		add(form, R.id.list);
		pick("scheduler_save");
		next(form);
		// OK becomes enabled once the task has a name, a condition and an action.
		assertTrue(form.findViewById(R.id.button1).isEnabled());
		String summary = ((TextView) form.findViewById(R.id.condition_value)).getText().toString();
		assertTrue(summary, summary.contains("9:30") && summary.contains("lugged"));
		next(form);
		Scheduler saved = stored("Evening");
		// A time of day is stored as the epoch seconds of that time on 2000-02-01 local, as at()
		// computes. Conditions keep the order they were added and are joined A&&B&&C&&D. The 17 of
		// the first condition equals 1 + 16, bits 0 and 4, matching the two items clicked.
		long time = java.time.LocalDateTime.of(2000, 2, 1, 21, 30).atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
		assertEquals("0,17;22," + time + ";27;32/A&&B&&C&&D", saved.getRawCondition());
		assertEquals("17", saved.getRawAction());
		assertTrue(form.isFinishing());
	}

	@Test
	public void deletingAConditionKeepsTheEquationOnTheOthers() {
		Scheduler.Conditions and = new Scheduler.Conditions(app, "27;32;26/A&&B&&C");
		// Deleting index 1 removes the second code and renames the later letters, so the equation
		// still refers to the same remaining conditions.
		and.delete(1);
		assertEquals("27;26/A&&B", and.toString()); // C is B now
		Scheduler.Conditions or = new Scheduler.Conditions(app, "27;32;26/(A||B)&&C");
		or.delete(1);
		assertEquals("27;26/A&&B", or.toString()); // not always true on the OR side
	}

	@Test
	public void wizardAddsActionsOfEachKindThroughItsDialogs() throws Exception {
		// A disabled controller gives controller_enable an entry to pick. Its id appears in the
		// expected action string.
		com.dalnovik.controller.Controller jd = new com.dalnovik.controller.Controller(app, 0);
		jd.setTitle("JD");
		jd.setEnable(false);
		assertTrue(jd.save());
		SchedulerForm form = openForm();
		((EditText) form.findViewById(R.id.name)).setText("Backup");
		next(form);
		add(form, R.id.condition_list);
		pick("headset_is_unplugged");
		next(form);
		add(form, R.id.list); // preference: the preferences group fills itself, then a checkbox one
		// The preferences group fills itself in after it opens, so its header is clicked and the
		// test polls for the first checkbox-type tag inside it.
		View group = find(dialog().getWindow().getDecorView(), "populate_preferences");
		ViewGroup all = (ViewGroup) group.getParent();
		all.getChildAt(all.indexOfChild(group) - 1).performClick();
		ItemPreference.PreferenceTag[] box = new ItemPreference.PreferenceTag[1];
		assertTrue(Harness.waitFor(() -> (box[0] = checkBox(group)) != null));
		pick(box[0]);
		shadowOf(dialog()).clickOnItem(0); // enabled
		add(form, R.id.list);
		pick("send_captcha_to");
		shadowOf(dialog()).clickOnItem(0); // computer
		add(form, R.id.list);
		pick("receive_captcha_from");
		shadowOf(dialog()).clickOnItem(0); // my downloads
		add(form, R.id.list);
		pick("controller_enable");
		shadowOf(dialog()).clickOnItem(0);
		add(form, R.id.list);
		pick("scheduler_disable");
		// The expected string uses Plug's id, so item 1 must be Plug.
		shadowOf(dialog()).clickOnItem(1); // tasks by title: Night, Plug
		// Three save actions are added in this order, and they appear last in the raw action.
		for (String save : new String[] {"scheduler_save", "preferences_save", "controller_save"}) {
			add(form, R.id.list);
			pick(save);
		}
		next(form);
		String summary = ((TextView) form.findViewById(R.id.action_value)).getText().toString();
		assertTrue(summary, summary.contains("JD") && summary.contains("Plug"));
		next(form);
		// The test waits for the headset receiver to be registered before reading the saved action
		// from storage.
		assertTrue(Harness.waitFor(() -> shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG))));
		// Actions are joined by ';' in the order they were picked. Each carries the id or value
		// chosen in its dialog.
		assertEquals("0," + box[0].getPreference() + ",1;4,0;5,0;10," + jd.getID() + ";16," + stored("Plug").getID()
				+ ";17;18;19", stored("Backup").getRawAction());
	}

	/**
	 * Depth-first search for the first PreferenceTag of type 101, the type the test uses for a
	 * checkbox preference; null when there is none.
	 */
	private static ItemPreference.PreferenceTag checkBox(View v) {
		if (v.getTag() instanceof ItemPreference.PreferenceTag && ((ItemPreference.PreferenceTag) v.getTag()).getType() == 101) {
			return (ItemPreference.PreferenceTag) v.getTag();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ItemPreference.PreferenceTag found = checkBox(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void wizardOffersOkOnlyForAFullyDefinedTask() throws Exception {
		SchedulerForm form = openForm();
		((EditText) form.findViewById(R.id.name)).setText("Half");
		next(form);
		add(form, R.id.condition_list);
		pick("face_is_down");
		// The summary step can be reached before any action exists, and OK stays disabled there.
		form.findViewById(R.id.summary_tab).performClick();
		assertFalse(form.findViewById(R.id.button1).isEnabled());
		form.findViewById(R.id.action_tab).performClick();
		add(form, R.id.list);
		pick("scheduler_save");
		next(form);
		assertTrue(form.findViewById(R.id.button1).isEnabled());
	}

	// ---- SchedulerService ----

	private static long at(int hour, int minute) { // a time of day as the wizard stores it
		// The date is fixed at 2000-02-01 so that only the hour and minute vary, the same encoding
		// the wizard uses for times.
		return java.time.LocalDateTime.of(2000, 2, 1, hour, minute).atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
	}

	private boolean pref(String key) {
		// True only for the string "on". An unset key reads "" and so counts as not run.
		return new Preferences(app).getString(key, "").equals("on");
	}

	@Test
	public void timeConditionArmsTheAlarmThatRunsTheTask() throws Exception {
		// Coffee is due at 10:45, and Window holds from 10:45 to 11:15. Both are due at the same
		// instant.
		task("Coffee", "22," + at(10, 45) + "/A", "2,prefCoffee,on");
		task("Window", "25," + at(10, 45) + "," + at(11, 15) + "/A", "2,prefWindow,on");
		SchedulerService service = startService();
		// 24 min 30 s is 1470 s, and 10:20:30 plus 1470 s is exactly 10:45:00.
		long due = NOW + (24 * 60 + 30) * 1000L; // 10:45:00, before the hourly wake-up at 11:00
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm[] alarm = new ShadowAlarmManager.ScheduledAlarm[1];
		// Polls until the next scheduled alarm is exactly the one for 10:45.
		assertTrue(Harness.waitFor(() -> (alarm[0] = shadowOf(alarms).getNextScheduledAlarm()) != null
				&& alarm[0].getTriggerAtMs() == due));
		assertEquals(TimerReceiver.class.getName(), shadowOf(alarm[0].operation).getSavedIntent().getComponent().getClassName());
		assertFalse(pref("prefCoffee") || pref("prefWindow"));
		// The clock is moved to the due time before the PendingIntent fires, so the service sees
		// 10:45. The intent that TimerReceiver starts is then passed to onStartCommand by hand.
		SystemClock.setCurrentTimeMillis(due);
		alarm[0].operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertTrue(Harness.waitFor(() -> pref("prefCoffee") && pref("prefWindow")));
	}

	@Test
	public void alarmWakesTheServiceAtLeastHourly() throws Exception {
		task("Lunch", "22," + at(11, 30) + "/A", "2,prefLunch,on");
		startService();
		// 39 min 30 s after 10:20:30 is 11:00:00. Lunch at 11:30 comes after that, so the hourly
		// wake-up is the next alarm.
		long hour = NOW + (39 * 60 + 30) * 1000L; // 11:00:00
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertTrue(Harness.waitFor(() -> {
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
			return alarm != null && alarm.getTriggerAtMs() == hour;
		}));
	}

	/** On Wednesday 2024-03-13, the service (as it starts, or as its alarm fires) runs the date tasks that hold. */
	@Test
	public void dateConditionsHoldAsTheyRead() throws Exception {
		// Local midnights in epoch seconds, the form the date conditions take.
		long april = java.time.LocalDate.of(2024, 4, 1).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
		long march = java.time.LocalDate.of(2024, 3, 1).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
		long today = java.time.LocalDate.of(2024, 3, 13).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
		// The last case uses today as both bounds, so an inclusive one-day range must hold.
		String[][] holds = {{"0,4", "Wednesday"}, {"2,20", "day before 20"}, {"3,10", "day after 10"}, {"7,2025", "year before"},
				{"8,2023", "year after"}, {"11," + april, "date before"}, {"12," + march, "date after"},
				{"13," + march + "," + april, "date between"}, {"13," + today + "," + today, "date between, one day"}};
		String[][] fails = {{"2,10", "day before 10"}, {"3,20", "day after 20"}, {"7,2024", "year before"},
				{"8,2025", "year after"}, {"11," + march, "date before"}, {"12," + april, "date after"},
				{"33", "headset unplugged: no time condition, whatever its number begins with"}};
		// Each task's preference key comes from its condition's hashCode, so every task writes its
		// own key.
		for (String[] t : holds) task(t[1], t[0] + "/A", "2,pref" + t[0].hashCode() + ",on");
		for (String[] t : fails) task(t[1], t[0] + "/A", "2,pref" + t[0].hashCode() + ",on");
		startService();
		for (String[] t : holds) assertTrue(t[1], Harness.waitFor(() -> pref("pref" + t[0].hashCode())));
		// Settling before the negative checks keeps a late run from going unnoticed.
		Harness.settle(); // every task that ran has done its action
		for (String[] t : fails) assertFalse(t[1], pref("pref" + t[0].hashCode()));
	}

	/** Wifi (dis)connects, to "Home", as Android tells it. */
	private void wifi(NetworkInfo.DetailedState state) {
		// Sets the wifi NetworkInfo and the SSID "Home", then sends the broadcast with no extras.
		// The receiver has to read the state from these managers.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
				state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("Home");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	@Test
	public void eventsRunTheTasksWhoseConditionsTheyMeet() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer must exist before the service starts so that it can register a
		// listener. The test waits for that listener as well.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		task("Plug", "32/A", "2,prefPlug,on");
		task("Air", "26/A", "2,prefAir,on");
		task("Home", "30,\"Home\"/A", "2,prefHome,on");
		task("Down", "34/A", "2,prefDown,on");
		task("Tilt", "37/A", "2,prefTilt,on");
		task("Unplug", "33/A", "2,prefUnplug,on");
		// Off has the same condition as Unplug but is saved disabled, so the same broadcast must
		// run Unplug only.
		Scheduler off = task("Off", "33/A", "2,prefOff,on");
		off.setEnable(false);
		off.save();
		startService();
		assertTrue(Harness.waitFor(() -> shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG))
				&& shadowOf(sensors).getListeners().size() > 0));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertTrue(Harness.waitFor(() -> pref("prefPlug")));
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		assertTrue(Harness.waitFor(() -> pref("prefAir")));
		wifi(NetworkInfo.DetailedState.CONNECTED);
		assertTrue(Harness.waitFor(() -> pref("prefHome")));
		// Three readings on the z axis: +9.8 (face up), 0 (tilted), then -9.8 (face down).
		for (float z : new float[] {9.8f, 0, -9.8f}) { // face up, tilted, then face down
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, z}).build());
		}
		assertTrue(Harness.waitFor(() -> pref("prefDown") && pref("prefTilt")));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertTrue(Harness.waitFor(() -> pref("prefUnplug")));
		assertFalse(pref("prefOff")); // a disabled task does not run
	}

	@Test
	public void wifiChangesRunTheTasksOnTheConnection() throws Exception {
		// The wifi and headset states are set before the service starts, so its starting state is
		// disconnected and plugged.
		wifi(NetworkInfo.DetailedState.DISCONNECTED);
		((android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true); // plugged in at start
		task("Wifi", "28/A", "2,prefWifi,on");
		task("Unplugged on wifi", "33;28/A&&B", "2,prefUnpluggedOnWifi,on");
		startService();
		assertTrue(Harness.waitFor(() -> shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))));
		wifi(NetworkInfo.DetailedState.CONNECTED);
		assertTrue(Harness.waitFor(() -> pref("prefWifi")));
		// Only condition B holds after connecting, so the AND task must wait.
		assertFalse(pref("prefUnpluggedOnWifi"));
		// Unplugging now makes A true while B still holds.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertTrue(Harness.waitFor(() -> pref("prefUnpluggedOnWifi")));
	}

	@Test
	public void eachActionDoesWhatItNames() throws Exception {
		Harness.register();
		com.dalnovik.controller.Controller jd = new com.dalnovik.controller.Controller(app, 0);
		jd.setTitle("JD");
		jd.setEnable(false);
		assertTrue(jd.save());
		Scheduler later = task("Later", "14,1/A", "17");
		later.setEnable(false);
		later.save();
		// One task chains five actions, using the ids of the disabled controller and the disabled
		// Later task.
		task("All", "32/A", "0,prefDebug,1;1,prefLanguage,fr:French;10," + jd.getID() + ";15," + later.getID() + ";17");
		startService();
		assertTrue(Harness.waitFor(() -> shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG))));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// The last action, 17, uploads the task list. Once the server has "All", the earlier
		// actions are checked.
		assertTrue(Harness.waitFor(() -> savedOnServer().contains("All")));
		Preferences preferences = new Preferences(app);
		assertTrue(preferences.getBoolean("prefDebug", false));
		assertEquals("fr", preferences.getString("prefLanguage", ""));
		// Both are re-read from storage by id to confirm the actions changed them.
		assertTrue(new com.dalnovik.controller.Controller(app, jd.getID()).isEnabled());
		assertTrue(new Scheduler(app, later.getID()).getEnable());
	}
}
