package com.dalnovik.filestube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import fr.obrinor.jdcaptcha.Harness;
import fr.obrinor.jdcaptcha.JdCaptcha;
import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.appserver.AppServer;
import stubs.filestube.FilesTube;

/** FilesTube tab: search pages of the FilesTube stand-in cut with the app server stand-in's patterns. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FilesTubeFragmentTest {

	private static FilesTube site;
	private AppServer server;
	private FilesTubeFragment tab;

	@Before
	public void setUp() throws Exception {
		server = Harness.start().filestube(FilesTube.patterns());
		if (site == null) {
			site = new FilesTube(10).add(
					file("ubuntu-12.04-desktop-i386.iso", "Software", "rapidshare.com", 700, "2013-04-25"),
					file("ubuntu-12.10-server.iso", "Software", "mediafire.com", 680, "2013-01-10"),
					file("ubuntu-13.04-desktop.rar", "Archive", "rapidshare.com", 800, "2013-05-01"),
					file("ubuntu-12.04-server-amd64.iso", "Software", "uploaded.net", 650, "2013-04-26"),
					file("ubuntu-12.04-mini.iso", "Software", "rapidshare.com", 30, "2013-04-27"));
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
		assertEquals(List.of("ubuntu-12.10-server.iso", "ubuntu-12.04-desktop-i386.iso"), titles());
	}

	@Test
	public void endOfListLoadsNextPage() throws Exception {
		open();
		view().findViewById(R.id.show_hide).performClick();
		search("track");
		assertEquals(10, tab.getListAdapter().getCount());
		tab.getListView().setSelection(9); // scrolled to the last row
		settle();
		assertEquals(14, tab.getListAdapter().getCount());
		assertEquals("concert-track-14.mp3", titles().get(13));
	}

	@Test
	public void searchWithNoMatchShowsEmptyListAndRefetchesPatterns() throws Exception {
		open();
		view().findViewById(R.id.show_hide).performClick();
		search("ubuntu desktop");
		assertEquals(2, tab.getListAdapter().getCount());
		int asked = patternRequests();
		view().findViewById(R.id.show_hide).performClick();
		search("windows");
		assertEquals(0, tab.getListAdapter().getCount());
		// No result block found: the results pattern is dropped, and the next search asks for the set again.
		view().findViewById(R.id.show_hide).performClick();
		search("13.04");
		assertEquals(List.of("ubuntu-13.04-desktop.rar"), titles());
		assertEquals(asked + 1, patternRequests());
	}

	// ---- helpers ----

	private static FilesTube.File file(String title, String type, String host, int size, String date) {
		return new FilesTube.File(title, type, host, size, date, List.of("http://" + host + "/files/" + title));
	}

	private View view() {
		return tab.getView();
	}

	private int patternRequests() {
		return (int) server.requests().stream().filter(r -> "filestube".equals(r.get("action"))).count();
	}

	/** Starts the app on the FilesTube tab and waits for its pattern set and first page. */
	private void open() throws Exception {
		JdCaptcha activity = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		assertTrue(Harness.waitFor(() -> {
			for (Object o : activity.getSupportFragmentManager().getFragments()) {
				if (o instanceof FilesTubeFragment) tab = (FilesTubeFragment) o;
			}
			return tab != null && tab.getView() != null;
		}));
		settle();
	}

	/** Lets the main looper run, then waits until the app's AsyncTasks queued so far (the searches) have posted their results. */
	private static void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(Harness.waitFor(() -> done.getCount() == 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void search(String text) throws Exception {
		((EditText) view().findViewById(R.id.search)).setText(text);
		view().findViewById(R.id.apply).performClick();
		settle();
	}

	/** Clicks a form label and picks the entry shown with this text from its list dialog. */
	private void choose(int label, String entry) {
		view().findViewById(label).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (entry.equals(String.valueOf(items.getItem(i)))) {
				shadowOf(dialog).clickOnItem(i);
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
				if (entry.equals(String.valueOf(items.getItem(i)))) shadowOf(dialog).clickOnItem(i);
			}
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The titles of the result rows, as shown. */
	private List<String> titles() {
		List<String> out = new ArrayList<>();
		ListView list = tab.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.add(((android.widget.TextView) row.findViewById(R.id.title)).getText().toString());
		}
		return out;
	}
}
