package fr.obrinor.jdcaptcha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dalnovik.scheduler.SchedulerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import stubs.appserver.AppServer;

/** Plays the host's part for the tests: the app server stand-in and the service bindings. */
public final class Harness {

	public static final String USER = "alice";
	public static final String PASSWORD = "secret";
	public static final String CODE = "ABC-DEF-GHI";

	private static AppServer server;
	private static Runnable stopper;

	private Harness() {
	}

	/** Starts the stand-in server once per JVM, and binds the app's services as Android would. */
	public static AppServer start() throws Exception {
		// A test class in another Robolectric sandbox loads its own copy of this class: the server
		// that another sandbox started last is stopped first, so that the port is free.
		Object previous = System.getProperties().get("stub.server.stop");
		if (server == null || previous != stopper) {
			if (previous instanceof Runnable) {
				((Runnable) previous).run();
			}
			server = new AppServer().addAccount(USER, PASSWORD).addAccount("bob", "pass2").addCode(CODE, USER).start();
			stopper = server::stop;
			System.getProperties().put("stub.server.stop", stopper);
		}
		Application app = RuntimeEnvironment.getApplication();
		DownloadService download = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
				new ComponentName(app, DownloadService.class),
				download.onBind(new Intent(app, DownloadService.class)));
		SchedulerService scheduler = Robolectric.buildService(SchedulerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SchedulerService.class),
				new ComponentName(app, SchedulerService.class),
				scheduler.onBind(new Intent(app, SchedulerService.class)));
		return server;
	}

	/** Runs the main looper until the condition holds (the app's network work runs on other threads). */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Draws the activity's window into a PNG file. */
	public static void picture(Activity activity, String path) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
