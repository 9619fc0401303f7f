/*
 * Checks that unread pushed messages are replayed at start. setUp registers a device in the stub
 * server, turns prefStartUp off and delivers two messages through push, which plays a GCM RECEIVE
 * broadcast and runs GCMIntentService; for each it polls until a Log row keyed by the message uid
 * is served and has an ID, collecting those IDs in pending. The first test walks the InternalForms
 * JdCaptcha starts for result, closing each and feeding its result back; the second turns
 * prefStartUpNotif off and expects the main screen at once.
 */
package fr.obrinor.jdcaptcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.appserver.Pushes;
import stubs.appserver.State;

/** At start, the messages still pending (pushed, not yet read) are shown one after another (prefStartUpNotif). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // StartTest's sandbox: one Harness server per JVM
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartUpReplayTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Log IDs of the two messages in push order; the replay must request them in this same order.
	 */
	private final List<Integer> pending = new ArrayList<>();
	/**
	 * Server uids of the same messages as strings, aligned by index with pending, for matching the
	 * device's read reports.
	 */
	private final List<String> uids = new ArrayList<>();
	private State.Device device;

	@Before
	public void setUp() throws Exception {
		State state = Harness.start().state();
		device = Harness.register();
		JdCaptchaTest.prefs().edit().putBoolean("prefStartUp", false).commit();
		for (String text : new String[] { "First news", "Second news" }) {
			Pushes.Item item = state.pushes.message(text, null);
			uids.add(String.valueOf(item.uid));
			push(item.push(false));
			// A one-element array lets the polled lambda hand the ID out, since a lambda may only
			// capture effectively final locals.
			int[] id = { 0 };
			assertTrue(Harness.waitFor(() -> {
				Log log = new Log(app, "uid", String.valueOf(item.uid));
				id[0] = log.getID();
				// Both a positive served count and a non-zero ID are required, so pending only
				// ever gets the ID of a stored and served row.
				return log.getServed() > 0 && id[0] != 0;
			}));
			pending.add(id[0]);
		}
		// Services and activities started while delivering the messages are dropped, so the test
		// afterwards sees only what JdCaptcha starts.
		shadowOf(app).clearStartedServices();
		shadowOf(app).clearNextStartedActivities();
	}

	@Test
	public void pendingMessagesAreShownOneAfterAnotherBeforeTheMainScreen() throws Exception {
		JdCaptcha main = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		// No drawer layout right after setup shows that the main screen is not built while
		// messages are waiting.
		assertNull(main.findViewById(R.id.drawer_layout));
		List<Integer> shown = new ArrayList<>();
		for (int i = 0; i < pending.size(); i++) {
			// Each message is started for result, with its Log ID as the int extra "id"; a missing
			// extra reads as 0, which matches no pending ID.
			Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(InternalForm.class.getName(), intent.getComponent().getClassName());
			shown.add(intent.getIntExtra("id", 0));
			InternalForm form = Robolectric.buildActivity(InternalForm.class, intent).setup().get();
			String text = i == 0 ? "First news" : "Second news";
			assertTrue(Harness.waitFor(() -> form.findViewById(R.id.message) != null
					&& ((TextView) form.findViewById(R.id.message)).getText().toString().contains(text)));
			String uid = uids.get(i);
			// Showing a message must report it read to the server, seen as its uid in the device's
			// read set.
			assertTrue(Harness.waitFor(() -> device.read.contains(uid)));
			Harness.settle(); // the read report's answer is handled on a background task
			form.findViewById(R.id.button0).performClick(); // Close
			assertTrue(form.isFinishing());
			assertFalse(main.isFinishing());
			// Robolectric does not pass a result between separately built activities, so it is
			// delivered by hand; only after it does JdCaptcha start the next message.
			shadowOf(main).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		}
		assertEquals(pending, shown);
		// the list walked, the launcher activity closes (the main screen is not built in that case)
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void withoutReplayTheMainScreenShowsDirectly() throws Exception {
		// With prefStartUpNotif off the pending messages are skipped: the drawer appears and
		// nothing is started for result.
		JdCaptchaTest.prefs().edit().putBoolean("prefStartUpNotif", false).commit();
		JdCaptcha main = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		assertTrue(Harness.waitFor(() -> main.findViewById(R.id.drawer_layout) != null
				&& main.findViewById(R.id.drawer_layout).isShown()));
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertFalse(main.isFinishing());
	}

	/** Plays the push service: a RECEIVE broadcast to the GCM receiver, then GCMIntentService it starts. */
	private void push(Map<String, String> payload) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// Each payload entry becomes a string extra, as in a real GCM message.
		payload.forEach(intent::putExtra);
		app.sendBroadcast(intent);
		// Idling runs the receiver, which only queues a service start; Robolectric records such
		// starts without running them, so the loop builds and drives each GCMIntentService start
		// itself and drops the others.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			if (started.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
				Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
			}
		}
	}
}
