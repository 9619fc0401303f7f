/*
 * Covers the anonymous tab against the shared server. setUp creates a fresh account and writes its
 * title, credits and limit straight into the server state. Each test then registers this device
 * with that account and opens the tab. The server changes the account's fields as requests arrive,
 * so the tests poll them with Harness.waitFor instead of reading them once.
 */
package fr.obrinor.jdcaptcha;

import static fr.obrinor.jdcaptcha.Harness.text;
import static fr.obrinor.jdcaptcha.RegisterFragmentTest.PASSWORD;
import static fr.obrinor.jdcaptcha.RegisterFragmentTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.dalnovik.ui.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.appserver.AppServer;
import stubs.appserver.State;

/** The anonymous community tab (AnonymousFragment): credits, limit and title from the server; subscribe; change the limit (101). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // StartTest's sandbox: one Harness, so one stand-in server on the port
public class AnonymousFragmentTest {
	/**
	 * The server-side account; tests change it directly and read it back to see the app's
	 * requests.
	 */
	private State.Account account;

	@Before
	public void setUp() throws Exception {
		AppServer server = Harness.start();
		// A new account per test, so subscription and limit changes do not leak between tests.
		account = server.account(RegisterFragmentTest.newAccount(server));
		account.title = "Night owls";
		account.credits = 12.5;
		account.max = 30;
	}

	@Test
	public void showsCreditsLimitAndTitle() throws Exception {
		// Set before registering so that the first refresh already sees a subscribed account.
		account.subscribed = true;
		View view = anonymous(RegisterFragmentTest.register(account.username, PASSWORD));
		assertTrue(Harness.waitFor(() -> "Night owls".equals(text(view, R.id.title))));
		assertTrue(Harness.waitFor(() -> "12.5".equals(text(view, R.id.credits))));
		assertEquals("30", text(view, R.id.max));
		assertFalse(view.findViewById(R.id.subscribe).isEnabled());
	}

	@Test
	public void subscribe() throws Exception {
		View view = anonymous(RegisterFragmentTest.register(account.username, PASSWORD));
		assertTrue(Harness.waitFor(() -> "Night owls".equals(text(view, R.id.title))));
		// Credits show "-" until the account is subscribed.
		assertEquals("-", text(view, R.id.credits)); // not shown before subscribing
		assertTrue(view.findViewById(R.id.subscribe).isEnabled());
		view.findViewById(R.id.subscribe).performClick();
		assertTrue(Harness.waitFor(() -> account.subscribed));
		assertTrue(Harness.waitFor(() -> "12.5".equals(text(view, R.id.credits))));
		assertEquals("30", text(view, R.id.max));
		assertFalse(view.findViewById(R.id.subscribe).isEnabled());
	}

	@Test
	public void changeTheLimitThenMakeItUnlimited() throws Exception {
		account.subscribed = true;
		View view = anonymous(RegisterFragmentTest.register(account.username, PASSWORD));
		assertTrue(Harness.waitFor(() -> "30".equals(text(view, R.id.max))));
		limit(view, "45");
		assertTrue(Harness.waitFor(() -> account.max == 45));
		assertTrue(Harness.waitFor(() -> "45".equals(text(view, R.id.max))));

		view.findViewById(R.id.max).performClick();
		AlertDialog dialog = dialog();
		// With the field emptied, the server's max becomes 0 and the tab shows "unlimited".
		dialog.findViewById(R.id.unlimited).performClick(); // empties the limit
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Harness.waitFor(() -> account.max == 0));
		assertTrue(Harness.waitFor(() -> "unlimited".equals(text(view, R.id.max))));
	}

	/** The anonymous tab's view, once its first refresh is in. */
	static View anonymous(JdCaptcha activity) throws Exception {
		// The view is returned only after the tab's first refresh has stored a title in the
		// "anonymous" Config.
		View view = fragment(activity, AnonymousFragment.class).getView();
		assertTrue(Harness.waitFor(() -> new Config(activity, "anonymous").getKeyAsString("title") != null));
		return view;
	}

	static AlertDialog dialog() throws InterruptedException {
		// The check for R.id.limit tells the limit dialog apart from other dialogs. The wait's
		// result is ignored.
		Harness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.limit) != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the limit and confirms the value in the limit dialog. */
	static void limit(View view, String value) throws InterruptedException {
		// Opens the limit dialog, types the value and confirms it; callers poll the account for
		// the result.
		view.findViewById(R.id.max).performClick();
		AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.limit)).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
