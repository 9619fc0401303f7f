package fr.obrinor.jdcaptcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.appserver.AppServer;
import stubs.appserver.State;

/** The my_community tab (CommunityFragment) against the app server stand-in; the device is alice's. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommunityFragmentTest {

	private AppServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		server = Harness.start();
		server.state().links.clear();
		app = RuntimeEnvironment.getApplication();
		// Harness binds both services as the default binding, so the last one (SchedulerService)
		// answers every bindService; DownloadService gets its own binding by intent here.
		Intent intent = new Intent(app, DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, DownloadService.class),
				Robolectric.buildService(DownloadService.class).create().get().onBind(intent));
		new Preferences(app).setBoolean("prefStartUp", false);
		register();
	}

	@Test
	public void refreshListsTheMembersFromTheServer() throws Exception {
		invitedBy("bob", "pass2");
		CommunityFragment fragment = openTab();
		ListView list = refresh(fragment, 1);
		View row = row(list, 0);
		assertEquals("bob", text(row, R.id.title));
		assertEquals(Utilities.getString(app, R.string.unlimited), text(row, R.id.limit));
	}

	// ---- helpers ----

	/** Registers this device to alice as RegisterFragment does: DownloadService action 112. */
	private void register() throws Exception {
		// In the app an activity has loaded FragmentActivity, whose static handlers need the main looper.
		com.dalnovik.common.FragmentActivity.getPreferences();
		Messenger[] service = new Messenger[1];
		app.bindService(new Intent(app, DownloadService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = new Messenger(binder);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		assertTrue(Harness.waitFor(() -> service[0] != null));
		Bundle parameters = new Bundle();
		parameters.putInt(RegisterFragment.ACTION, RegisterFragment.ACTION_REGISTER);
		parameters.putString(RegisterFragment.USERNAME, Harness.USER);
		parameters.putString(RegisterFragment.PASSWORD, md5(Harness.PASSWORD));
		Bundle data = new Bundle();
		data.putInt("action", DownloadService.ACTION_REGISTRATION);
		data.putString("returnId", DownloadService.RETURN_NONE);
		data.putBundle("parameters", parameters);
		Message message = Message.obtain();
		message.setData(data);
		service[0].send(message);
		assertTrue(Harness.waitFor(() -> new Config(app, JdCaptcha.TAB_REGISTER).hasKey("device_id")));
	}

	/** Another phone of user registers with the app's own Server class and invites alice. */
	private void invitedBy(String user, String password) throws Exception {
		JSONObject device = new JSONObject(Utilities.getJSON(new Server(app).sendUsernameRegistration(user, md5(password), "gcm-" + user)));
		new Server(app, device.getString("device_id")).inviteUsername(Harness.USER);
	}

	/** Starts the app and taps the right side of the second tab strip (anonymous, my_community). */
	private CommunityFragment openTab() throws Exception {
		return openTab(Robolectric.buildActivity(JdCaptcha.class).setup().get(), true);
	}

	private CommunityFragment openTab(JdCaptcha activity, boolean tap) throws Exception {
		if (tap) {
			View tabs = activity.findViewById(R.id.tabs1);
			long t = SystemClock.uptimeMillis();
			float x = tabs.getWidth() * 0.9f, y = tabs.getHeight() / 2f;
			tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		}
		CommunityFragment[] found = new CommunityFragment[1];
		assertTrue(Harness.waitFor(() -> {
			for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
				if (f instanceof CommunityFragment && f.isMenuVisible() && f.getView() != null) {
					found[0] = (CommunityFragment) f;
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}

	private ListView refresh(CommunityFragment fragment, int count) throws Exception {
		shadowOf(fragment.getActivity()).clickMenuItem(R.id.refresh_community);
		ListView list = fragment.getListView();
		assertTrue(await(() -> list.getAdapter().getCount() == count));
		return list;
	}

	/** Harness.waitFor, letting the clock run on: the list's loader reloads at most every 2 s. */
	private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		return Harness.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			return condition.getAsBoolean();
		});
	}

	private static View row(ListView list, int position) {
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	private static String md5(String s) {
		try {
			byte[] h = java.security.MessageDigest.getInstance("MD5").digest(s.trim().getBytes());
			return String.format("%032x", new java.math.BigInteger(1, h));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
