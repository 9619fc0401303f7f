/*
 * Tests the my_community tab by driving CommunityFragment and checking both its rows and the links
 * stored on the shared server. setUp clears the links, since the server outlives each test, and
 * registers this device as Harness.USER. Other users act through invitedBy, which sends requests
 * with the app's own Server class. The list's loader reloads at most every 2 s, so most waits go
 * through await(), which advances the main looper between polls. Helpers find the fragment, rows
 * and dialogs; row tags hold the Community each row shows.
 */
package fr.obrinor.jdcaptcha;

import static fr.obrinor.jdcaptcha.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.appserver.AppServer;
import stubs.appserver.State;

/**
 * The my_community tab (CommunityFragment) against the app server stand-in; the device is alice's.
 * Same sandbox as StartTest (graphics mode), so that the Harness's one server per JVM is shared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommunityFragmentTest {

	private AppServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The server persists across tests, so links left from earlier tests are removed under its
		// lock.
		server = Harness.start();
		synchronized (server) {
			server.state().links.clear();
		}
		app = RuntimeEnvironment.getApplication();
		new Preferences(app).setBoolean("prefStartUp", false);
		Harness.register();
	}

	@Test
	public void refreshListsTheMembersFromTheServer() throws Exception {
		invitedBy("bob", "pass2");
		CommunityFragment fragment = openTab();
		ListView list = refresh(fragment, 1);
		View row = row(list, 0);
		assertEquals("bob", text(row, R.id.title));
		// A newly invited link has no limit set, so it shows the unlimited text.
		assertEquals(Utilities.getString(app, R.string.unlimited), text(row, R.id.limit));
	}

	@Test
	public void inviteFromTheMenu() throws Exception {
		// The name is typed with spaces around it, and the row and the server both end up with
		// "bob".
		ListView list = invite(openTab(), " bob ");
		assertTrue(await(() -> list.getAdapter().getCount() == 1));
		assertEquals("bob", text(row(list, 0), R.id.title));
		State.Link link = server.state().links.get(0);
		// alice invited, so she is side 0 and only side 0 is marked as inviter.
		assertEquals("alice", link.side[0].username);
		assertTrue(link.invited[0] && !link.invited[1]);
	}

	@Test
	public void inviteFromALink() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.captcha-api.example/jdcaptcha/invite/bob"));
		// The activity opens from the invite link, so no tab tap is made. The invite dialog is
		// prefilled with the name from the path.
		CommunityFragment fragment = openTab(Robolectric.buildActivity(JdCaptcha.class, link).setup().get(), false);
		AlertDialog dialog = latestDialog();
		assertEquals("bob", ((android.widget.EditText) dialog.findViewById(R.id.edittext)).getText().toString());
		ok(dialog);
		ListView list = fragment.getListView();
		assertTrue(await(() -> list.getAdapter().getCount() == 1));
		assertEquals("bob", server.state().links.get(0).side[1].username);
	}

	@Test
	public void acceptThenDeclineAMember() throws Exception {
		invitedBy("bob", "pass2");
		ListView list = refresh(openTab(), 1);
		State.Link link = server.state().links.get(0);
		AlertDialog menu = memberMenu(list, 0);
		// While the link is not accepted the first menu item is accept; once accepted, it becomes
		// decline.
		assertEquals(Utilities.getString(app, R.string.accept), shadowOf(menu).getItems()[0]);
		shadowOf(menu).clickOnItem(0);
		assertTrue(await(() -> link.accepted[1] && member(list, 0).hasAccepted()));
		menu = memberMenu(list, 0);
		assertEquals(Utilities.getString(app, R.string.decline), shadowOf(menu).getItems()[0]);
		shadowOf(menu).clickOnItem(0);
		assertTrue(await(() -> !link.accepted[1] && member(list, 0).hasDeclined()));
	}

	@Test
	public void deleteAMember() throws Exception {
		invitedBy("bob", "pass2");
		ListView list = refresh(openTab(), 1);
		AlertDialog menu = memberMenu(list, 0);
		// The menu has three items, and item 2 is delete.
		assertEquals(3, shadowOf(menu).getItems().length);
		shadowOf(menu).clickOnItem(2);
		AlertDialog question = latestDialog();
		// bob accepted his own invitation, so the warning shows.
		assertEquals(View.VISIBLE, question.findViewById(R.id.warning).getVisibility());
		ok(question);
		assertTrue(await(() -> list.getAdapter().getCount() == 0));
		assertTrue(server.state().links.isEmpty());
	}

	@Test
	public void changeTheLimitOfACommunityThatInvitedMe() throws Exception {
		invitedBy("bob", "pass2");
		ListView list = refresh(openTab(), 1);
		shadowOf(memberMenu(list, 0)).clickOnItem(1);
		AlertDialog dialog = latestDialog();
		android.widget.EditText limit = (android.widget.EditText) dialog.findViewById(R.id.limit);
		assertTrue(((android.widget.CheckBox) dialog.findViewById(R.id.unlimited)).isChecked());
		dialog.findViewById(R.id.unlimited).performClick();
		limit.setText("5");
		ok(dialog);
		assertTrue(await(() -> "5.0".equals(text(row(list, 0), R.id.limit))));
		// bob invited alice here, so her side is index 1 of the link.
		assertEquals(5.0, server.state().links.get(0).limit[1], 0);

		// Back to unlimited: the empty field is sent as 0.
		shadowOf(memberMenu(list, 0)).clickOnItem(1);
		dialog = latestDialog();
		dialog.findViewById(R.id.unlimited).performClick();
		ok(dialog);
		assertTrue(await(() -> Utilities.getString(app, R.string.unlimited).equals(text(row(list, 0), R.id.limit))));
		// The empty field is sent as "0", read from the last setcommunity request.
		assertEquals("0", server.lastRequest("setcommunity", null).get("value"));
	}

	@Test
	public void changeThePriorityOfAMemberIInvited() throws Exception {
		ListView list = invite(openTab(), "bob");
		assertTrue(await(() -> list.getAdapter().getCount() == 1));
		assertEquals(Utilities.getString(app, R.string.low), text(row(list, 0), R.id.priority));
		AlertDialog menu = memberMenu(list, 0);
		assertEquals(Utilities.getString(app, R.string.change_priority) + "...", shadowOf(menu).getItems()[1]);
		shadowOf(menu).clickOnItem(1);
		AlertDialog dialog = latestDialog();
		shadowOf(dialog).clickOnItem(1);
		ok(dialog);
		assertTrue(await(() -> Utilities.getString(app, R.string.high).equals(text(row(list, 0), R.id.priority))));
		// alice invited bob, so her side is index 0; picking the second choice stores 2.
		assertEquals(2, server.state().links.get(0).priority[0]);
	}

	@Test
	public void invitingMyselfOrAnUnknownUserShowsItsError() throws Exception {
		CommunityFragment fragment = openTab();
		invite(fragment, "alice");
		assertEquals(Utilities.getString(app, R.string.status_community_yourself), errorShown());
		invite(fragment, "nobody");
		assertEquals(Utilities.getString(app, R.string.status_community_notexist), errorShown());
		assertEquals(0, fragment.getListView().getAdapter().getCount());

		// This device was unregistered meanwhile (from another phone).
		synchronized (server) {
			// Removing the device entry under the lock makes the next refresh fail as
			// unregistered.
			server.state().devices.removeIf(d -> d.account == server.state().accounts.get(Harness.USER));
		}
		shadowOf(fragment.getActivity()).clickMenuItem(R.id.refresh_community);
		assertTrue(errorShown().startsWith(Utilities.getString(app, R.string.unregistered_error)));
	}

	// ---- helpers ----

	private ListView invite(CommunityFragment fragment, String user) throws Exception {
		shadowOf(fragment.getActivity()).clickMenuItem(R.id.invite_community);
		ok(typed(latestDialog(), user));
		return fragment.getListView();
	}

	/** The long-press menu of a member row. */
	private static AlertDialog memberMenu(ListView list, int position) throws Exception {
		assertTrue(row(list, position).performLongClick());
		return latestDialog();
	}

	private static Community member(ListView list, int position) {
		// Each row's tag holds the Community object it shows.
		return (Community) row(list, position).getTag();
	}

	/** Waits for the error dialog and returns its message. */
	private static String errorShown() throws Exception {
		AlertDialog[] error = new AlertDialog[1];
		// The isShowing check keeps an earlier, closed dialog from matching. ok() closes this one
		// after its message is read.
		assertTrue(await(() -> (error[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && error[0].isShowing()
				&& error[0].findViewById(R.id.message) != null));
		String message = ((android.widget.TextView) error[0].findViewById(R.id.message)).getText().toString();
		ok(error[0]);
		return message;
	}

	private static AlertDialog latestDialog() throws Exception {
		// Waits for a dialog that is showing, not one already dismissed.
		assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static AlertDialog typed(AlertDialog dialog, String text) {
		((android.widget.EditText) dialog.findViewById(R.id.edittext)).setText(text);
		return dialog;
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Another phone of user registers with the app's own Server class and invites alice. */
	private void invitedBy(String user, String password) throws Exception {
		// Registers the other user as a second device, with the MD5 of the password and a "gcm-"
		// token, then invites USER with the device_id from the reply.
		JSONObject device = new JSONObject(Utilities.getJSON(new Server(app).sendUsernameRegistration(user, RegisterFragmentTest.md5(password), "gcm-" + user)));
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
			// 90% of the strip's width falls on its right tab, my_community, halfway down its
			// height.
			float x = tabs.getWidth() * 0.9f, y = tabs.getHeight() / 2f;
			// A down event followed by an up 10 ms later makes a tap at that spot.
			tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		}
		CommunityFragment[] found = new CommunityFragment[1];
		assertTrue(Harness.waitFor(() -> {
			for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
				// The pager keeps neighbouring fragments alive, so isMenuVisible selects the one
				// actually shown.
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
		// Waits until the adapter holds exactly the expected number of members.
		assertTrue(await(() -> list.getAdapter().getCount() == count));
		return list;
	}

	/** Harness.waitFor, letting the clock run on: the list's loader reloads at most every 2 s. */
	private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		return Harness.waitFor(() -> {
			// Each poll advances fake time by 200 ms, so throttled reloads can run.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			return condition.getAsBoolean();
		});
	}

	private static View row(ListView list, int position) {
		// populateItems lays out the rows, so getChildAt finds a view at the given position.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}
}
