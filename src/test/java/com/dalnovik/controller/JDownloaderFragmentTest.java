/*
 * Drives the JDownloader tab against a local JDownloader server in its two modes. With empty
 * credentials the tab uses the remote-control API, and with a user and password it uses the web
 * interface. Each test first seeds the server's packages and state, then opens the app on the
 * controller's tab. It acts through buttons, menus and dialogs, and polls with until() for the
 * server fields or shown text to change. The server instance is kept in a field so that tearDown
 * can stop whichever test started one.
 */
package com.dalnovik.controller;

import static com.dalnovik.controller.ControllersTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalnovik.ui.TextView;

import fr.obrinor.jdcaptcha.JdCaptcha;
import fr.obrinor.jdcaptcha.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubs.jdownloader.JDownloader;

/** The JDownloader tab, without credentials (remote control) and with them (web interface). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // StartTest's sandbox, so that the app server stand-in is started once
public class JDownloaderFragmentTest {
	/**
	 * Also used by PyLoadFragmentTest through the static import, so both tabs reach their servers
	 * at the same address, falling back to loopback.
	 */
	static final String HOST = System.getProperty("stub.address", "127.0.0.1");
	private JDownloader jd;

	/**
	 * Starts the shared controller setup before every test. Each test then starts its own server
	 * because the credentials decide the mode.
	 */
	@Before
	public void setUp() throws Exception {
		ControllersTest.start();
	}

	@After
	public void tearDown() {
		// jd stays null when a test fails before starting its server.
		if (jd != null) jd.stop();
	}

	/**
	 * The controller must be saved before the activity is built so that its tab, tagged
	 * "controller_" plus its ID, exists when tab() looks it up.
	 */
	private JDownloaderFragment open(String user, String password) throws Exception {
		Controller c = controller("JD", "jDownloader", HOST, jd.port(), user, password, true);
		JdCaptcha main = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		return tab(main, "controller_" + c.getID(), JDownloaderFragment.class);
	}

	/**
	 * Reads the shown text of a view of the fragment. PyLoadFragmentTest uses it too.
	 */
	static String text(android.support.v4.app.Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/** Package rows of the list (spacers left out). */
	static View pack(android.support.v4.app.Fragment f, int index) {
		// Rows and spacers alternate, so package i is child 2i. getChildAt gives null past the
		// end, which the tests use to check that no further package is listed.
		LinearLayout list = f.getView().findViewById(R.id.downloader_list);
		return list.getChildAt(2 * index);
	}

	@Test
	public void remoteControlRefreshButtonsOptionsAndLinks() throws Exception {
		jd = new JDownloader(null, null, false).start();
		// Marks the first link as having 1 << 20 = 1048576 bytes loaded, so that it shows a time
		// estimate rather than a plain size.
		jd.add(false, "Movies", "http://host.example/a.rar", "http://host.example/b.rar").links.get(0).loaded = 1 << 20;
		jd.maxDownloads = 1;
		jd.running = true;
		JDownloaderFragment f = open("", "");
		// The first refresh is asynchronous, so the counter is polled. Once it shows, the speed
		// and package rows from the same answer are in place.
		assertTrue(until(() -> text(f, R.id.downloads).equals("1 / 2")));
		assertEquals("120.0 KB/s", text(f, R.id.speed));
		View movies = pack(f, 0);
		assertEquals("Movies", ((TextView) movies.findViewById(R.id.file_name)).getText().toString());
		assertEquals("[1/2]", ((TextView) movies.findViewById(R.id.file_count)).getText().toString());
		// Clicking a package row fills its package_list with one row per link.
		movies.performClick();
		View a = ((LinearLayout) movies.findViewById(R.id.package_list)).getChildAt(0);
		assertEquals("a.rar", ((TextView) a.findViewById(R.id.file_name)).getText().toString());
		assertEquals("~ 00:00:08", ((TextView) a.findViewById(R.id.file_size)).getText().toString());

		f.getView().findViewById(R.id.stop).performClick();
		assertTrue(until(() -> !jd.running));
		f.getView().findViewById(R.id.start).performClick();
		assertTrue(until(() -> jd.running));
		f.getView().findViewById(R.id.pause).performClick();
		assertTrue(until(() -> jd.paused));
		f.getView().findViewById(R.id.restart).performClick();
		// Restart asks for confirmation first. The server counts a restart only after yes().
		yes();
		assertTrue(until(() -> jd.restarts == 1));

		f.getView().findViewById(R.id.options).performClick();
		clickItem(1); // max speed, pre-filled from /get/speedlimit
		AlertDialog edit = dialog();
		// The edit field starts from the server's current limit, which is 0 here.
		assertEquals("0", ((EditText) edit.findViewById(R.id.edittext)).getText().toString());
		((EditText) edit.findViewById(R.id.edittext)).setText("300");
		yes();
		assertTrue(until(() -> jd.speedLimit == 300));

		f.onOptionsItemSelected(new RoboMenuItem(R.id.add_client));
		AlertDialog add = dialog();
		((EditText) add.findViewById(R.id.edittext1)).setText("see http://files.example/c.zip and http://dl.example/get?id=42&name=song.mp3");
		yes();
		assertTrue(until(() -> jd.downloads.size() == 2));
		assertEquals(2, jd.downloads.get(1).links.size());
		// Only the two URLs are taken from the free text, and they are sent joined by one space in
		// a single add request.
		assertTrue(jd.requests.toString(), jd.requests.contains("GET /action/add/links/grabber1/start1/http://files.example/c.zip http://dl.example/get?id=42&name=song.mp3"));

		f.onOptionsItemSelected(new RoboMenuItem(R.id.add_client));
		((EditText) dialog().findViewById(R.id.edittext1)).setText("no link here");
		yes();
		// Text without any URL still sends the add request, with an empty link list, so the
		// request itself is what is waited for.
		assertTrue(until(() -> jd.requests.contains("GET /action/add/links/grabber1/start1/")));
		assertEquals(2, jd.downloads.size()); // an empty add adds nothing

		f.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_client));
		// A manual refresh has to pick up the two added links. The total becomes 4, the two Movies
		// links plus the two new ones.
		assertTrue(until(() -> text(f, R.id.downloads).equals("0 / 4")));

		f.getView().findViewById(R.id.shutdown).performClick();
		yes();
		assertTrue(until(() -> jd.down));
		// The confirmation dialog is kept so that the timeout error dialog that follows can be
		// told apart from it.
		android.app.Dialog confirm = ShadowDialog.getLatestDialog();
		f.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_client)); // the program is gone: timeout error
		assertTrue(until(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing()));
	}

	@Test
	public void webInterfaceListsGrabberAndRunsFileActions() throws Exception {
		// Credentials switch the tab to the web interface, where the "New" package is in the link
		// grabber rather than the download list.
		jd = new JDownloader("jd", "secret", false).start();
		jd.add(false, "Movies", "http://host.example/a.rar", "http://host.example/b.rar");
		jd.add(true, "New", "http://other.example/n.zip", "http://other.example/o.zip");
		jd.running = true;
		JDownloaderFragment f = open("jd", "secret");
		assertTrue(until(() -> text(f, R.id.downloads).equals("2 / 2")));
		assertEquals("240.0 KB/s", text(f, R.id.speed));
		// Pause is hidden in this mode.
		assertEquals(View.GONE, f.getView().findViewById(R.id.pause).getVisibility());
		// Grabber packages are listed before download packages, so "New" is row 0 and "Movies" is
		// row 1.
		View grabbed = pack(f, 0), movies = pack(f, 1);
		assertEquals("New", ((TextView) grabbed.findViewById(R.id.file_name)).getText().toString());
		assertEquals("Movies", ((TextView) movies.findViewById(R.id.file_name)).getText().toString());

		movies.performClick();
		((LinearLayout) movies.findViewById(R.id.package_list)).getChildAt(2).performLongClick();
		clickItem(1); // deactivate b.rar
		assertTrue(until(() -> !jd.downloads.get(0).links.get(1).enabled));
		// Deactivating a link drops it from the running count of the counter.
		assertTrue(until(() -> text(f, R.id.downloads).equals("1 / 2")));

		f.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_client));
		// A refresh redraws the list, so the old row views are not reused. The grabber package is
		// looked up again.
		assertTrue(until(() -> pack(f, 0) != null && "New".equals(((TextView) pack(f, 0).findViewById(R.id.file_name)).getText().toString())));
		pack(f, 0).performClick();
		((LinearLayout) pack(f, 0).findViewById(R.id.package_list)).getChildAt(0).performLongClick(); // a grabbed link: add
		clickItem(0);
		// Adding a single grabbed link moves it into the existing "New" download package, so the
		// number of download packages stays at 2 and one link stays grabbed.
		assertTrue(until(() -> jd.downloads.size() == 2 && jd.grabber.get(0).links.size() == 1));
		// The download list that came back, each package once
		assertTrue(until(() -> pack(f, 1) != null && "New".equals(((TextView) pack(f, 1).findViewById(R.id.file_name)).getText().toString())));
		// After the action the list shows the download list the server returned, with each package
		// once and nothing in a third row.
		assertNull(pack(f, 2));

		f.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_client));
		assertTrue(until(() -> pack(f, 0) != null && "New".equals(((TextView) pack(f, 0).findViewById(R.id.file_name)).getText().toString())));
		// A long press on the package row itself offers the package actions, and item 0 adds all
		// its remaining links.
		pack(f, 0).performLongClick(); // the grabber package: add all
		clickItem(0);
		assertTrue(until(() -> jd.grabber.isEmpty() && jd.downloads.size() == 2));

		f.onOptionsItemSelected(new RoboMenuItem(R.id.add_client));
		AlertDialog add = dialog();
		// The checkbox of the add dialog is hidden in this mode.
		assertEquals(View.GONE, add.findViewById(R.id.checkbox).getVisibility());
		((EditText) add.findViewById(R.id.edittext1)).setText("http://files.example/c.zip http://files.example/d.zip");
		yes();
		// Links added in this mode land in the grabber as one package of two links, not in the
		// download list.
		assertTrue(until(() -> jd.grabber.size() == 1 && jd.grabber.get(0).links.size() == 2));

		f.getView().findViewById(R.id.stop).performClick();
		assertTrue(until(() -> !jd.running));
		f.getView().findViewById(R.id.restart).performClick();
		yes();
		assertTrue(until(() -> jd.restarts == 1));
		f.getView().findViewById(R.id.shutdown).performClick();
		yes();
		assertTrue(until(() -> jd.down));
	}
}
