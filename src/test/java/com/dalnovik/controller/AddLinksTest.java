/*
 * Robolectric tests of the link-adding flow against stub pyLoad and JDownloader servers, started
 * fresh on local ports for each test. Controllers are saved through ControllersTest.controller,
 * and link notifications are posted through Notification the way a push posts them. The tests
 * click the share form, a notification's per-controller buttons and the shortcut form. They then
 * check what the stubs received and what stays in the "links_stack" config. until, from
 * ControllersTest, runs the main looper while the tests wait for sends that finish off the main
 * thread.
 */
package com.dalnovik.controller;

import static com.dalnovik.controller.ControllersTest.*;
import static com.dalnovik.controller.JDownloaderFragmentTest.HOST;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.dalnovik.common.Notification;

import fr.obrinor.jdcaptcha.Config;
import fr.obrinor.jdcaptcha.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import stubs.jdownloader.JDownloader;
import stubs.pyload.PyLoad;

/** AddLinks from a share, from a notification's controller button and from its shortcut; AppendLinks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // StartTest's sandbox, so that the app server stand-in is started once
public class AddLinksTest {
	private Application app;
	private PyLoad py;
	private JDownloader jd;

	@Before
	public void setUp() throws Exception {
		ControllersTest.start();
		app = RuntimeEnvironment.getApplication();
		// Fresh stubs for each test, so their queues and request logs start empty; pyLoad gets
		// user py and password pw, and JDownloader gets no credentials.
		py = new PyLoad("py", "pw", false).start();
		jd = new JDownloader(null, null, false).start();
	}

	@After
	public void tearDown() {
		// jd.stop throws when a test has already stopped the stub, as failedSendKeepsFormAndStack
		// does, and that exception is swallowed.
		py.stop();
		try {
			jd.stop();
		} catch (IllegalStateException stoppedByTheTest) {
		}
	}

	private static Intent share(Context context, Class<?> to, String text) {
		// Builds an ACTION_SEND plain-text intent aimed straight at the given activity class.
		return new Intent(Intent.ACTION_SEND).setClass(context, to).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
	}

	/** Sends a link list notification as a push does; returns what was posted under its id. */
	private android.app.Notification postLinks(int id, String content) {
		Notification n = new Notification(app);
		n.setTitle("Links", "Pushed links");
		n.setType(Notification.LINKS);
		n.setID(id);
		n.setContent(content);
		n.send();
		// Reads the posted notification back from the shadow notification manager, or null when
		// nothing is posted under that id.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private ViewGroup buttons(android.app.Notification posted) {
		// Inflates the expanded layout into a throwaway parent, so its buttons can be clicked like
		// real views.
		return ((ViewGroup) posted.bigContentView.apply(app, new FrameLayout(app))).findViewById(R.id.buttons);
	}

	@Test
	public void shareSendsLinksToChosenController() throws Exception {
		// The controller is enabled, and since it is pyLoad the form shows the name field and
		// requires it.
		controller("Py", "pyLoad", HOST, py.port(), "py", "pw", true);
		AddLinks form = Robolectric.buildActivity(AddLinks.class, share(app, AddLinks.class, "http://host.example/a.zip")).setup().get();
		assertEquals("http://host.example/a.zip", ((EditText) form.findViewById(R.id.links)).getText().toString());
		assertEquals(View.VISIBLE, form.findViewById(R.id.name).getVisibility());
		assertFalse(form.findViewById(R.id.button1).isEnabled()); // pyLoad wants a name
		((EditText) form.findViewById(R.id.name)).setText("Shared");
		assertTrue(form.findViewById(R.id.button1).isEnabled());
		// The send runs off the main thread, and until keeps the looper running until the form
		// finishes.
		form.findViewById(R.id.button1).performClick();
		assertTrue(until(form::isFinishing));
		// The package carries the typed name and one file named after the link's last path
		// segment.
		assertEquals("Shared", py.queue.get(0).name);
		assertEquals("a.zip", py.queue.get(0).files.get(0).name);
	}

	@Test
	public void notificationButtonSendsAtOnce() throws Exception {
		controller("Py", "pyLoad", HOST, py.port(), "py", "pw", true);
		Controller jdc = controller("JD", "jDownloader", HOST, jd.port(), "", "", true);
		// The escaped \n in the JSON becomes a newline that separates two links, and the second
		// link keeps its query string.
		ViewGroup buttons = buttons(postLinks(7, "{\"name\":\"Pushed\",\"links\":\"http://host.example/p1.rar\\nhttp://host.example/get?id=42&name=p2.rar\"}"));
		assertEquals(2, buttons.getChildCount()); // one button per enabled controller, by title: JD, Py
		// Index 0 is JD, given the title order.
		buttons.getChildAt(0).findViewById(R.id.button).performClick();
		Intent click = shadowOf(app).getNextStartedActivity();
		assertEquals(AddLinks.class.getName(), click.getComponent().getClassName());
		assertEquals(jdc.getID(), click.getIntExtra(AddLinks.CONTROLLER, 0));

		// Puts a shared link on the stack before this form opens, to check that a form started
		// from a notification leaves the stack alone.
		Robolectric.buildActivity(AppendLinks.class, share(app, AppendLinks.class, "http://host.example/s1.rar")).setup();
		AddLinks form = Robolectric.buildActivity(AddLinks.class, click).setup().get();
		assertTrue(until(form::isFinishing)); // the chosen controller: sent without asking
		assertEquals(2, jd.downloads.get(0).links.size());
		assertEquals("http://host.example/s1.rar", new Config(app, "links_stack").getValue()); // not sent, so kept
		// The JDownloader request path carries both links, separated by a space, with the query
		// string intact.
		assertTrue(jd.requests.contains("GET /action/add/links/grabber1/start1/http://host.example/p1.rar http://host.example/get?id=42&name=p2.rar"));
		// A successful send removes the notification the links came from.
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7));
	}

	@Test
	@org.robolectric.annotation.Config(instrumentedPackages = "com.dalnovik.common") // its clock stands still: the buttons are built in one millisecond
	public void eachControllerButtonOfNotificationsInARowNamesItsController() throws Exception {
		// Maps titles to saved ids, so each button can be checked against the controller it names.
		java.util.Map<String, Integer> ids = new java.util.HashMap<>();
		// The middle title says pyLoad although the client is jDownloader, so buttons must be
		// matched by title.
		for (String title : new String[] {"Desk JD", "Garage pyLoad", "Web JD"}) {
			ids.put(title, controller(title, "jDownloader", HOST, jd.port(), "", "", true).getID());
		}
		// Posts five notifications in a row, ids 20 to 24, while the clock stands still.
		for (int id = 20; id < 25; id++) {
			android.app.Notification posted = postLinks(id, "{\"name\":\"Pushed " + id + "\",\"links\":\"http://host.example/p" + id + ".rar\"}");
			ViewGroup buttons = buttons(posted);
			for (int b = 0; b < buttons.getChildCount(); b++) {
				android.widget.TextView button = buttons.getChildAt(b).findViewById(R.id.button);
				// Each button must start AddLinks with its own controller id and this
				// notification's links, not links from an earlier notification.
				button.performClick();
				Intent click = shadowOf(app).getNextStartedActivity();
				assertEquals((int) ids.get(button.getText().toString()), click.getIntExtra(AddLinks.CONTROLLER, 0));
				assertEquals("http://host.example/p" + id + ".rar", click.getStringExtra("links"));
			}
			// The notification body's content intent must also carry this notification's name and
			// links.
			posted.contentIntent.send();
			Intent body = shadowOf(app).getNextStartedActivity();
			assertEquals("Pushed " + id, body.getStringExtra("name"));
			assertEquals("http://host.example/p" + id + ".rar", body.getStringExtra("links"));
		}
	}

	@Test
	public void appendedLinksGoOutThroughShortcut() throws Exception {
		controller("JD", "jDownloader", HOST, jd.port(), "", "", true);
		// Two appends, one from a share and one from a VIEW uri, are joined in order with a
		// newline.
		Robolectric.buildActivity(AppendLinks.class, share(app, AppendLinks.class, "http://host.example/s1.rar")).setup();
		Robolectric.buildActivity(AppendLinks.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://host.example/s2.rar"))
				.setClass(app, AppendLinks.class)).setup();
		assertEquals("http://host.example/s1.rar\nhttp://host.example/s2.rar", new Config(app, "links_stack").getValue());

		// An ACTION_MAIN intent, as a shortcut sends, fills the links from the stack.
		AddLinks form = Robolectric.buildActivity(AddLinks.class, new Intent(Intent.ACTION_MAIN).setClass(app, AddLinks.class)).setup().get();
		assertEquals("http://host.example/s1.rar\nhttp://host.example/s2.rar", ((EditText) form.findViewById(R.id.links)).getText().toString());
		// With only a JDownloader controller, the name field stays hidden.
		assertEquals(View.GONE, form.findViewById(R.id.name).getVisibility());
		form.findViewById(R.id.button1).performClick();
		assertTrue(until(form::isFinishing));
		assertEquals(2, jd.downloads.get(0).links.size());
		// A successful send empties the stack.
		assertEquals("", new Config(app, "links_stack").getValue());
	}

	@Test
	public void failedSendKeepsFormAndStack() throws Exception {
		controller("JD", "jDownloader", HOST, jd.port(), "", "", true);
		// Stopping the stub before the send makes the send fail.
		jd.stop();
		Robolectric.buildActivity(AppendLinks.class, share(app, AppendLinks.class, "http://host.example/s1.rar")).setup();
		AddLinks form = Robolectric.buildActivity(AddLinks.class, new Intent(Intent.ACTION_MAIN).setClass(app, AddLinks.class)).setup().get();
		form.findViewById(R.id.button1).performClick();
		// The failure shows a dialog, the form stays open, and the stack keeps its link for
		// another try.
		assertTrue(until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null));
		assertFalse(form.isFinishing());
		assertEquals("http://host.example/s1.rar", new Config(app, "links_stack").getValue());
	}
}
