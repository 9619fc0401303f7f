/*
 * Drives the app's registration screen under Robolectric against the AppServer from Harness.start,
 * then checks both what the screen shows and what the server recorded. Each test gets its own
 * randomly named account, so device counts never include devices left by other tests. The app's
 * requests finish asynchronously, so every check after a click polls with Harness.waitFor instead
 * of asserting at once. The static helpers at the end find fragments, device rows and dialogs, and
 * otherDevice posts straight to the server to add a second device without going through the UI.
 */
package fr.obrinor.jdcaptcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.dalnovik.ui.EditText;
import com.dalnovik.ui.TextView;
import com.dalnovik.ui.ViewPager;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import stubs.appserver.AppServer;
import stubs.appserver.State;

/** Registration (by user name and by code), its errors, the device list and push ids (RegisterFragment, 112/103). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // StartTest's sandbox: one Harness, so one stand-in server on the port
public class RegisterFragmentTest {
	/**
	 * Every account made by newAccount has this password, and otherDevice sends md5(PASSWORD), so
	 * the two must stay in step.
	 */
	static final String PASSWORD = "pw";

	private AppServer server;
	private String user;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test starts with the server from Harness.start and a
		// fresh account.
		server = Harness.start();
		user = newAccount(server);
	}

	@Test
	public void registerByUserNameSendsThePushId() throws Exception {
		JdCaptcha activity = register(user, PASSWORD);
		State.Device device = thisDevice(server, activity);
		assertEquals(user, device.account.username);
		// The server must hold the same push id that GCMRegistrar holds on the device.
		assertEquals(GCMRegistrar.getRegistrationId(activity), device.registrationId);
		// A successful registration leaves the user name in the "register" Config.
		assertEquals(user, new Config(activity, "register").getKeyAsString("username"));
		assertTrue(fragment(activity, HomeFragment.class) != null);
	}

	@Test
	public void registerByCode() throws Exception {
		// The code is stored in upper case but typed in lower case below, so this test passes only
		// if case does not matter when the code is matched.
		server.addCode("JKL-MNO-PQR", user);
		JdCaptcha activity = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		View view = fragment(activity, RegisterFragment.class).getView();
		String[] code = {"jkl", "mno", "pqr"};
		// Index i pairs code0..code2 with "jkl", "mno" and "pqr" in that order.
		for (int i = 0; i < 3; i++) {
			((EditText) view.findViewById(new int[] {R.id.code0, R.id.code1, R.id.code2}[i])).setText(code[i]);
		}
		view.findViewById(R.id.button1).performClick();
		// Waits for the stored device_id, which thisDevice then uses to find the server's record.
		assertTrue(Harness.waitFor(() -> new Config(activity, "register").hasKey("device_id")));
		assertEquals(user, thisDevice(server, activity).account.username);
		assertEquals(GCMRegistrar.getRegistrationId(activity), thisDevice(server, activity).registrationId);
	}

	@Test
	public void wrongAccountPasswordOrCodeShowTheirErrors() throws Exception {
		JdCaptcha activity = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		View view = fragment(activity, RegisterFragment.class).getView();
		EditText username = view.findViewById(R.id.username);
		EditText password = view.findViewById(R.id.password);
		// Each case holds the user name, password, first code box and expected message id. The
		// third case has no user name and the code "AAA-BBB-CCC", which was never added, so it
		// expects wrongcode_error.
		Object[][] cases = {{"nobody", PASSWORD, "", R.string.status_wrong_account},
				{user, "wrong", "", R.string.status_wrong_password}, {"", "", "AAA", R.string.wrongcode_error}};
		for (Object[] c : cases) {
			username.setText((String) c[0]);
			password.setText((String) c[1]);
			((EditText) view.findViewById(R.id.code0)).setText((String) c[2]);
			((EditText) view.findViewById(R.id.code1)).setText("BBB");
			((EditText) view.findViewById(R.id.code2)).setText("CCC");
			view.findViewById(R.id.button1).performClick();
			// errorShown reads errorID from the dialog fragment, and this polls until it equals
			// the case's expected id.
			assertTrue(Harness.waitFor(() -> errorShown(activity) == (int) c[3]));
			// After a failure the button must be usable again for the next case.
			assertTrue(view.findViewById(R.id.button1).isEnabled());
		}
		// The password is still empty from the last case, and code1 and code2 still hold "BBB" and
		// "CCC", so a partly filled code must also count as nothing to send.
		username.setText("");
		((EditText) view.findViewById(R.id.code0)).setText("");
		view.findViewById(R.id.button1).performClick(); // nothing typed: nothing is sent, and it can be tapped again
		assertTrue(view.findViewById(R.id.button1).isEnabled());
		assertFalse(new Config(activity, "register").hasKey("device_id"));
		assertTrue(server.devices(user).isEmpty());
	}

	@Test
	public void deviceListRenameAndChangeIcon() throws Exception {
		// The tablet exists before the app registers, so the refreshed list must show two rows:
		// the tablet and this device.
		int tablet = otherDevice(user, "Tablet");
		JdCaptcha activity = register(user, PASSWORD);
		View view = registerTab(activity).getView();
		LinearLayout rows = view.findViewById(R.id.devices);
		shadowOf(activity).clickMenuItem(R.id.refresh_register);
		assertTrue(Harness.waitFor(() -> rows.getChildCount() == 2));
		// The list is only checked for visibility after this click on its header.
		view.findViewById(R.id.devices_list).performClick();
		assertEquals(View.VISIBLE, rows.getVisibility());
		View tabletRow = row(rows, "Tablet");

		tabletRow.performClick();
		// In the device menu, item 0 renames, item 1 changes the icon and item 2 unregisters, as
		// these tests use them.
		clickItem(0);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) rename.findViewById(R.id.edittext)).setText("Living room");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Harness.waitFor(() -> "Living room".equals(device(server, user, tablet).name)));
		// The server's record changes first, and the row text only after the list reloads, so each
		// is polled on its own.
		assertTrue(Harness.waitFor(() -> row(rows, "Living room") != null));

		row(rows, "Living room").performClick();
		clickItem(1);
		// The icon choices carry Integer tags, so tag 3 picks icon 3.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.content).findViewWithTag(Integer.valueOf(3)).performClick();
		assertTrue(Harness.waitFor(() -> device(server, user, tablet).icon == 3));
		// The app's own Device record, keyed by "uid", must also show the new icon.
		assertEquals(3, new Device(activity, "uid", String.valueOf(tablet)).getIconId());
	}

	@Test
	public void unregisterAnotherDeviceThenThisOne() throws Exception {
		int tablet = otherDevice(user, "Tablet");
		JdCaptcha activity = register(user, PASSWORD);
		View view = registerTab(activity).getView();
		LinearLayout rows = view.findViewById(R.id.devices);
		shadowOf(activity).clickMenuItem(R.id.refresh_register);
		assertTrue(Harness.waitFor(() -> rows.getChildCount() == 2));

		row(rows, "Tablet").performClick();
		clickItem(2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The tablet disappears from the server, leaving only this app's device, which the next
		// assertion counts.
		assertTrue(Harness.waitFor(() -> device(server, user, tablet) == null));
		assertEquals(1, server.devices(user).size());
		shadowOf(activity).clickMenuItem(R.id.refresh_register);
		assertTrue(Harness.waitFor(() -> rows.getChildCount() == 1));

		// button0 unregisters this device and asks for confirmation first.
		view.findViewById(R.id.button0).performClick();
		// The condition is already true, so this call only lets waitFor run once before the
		// confirmation dialog is read.
		Harness.waitFor(() -> true);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Harness.waitFor(() -> server.devices(user).isEmpty()));
		assertTrue(Harness.waitFor(() -> view.findViewById(R.id.unregistered).getVisibility() == View.VISIBLE));
		// Unregistering removes the stored device_id, and the home tab is no longer shown.
		assertNull(new Config(activity, "register").getKeyAsString("device_id"));
		assertTrue(Harness.waitFor(() -> shown(activity, HomeFragment.class) == null));
	}

	@Test
	public void resendPushIdFromMenu() throws Exception {
		JdCaptcha activity = register(user, PASSWORD);
		registerTab(activity);
		State.Device device = thisDevice(server, activity);
		// The server's record is changed in place, so only the resync from the menu can bring back
		// the real id.
		device.registrationId = "stale";
		shadowOf(activity).clickMenuItem(R.id.resynch_register);
		assertTrue(Harness.waitFor(() -> GCMRegistrar.getRegistrationId(activity).equals(device.registrationId)));
		// The newest request the server received must be the update.
		assertEquals("update_registration", server.requests().get(server.requests().size() - 1).get("action"));
	}

	@Test
	public void newPushIdOfRegisteredDeviceReachesServer() throws Exception {
		JdCaptcha activity = register(user, PASSWORD);
		State.Device device = thisDevice(server, activity);
		Application app = RuntimeEnvironment.getApplication();
		// Empty body: the loop discards services started during setup, so the next one taken is
		// the one started by register below.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		GCMRegistrar.register(app, "sender");
		Intent callback = shadowOf(app).getNextStartedService();
		String id = GCMRegistrar.getRegistrationId(app);
		// The callback intent is handed to GCMIntentService, which must forward the new id for
		// this already registered device.
		Robolectric.buildService(GCMIntentService.class, callback).create().startCommand(0, 1);
		assertTrue(Harness.waitFor(() -> id.equals(device.registrationId)));
	}

	// ---- helpers, also used by the other account tests ----

	/** A new account on the stand-in (password PASSWORD), so that each test sees only its own devices. */
	static String newAccount(AppServer server) {
		// The name is "u" followed by the first 8 characters of a random UUID, so names differ
		// between tests.
		String name = "u" + UUID.randomUUID().toString().substring(0, 8);
		server.addAccount(name, PASSWORD);
		return name;
	}

	/** Starts the app and registers it by user name on the register tab; returns once the home tab is there. */
	static JdCaptcha register(String user, String password) throws Exception {
		JdCaptcha activity = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		View view = fragment(activity, RegisterFragment.class).getView();
		((EditText) view.findViewById(R.id.username)).setText(user);
		((EditText) view.findViewById(R.id.password)).setText(password);
		view.findViewById(R.id.button1).performClick();
		assertTrue(Harness.waitFor(() -> shown(activity, HomeFragment.class) != null));
		return activity;
	}

	/** Another device of the account registers itself with the server; returns its uid. */
	static int otherDevice(String user, String name) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://www.captcha-api.example" + AppServer.PATH).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The user name goes in unencoded, which works because newAccount names contain only
		// letters, digits and no separators. The device name is URL-encoded.
		String form = "action=username_registration&registration_id=other&username=" + user + "&password="
				+ md5(PASSWORD) + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// device_did is the uid that device() and the app's Device records use.
		return new org.json.JSONObject(answer).getInt("device_did");
	}

	static String md5(String s) throws Exception {
		byte[] h = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		// With signum 1 the BigInteger is never negative, and %032x pads it to 32 hex digits,
		// keeping leading zeros.
		return String.format("%032x", new java.math.BigInteger(1, h));
	}

	/** The stand-in's record of this app's device. */
	static State.Device thisDevice(AppServer server, JdCaptcha activity) {
		String did = new Config(activity, "register").getKeyAsString("device_id");
		// Searches every device on the server, not only one account's devices. If no device_id is
		// stored, equals(null) never matches and null is returned.
		return server.state().devices.stream().filter(d -> d.deviceId.equals(did)).findFirst().orElse(null);
	}

	static State.Device device(AppServer server, String user, int uid) {
		return server.devices(user).stream().filter(d -> d.uid == uid).findFirst().orElse(null);
	}

	/** Shows the register tab, as a tap on its tab does. */
	static RegisterFragment registerTab(JdCaptcha activity) throws InterruptedException {
		((ViewPager) activity.findViewById(R.id.pager0)).setCurrentItem("register");
		return fragment(activity, RegisterFragment.class);
	}

	static <T> T fragment(JdCaptcha activity, Class<T> type) throws InterruptedException {
		Object[] found = new Object[1];
		// The array slot lets the lambda keep what it found. If waitFor gives up, found[0] stays
		// null and the cast returns null.
		Harness.waitFor(() -> (found[0] = shown(activity, type)) != null);
		return type.cast(found[0]);
	}

	/** The fragment of that type whose view is built, or null. */
	static <T> T shown(JdCaptcha activity, Class<T> type) {
		for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// Fragments whose view is not built yet are skipped.
			if (type.isInstance(f) && f.getView() != null) return type.cast(f);
		}
		return null;
	}

	/** The device row (the clickable child) whose name is the given one, or null. */
	static View row(LinearLayout rows, String name) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Each child of rows is a LinearLayout, and its first child is the clickable row
			// holding the name TextView.
			View row = ((LinearLayout) rows.getChildAt(i)).getChildAt(0);
			if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return row;
		}
		return null;
	}

	/** Clicks an entry of the list dialog now shown. */
	static void clickItem(int index) throws InterruptedException {
		// Waits until the newest dialog is an AlertDialog with a list, so clickOnItem has items to
		// click.
		Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		Harness.waitFor(() -> true);
	}

	/** The message id of the error dialog shown last, or 0. */
	static int errorShown(JdCaptcha activity) {
		android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		// Returns 0 when no fragment is tagged "dialog" or it has no arguments. Callers compare
		// the result with R.string ids, so 0 never matches an expected error.
		return f == null || f.getArguments() == null ? 0 : f.getArguments().getInt("errorID");
	}
}
