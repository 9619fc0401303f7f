package com.dalnovik.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalnovik.common.TabsAdapter;
import com.dalnovik.ui.ViewPager;

import fr.obrinor.jdcaptcha.Harness;
import fr.obrinor.jdcaptcha.JdCaptcha;
import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubs.appserver.AppServer;

/** The controllers tab and the ControllerForm wizard; save and restore on the app server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // StartTest's sandbox, so that the app server stand-in is started once
public class ControllersTest {
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = start();
	}

	@Test
	public void wizardAddsControllerAndEnablingShowsItsTab() throws Exception {
		JdCaptcha main = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		ControllerFragment tab = tab(main, JdCaptcha.TAB_CONTROLLERS, ControllerFragment.class);
		// With no controllers, clicking the list's empty view opens the wizard.
		tab.getView().findViewById(android.R.id.empty).performClick();
		ControllerForm form = form(shadowOf(main).getNextStartedActivity());
		// Client index 1 is saved as pyLoad, as the asserts below show, and the last step finishes
		// the form.
		fill(form, "Home", 1, "127.0.0.1", "8000", "");
		assertTrue(form.isFinishing());
		// A saved, enabled controller gets a tab named controller_ followed by its id.
		assertNotNull(pager(main, "controller_1")); // the new controller's tab
		Controller c = new Controller(main, 1);
		assertEquals("Home", c.getTitle());
		assertEquals("pyLoad", c.getClient());
		assertEquals(8000, c.getConfiguration().getPort());

		ControllerFragment list = tab(main, JdCaptcha.TAB_CONTROLLERS, ControllerFragment.class); // the pages were rebuilt
		// The list reloads asynchronously, so until runs the clock while waiting.
		assertTrue(until(() -> rows(list) == 1));
		View row = row(list, 0);
		assertEquals("Home", ((com.dalnovik.ui.TextView) row.findViewById(R.id.title)).getText().toString());
		row.findViewById(R.id.enabled).performClick(); // on -> off: no tab
		assertFalse(new Controller(main, 1).isEnabled());
		assertNull(pager(main, "controller_1"));
		ControllerFragment rebuilt = tab(main, JdCaptcha.TAB_CONTROLLERS, ControllerFragment.class);
		// The rebuilt list must show the switch off before the test turns it back on.
		assertTrue(until(() -> !((CompoundButton) row(rebuilt, 0).findViewById(R.id.enabled)).isChecked()));
		row(rebuilt, 0).findViewById(R.id.enabled).performClick();
		assertTrue(new Controller(main, 1).isEnabled());
		assertNotNull(pager(main, "controller_1"));
		assertNotNull(tab(main, "controller_1", PyLoadFragment.class));
	}

	@Test
	public void wizardKeepsOkDisabledWithoutHostAndPort() throws Exception {
		ControllerForm form = form(new Intent(RuntimeEnvironment.getApplication(), ControllerForm.class));
		// An empty host and port keep the final OK disabled, so fill leaves the wizard open.
		fill(form, "Nowhere", 0, "", "", null);
		assertFalse(form.findViewById(R.id.button1).isEnabled());
		assertFalse(form.isFinishing());
		// Back with unsaved changes asks first
		form.onBackPressed();
		// Confirming discards the changes, so no row is saved.
		yes();
		assertTrue(form.isFinishing());
		assertEquals("rows", 0, count(form));
	}

	@Test
	public void wizardTurnsWithItsTitle() throws Exception {
		ActivityController<ControllerForm> wizard = Robolectric.buildActivity(ControllerForm.class,
				new Intent(RuntimeEnvironment.getApplication(), ControllerForm.class)).setup();
		// A copy of the current configuration with landscape orientation forces the activity to be
		// recreated.
		Configuration turned = new Configuration(wizard.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		wizard.configurationChange(turned); // no configChanges: Android recreates it
		// The title must survive the recreation.
		assertEquals(wizard.get().getString(R.string.create_controller), wizard.get().getTitle().toString());
	}

	@Test
	public void longClickEditsAndDeletes() throws Exception {
		Controller c = controller("Box", "jDownloader", "127.0.0.1", 10025, "", "", true);
		JdCaptcha main = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		assertNotNull(pager(main, "controller_" + c.getID()));
		ControllerFragment tab = tab(main, JdCaptcha.TAB_CONTROLLERS, ControllerFragment.class);
		assertTrue(until(() -> rows(tab) == 1));
		Harness.settle(); // the controller tab's first refresh (nothing listens there) has shown its error
		row(tab, 0).performLongClick();
		clickItem(0); // update...
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(c.getID(), edit.getIntExtra(ControllerForm.ID, 0));
		ControllerForm form = form(edit);
		assertEquals("Box", ((android.widget.EditText) form.findViewById(R.id.name)).getText().toString());
		// The null host keeps the old value, while the port and user change.
		fill(form, "Box 2", 0, null, "10026", "jd");
		assertEquals("Box 2", new Controller(main, c.getID()).getTitle());
		assertEquals(10026, new Controller(main, c.getID()).getConfiguration().getPort());
		assertEquals("jd", new Controller(main, c.getID()).getConfiguration().getUsername());

		row(tab, 0).performLongClick();
		clickItem(1); // delete...
		yes();
		// Deleting removes both the row and its tab.
		assertEquals(0, count(main));
		assertNull(pager(main, "controller_" + c.getID()));
	}

	@Test
	public void saveThenRestoreOnServer() throws Exception {
		Harness.register();
		JdCaptcha main = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		controller("Box", "jDownloader", "127.0.0.1", 10025, "", "", true);
		ControllerFragment tab = tab(main, JdCaptcha.TAB_CONTROLLERS, ControllerFragment.class);
		// Requests made before the click are counted here, so a save recorded earlier cannot pass
		// the check.
		int before = server.requests().size();
		tab.onOptionsItemSelected(new RoboMenuItem(R.id.save_controller));
		yes();
		assertTrue(Harness.waitFor(() -> server.lastRequest("controller", "save") != null
				&& server.requests().indexOf(server.lastRequest("controller", "save")) >= before));
		String saved = server.lastSaved("controller");
		// The saved JSON carries the title and the host.
		assertTrue(saved, saved.contains("\"title\":\"Box\"") && saved.contains("\"host\":\"127.0.0.1\""));

		// Deleting locally leaves the server's copy as the only source for the restore.
		new Controller(main, 1).delete();
		assertEquals(0, count(main));
		tab.onOptionsItemSelected(new RoboMenuItem(R.id.restore_controller));
		// The restore is asynchronous, and the controller comes back with id 1.
		assertTrue(Harness.waitFor(() -> count(main) == 1));
		Controller back = new Controller(main, 1);
		assertEquals("Box", back.getTitle());
		assertEquals("127.0.0.1", back.getConfiguration().getHost());
		assertTrue(Harness.waitFor(() -> pager(main, "controller_1") != null)); // the restored controller gets its tab once the reply is in
	}

	// ---- helpers shared by the controller tests ----

	/** Harness.start, without the welcome dialog. */
	static AppServer start() throws Exception {
		AppServer server = Harness.start();
		new Preferences(RuntimeEnvironment.getApplication()).setBoolean("prefStartUp", false);
		return server;
	}

	/** A controller row as the wizard writes it. */
	static Controller controller(String title, String client, String host, int port, String user, String password, boolean enabled) {
		// Id 0 starts a new row, and save assigns the id that getID returns afterwards.
		Controller c = new Controller(RuntimeEnvironment.getApplication(), 0);
		c.setTitle(title);
		c.setEnable(enabled);
		Controller.Configuration conf = c.getConfiguration();
		conf.setClient(client);
		conf.setHost(host);
		conf.setPort(port);
		conf.setUsername(user);
		conf.setPassword(password);
		// HTTPS is stored as the text "false".
		conf.setHTTPS("false");
		c.setConfiguration(conf);
		// Fails the test at once if the row is not written.
		assertTrue(c.save());
		return c;
	}

	/** Shows the tab the way a swipe does and gives its fragment. */
	static <T extends Fragment> T tab(JdCaptcha main, String name, Class<T> type) throws Exception {
		ViewPager pager = pager(main, name);
		assertNotNull(name, pager);
		// Selecting by name, as a swipe selects the page, makes the pager create the fragment.
		pager.setCurrentItem(name);
		// An array, so the lambda can hand back the fragment it finds.
		Object[] found = new Object[1];
		assertTrue(Harness.waitFor(() -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments()) {
				// All controller tabs share one fragment class, so the id argument picks the right
				// one; other tabs match by type alone.
				if (type.isInstance(f) && f.getView() != null
						&& (!name.startsWith(JdCaptcha.TAB_CONTROLLER) || name.equals(JdCaptcha.TAB_CONTROLLER + f.getArguments().getInt("id")))) found[0] = f;
			}
			return found[0] != null;
		}));
		return type.cast(found[0]);
	}

	/** Harness.waitFor, letting the clock run too (the controller list reloads at most every 2 s). */
	static boolean until(java.util.function.BooleanSupplier condition) throws InterruptedException {
		return Harness.waitFor(() -> {
			// Each poll advances the main looper clock by 100 ms, so delayed reloads get to run.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	static ViewPager pager(JdCaptcha main, String name) {
		// The tab can sit in any of the four pagers; getTab returning less than the count means
		// that pager holds it.
		for (int id : new int[] {R.id.pager0, R.id.pager1, R.id.pager2, R.id.pager3}) {
			ViewPager p = (ViewPager) main.findViewById(id);
			if (p != null && p.getAdapter() != null && ((TabsAdapter) p.getAdapter()).getTab(name) < p.getAdapter().getCount()) return p;
		}
		return null;
	}

	static ControllerForm form(Intent intent) {
		return Robolectric.buildActivity(ControllerForm.class, intent).setup().get();
	}

	/** Goes through the three steps; null keeps a field as it is. */
	static void fill(ControllerForm form, String name, int client, String host, String port, String user) {
		((android.widget.EditText) form.findViewById(R.id.name)).setText(name);
		((Spinner) form.findViewById(R.id.client)).setSelection(client);
		// Moves from the first step to the second.
		form.findViewById(R.id.button1).performClick();
		if (host != null) ((android.widget.EditText) form.findViewById(R.id.host)).setText(host);
		if (port != null) ((android.widget.EditText) form.findViewById(R.id.port)).setText(port);
		if (user != null) ((android.widget.EditText) form.findViewById(R.id.username)).setText(user);
		// Moves to the summary step, whose name_value view must then exist.
		form.findViewById(R.id.button1).performClick();
		assertNotNull(form.findViewById(R.id.name_value));
		// Saves only while OK is enabled, so invalid input leaves the form open.
		if (form.findViewById(R.id.button1).isEnabled()) form.findViewById(R.id.button1).performClick();
	}

	static int rows(ControllerFragment tab) {
		// Counts rows through the adapter, so rows outside the visible area count too.
		return ((ListView) tab.getView().findViewById(android.R.id.list)).getAdapter().getCount();
	}

	static View row(ControllerFragment tab, int position) {
		ListView list = tab.getView().findViewById(android.R.id.list);
		// Builds the row from the adapter, so it exists even off screen, and clicks on it reach
		// the listeners the adapter sets.
		return list.getAdapter().getView(position, null, list);
	}

	static int count(android.content.Context context) {
		Controllers all = new Controllers(context);
		// setAll loads every controller, and close is called once the count has been read.
		all.setAll();
		int n = all.getCount();
		all.close();
		return n;
	}

	static AlertDialog dialog() throws Exception {
		// Waits for a dialog that is actually showing, not one that has only been created.
		assertTrue(Harness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void yes() throws Exception {
		AlertDialog d = dialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper, so the click's work runs before the next assert.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static void clickItem(int index) throws Exception {
		AlertDialog d = dialog();
		// Picks an entry from the dialog's item list.
		shadowOf(d).clickOnItem(index);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
