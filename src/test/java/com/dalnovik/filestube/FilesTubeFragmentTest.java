/*
 * Drives the FilesTube tab under Robolectric against a local FilesTube search site and an app
 * server that serves the pattern set used to cut its pages. setUp runs before every test. It
 * restarts the app server with FilesTube.patterns() and turns the tab on in the preferences, but
 * it builds and starts the site only once. The site holds five ubuntu entries and fourteen concert
 * tracks. Each test calls open() first, then fills the form through view(), choose(), check() and
 * search(), and reads the list back through titles() and row(). patternRequests() counts the app
 * server's "filestube" requests, which tells a fetched pattern set from a saved one.
 */
package com.dalnovik.filestube;

import static fr.obrinor.jdcaptcha.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalnovik.controller.Controller;

import fr.obrinor.jdcaptcha.Harness;
import fr.obrinor.jdcaptcha.JdCaptcha;
import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.appserver.AppServer;
import stubs.filestube.FilesTube;
import stubs.jdownloader.JDownloader;
import stubs.pyload.PyLoad;

/** FilesTube tab: search pages of the FilesTube stand-in cut with the app server stand-in's patterns. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as StartTest: one sandbox, so one app server stand-in on port 443
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FilesTubeFragmentTest {

	/**
	 * Static because JUnit makes a new instance for every test: the site is built and started on
	 * the first setUp and reused by later tests in the same run.
	 */
	private static FilesTube site;
	/**
	 * Replaced on each setUp. patternsRefusedLeaveListEmptyAndAreAskedAgain swaps its pattern set
	 * at run time with filestube(null).
	 */
	private AppServer server;
	private FilesTubeFragment tab;

	@Before
	public void setUp() throws Exception {
		// filestube(...) sets the pattern set the app server hands out when the tab asks for it.
		server = Harness.start().filestube(FilesTube.patterns());
		// Only the first setUp reaches the block. Later calls see the started site and skip adding
		// the same files again.
		if (site == null) {
			site = new FilesTube(10).add(
					file("ubuntu-12.04-desktop-i386.iso", "Software", "rapidshare.com", 700, "2013-04-25"),
					file("ubuntu-12.10-server.iso", "Software", "mediafire.com", 680, "2013-01-10"),
					new FilesTube.File("ubuntu-13.04-desktop.rar", "Archive", "rapidshare.com", 800, "2013-05-01",
							List.of("http://rapidshare.com/files/ubuntu-13.04-desktop.part1.rar",
									"http://rapidshare.com/files/ubuntu-13.04-desktop.part2.rar")),
					file("ubuntu-12.04-server-amd64.iso", "Software", "uploaded.net", 650, "2013-04-26"),
					file("ubuntu-12.04-mini.iso", "Software", "rapidshare.com", 30, "2013-04-27"));
			// Fourteen tracks sized 3 to 16 (i + 2). With the site built as FilesTube(10), a
			// "track" search fills a first page of ten rows and leaves four for the next, as
			// endOfListLoadsNextPage expects.
			for (int i = 1; i <= 14; i++) {
				site.add(file(String.format("concert-track-%02d.mp3", i), "Audio", "uploaded.net", i + 2, "2013-02-01"));
			}
			site.start();
		}
		// The tab a shake of the phone turns on (JdCaptcha.onSensorChanged).
		new Preferences(RuntimeEnvironment.getApplication()).setBoolean("prefFilesTubeTab", true);
	}

	@Test
	public void searchWithFiltersShowsMatchingResults() throws Exception {
		open();
		view().findViewById(R.id.show_hide).performClick();
		choose(R.id.type, "Software");
		choose(R.id.sites, "Select...");
		check("rapidshare", "mediafire");
		choose(R.id.sort, "Smallest");
		((EditText) view().findViewById(R.id.size_from)).setText("100");
		((EditText) view().findViewById(R.id.size_to)).setText("1000");
		search("Ubuntu");
		// Worked filter: type Software drops the .rar archive, and the sites rapidshare and
		// mediafire drop the uploaded.net server iso. Size 100 to 1000 drops the 30 MB mini iso.
		// That leaves 680 and 700, and Smallest puts the 680 MB mediafire file first.
		assertEquals(List.of("ubuntu-12.10-server.iso", "ubuntu-12.04-desktop-i386.iso"), titles());
		assertEquals("mediafire.com", text(row(0), R.id.host));
		assertEquals("Ext: iso, Size: 680 MB, Date: 2013-01-10", text(row(0), R.id.extra));
	}

	@Test
	public void endOfListLoadsNextPage() throws Exception {
		open();
		view().findViewById(R.id.show_hide).performClick();
		search("track");
		assertEquals(10, tab.getListAdapter().getCount());
		// Selecting the last of the ten rows is what makes the tab fetch the next page. settle()
		// then waits for it, so the count grows from 10 to 14.
		tab.getListView().setSelection(9); // scrolled to the last row
		Harness.settle();
		assertEquals(14, tab.getListAdapter().getCount());
		assertEquals("concert-track-14.mp3", titles().get(13));
	}

	@Test
	public void searchWithNoMatchShowsEmptyListAndRefetchesPatterns() throws Exception {
		open();
		view().findViewById(R.id.show_hide).performClick();
		// Two titles contain both words: ubuntu-12.04-desktop-i386.iso and
		// ubuntu-13.04-desktop.rar.
		search("ubuntu desktop");
		assertEquals(2, tab.getListAdapter().getCount());
		// Baseline taken after a successful search, so the final check counts only the request the
		// empty "windows" result causes.
		int asked = patternRequests();
		view().findViewById(R.id.show_hide).performClick();
		search("windows");
		assertEquals(0, tab.getListAdapter().getCount());
		// No result block found: the results pattern is dropped, and the next search asks for the set again.
		view().findViewById(R.id.show_hide).performClick();
		search("13.04");
		assertEquals(List.of("ubuntu-13.04-desktop.rar"), titles());
		// Exactly one new pattern request across the "windows" and "13.04" searches.
		assertEquals(asked + 1, patternRequests());
	}

	@Test
	public void choosingResultAddsItsLinksToChosenController() throws Exception {
		// Both servers are started here and stopped in the finally block, so a failed assertion
		// does not leave them running for the next test.
		JDownloader jd = new JDownloader(null, null, false).start();
		PyLoad py = new PyLoad("alice", "secret", false).start();
		try {
			controller("JDownloader", "jDownloader", jd.port(), "", ""); // no credentials: the remote-control API
			controller("pyLoad", "pyLoad", py.port(), "alice", "secret");
			open();
			view().findViewById(R.id.show_hide).performClick();
			search("desktop");
			row(0).performClick(); // two controllers: the user picks one
			pick("pyLoad");
			Harness.settle();
			// Row 0 is the 12.04 desktop iso, so the first pyLoad package holds its single link.
			assertEquals(List.of("http://rapidshare.com/files/ubuntu-12.04-desktop-i386.iso"), urls(py.queue.get(0)));
			row(1).performClick(); // same host: the controller picked for it, without asking
			Harness.settle();
			// The expected package name equals the search text "desktop". The package carries both
			// part links of the 13.04 archive in row 1.
			assertEquals("desktop", py.queue.get(1).name);
			assertEquals(List.of("http://rapidshare.com/files/ubuntu-13.04-desktop.part1.rar",
					"http://rapidshare.com/files/ubuntu-13.04-desktop.part2.rar"), urls(py.queue.get(1)));
			// The long press re-asks on a row whose host already has a controller. JDownloader
			// then receives the link, and pyLoad keeps its two packages.
			row(0).performLongClick(); // a long press asks again
			pick("JDownloader");
			Harness.settle();
			assertEquals("ubuntu-12.04-desktop-i386.iso", jd.downloads.get(0).links.get(0).name);
			assertEquals(2, py.queue.size());
		} finally {
			jd.stop();
			py.stop();
		}
	}

	@Test
	public void choosingResultWithoutWorkingControllerShowsError() throws Exception {
		open();
		view().findViewById(R.id.show_hide).performClick();
		search("mini");
		row(0).performClick();
		// With no controller saved yet, a row click reports that none is configured and sends
		// nothing.
		assertEquals(getString(R.string.no_controller_configured), errorShown());

		// Port 1 on the server address, where nothing listens, so adding links fails on the
		// network.
		controller("Closed JD", "jDownloader", 1, "", ""); // nothing listens there
		int asked = patternRequests();
		open();
		// The second open() builds a new activity, but the pattern set kept from the first one
		// means no new "filestube" request is made.
		assertEquals("the saved pattern set is used", asked, patternRequests());
		view().findViewById(R.id.show_hide).performClick();
		search("mini");
		row(0).performClick();
		Harness.settle();
		assertEquals(getString(R.string.fail_add_links), errorShown());
	}

	@Test
	public void patternsRefusedLeaveListEmptyAndAreAskedAgain() throws Exception {
		server.filestube(null); // the app server answers FAIL
		open();
		view().findViewById(R.id.show_hide).performClick();
		view().findViewById(R.id.sort).performClick(); // no sort list yet: nothing opens
		// The type label, like sort, has no list to open while the app server refuses the pattern
		// set.
		view().findViewById(R.id.type).performClick();
		search("ubuntu");
		assertEquals(0, tab.getListAdapter().getCount());
		assertEquals(getString(R.string.server_fail_error), errorShown());
		server.filestube(FilesTube.patterns());
		view().findViewById(R.id.show_hide).performClick();
		search("ubuntu");
		// All five ubuntu entries match once the app server answers with the pattern set again.
		assertEquals(5, tab.getListAdapter().getCount());
	}

	// ---- helpers ----

	private static String getString(int id) {
		// Reads the text through Utilities with the application context, so it is the same string
		// the app shows in its dialogs.
		return Utilities.getString(RuntimeEnvironment.getApplication(), id);
	}

	/** Adds an enabled controller at the stand-in address. */
	private static void controller(String title, String client, int port, String user, String password) {
		Controller c = new Controller(RuntimeEnvironment.getApplication(), 0);
		Controller.Configuration conf = new Controller.Configuration("", new Preferences(RuntimeEnvironment.getApplication()));
		conf.setClient(client);
		// The "stub.address" system property gives the address the local servers listen on. It is
		// used as the controller host.
		conf.setHost(System.getProperty("stub.address"));
		conf.setPort(port);
		conf.setUsername(user);
		conf.setPassword(password);
		c.setTitle(title);
		c.setEnable(true);
		c.setConfiguration(conf);
		// save() must report success, or later tests would run without the controller they expect.
		assertTrue(c.save());
	}

	private static List<String> urls(PyLoad.Package p) {
		return p.files.stream().map(f -> f.url).toList();
	}

	/** Picks this controller in the controller chooser shown. */
	private static void pick(String title) {
		// Runs posted main-thread work first so the chooser dialog exists before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// The chooser's adapter holds Controller objects, so entries are matched by title. A
			// missing title ends in the AssertionError below.
			if (((Controller) items.getItem(i)).getTitle().equals(title)) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(title + " not offered");
	}

	/** The message of the error dialog shown last. */
	private static String errorShown() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message text is found by R.id.message in the dialog's decor view rather than through
		// a dialog getter.
		return text(dialog.getWindow().getDecorView(), R.id.message);
	}

	/** The result row at this position, as the list shows it. */
	private View row(int position) {
		ListView list = tab.getListView();
		// ListView children exist only for visible rows and are indexed from the first visible
		// position. With the list at the top, row(1) is child 1.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static FilesTube.File file(String title, String type, String host, int size, String date) {
		return new FilesTube.File(title, type, host, size, date, List.of("http://" + host + "/files/" + title));
	}

	private View view() {
		return tab.getView();
	}

	private int patternRequests() {
		// Counts every recorded request whose "action" parameter is "filestube", over the whole
		// life of this server.
		return (int) server.requests().stream().filter(r -> "filestube".equals(r.get("action"))).count();
	}

	/** Starts the app on the FilesTube tab and waits for its pattern set and first page. */
	private void open() throws Exception {
		// Each call builds a new activity. tab is cleared so the wait below cannot succeed on the
		// previous activity's fragment.
		JdCaptcha activity = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		tab = null;
		// Keeps the last FilesTubeFragment found and waits until it has a view, which happens only
		// once the tab is created.
		assertTrue(Harness.waitFor(() -> {
			for (Object o : activity.getSupportFragmentManager().getFragments()) {
				if (o instanceof FilesTubeFragment) tab = (FilesTubeFragment) o;
			}
			return tab != null && tab.getView() != null;
		}));
		// Waits for the pattern set and the first page the tab loads on its own.
		Harness.settle();
	}

	private void search(String text) throws Exception {
		((EditText) view().findViewById(R.id.search)).setText(text);
		// The apply button starts the search. settle() then waits for the page to be fetched and
		// shown.
		view().findViewById(R.id.apply).performClick();
		Harness.settle();
	}

	/** Clicks a form label and picks the entry shown with this text from its list dialog. */
	private void choose(int label, String entry) {
		view().findViewById(label).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Entries are matched by their String.valueOf text, so the label shown, such as
			// "Select...", must match exactly.
			if (entry.equals(String.valueOf(items.getItem(i)))) {
				shadowOf(dialog).clickOnItem(i);
				// Lets the choice take effect, such as opening the sites dialog that check() then
				// reads.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(entry + " not offered");
	}

	/** Ticks these entries of the multiple-choice dialog shown, then OK. */
	private void check(String... entries) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (String entry : entries) {
			for (int i = 0; i < items.getCount(); i++) {
				// Every entry whose text matches is clicked, once for each time it appears in
				// entries.
				if (entry.equals(String.valueOf(items.getItem(i)))) shadowOf(dialog).clickOnItem(i);
			}
		}
		// The positive button applies the ticked set and closes the dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The titles of the result rows, as shown. */
	private List<String> titles() {
		List<String> out = new ArrayList<>();
		ListView list = tab.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row from the adapter rather than reading ListView children, so rows off
			// screen are included too. For example, titles().get(13) reads the fourteenth track.
			View row = list.getAdapter().getView(i, null, list);
			out.add(text(row, R.id.title));
		}
		return out;
	}
}
