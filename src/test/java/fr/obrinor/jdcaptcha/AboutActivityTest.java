/*
 * Checks the About screen reached from drawer entry 1 after a registered account refreshes its
 * home data from the server. The contributor flag is set in the server's device config before the
 * refresh, so exactly the first two stars must be lit. Stars are compared by the drawable resource
 * they were created from.
 */
package fr.obrinor.jdcaptcha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalnovik.ui.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.appserver.AppServer;
import stubs.appserver.State;

/** About (drawer entry 1): the version and a star for each right the server gives (user, contributor, administrator). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // StartTest's sandbox: one Harness, so one stand-in server on the port
public class AboutActivityTest {

	@Test
	public void showsVersionAndStarsFromServerConfig() throws Exception {
		// Registers a new account and finds this device's entry on the server, whose config the
		// app reads on refresh.
		AppServer server = Harness.start();
		JdCaptcha main = RegisterFragmentTest.register(RegisterFragmentTest.newAccount(server), RegisterFragmentTest.PASSWORD);
		State.Device device = RegisterFragmentTest.thisDevice(server, main);
		device.config.put("contributor", true);
		HomeFragmentTest.home(main);
		// refresh_home fetches the changed config, and settle() waits for it to be applied.
		shadowOf(main).clickMenuItem(R.id.refresh_home);
		Harness.settle();

		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// The click goes to position 1; the activity is then built from the intent that click
		// started.
		drawer.performItemClick(drawer.getChildAt(1), 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals("jdCaptcha version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		assertEquals(R.drawable.favorite, star(about, R.id.star0)); // user
		assertEquals(R.drawable.favorite, star(about, R.id.star1)); // contributor
		assertEquals(R.drawable.notfavorite, star(about, R.id.star2)); // administrator
	}

	private static int star(AboutActivity about, int id) {
		// Reads the resource id the ImageView's drawable was created from.
		return shadowOf(((ImageView) about.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
