/*
 * Starts the harness, launches JdCaptcha as the launcher would, waits until the R.id.unregistered
 * view exists and is shown, then saves a picture of the screen to target/start.png.
 */
package fr.obrinor.jdcaptcha;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher activity on a fresh install shows the register tab; its picture goes to target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	@Test
	public void freshInstallShowsRegisterTab() throws Exception {
		Harness.start();
		JdCaptcha activity = Robolectric.buildActivity(JdCaptcha.class).setup().get();
		// Polled, since right after setup() the view may not exist yet; isShown also needs every
		// ancestor to be visible.
		assertTrue(Harness.waitFor(() -> {
			View register = activity.findViewById(R.id.unregistered);
			return register != null && register.isShown();
		}));
		Harness.picture(activity, "target/start.png");
	}
}
