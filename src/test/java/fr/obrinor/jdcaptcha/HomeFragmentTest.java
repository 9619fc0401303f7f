/*
 * Checks the home tab against the account state the app server stores. It covers settings and
 * devices shown after registering, the "others" and "waiting" switches, the send-to and
 * receive-from spinners, and the error shown once the device is removed. setUp makes a fresh
 * account, and each test registers it with RegisterFragmentTest helpers, then waits on home() for
 * the first refresh. Tests either change the server's State.Device config and refresh through the
 * menu, or work the UI and wait for the server config to follow. home(), deviceRow() and pick()
 * are package-visible static helpers.
 */
package fr.obrinor.jdcaptcha;

import static fr.obrinor.jdcaptcha.RegisterFragmentTest.PASSWORD;
import static fr.obrinor.jdcaptcha.RegisterFragmentTest.fragment;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;

import com.dalnovik.ui.CheckBox;
import com.dalnovik.ui.Spinner;
import com.dalnovik.ui.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiManager;

import stubs.appserver.AppServer;
import stubs.appserver.State;

/** Home (HomeFragment): settings and devices from the server, the switches and the send/receive choices (101, 103, 118). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // StartTest's sandbox: one Harness, so one stand-in server on the port
public class HomeFragmentTest {
	private AppServer server;
	private String user;

	@Before
	public void setUp() throws Exception {
		server = Harness.start();
		// A new account for every test, so devices and config left by one test do not carry over.
		user = RegisterFragmentTest.newAccount(server);
	}

	@Test
	public void showsSettingsAndDevicesFromServer() throws Exception {
		JdCaptcha activity = RegisterFragmentTest.register(user, PASSWORD);
		View view = home(activity).getView();
		Spinner sendTo = view.findViewById(R.id.send_captcha_to);
		// The three send-to entries are computer, this device and email. Position 1 selected means
		// captchas go to this device.
		assertTrue(Harness.waitFor(() -> sendTo.getAdapter().getCount() == 3));
		assertEquals(1, sendTo.getSelectedItemPosition()); // this device receives the captchas
		assertFalse(((CheckBox) view.findViewById(R.id.others)).isChecked());
		// "waiting" stays disabled while "others" is off. The next test shows it enabled only
		// after "others" is turned on and the home tab refreshed.
		assertFalse(view.findViewById(R.id.waiting).isEnabled());

		State.Device device = RegisterFragmentTest.thisDevice(server, activity);
		// Changing the server-side config directly shows in the app only after the refresh_home
		// menu item below.
		device.config.put("others", true);
		device.config.put("waiting", true);
		device.config.put("plugin", true);
		RegisterFragmentTest.otherDevice(user, "Tablet");
		shadowOf(activity).clickMenuItem(R.id.refresh_home);
		assertTrue(Harness.waitFor(() -> ((CheckBox) view.findViewById(R.id.waiting)).isChecked()));
		assertTrue(((CheckBox) view.findViewById(R.id.others)).isChecked());
		assertTrue(view.findViewById(R.id.waiting).isEnabled());
		assertEquals(View.VISIBLE, view.findViewById(R.id.plugin).getVisibility());
		// The "this device" entry lists two device ids after the refresh: this device first and
		// "Tablet" second.
		assertTrue(Harness.waitFor(() -> ((HomeFragment.SendToItem) sendTo.getAdapter().getItem(1)).getDeviceIds().length == 2));
		assertEquals("Tablet", ((HomeFragment.SendToItem) sendTo.getAdapter().getItem(1)).getValues()[1]);
	}

	@Test
	public void othersAndWaitingSwitches() throws Exception {
		JdCaptcha activity = RegisterFragmentTest.register(user, PASSWORD);
		View view = home(activity).getView();
		State.Device device = RegisterFragmentTest.thisDevice(server, activity);
		view.findViewById(R.id.others).performClick();
		assertTrue(Harness.waitFor(() -> device.config.get("others")));
		shadowOf(activity).clickMenuItem(R.id.refresh_home);
		// Turning "others" on enables "waiting" only after a refresh reloads the settings.
		assertTrue(Harness.waitFor(() -> view.findViewById(R.id.waiting).isEnabled()));
		view.findViewById(R.id.waiting).performClick();
		assertTrue(Harness.waitFor(() -> device.config.get("waiting")));
		view.findViewById(R.id.others).performClick();
		assertTrue(Harness.waitFor(() -> !device.config.get("others")));
		shadowOf(activity).clickMenuItem(R.id.refresh_home);
		assertTrue(Harness.waitFor(() -> !view.findViewById(R.id.waiting).isEnabled()));
		assertFalse(((CheckBox) view.findViewById(R.id.waiting)).isChecked()); // stored true, shown off
	}

	@Test
	public void sendCaptchasToEmailThenBackToThisDevice() throws Exception {
		JdCaptcha activity = RegisterFragmentTest.register(user, PASSWORD);
		// With the WiFi lock preference on, choosing this device as target takes a WiFi lock,
		// which ShadowWifiManager counts.
		new Preferences(activity).setBoolean("prefWiFiLock", true);
		ShadowWifiManager wifi = shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE));
		View view = home(activity).getView();
		State.Device device = RegisterFragmentTest.thisDevice(server, activity);
		Spinner sendTo = view.findViewById(R.id.send_captcha_to);
		assertTrue(Harness.waitFor(() -> sendTo.getAdapter().getCount() == 3));
		pick(sendTo, 2); // computer, this device, email
		assertTrue(Harness.waitFor(() -> device.config.get("email")));
		assertFalse(device.config.get("captcha"));
		// The lowest bit of the device state stored on the server must be clear once captchas go
		// to email.
		assertEquals(0, device.state & 1);
		assertArrayEquals(new String[] {"1", "0"}, server.lastRequest("setmixed", null).all("types[]").toArray());
		pick(sendTo, 1);
		assertTrue(Harness.waitFor(() -> device.config.get("captcha") && !device.config.get("email")));
		// Switching back to this device takes exactly one lock, and the email choice afterwards
		// releases it again.
		assertEquals(1, wifi.getActiveLockCount());
		pick(sendTo, 2);
		assertTrue(Harness.waitFor(() -> device.config.get("email")));
		assertEquals(0, wifi.getActiveLockCount()); // the lock taken for this device is let go
	}

	@Test
	public void sendCaptchasToSomeDevices() throws Exception {
		// The tablet is added before registering, so the first refresh already lists two devices
		// under entry 1.
		int tablet = RegisterFragmentTest.otherDevice(user, "Tablet");
		JdCaptcha activity = RegisterFragmentTest.register(user, PASSWORD);
		View view = home(activity).getView();
		Spinner sendTo = view.findViewById(R.id.send_captcha_to);
		assertEquals(2, ((HomeFragment.SendToItem) sendTo.getAdapter().getItem(1)).getDeviceIds().length);
		pick(sendTo, 1);
		// the device picker: both devices are ticked; untick the tablet
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The picker opens with both devices ticked. Clicking the tablet's row unticks it before
		// OK is pressed.
		deviceRow(dialog.findViewById(android.R.id.content), tablet).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		State.Device other = RegisterFragmentTest.device(server, user, tablet);
		// Only the unticked tablet loses "captcha". This device keeps it.
		assertTrue(Harness.waitFor(() -> !other.config.get("captcha")));
		assertTrue(RegisterFragmentTest.thisDevice(server, activity).config.get("captcha"));
	}

	@Test
	public void receiveCaptchasFromTheAnonymousCommunity() throws Exception {
		// A subscribed account makes the app store subscribed = "true" under "anonymous". After a
		// refresh, that adds the anonymous community as a second receive-from entry.
		server.account(user).subscribed = true;
		JdCaptcha activity = RegisterFragmentTest.register(user, PASSWORD);
		State.Device device = RegisterFragmentTest.thisDevice(server, activity);
		assertTrue(Harness.waitFor(() -> "true".equals(new Config(activity, "anonymous").getKeyAsString("subscribed"))));
		View view = home(activity).getView();
		shadowOf(activity).clickMenuItem(R.id.refresh_home);
		Harness.settle();
		Spinner receiveFrom = view.findViewById(R.id.receive_captcha_from);
		assertEquals(2, receiveFrom.getAdapter().getCount()); // my downloads, the anonymous community
		pick(receiveFrom, 1);
		assertTrue(Harness.waitFor(() -> device.config.get("anonymous")));
		pick(receiveFrom, 0);
		assertTrue(Harness.waitFor(() -> !device.config.get("anonymous")));
	}

	@Test
	public void refreshOfADeviceNoLongerRegisteredShowsTheError() throws Exception {
		JdCaptcha activity = RegisterFragmentTest.register(user, PASSWORD);
		home(activity);
		// Removing the device from the server's state makes the next refresh come back as
		// unregistered.
		server.state().devices.remove(RegisterFragmentTest.thisDevice(server, activity));
		shadowOf(activity).clickMenuItem(R.id.refresh_home);
		((ViewPager) activity.findViewById(R.id.pager0)).setCurrentItem(2, false); // registration: the reply finds no home view
		assertTrue(Harness.waitFor(() -> RegisterFragmentTest.errorShown(activity) == R.string.unregistered_error));
	}

	/** Shows the home tab and returns its fragment once its first refresh (settings, then devices) is shown. */
	static HomeFragment home(JdCaptcha activity) throws Exception {
		((ViewPager) activity.findViewById(R.id.pager0)).setCurrentItem("home");
		// The fragment is looked up after the pager moves to "home", since that is when its view
		// exists.
		HomeFragment home = fragment(activity, HomeFragment.class);
		Spinner sendTo = home.getView().findViewById(R.id.send_captcha_to);
		// Settings arrive first and fill the spinner with more than one entry. The device list
		// arrives later and fills entry 1's ids, so both conditions are needed.
		assertTrue(Harness.waitFor(() -> sendTo.getAdapter().getCount() > 1
				&& ((HomeFragment.SendToItem) sendTo.getAdapter().getItem(1)).getDeviceIds().length > 0));
		Harness.settle();
		return home;
	}

	/** The row of the device picker that shows the device with this uid. */
	static View deviceRow(View root, int uid) {
		// Depth-first search for the view tagged with the Device of this uid. It returns null when
		// no row carries it.
		if (root.getTag() instanceof Device && ((Device) root.getTag()).getUID() == uid) return root;
		for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
			View found = deviceRow(((android.view.ViewGroup) root).getChildAt(i), uid);
			if (found != null) return found;
		}
		return null;
	}

	/** Picks an entry of the spinner through its choice dialog. */
	static void pick(Spinner spinner, int position) throws InterruptedException {
		spinner.performClick();
		// Clicks the given position in the choice dialog the spinner opened, the last dialog
		// shown.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
		Harness.waitFor(() -> true);
	}
}
