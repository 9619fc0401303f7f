/*
 * Plays the push service for the app under Robolectric: each payload becomes a RECEIVE broadcast,
 * and the services that broadcast starts are then built and run by hand. Robolectric only records
 * service starts instead of running them, so runStartedServices() is what carries a push through
 * GCMIntentService and DownloadService. Tests find the log row a push made by the item's uid, wait
 * for its notification in the shadow NotificationManager, and open activities from its content
 * intent or from the buttons of its expanded view. The stub server's Pushes catalogue and the
 * registered State.Device record what the app sends back, such as answers, pressed buttons, reads
 * and fetches. The tests assert on those records.
 */
package fr.obrinor.jdcaptcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.appserver.AppServer;
import stubs.appserver.Pushes;
import stubs.appserver.State;

/**
 * Push messages as the push service delivers them (a RECEIVE broadcast to the GCM receiver, which
 * starts GCMIntentService), what Notify makes of each type, and the screens that follow.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // StartTest's sandbox: one Harness server per JVM
public class PushTest {
	/**
	 * The shared stub server; Harness.start() is called for every test.
	 */
	private AppServer server;
	/**
	 * The server's push catalogue. Its items make payloads and record the app's replies, and its
	 * counters, such as alive, go up as the app calls back.
	 */
	private Pushes pushes;
	private Application app;
	private NotificationManager nm;
	/**
	 * setUp registers a device for every test, so each push arrives at a registered app; reads,
	 * the name, the config and the account are kept on this record.
	 */
	private State.Device device;

	@Before
	public void setUp() throws Exception {
		server = Harness.start();
		pushes = server.state().pushes;
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		device = Harness.register();
	}

	@After
	public void tearDown() throws Exception {
		// Countdowns are stopped before settling, so they don't keep posting work while the
		// replies still pending are drained.
		Harness.stopCountdowns();
		Harness.settle(); // the replies still on their way show their dialogs while this test's application stands
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- receiving: each push type ----

	@Test
	public void messagePushIsLoggedAndNotifiedWithCloseButton() throws Exception {
		Pushes.Item item = pushes.message("Hello", null);
		// false means the content comes with the push, so the message is logged without a fetch.
		push(item.push(false));
		Log log = logOf(item);
		assertEquals(item.title, log.getTitle());
		// The log stores the push content as JSON text, not the bare message.
		assertEquals("{\"message\":\"Hello\"}", log.getContent());
		assertTrue(Harness.waitFor(() -> shadowOf(nm).getNotification(log.getID()) != null));
		assertTrue((shadowOf(nm).getNotification(log.getID()).flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0); // a tap dismisses it
		// the expanded view shows the message and its close button (ServeNotif)
		View big = bigView(log.getID());
		assertEquals("Hello", ((TextView) big.findViewById(R.id.description)).getText().toString());
		// The Close button fires a service intent, and runStartedServices() then runs the
		// DownloadService that reports the read to the server.
		assertTrue(clickButton(big, "Close"));
		runStartedServices();
		assertTrue(Harness.waitFor(() -> device.read.contains(String.valueOf(item.uid))));
		assertNull(shadowOf(nm).getNotification(log.getID()));
		// A served count of 0 means the entry is no longer pending; the cleared notification and
		// the read report go with it.
		assertEquals(0, new Log(app, log.getID()).getServed());
	}

	@Test
	public void formAndLinksPushesAreNotified() throws Exception {
		Pushes.Item form = pushes.form("Choose", "Yes", "No");
		Pushes.Item links = pushes.links("Files", "http://a.example/1", "http://a.example/2");
		// A form push opens InternalForm, and its expanded view offers one button for each choice.
		Intent formIntent = notified(form, false);
		assertEquals(InternalForm.class.getName(), formIntent.getComponent().getClassName());
		View big = bigView(logOf(form).getID());
		assertEquals("Choose", ((TextView) big.findViewById(R.id.description)).getText().toString());
		assertEquals(2, ((ViewGroup) big.findViewById(R.id.buttons)).getChildCount());
		Intent linksIntent = notified(links, true);
		assertEquals(com.dalnovik.controller.AddLinks.class.getName(), linksIntent.getComponent().getClassName());
		// The links push sends its URLs to AddLinks as a single extra, with the URLs joined by
		// newlines.
		assertEquals("http://a.example/1\nhttp://a.example/2", linksIntent.getStringExtra("links"));
	}

	@Test
	public void readPushClearsTheNotificationOrIsKeptForLater() throws Exception {
		Pushes.Item first = pushes.message("One", null);
		// notifiedItem() waits for the notification, so the read push below clears one that is
		// really shown.
		int id = logOf(notifiedItem(first)).getID();
		push(Map.of("type", "read", "uid", String.valueOf(first.uid)));
		assertTrue(Harness.waitFor(() -> shadowOf(nm).getNotification(id) == null));
		assertEquals(0, new Log(app, id).getServed());
		// read on another device before this one got the message: it is never shown
		Pushes.Item second = pushes.message("Two", null);
		push(Map.of("type", "read", "uid", String.valueOf(second.uid), "content", "{\"message\":\"Seen\"}"));
		// A read push that arrives before its message is kept in the "readfile" file for later.
		assertTrue(Harness.waitFor(() -> new java.io.File(app.getFilesDir(), "readfile").exists()));
		push(second.push(false));
		Log log = logOf(second);
		assertTrue(Harness.waitFor(() -> new Log(app, log.getID()).getServed() == 0));
		// When the message does come, it is stored already served, with the content the read push
		// carried rather than its own, and it is never notified.
		assertEquals("{\"message\":\"Seen\"}", new Log(app, log.getID()).getContent());
		assertNull(shadowOf(nm).getNotification(log.getID()));
	}

	@Test
	public void alivePushPingsTheServer() throws Exception {
		int before = pushes.alive;
		push(pushes.alivePush());
		// Each alive push makes the app call the server once, which raises the stub's counter by
		// exactly one.
		assertTrue(Harness.waitFor(() -> pushes.alive == before + 1));
	}

	@Test
	public void langPushDownloadsTheTranslationThatGetStringUses() throws Exception {
		pushes.langs.put("fr", "close=Fermer\nskip=Passer\n");
		// Before any translation is downloaded, getString returns the built-in English text.
		assertEquals("Close", Utilities.getString(app, R.string.close));
		push(pushes.lang("fr"));
		assertTrue(Harness.waitFor(() -> new java.io.File(app.getFilesDir(), "langFile").exists()));
		Harness.settle(); // the file is made before the translation is written into it
		assertEquals("Fermer", Utilities.getString(app, R.string.close));
		// A key that the translation lacks falls back to the built-in string.
		assertEquals("Solve", Utilities.getString(app, R.string.solve));
		// a language the server no longer has is deleted
		push(pushes.lang("xx"));
		// The stub has no "xx" entry, so the app deletes langFile and getString goes back to
		// English.
		assertTrue(Harness.waitFor(() -> "Close".equals(Utilities.getString(app, R.string.close))));
		assertFalse(new java.io.File(app.getFilesDir(), "langFile").exists());
	}

	@Test
	public void configDeviceDevicesAndAnonymousPushesUpdateTheApp() throws Exception {
		device.config.put("waiting", true);
		push(pushes.state("config", device));
		// Each state push carries the device's current state. The app stores the part it names and
		// overwrites what was stored before, so flipping "waiting" shows each update arriving.
		assertTrue(Harness.waitFor(() -> new Config(app, Config.CONFIG).getKeyAsBoolean("waiting")));
		device.name = "Renamed";
		push(pushes.state("device", device));
		assertTrue(Harness.waitFor(() -> "Renamed".equals(new Device(app, "uid", String.valueOf(device.uid)).getName())));
		device.config.put("waiting", false);
		push(pushes.state("devices", device));
		assertTrue(Harness.waitFor(() -> !new Config(app, Config.CONFIG).getKeyAsBoolean("waiting", true)));
		device.account.credits = 12;
		push(pushes.state("uanonymous", device));
		// The credits are accepted as either "12.0" or "12", so the test does not depend on how
		// the number is formatted when stored.
		assertTrue(Harness.waitFor(() -> "12.0".equals(new Config(app, Config.ANONYMOUS).getKeyAsString("credits"))
				|| "12".equals(new Config(app, Config.ANONYMOUS).getKeyAsString("credits"))));
	}

	@Test
	public void communityInvitationIsStoredNotifiedAndAnswered() throws Exception {
		push(pushes.invitation("bob", Harness.USER));
		int bob = server.account("bob").uid;
		// Community rows are keyed by the other account's uid, here bob's.
		assertTrue(Harness.waitFor(() -> communityRows(bob) == 1));
		Log log = new Log(app, "type", "community");
		assertTrue(Harness.waitFor(() -> shadowOf(nm).getNotification(new Log(app, "type", "community").getID()) != null));
		InternalForm form = open(InternalForm.class,
				shadowOf(shadowOf(nm).getNotification(new Log(app, "type", "community").getID()).contentIntent).getSavedIntent());
		assertTrue(Harness.waitFor(() -> bar(form, R.id.button0).isShown()));
		assertEquals("Accept", ((TextView) bar(form, R.id.button0)).getText().toString());
		bar(form, R.id.button0).performClick();
		assertTrue(Harness.waitFor(form::isFinishing));
		State.Link link = server.state().links.get(server.state().links.size() - 1);
		// The link keeps one accepted flag for each side; sideOf picks the registered account's
		// side, which the Accept button has to set.
		assertTrue(link.accepted[link.sideOf(device.account)]);
		assertNotNull(log);
	}

	@Test
	public void communityUpdateAndDeletePushes() throws Exception {
		int bob = server.account("bob").uid;
		// ucommunity adds or updates an entry from its JSON, and dcommunity removes the entry
		// whose uid it names.
		push(Map.of("type", "ucommunity", "entry", "{\"uid\":" + bob + ",\"username\":\"bob\",\"max\":5}"));
		assertTrue(Harness.waitFor(() -> communityRows(bob) == 1));
		push(Map.of("type", "dcommunity", "delete", String.valueOf(bob)));
		assertTrue(Harness.waitFor(() -> communityRows(bob) == 0));
	}

	@Test
	public void unregisterPushForgetsTheDevice() throws Exception {
		push(Map.of("type", "unregister"));
		// The unregister push clears the stored device id.
		assertTrue(Harness.waitFor(() -> "".equals(Harness.deviceId())));
	}

	@Test
	public void restorePushRestoresThePreferencesSavedByAnotherDevice() throws Exception {
		// alice's other phone registers and saves its preferences
		org.json.JSONObject other = new org.json.JSONObject(new Server(app, null).sendCodeRegistration(Harness.CODE, "other"));
		new Server(app, other.getString("device_id")).savePreferences("{\"prefCaptchaSolver\":\"popup\",\"prefLogsClean\":true}");
		// The restore push names the other device by its numeric did, and the app downloads what
		// that device saved.
		push(Map.of("type", "restore", "restore", "preferences", "deviceID", String.valueOf(other.getInt("device_did"))));
		assertTrue(Harness.waitFor(() -> new Preferences(app).getBoolean("prefLogsClean", false)));
		// "builtin" is only the fallback for an unset key; "popup" proves the value came from the
		// other device.
		assertEquals("popup", new Preferences(app).getString("prefCaptchaSolver", "builtin"));
	}

	@Test
	public void gcmErrorIsShownOnTheMainScreen() throws Exception {
		// Startup is turned off before the main screen is built.
		new Preferences(app).setBoolean("prefStartUp", false);
		JdCaptcha main = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices(); // the push service answers the main screen's registration with an error
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
				.putExtra("error", "SERVICE_NOT_AVAILABLE"));
		runStartedServices();
		// The error appears in a dialog on the main screen. The text is gathered from every
		// TextView in the dialog, because the message may not be in one known view.
		assertTrue(Harness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.undefined_error))));
	}

	// ---- captchas ----

	@Test
	public void captchaPushIsPrefetchedThenNotified() throws Exception {
		Pushes.Item item = pushes.captcha(png(), "abc", 120);
		// true asks for the prefetch path, in which the app fetches the captcha from the server
		// before notifying it.
		push(item.push(true));
		Log log = logOf(item);
		assertTrue(Harness.waitFor(() -> shadowOf(nm).getNotification(log.getID()) != null));
		Harness.settle(); // the prefetch task ends
		// The item counts fetches, and exactly one shows that the captcha was fetched just once.
		assertEquals(1, item.fetched);
		assertTrue(new Log(app, log.getID()).getContent().contains("captcha"));
	}

	@Test
	public void captchaSolvedInBuiltinForm() throws Exception {
		Pushes.Item item = pushes.captcha(png(), "abc", 120);
		InternalForm form = open(InternalForm.class, notified(item, true));
		// The captcha layout becomes visible only after the image has loaded, so the answer is
		// typed after that.
		assertTrue(Harness.waitFor(() -> shown(form, R.id.captcha_layout)));
		((EditText) form.findViewById(R.id.captcha_form)).setText("abc");
		bar(form, R.id.button0).performClick();
		assertTrue(Harness.waitFor(form::isFinishing));
		assertEquals(List.of("abc"), item.answers);
		// The answer is written back into the log entry's content as well as sent to the server.
		assertTrue(new Log(app, logOf(item).getID()).getContent().contains("\"result\":\"abc\""));
	}

	@Test
	public void captchaSolvedInPopup() throws Exception {
		new Preferences(app).setString("prefCaptchaSolver", "popup");
		Pushes.Item item = pushes.captcha(png(), "xyz", 120);
		InternalFormDialog popup = open(InternalFormDialog.class, notified(item, true));
		assertTrue(Harness.waitFor(() -> shown(popup, R.id.captcha_layout)));
		// The field's context has to be the popup activity itself, not the application, for the
		// popup's theme to style it.
		assertSame(popup, popup.findViewById(R.id.captcha_form).getContext()); // styled by the popup's theme
		((EditText) popup.findViewById(R.id.captcha_form)).setText("xyz");
		bar(popup, R.id.button0).performClick();
		assertTrue(Harness.waitFor(popup::isFinishing));
		assertEquals(List.of("xyz"), item.answers);
	}

	@Test
	public void captchaOpenedInBrowser() throws Exception {
		new Preferences(app).setString("prefCaptchaSolver", "browser");
		Pushes.Item item = pushes.captcha(png(), "xyz", 120);
		Intent intent = notified(item, true);
		int id = logOf(item).getID();
		InternetBrowser browser = open(InternetBrowser.class, intent);
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The browser mode hands the captcha to an ACTION_VIEW intent for the server's item page
		// and finishes at once.
		assertEquals(Pushes.URL + "item&item=" + item.uid, view.getDataString());
		assertTrue(browser.isFinishing());
		// Handing the captcha to the browser counts it as served and clears its notification.
		assertEquals(0, new Log(app, id).getServed());
		assertNull(shadowOf(nm).getNotification(id));
	}

	@Test
	public void captchaSkippedOrHandedToCommunityFromTheNotification() throws Exception {
		Pushes.Item skipped = pushes.captcha(png(), "a", 120);
		notified(skipped, true);
		int id = logOf(skipped).getID();
		assertTrue(clickButton(bigView(id), "Skip"));
		// The Skip button starts InternalForm, which skips the captcha and finishes during setup,
		// without showing anything and without sending an answer.
		InternalForm form = Robolectric.buildActivity(InternalForm.class, nextActivity()).setup().get();
		assertTrue(form.isFinishing());
		assertEquals(0, new Log(app, id).getServed());
		assertTrue(skipped.answers.isEmpty());

		Pushes.Item handed = pushes.captcha(png(), "b", 120);
		notified(handed, true);
		assertTrue(clickButton(bigView(logOf(handed).getID()), "To community"));
		InternalForm community = Robolectric.buildActivity(InternalForm.class, nextActivity()).setup().get();
		// The community hand-off reaches the server before the form finishes, so the test waits
		// for both.
		assertTrue(Harness.waitFor(() -> handed.toCommunity));
		assertTrue(Harness.waitFor(community::isFinishing));
	}

	@Test
	public void expiredCaptchaIsReported() throws Exception {
		Pushes.Item item = pushes.captcha(png(), "abc", 120);
		InternalForm form = open(InternalForm.class, notified(item, true));
		assertTrue(Harness.waitFor(() -> shown(form, R.id.captcha_layout)));
		// The captcha expires one second in the past after its form is shown, so the check happens
		// when the answer is submitted.
		item.expire = System.currentTimeMillis() / 1000 - 1;
		((EditText) form.findViewById(R.id.captcha_form)).setText("abc");
		bar(form, R.id.button0).performClick();
		assertTrue(Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		assertTrue(shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("This captcha has expired."));
		// On expiry the form shows the message and stays open instead of finishing.
		assertFalse(form.isFinishing());
	}

	@Test
	public void captchaExpiredAtTheServerIsNotNotified() throws Exception {
		Pushes.Item item = pushes.captcha(png(), "abc", 120);
		Map<String, String> payload = item.push(false); // content in the push: the expiry is checked (107)
		// The expiry is set after the payload is built but before it is pushed, so the app sees a
		// captcha that has already expired.
		item.expire = System.currentTimeMillis() / 1000 - 1;
		push(payload);
		int id = logOf(item).getID();
		int requests = server.requests().size();
		// Waits until the app has done something with the push, either a request to the server or
		// a fetch of the item.
		assertTrue(Harness.waitFor(() -> server.requests().size() > requests || item.fetched > 0));
		// Gives any late notification time to appear, so the final check does not pass just
		// because it ran early.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(nm).getNotification(id));
	}

	// ---- message and form screens ----

	@Test
	public void messageScreenShowsTheMessageAndReportsItRead() throws Exception {
		Pushes.Item item = pushes.message("Server news", "http://news.example/");
		InternalForm form = open(InternalForm.class, notified(item, true));
		assertTrue(Harness.waitFor(() -> form.findViewById(R.id.message) != null
				&& ((TextView) form.findViewById(R.id.message)).getText().toString().contains("Server news")));
		// Showing the message screen is enough for the app to report the message as read.
		assertTrue(Harness.waitFor(() -> device.read.contains(String.valueOf(item.uid))));
		form.findViewById(R.id.message).performClick(); // the message's link
		assertEquals("http://news.example/", shadowOf(app).getNextStartedActivity().getDataString());
		bar(form, R.id.button0).performClick();
		assertTrue(form.isFinishing());
	}

	@Test
	public void formScreenButtonReachesTheServerAndCloses() throws Exception {
		Pushes.Item item = pushes.form("Keep going?", "Yes", "Later", "No");
		InternalForm form = open(InternalForm.class, notified(item, false));
		// The bar's buttons hold the choices in order, so button1 is the second choice, "Later".
		assertTrue(Harness.waitFor(() -> bar(form, R.id.button1).isShown()));
		assertEquals("Later", ((TextView) bar(form, R.id.button1)).getText().toString());
		bar(form, R.id.button1).performClick();
		assertTrue(Harness.waitFor(form::isFinishing));
		assertEquals(List.of("Later"), item.pressed);
		Harness.settle(); // the button's reply is stored in the form's own entry, not in a new one
		// Exactly one row in the logs table shows that the reply updated the form's own entry.
		try (android.database.Cursor rows = app.getContentResolver().query(new Logs(app).table.getContentUri(), null, null, null, null)) {
			assertEquals(1, rows.getCount());
		}
	}

	@Test
	public void formButtonInTheNotificationReachesTheServer() throws Exception {
		Pushes.Item item = pushes.form("Keep going?", "Yes", "Later");
		notified(item, false);
		assertTrue(clickButton(bigView(logOf(item).getID()), "Later"));
		// The notification button opens InternalForm, which sends the choice, reports the read and
		// finishes by itself.
		InternalForm form = Robolectric.buildActivity(InternalForm.class, nextActivity()).setup().get();
		assertTrue(Harness.waitFor(form::isFinishing));
		assertEquals(List.of("Later"), item.pressed);
		assertTrue(Harness.waitFor(() -> device.read.contains(String.valueOf(item.uid))));
	}

	// ---- boot and clean-up ----

	@Test
	public void bootSchedulesTheCleanUpThatClearsExpiredNotifications() throws Exception {
		// With log cleaning on, the clean-up also removes old logs and not only expired
		// notifications.
		new Preferences(app).setBoolean("prefLogsClean", true);
		Pushes.Item captcha = pushes.captcha(png(), "abc", 20); // Notification's countdown leaves it alone: over 10 s left
		int expired = logOf(notifiedItem(captcha)).getID();
		int message = logOf(notifiedItem(pushes.message("Stays", null))).getID();
		// The boot broadcast starts DownloadService. The services are only collected here, not
		// run, so the test can check which ones boot asked for.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> started = new ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			started.add(i.getComponent().getShortClassName());
		}
		assertTrue(started.toString(), started.contains(".DownloadService"));
		android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// 21 seconds carry the 20-second captcha past its expiry, while the message has no expiry.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21)); // the captcha expires
		// The clean-up alarm is fired by hand, because moving the looper clock forward does not
		// trigger shadow alarms.
		cleanUpAlarm(alarms).send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(nm).getNotification(expired));
		assertEquals(0, new Log(app, expired).getServed());
		assertNotNull(shadowOf(nm).getNotification(message));
		// A served count above 0 means the message is still pending, so the clean-up leaves it and
		// its notification alone.
		assertTrue(new Log(app, message).getServed() > 0);
		// eight days on, the next run removes the logs older than prefLogsDays (7)
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofDays(8));
		cleanUpAlarm(alarms).send();
		shadowOf(Looper.getMainLooper()).idle();
		try (android.database.Cursor rows = app.getContentResolver().query(new Logs(app).table.getContentUri(),
				null, "_id=?", new String[] { String.valueOf(message) }, null)) {
			assertEquals(0, rows.getCount());
		}
	}

	// ---- logs tab ----

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w360dp-h1600dp") // four pagers: room for three rows in the last
	public void logsTabListsReopensAndDeletes() throws Exception {
		// Sets the clock to the present, as the logs list's dating may need real dates.
		android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // today, not Robolectric's 1970
		// Both startup switches are turned off before the main screen is built.
		new Preferences(app).setBoolean("prefStartUp", false);
		new Preferences(app).setBoolean("prefStartUpNotif", false);
		Pushes.Item message = notifiedItem(pushes.message("Kept", null));
		// The 2-second captcha has expired by the time the list is shown, which lets the test
		// check that it no longer opens.
		Pushes.Item captcha = notifiedItem(pushes.captcha(png(), "abc", 2));
		Pushes.Item form = notifiedItem(pushes.form("Choose", "Yes"));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // the captcha expires
		JdCaptcha main = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		ListView list = findList(main.findViewById(R.id.pager3));
		assertTrue(Harness.waitFor(() -> row(list, message) != null && row(list, captcha) != null && row(list, form) != null));
		// reopen: the message opens its screen again; the expired captcha no longer opens
		row(list, message).performClick();
		Intent reopened = shadowOf(main).getNextStartedActivity();
		assertEquals(InternalForm.class.getName(), reopened.getComponent().getClassName());
		// The reopened screen gets the log's id as its "id" extra, which is how it finds the
		// stored content again.
		assertEquals(logOf(message).getID(), reopened.getIntExtra("id", 0));
		row(list, captcha).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		// delete one: long press, "Delete...", yes
		row(list, message).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Position 1 of the long-press menu is the delete entry; the positive button of the next
		// dialog confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(reloaded(() -> row(list, message) == null && row(list, form) != null));
		// A Log looked up by uid has id 0 once its row is gone.
		assertEquals(0, new Log(app, "uid", String.valueOf(message.uid)).getID());
		// delete all: the menu, yes
		shadowOf(main).clickMenuItem(R.id.delete_logs);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting everything leaves the list's adapter with no rows once the loader reloads.
		assertTrue(reloaded(() -> list.getAdapter().getCount() == 0));
	}

	// ---- helpers ----

	/** Plays the push service: a RECEIVE broadcast, then the service the GCM receiver starts. */
	private void push(Map<String, String> payload) {
		// The category has to be the app's package for the GCM receiver to match the broadcast.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// Every payload entry becomes a string extra, the form in which the push service delivers
		// fields.
		payload.forEach(intent::putExtra);
		app.sendBroadcast(intent);
		runStartedServices();
	}

	/** Plays the host for the services started meanwhile (GCMIntentService, DownloadService "read"). */
	private void runStartedServices() {
		// Idling first lets the receiver run and record the service starts that the loop below
		// drains.
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the queue of recorded starts, so every service started so far runs once. Services
		// of other classes are taken off the queue and dropped.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			String name = started.getComponent().getClassName();
			if (name.equals(GCMIntentService.class.getName())) {
				// Builds a fresh service with the recorded intent and delivers it as start id 1,
				// just as the system would deliver a start.
				Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
			} else if (name.equals(DownloadService.class.getName())) {
				Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
			}
		}
	}

	/** The scheduled alarm that runs CleanUp. */
	private static android.app.PendingIntent cleanUpAlarm(android.app.AlarmManager alarms) {
		// Finds the first scheduled alarm whose PendingIntent targets CleanUp; get() fails the
		// test with NoSuchElementException when none is scheduled.
		return shadowOf(alarms).getScheduledAlarms().stream().map(alarm -> alarm.operation)
				.filter(operation -> CleanUp.class.getName().equals(shadowOf(operation).getSavedIntent().getComponent().getClassName()))
				.findFirst().get();
	}

	/** The log row that the push of item made (waits for it). */
	private Log logOf(Pushes.Item item) throws Exception {
		// Log has id 0 while no row matches the uid, so the test polls until the push has been
		// stored and then reloads the Log.
		assertTrue(Harness.waitFor(() -> new Log(app, "uid", String.valueOf(item.uid)).getID() != 0));
		return new Log(app, "uid", String.valueOf(item.uid));
	}

	/** Pushes item and returns the intent of its notification once shown. */
	private Intent notified(Pushes.Item item, boolean prefetch) throws Exception {
		push(item.push(prefetch));
		int id = logOf(item).getID();
		assertTrue(Harness.waitFor(() -> shadowOf(nm).getNotification(id) != null));
		// Returns the intent saved in the notification's content PendingIntent, the screen a tap
		// would open.
		return shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
	}

	private Pushes.Item notifiedItem(Pushes.Item item) throws Exception {
		notified(item, false);
		return item;
	}

	/** The expanded notification as the status bar shows it. */
	private View bigView(int id) {
		// Inflates the expanded RemoteViews into a throwaway parent, giving real views whose text
		// and click intents can be checked.
		return shadowOf(nm).getNotification(id).bigContentView.apply(app, new FrameLayout(app));
	}

	/** Clicks the button of the expanded notification with this text. */
	private static boolean clickButton(View big, String text) {
		ViewGroup buttons = big.findViewById(R.id.buttons);
		// Only direct children of the buttons container are searched. The result is false when no
		// text matches, and otherwise whatever performClick returns.
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View b = buttons.getChildAt(i);
			if (b instanceof TextView && ((TextView) b).getText().toString().equals(text)) {
				return b.performClick();
			}
		}
		return false;
	}

	private Intent nextActivity() {
		// Idles so the PendingIntent fired by a notification button has started its activity
		// before that start is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private int communityRows(int uid) {
		try (android.database.Cursor c = app.getContentResolver().query(
				android.net.Uri.parse("content://fr.obrinor.jdcaptcha/community"), null, "uid=?",
				new String[] { String.valueOf(uid) }, null)) {
			// A null cursor counts as zero rows, so the test can poll before the provider has
			// answered.
			return c == null ? 0 : c.getCount();
		}
	}

	private static boolean shown(Activity activity, int id) {
		View v = activity.findViewById(id);
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	private static String shownText(View v) {
		if (v instanceof TextView) {
			// Each TextView adds its text and a newline; containers recurse depth-first, so a
			// "contains" check can match text in any view.
			return ((TextView) v).getText().toString() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(shownText(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// Asserts the intent's target first, so a push that opens the wrong screen fails with both
		// class names.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A button of the form's bottom bar (the keypad reuses the ids inside the content). */
	private static View bar(Activity form, int id) {
		View content = form.findViewById(R.id.content);
		// Walks up from the content view, and at each level searches only the siblings after the
		// current ancestor. Buttons inside the content, like the keypad's with the same ids, are
		// never reached, and the first match on the way up wins.
		for (ViewGroup p = (ViewGroup) content.getParent(); p != null; content = p, p = (ViewGroup) p.getParent()) {
			for (int i = p.indexOfChild(content) + 1; i < p.getChildCount(); i++) {
				if (p.getChildAt(i).findViewById(id) != null) {
					return p.getChildAt(i).findViewById(id);
				}
			}
		}
		return null;
	}

	/** The list view inside the view (the logs tab's pager). */
	private static ListView findList(View v) {
		// Depth-first search that returns the first ListView found, or null.
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = findList(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The shown row of the logs list with the item's title. */
	private static View row(ListView list, Pushes.Item item) {
		// Only rows currently laid out are searched, which is why the logs-tab test uses a tall
		// screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.title);
			if (title != null && title.getText().toString().equals(item.title)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Waits for the logs list, whose loader reloads at most every 2 s. */
	private static boolean reloaded(java.util.function.BooleanSupplier condition) throws Exception {
		return Harness.waitFor(() -> {
			// Each poll moves the main looper one second forward, so the loader's two-second
			// throttle has passed within two polls.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			return condition.getAsBoolean();
		});
	}

	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A black 40 by 20 PNG, just big enough to be a valid captcha image.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
