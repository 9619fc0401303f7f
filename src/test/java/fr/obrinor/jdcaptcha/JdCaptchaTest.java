/*
 * Builds the main JdCaptcha activity under Robolectric on a small portrait screen and checks what
 * it shows. It covers which of the four tab strips hold which tabs for unregistered and registered
 * devices, the welcome dialog, the long-press tab menu and the tab order it saves for each
 * orientation, list navigation on small screens, the drawer, register links and the shake gesture.
 * Every test starts from Harness.start(); tests that need a registered device call
 * Harness.register() before building the activity, since the tabs shown depend on the stored
 * registration. Saved tab orders are read back from prefTabsPortrait and prefTabsLandscape as tab
 * keys, separated by commas within a view and by semicolons between views.
 */
package fr.obrinor.jdcaptcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dalnovik.ui.TabHost;
import com.dalnovik.ui.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;


/** The main screen: tabs by registration, welcome dialog, tab menu, list navigation, drawer, links, shake. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of StartTest, which holds the stand-in server
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class JdCaptchaTest {

	/**
	 * Tab titles as the strips and menus show them; the keys in saved orders differ, for example
	 * register and my_community.
	 */
	static final String HOME = "Home", SCHEDULER = "Scheduler", REGISTRATION = "Registration",
			ANONYMOUS = "anonymous community", MY_COMMUNITY = "my community", CONTROLLERS = "Controllers", LOGS = "Logs";

	@Before
	public void setUp() throws Exception {
		Harness.start();
	}

	/**
	 * The application's default preferences, where these tests set and read prefStartUp, the tab
	 * switches and the saved tab orders.
	 */
	static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * setup() runs the activity's creation through to its being visible; idling the main looper
	 * afterwards runs what those steps posted.
	 */
	static JdCaptcha start(Intent intent) {
		JdCaptcha activity = Robolectric.buildActivity(JdCaptcha.class, intent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return activity;
	}

	static JdCaptcha start() {
		// prefStartUp false keeps the welcome dialog closed; the welcome test starts without
		// setting it.
		prefs().edit().putBoolean("prefStartUp", false).commit();
		return start(new Intent(RuntimeEnvironment.getApplication(), JdCaptcha.class));
	}

	static List<String> titles(JdCaptcha activity, int tabsId) {
		TabHost tabs = (TabHost) activity.findViewById(tabsId);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.add(tabs.getTitle(i).toString());
		}
		return titles;
	}

	/** A press held in the middle of the tab strip for 1.5 s, which TabHost reads as a long click. */
	static AlertDialog longPress(JdCaptcha activity, int tabsId) {
		TabHost tabs = (TabHost) activity.findViewById(tabsId);
		long down = SystemClock.uptimeMillis();
		float x = tabs.getWidth() / 2f, y = tabs.getHeight() / 2f;
		// Both events share the same down time and only the up event is 1.5 s later, which is what
		// makes the press long.
		tabs.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		tabs.dispatchTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Null when no alert dialog was shown since the last reset.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static List<String> items(AlertDialog dialog) {
		List<String> items = new ArrayList<>();
		for (CharSequence item : shadowOf(dialog).getItems()) {
			items.add(item.toString());
		}
		return items;
	}

	static void choose(AlertDialog dialog, String item) {
		// Chooses by visible text, so the tests do not depend on item positions.
		shadowOf(dialog).clickOnItem(items(dialog).indexOf(item));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void unregisteredDeviceShowsRegistrationAndControllers() {
		JdCaptcha activity = start();
		// tabs0 to tabs3 are the four views; while unregistered, only the registration and
		// controllers tabs are shown.
		assertEquals(List.of(REGISTRATION), titles(activity, R.id.tabs0));
		assertEquals(List.of(), titles(activity, R.id.tabs1));
		assertEquals(List.of(CONTROLLERS), titles(activity, R.id.tabs2));
		assertEquals(List.of(), titles(activity, R.id.tabs3));
		assertTrue(activity.findViewById(R.id.unregistered).isShown());
	}

	@Test
	public void registeredDeviceShowsEveryTabAndHidesTheOnesSwitchedOff() throws Exception {
		Harness.register();
		JdCaptcha activity = start();
		assertEquals(List.of(HOME, SCHEDULER, REGISTRATION), titles(activity, R.id.tabs0));
		assertEquals(List.of(ANONYMOUS, MY_COMMUNITY), titles(activity, R.id.tabs1));
		assertEquals(List.of(CONTROLLERS), titles(activity, R.id.tabs2));
		assertEquals(List.of(LOGS), titles(activity, R.id.tabs3));

		// Two tab switches are turned off, and a new activity is built to read them.
		prefs().edit().putBoolean("prefLogsTab", false).putBoolean("prefSchedulerTab", false).commit();
		activity = start();
		assertEquals(List.of(HOME, REGISTRATION), titles(activity, R.id.tabs0));
		assertEquals(List.of(), titles(activity, R.id.tabs3));
	}

	@Test
	public void aTabNamedByTheShortcutExtraIsShown() throws Exception {
		Harness.register();
		prefs().edit().putBoolean("prefStartUp", false).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JdCaptcha.class).putExtra(JdCaptcha.EXTRA_TAB, "register");
		JdCaptcha activity = start(intent);
		// Index 2 is the registration tab in the default first view: home, scheduler,
		// registration.
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager0)).getCurrentItem());
	}

	@Test
	public void welcomeDialogShowsUntilTheUserAsksNotToSeeItAgain() {
		// prefStartUp is not set here, so the welcome dialog opens.
		JdCaptcha activity = start(new Intent(RuntimeEnvironment.getApplication(), JdCaptcha.class));
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(welcome);
		assertTrue(welcome.isShowing());
		// Ticking the box writes prefStartUp false at once, before the dialog's button is pressed.
		welcome.findViewById(R.id.dontshow).performClick();
		assertFalse(prefs().getBoolean("prefStartUp", true));
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Reset so that the first activity's dialog cannot satisfy the null check below.
		ShadowAlertDialog.reset();
		start(new Intent(RuntimeEnvironment.getApplication(), JdCaptcha.class));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tabMenuMovesTabsAndKeepsTheOrderForThisOrientation() throws Exception {
		Harness.register();
		JdCaptcha activity = start();
		AlertDialog menu = longPress(activity, R.id.tabs0);
		// The first tab is current: no "move before"
		assertEquals(List.of("Jump to", "Move after", "Move to view", "Reset to default"), items(menu));
		// Move after lists the strip's other tabs; choosing the last one moves home to the end.
		choose(menu, "Move after");
		AlertDialog targets = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(List.of(SCHEDULER, REGISTRATION), items(targets));
		choose(targets, REGISTRATION);
		assertEquals(List.of(SCHEDULER, REGISTRATION, HOME), titles(activity, R.id.tabs0));
		String saved = prefs().getString("prefTabsPortrait", null);
		// The saved string also names filestube in the third view even though that tab is hidden.
		assertEquals("scheduler,register,home;anonymous,my_community;filestube,controllers;logs", saved);
		// Only the current orientation's order is written; landscape stays unset.
		assertNull(prefs().getString("prefTabsLandscape", null));

		// Jump to the last tab, then move it before the first one
		choose(longPress(activity, R.id.tabs0), "Jump to");
		choose(ShadowAlertDialog.getLatestAlertDialog(), HOME);
		// Home is now last, at index 2.
		assertEquals(2, ((TabHost) activity.findViewById(R.id.tabs0)).getCurrentItem());
		menu = longPress(activity, R.id.tabs0);
		// The current tab is now last, so Move before replaces Move after.
		assertEquals(List.of("Jump to", "Move before", "Move to view", "Reset to default"), items(menu));
		choose(menu, "Move before");
		targets = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(List.of(SCHEDULER, REGISTRATION), items(targets));
		// Choosing Scheduler, now the first tab, puts home back in front.
		choose(targets, SCHEDULER);
		assertEquals(List.of(HOME, SCHEDULER, REGISTRATION), titles(activity, R.id.tabs0));

		// The order is read again on the next start
		activity = start();
		// A new activity reads the order back from prefTabsPortrait.
		assertEquals(List.of(HOME, SCHEDULER, REGISTRATION), titles(activity, R.id.tabs0));
		assertEquals("home,scheduler,register;anonymous,my_community;filestube,controllers;logs",
				prefs().getString("prefTabsPortrait", null));
	}

	@Test
	public void tabMenuMovesATabToAnotherView() throws Exception {
		Harness.register();
		JdCaptcha activity = start();
		AlertDialog menu = longPress(activity, R.id.tabs1);
		choose(menu, "Move to view");
		AlertDialog views = ShadowAlertDialog.getLatestAlertDialog();
		// Each target view is shown as its first and last tab titles joined by " ... "; the tab's
		// own view is not offered.
		assertEquals(List.of(HOME + " ... " + REGISTRATION, CONTROLLERS + " ... " + CONTROLLERS, LOGS + " ... " + LOGS), items(views));
		choose(views, LOGS + " ... " + LOGS);
		assertEquals(List.of(MY_COMMUNITY), titles(activity, R.id.tabs1));
		// The moved tab goes to the end of the target view.
		assertEquals(List.of(LOGS, ANONYMOUS), titles(activity, R.id.tabs3));
		assertEquals("home,scheduler,register;my_community;filestube,controllers;logs,anonymous",
				prefs().getString("prefTabsPortrait", null));

		activity = start();
		assertEquals(List.of(LOGS, ANONYMOUS), titles(activity, R.id.tabs3));
	}

	@Test
	public void tabMenuMovesAStripsOnlyTabAway() throws Exception {
		Harness.register();
		JdCaptcha activity = start();
		choose(longPress(activity, R.id.tabs3), "Move to view");
		// Item 0 is the first view: logs, the only tab of the fourth view, goes to its end and
		// leaves the fourth view's part of the saved string empty.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("home,scheduler,register,logs;anonymous,my_community;filestube,controllers;", prefs().getString("prefTabsPortrait", null));

		activity = start();
		assertEquals(List.of(HOME, SCHEDULER, REGISTRATION, LOGS), titles(activity, R.id.tabs0));
		// The emptied view shows no tabs on the next start.
		assertEquals(List.of(), titles(activity, R.id.tabs3));
	}

	@Test
	public void aTouchOnAnEmptyPagerDoesNothing() {
		JdCaptcha activity = start();
		long now = SystemClock.uptimeMillis();
		// pager1 has no pages while unregistered, and a touch on it must not add tabs.
		activity.findViewById(R.id.pager1).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(List.of(), titles(activity, R.id.tabs1));
	}

	@Test
	public void turningThePhoneKeepsTheScreenAndShowsTheLandscapeOrder() throws Exception {
		Harness.register();
		prefs().edit().putBoolean("prefStartUp", false)
				.putString("prefTabsLandscape", "register,home,scheduler;anonymous,my_community;controllers;logs").commit();
		ActivityController<JdCaptcha> controller = Robolectric.buildActivity(JdCaptcha.class).setup();
		// The qualifiers switch to landscape and the configuration change is then applied, so the
		// activity must show the landscape order.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xhdpi");
		controller.configurationChange();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		JdCaptcha activity = controller.get();
		assertEquals(List.of(REGISTRATION, HOME, SCHEDULER), titles(activity, R.id.tabs0));
		// One set of action-bar items: the portrait pagers' fragments are gone
		RoboMenu menu = new RoboMenu(activity);
		// Collects the options menu from every fragment, so one left over from the portrait pagers
		// would add a second refresh item.
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		int refresh = 0;
		for (int i = 0; i < menu.size(); i++) {
			refresh += menu.getItem(i).getItemId() == R.id.refresh_anonymous ? 1 : 0;
		}
		assertEquals(1, refresh);
	}

	@Test
	public void aMainScreenRebuiltFromItsSavedStateShowsItsTabs() throws Exception {
		Harness.register();
		prefs().edit().putBoolean("prefStartUp", false).commit();
		android.os.Bundle saved = new android.os.Bundle();
		Robolectric.buildActivity(JdCaptcha.class).setup().saveInstanceState(saved);
		JdCaptcha activity = Robolectric.buildActivity(JdCaptcha.class).setup(saved).get();
		assertEquals(List.of(HOME, SCHEDULER, REGISTRATION), titles(activity, R.id.tabs0));
	}

	@Test
	public void tabMenuMovesTheShownTabWhenTheViewAlsoNamesHiddenOnes() {
		// Unregistered: the first view names home and scheduler too, the second view shows nothing
		JdCaptcha activity = start();
		AlertDialog menu = longPress(activity, R.id.tabs0);
		// With only one tab shown there is nothing to move before or after.
		assertEquals(List.of("Jump to", "Move to view", "Reset to default"), items(menu));
		choose(menu, "Move to view");
		AlertDialog views = ShadowAlertDialog.getLatestAlertDialog();
		// These are the other three views; the second and fourth show no titles because all their
		// tabs are hidden while unregistered.
		assertEquals(List.of(" ... ", CONTROLLERS + " ... " + CONTROLLERS, " ... "), items(views));
		// Item 0 is the second view: registration is appended after its hidden tabs, while the
		// hidden home and scheduler stay in the first view's saved part.
		shadowOf(views).clickOnItem(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(List.of(), titles(activity, R.id.tabs0));
		assertEquals(List.of(REGISTRATION), titles(activity, R.id.tabs1));
		assertEquals("home,scheduler;anonymous,my_community,register;filestube,controllers;logs",
				prefs().getString("prefTabsPortrait", null));
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void tabMenuResetForgetsTheOrderOfThisOrientationOnly() throws Exception {
		Harness.register();
		prefs().edit().putString("prefTabsPortrait", "register,home;anonymous;controllers;logs")
				.putString("prefTabsLandscape", "register,home,scheduler;anonymous,my_community;controllers;logs").commit();
		JdCaptcha activity = start();
		assertEquals(List.of(REGISTRATION, HOME, SCHEDULER), titles(activity, R.id.tabs0));
		// Reset drops only the landscape order, leaves portrait as it was, and shows the restart
		// toast.
		choose(longPress(activity, R.id.tabs0), "Reset to default");
		assertNull(prefs().getString("prefTabsLandscape", null));
		assertEquals("register,home;anonymous;controllers;logs", prefs().getString("prefTabsPortrait", null));
		assertEquals(activity.getString(R.string.application_restart), ShadowToast.getTextOfLatestToast());

		activity = start();
		// The next start in landscape uses the default order.
		assertEquals(List.of(HOME, SCHEDULER, REGISTRATION), titles(activity, R.id.tabs0));
	}

	@Test
	@Config(qualifiers = "small")
	public void onePagerUsesTheActionBarList() throws Exception {
		Harness.register();
		JdCaptcha activity = start();
		// A small screen has a single pager, so there is no pager1 and the first strip is gone.
		assertNull(activity.findViewById(R.id.pager1));
		assertEquals(View.GONE, activity.findViewById(R.id.tabs0).getVisibility());
		ActionBar actionBar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
		// Seven entries: every tab of a registered device except the hidden FilesTube.
		assertEquals(7, actionBar.getNavigationItemCount());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager0);

		// The list selection and the pager position follow each other in both directions.
		actionBar.setSelectedNavigationItem(3);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(3, pager.getCurrentItem());
		pager.setCurrentItem(5);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(5, actionBar.getSelectedNavigationIndex());
	}

	@Test
	public void drawerOpensPreferencesAboutAndQuits() {
		JdCaptcha activity = start();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		List<Integer> states = new ArrayList<>();
		drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			public void onDrawerStateChanged(int state) {
				states.add(state);
			}
		});
		// The home button starts opening the drawer, so its only state change so far is settling.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(List.of(DrawerLayout.STATE_SETTLING), states);
		// Three entries: preferences, about and quit, in that order.
		assertEquals(3, list.getAdapter().getCount());

		shadowOf(list).performItemClick(0);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).performItemClick(1);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(activity.isFinishing());
		shadowOf(list).performItemClick(2);
		// The third entry finishes the activity instead of starting another one.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void registerLinkFillsTheCodeAndRegisters() throws Exception {
		prefs().edit().putBoolean("prefStartUp", false).commit();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.captcha-api.example/jdcaptcha/register/" + Harness.CODE));
		link.setClass(RuntimeEnvironment.getApplication(), JdCaptcha.class);
		JdCaptcha activity = start(link);
		// The code in the link is split at its dashes into the three fields: ABC-DEF-GHI gives
		// ABC, DEF and GHI.
		assertEquals("ABC", ((android.widget.EditText) activity.findViewById(R.id.code0)).getText().toString());
		assertEquals("DEF", ((android.widget.EditText) activity.findViewById(R.id.code1)).getText().toString());
		assertEquals("GHI", ((android.widget.EditText) activity.findViewById(R.id.code2)).getText().toString());
		// Registration then runs without a tap and stores a device_id.
		assertTrue(Harness.waitFor(() -> new fr.obrinor.jdcaptcha.Config(activity, "register").hasKey("device_id")));
	}

	@Test
	public void aLinkToTheOpenAppGetsAMainScreenThatReadsIt() throws Exception {
		// JdCaptcha reads its intent in onCreate only (no onNewIntent): each link must start a new one
		ComponentName main = new ComponentName(RuntimeEnvironment.getApplication(), JdCaptcha.class);
		// LAUNCH_MULTIPLE is the standard mode, so each link gets a new instance.
		assertEquals(ActivityInfo.LAUNCH_MULTIPLE, RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(main, 0).launchMode);
	}

	@Test
	public void shakeShowsTheFilesTubeTab() throws Exception {
		// The accelerometer is added before the activity starts so that the activity can register
		// itself as its listener.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		JdCaptcha activity = start();
		assertEquals(List.of(CONTROLLERS), titles(activity, R.id.tabs2));
		assertTrue(shadowOf(sensors).hasListener(activity));

		// A phone lying still, then a jolt well above the threshold
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.8f}).build());
		// After a single resting reading the tab is still off.
		assertFalse(prefs().getBoolean("prefFilesTubeTab", false));
		Thread.sleep(150);
		// The jump from (0, 0, 9.8) to (30, 30, 9.8) is the jolt: it turns prefFilesTubeTab on,
		// shows the toast and puts FilesTube before Controllers.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {30, 30, 9.8f}).build());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(prefs().getBoolean("prefFilesTubeTab", false));
		assertEquals(activity.getString(R.string.easter_egg_found), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("FilesTube", CONTROLLERS), titles(activity, R.id.tabs2));

		// A further shake finds nothing new
		ShadowToast.reset();
		// The toast was reset first, so the null check proves the return to rest shows no new
		// toast while the tab is already on.
		Thread.sleep(150);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.8f}).build());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
	}
}
