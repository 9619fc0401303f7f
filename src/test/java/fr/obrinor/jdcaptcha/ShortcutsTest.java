/*
 * Exercises the launcher-shortcut picker Shortcuts and the two activities its shortcuts fire,
 * ShortcutsExecute and SchedulerExecute, under Robolectric. Each picker test builds the activity
 * with ACTION_CREATE_SHORTCUT, finds one shortcut by its extra across every category of R.id.list,
 * clicks it and reads the intent handed back to the launcher, mainly its nested
 * EXTRA_SHORTCUT_INTENT. Scheduler tasks and Controllers are saved before the picker is built so
 * that it can list them. The execute tests start the target activities directly with the extras a
 * shortcut would carry, then check the stub server State and the shared preferences, polling with
 * Harness.waitFor where the effect lands later.
 */
package fr.obrinor.jdcaptcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.dalnovik.controller.AddLinks;
import com.dalnovik.controller.Controller;
import com.dalnovik.scheduler.Scheduler;
import com.dalnovik.scheduler.SchedulerExecute;
import com.dalnovik.ui.ShortcutCategory;
import com.dalnovik.ui.ShortcutView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.appserver.State;

/** Launcher shortcuts: Shortcuts (CREATE_SHORTCUT) makes each kind; ShortcutsExecute and SchedulerExecute run them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShortcutsTest {

	@Before
	public void setUp() throws Exception {
		Harness.start();
	}

	private static Shortcuts shortcuts() {
		// setup() takes the activity through create and resume, so its views exist when find
		// searches them; the CREATE_SHORTCUT action is what makes the picker answer at all, as
		// shortcutsOnlyAnswersTheLauncher shows for an intent without it.
		return Robolectric.buildActivity(Shortcuts.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
	}

	/**
	 * Searches two levels: every child of the list is cast to ShortcutCategory, and each of its
	 * shortcuts is matched on getExtra. Returns the first match, or null when no category holds
	 * that extra; equals is called on the argument, so a shortcut with a null extra is passed over
	 * rather than failing.
	 */
	private static ShortcutView find(Shortcuts activity, String extra) {
		LinearLayout list = (LinearLayout) activity.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			ShortcutCategory category = (ShortcutCategory) list.getChildAt(i);
			for (int j = 0; j < category.getShortcutCount(); j++) {
				if (extra.equals(category.getShortcutAt(j).getExtra())) {
					return category.getShortcutAt(j);
				}
			}
		}
		return null;
	}

	/** Taps the shortcut and returns the intent the launcher gets. */
	private static Intent make(Shortcuts activity, String extra) {
		// find's result is not checked, so an extra that is not listed ends the test here with a
		// NullPointerException; after the click the picker must finish with RESULT_OK.
		find(activity, extra).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// Every kind of shortcut must carry the ic_launcher icon; the check compares resource
		// names because a ShortcutIconResource holds the name, not the id.
		assertEquals(RuntimeEnvironment.getApplication().getResources().getResourceName(R.drawable.ic_launcher),
				((Intent.ShortcutIconResource) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName);
		return result;
	}

	private static Intent target(Intent result) {
		return result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}

	/**
	 * Saves a task with one action that sets the checkbox preference key to true, and returns its
	 * ID. The action list is handed back through setActions after the add, so the saved task
	 * carries it whichever way getActions returns it.
	 */
	private static int task(String name, String key) {
		Scheduler scheduler = new Scheduler(RuntimeEnvironment.getApplication(), 0);
		scheduler.setName(name);
		Scheduler.Actions actions = scheduler.getActions();
		actions.add(Scheduler.Actions.TYPE_PREFERENCES_CHECKBOX, key, true);
		scheduler.setActions(actions);
		assertTrue(scheduler.save());
		return scheduler.getID();
	}

	@Test
	public void eachKindOfShortcutIsMade() throws Exception {
		Intent result = make(shortcuts(), "home");
		assertEquals("Home", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(JdCaptcha.class.getName(), target(result).getComponent().getClassName());
		assertEquals("home", target(result).getStringExtra(JdCaptcha.EXTRA_TAB));

		// A toggle shortcut does not open the app: it targets ShortcutsExecute and carries the
		// full action string as EXTRA_ACTION.
		result = make(shortcuts(), "fr.obrinor.jdcaptcha.NOTIFICATION_CAPTCHA_OFF");
		assertEquals(ShortcutsExecute.class.getName(), target(result).getComponent().getClassName());
		assertEquals("fr.obrinor.jdcaptcha.NOTIFICATION_CAPTCHA_OFF", target(result).getStringExtra(ShortcutsExecute.EXTRA_ACTION));

		result = make(shortcuts(), "add_links");
		assertEquals(AddLinks.class.getName(), target(result).getComponent().getClassName());

		// Scheduled tasks are listed when their category is opened
		int id = task("Night", "prefWiFiLock");
		Shortcuts activity = shortcuts();
		LinearLayout list = (LinearLayout) activity.findViewById(R.id.list);
		// The category is found by its view tag and holds no shortcut until its header, child 0,
		// is clicked; the count is then polled rather than asserted at once.
		ShortcutCategory tasks = (ShortcutCategory) list.findViewWithTag("scheduled_tasks");
		assertEquals(0, tasks.getShortcutCount());
		tasks.getChildAt(0).performClick();
		assertTrue(Harness.waitFor(() -> tasks.getShortcutCount() == 1));
		// A task's shortcut is matched by its ID as a string, the same string SchedulerExecute
		// later gets as EXTRA_ID.
		result = make(activity, String.valueOf(id));
		assertEquals("Night", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(SchedulerExecute.class.getName(), target(result).getComponent().getClassName());
		assertEquals(String.valueOf(id), target(result).getStringExtra(SchedulerExecute.EXTRA_ID));
	}

	@Test
	public void eachEnabledControllerGetsATabShortcut() {
		Controller controller = new Controller(RuntimeEnvironment.getApplication(), 0);
		controller.setTitle("Box");
		controller.setEnable(true);
		assertTrue(controller.save());
		Controller off = new Controller(RuntimeEnvironment.getApplication(), 0);
		off.setTitle("Old box");
		off.setEnable(false);
		assertTrue(off.save());

		Shortcuts activity = shortcuts();
		// The disabled controller must have no shortcut at all, while the enabled one opens
		// JdCaptcha on the tab named by the same "controller_" + ID string.
		assertNull(find(activity, "controller_" + off.getID()));
		Intent result = make(activity, "controller_" + controller.getID());
		assertEquals("Box", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals("controller_" + controller.getID(), target(result).getStringExtra(JdCaptcha.EXTRA_TAB));
	}

	@Test
	public void shortcutsOnlyAnswersTheLauncher() {
		// Built without the CREATE_SHORTCUT action, the picker finishes at once with
		// RESULT_CANCELED, so no shortcut is returned.
		Shortcuts activity = Robolectric.buildActivity(Shortcuts.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	/** Android neither starts nor resumes an activity that finishes in onCreate, so only create() runs. */
	private static void execute(String action) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShortcutsExecute.class).putExtra(ShortcutsExecute.EXTRA_ACTION, action);
		// The assertion requires ShortcutsExecute to finish within onCreate for every action
		// passed in; its effects are checked afterwards by the caller.
		assertTrue(Robolectric.buildActivity(ShortcutsExecute.class, intent).create().get().isFinishing());
	}

	@Test
	public void togglesChangeTheServerConfigOrTheLocalPreference() throws Exception {
		// The registered device's config starts with captcha true; the OFF toggle must clear it on
		// the server and then in the local Config named "config", where it is stored as the string
		// "false".
		State.Device device = Harness.register();
		assertTrue(device.config.get("captcha"));
		execute("fr.obrinor.jdcaptcha.NOTIFICATION_CAPTCHA_OFF");
		assertTrue(Harness.waitFor(() -> !device.config.get("captcha")));
		assertTrue(Harness.waitFor(() -> "false".equals(new fr.obrinor.jdcaptcha.Config(RuntimeEnvironment.getApplication(), "config").getKeyAsString("captcha"))));
		execute("fr.obrinor.jdcaptcha.DISABLE_DOWNLOADS_ON");
		assertTrue(Harness.waitFor(() -> device.config.get("download")));

		// Preference toggles are asserted without polling, so their write must be done when
		// execute returns. Each ends as a string in a slot-0 select preference: VIBRATE_OFF stores
		// "-1", RINGTONE_SEL2 stores "1" and LIGHTS_ON stores "0".
		execute("fr.obrinor.jdcaptcha.PREF_VIBRATE_OFF");
		assertEquals("-1", JdCaptchaTest.prefs().getString("prefVibratorSelect0", null));
		execute("fr.obrinor.jdcaptcha.PREF_RINGTONE_SEL2");
		assertEquals("1", JdCaptchaTest.prefs().getString("prefSoundSelect0", null));
		execute("fr.obrinor.jdcaptcha.PREF_LIGHTS_ON");
		assertEquals("0", JdCaptchaTest.prefs().getString("prefLightSelect0", null));
	}

	@Test
	public void schedulerExecuteRunsTheNamedTaskOnly() throws Exception {
		// Two tasks set different checkboxes, so running Morning's ID must set prefScreenLock and
		// leave prefWiFiLock, Evening's key, untouched.
		int id = task("Morning", "prefScreenLock");
		task("Evening", "prefWiFiLock");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchedulerExecute.class).putExtra(SchedulerExecute.EXTRA_ID, String.valueOf(id));
		assertTrue(Robolectric.buildActivity(SchedulerExecute.class, intent).setup().get().isFinishing());
		assertTrue(Harness.waitFor(() -> JdCaptchaTest.prefs().getBoolean("prefScreenLock", false)));
		assertFalse(JdCaptchaTest.prefs().getBoolean("prefWiFiLock", false));

		// A task deleted since the shortcut was made runs nothing
		intent.putExtra(SchedulerExecute.EXTRA_ID, String.valueOf(id + 10));
		assertTrue(Robolectric.buildActivity(SchedulerExecute.class, intent).setup().get().isFinishing());
		// An absence cannot be polled for, so the main looper is drained to let any posted work
		// run before checking that prefWiFiLock is still unset.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(JdCaptchaTest.prefs().getBoolean("prefWiFiLock", false));
	}
}
