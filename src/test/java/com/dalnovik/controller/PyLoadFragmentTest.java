/*
 * Drives the pyLoad tab against a local PyLoad server that is started fresh for every test with
 * the user "py" and the password "pw". Each test seeds packages and file states, opens the app on
 * the controller's tab, and works through file and package long-press menus, server buttons, the
 * options list and the add dialog. It then polls with until() for the server's fields or the shown
 * counter to change. The last test starts a second server over HTTPS and turns HTTPS on in the
 * controller's configuration before opening the tab.
 */
package com.dalnovik.controller;

import static com.dalnovik.controller.ControllersTest.*;
import static com.dalnovik.controller.JDownloaderFragmentTest.*;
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

import stubs.pyload.PyLoad;

/** The pyLoad tab: refresh, server buttons, options, add a package, file and package actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // StartTest's sandbox, so that the app server stand-in is started once
public class PyLoadFragmentTest {
	private PyLoad py;

	@Before
	public void setUp() throws Exception {
		ControllersTest.start();
		// The false leaves this server on plain HTTP. Only selfSignedHttpsThroughNotTrustedClient
		// starts one with true.
		py = new PyLoad("py", "pw", false).start();
	}

	@After
	public void tearDown() {
		py.stop();
	}

	private PyLoadFragment open() throws Exception {
		// The controller's credentials must match those of the server started in setUp.
		Controller c = controller("Py", "pyLoad", HOST, py.port(), "py", "pw", true);
		JdCaptcha main = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		return tab(main, "controller_" + c.getID(), PyLoadFragment.class);
	}

	/**
	 * File rows alternate with spacers inside a package, as package rows do in pack().
	 */
	private static View file(View pack, int index) {
		return ((LinearLayout) pack.findViewById(R.id.package_list)).getChildAt(2 * index);
	}

	@Test
	public void refreshAndFileAndPackageActions() throws Exception {
		PyLoad.Package series = py.add("Series", "http://host.example/e1.mkv", "http://host.example/e2.mkv", "http://host.example/e3.mkv");
		PyLoad.File e1 = series.files.get(0), e2 = series.files.get(1);
		// e1 is marked finished with all of its bytes done, so one of the three files is shown as
		// done and e2 shows a time estimate.
		e1.status = PyLoad.FINISHED;
		e1.done = e1.size;
		PyLoadFragment f = open();
		assertTrue(until(() -> text(f, R.id.downloads).equals("2 / 3")));
		assertEquals("200.0 KB/s", text(f, R.id.speed));
		View pack = pack(f, 0);
		assertEquals("[2/3]", ((TextView) pack.findViewById(R.id.file_count)).getText().toString());
		pack.performClick();
		assertEquals("Finished", ((TextView) file(pack, 0).findViewById(R.id.file_size)).getText().toString());
		assertEquals("~ 00:00:30", ((TextView) file(pack, 1).findViewById(R.id.file_size)).getText().toString());
		assertEquals("HostExample", ((TextView) file(pack, 1).findViewById(R.id.file_host)).getText().toString());

		// The menu of a file that is downloading has delete, restart and stop, so item 2 stops it.
		file(pack, 1).performLongClick(); // downloading: delete, restart, stop
		clickItem(2);
		assertTrue(until(() -> e2.status == PyLoad.ABORTED));
		file(pack, 0).performLongClick();
		clickItem(1); // restart
		// Restarting a finished file requeues it and resets its progress.
		assertTrue(until(() -> e1.status == PyLoad.QUEUED && e1.done == 0));
		file(pack, 1).performLongClick();
		// Delete asks for confirmation, and the file is removed only after yes().
		clickItem(0); // delete...
		yes();
		assertTrue(until(() -> series.files.size() == 2));
		assertTrue(until(() -> text(f, R.id.downloads).equals("2 / 2")));

		pack(f, 0).performLongClick();
		clickItem(0); // delete the package...
		yes();
		assertTrue(until(() -> py.queue.isEmpty()));
		// The child count is 0 only when no package rows and no spacers are left.
		assertTrue(until(() -> ((LinearLayout) f.getView().findViewById(R.id.downloader_list)).getChildCount() == 0));
	}

	@Test
	public void serverButtonsOptionsAndAddPackage() throws Exception {
		PyLoad.Package done = py.add("Done", "http://host.example/d.zip");
		done.files.get(0).status = PyLoad.FINISHED;
		PyLoadFragment f = open();
		// The single file is finished, so nothing is counted as running out of one file.
		assertTrue(until(() -> text(f, R.id.downloads).equals("0 / 1")));

		f.getView().findViewById(R.id.pause).performClick();
		assertTrue(until(() -> py.paused));
		f.getView().findViewById(R.id.start).performClick();
		assertTrue(until(() -> !py.paused));
		f.getView().findViewById(R.id.restart).performClick();
		yes();
		assertTrue(until(() -> py.restarts == 1));

		f.getView().findViewById(R.id.options).performClick();
		// The edit field starts from the server's configured value, which is 2 here.
		clickItem(0); // max downloads, pre-filled from getConfig
		AlertDialog edit = dialog();
		assertEquals("2", ((EditText) edit.findViewById(R.id.edittext)).getText().toString());
		((EditText) edit.findViewById(R.id.edittext)).setText("4");
		yes();
		assertTrue(until(() -> py.config.get("max_downloads").equals("4")));
		f.getView().findViewById(R.id.options).performClick();
		clickItem(1);
		((EditText) dialog().findViewById(R.id.edittext)).setText("150");
		yes();
		// Setting a maximum speed also turns the speed limit on, so both config keys change.
		assertTrue(until(() -> py.config.get("max_speed").equals("150") && py.config.get("limit_speed").equals("True")));
		f.getView().findViewById(R.id.options).performClick();
		clickItem(2); // delete finished
		// Only the "Done" package exists and all of it is finished, so deleting finished files
		// empties the queue.
		assertTrue(until(() -> py.queue.isEmpty()));

		f.onOptionsItemSelected(new RoboMenuItem(R.id.add_client));
		AlertDialog add = dialog();
		((EditText) add.findViewById(R.id.edittext0)).setText("Holiday");
		((EditText) add.findViewById(R.id.edittext1)).setText("http://a.example/1.jpg\nhttp://b.example/2.jpg");
		yes();
		assertTrue(until(() -> py.queue.size() == 1 && py.queue.get(0).files.size() == 2));
		assertEquals("Holiday", py.queue.get(0).name);
		assertTrue(until(() -> text(f, R.id.downloads).equals("2 / 2")));
		// The shown speed equals the 150 set as the limit above.
		assertEquals("150.0 KB/s", text(f, R.id.speed));

		f.getView().findViewById(R.id.stop).performClick();
		assertTrue(until(() -> py.queue.get(0).files.stream().allMatch(x -> x.status == PyLoad.ABORTED)));
		f.getView().findViewById(R.id.shutdown).performClick();
		yes();
		assertTrue(until(() -> py.killed));
	}

	@Test
	public void selfSignedHttpsThroughNotTrustedClient() throws Exception {
		// The true makes this server serve HTTPS. It is stopped in finally because tearDown only
		// stops py.
		PyLoad secure = new PyLoad("py", "pw", true).start();
		try {
			secure.add("Secure", "https://host.example/s.iso");
			Controller c = controller("Safe", "pyLoad", HOST, secure.port(), "py", "pw", true);
			Controller.Configuration conf = c.getConfiguration();
			// The configuration is read, changed and written back, and then saved, so that the tab
			// opened afterwards connects over HTTPS.
			conf.setHTTPS("true");
			c.setConfiguration(conf);
			c.save();
			PyLoadFragment f = tab(Robolectric.buildActivity(JdCaptcha.class).setup().get(), "controller_" + c.getID(), PyLoadFragment.class);
			assertTrue(until(() -> text(f, R.id.downloads).equals("1 / 1")));
			f.getView().findViewById(R.id.pause).performClick();
			assertTrue(until(() -> secure.paused));
		} finally {
			secure.stop();
		}
	}
}
