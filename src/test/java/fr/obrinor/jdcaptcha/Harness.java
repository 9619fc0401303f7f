/*
 * Prepares each Robolectric test as if the app were freshly installed and freshly started. start()
 * brings up one AppServer per JVM with two accounts and a registration code. It then drains the
 * background work the previous test left, nulls the app's process-wide statics, empties the
 * provider's tables down to three reset config rows, and points bindService for DownloadService
 * and SchedulerService at newly created instances. register() sends a registration message through
 * that binding, and waitFor and settle pump the main looper while the app's network work runs on
 * other threads. The server is static and shared by the tests of one sandbox, so start() must run
 * before register() or settle(), which read it.
 */
package fr.obrinor.jdcaptcha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import com.dalnovik.common.FragmentActivity;
import com.dalnovik.common.Table;
import com.dalnovik.scheduler.SchedulerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.appserver.AppServer;
import stubs.appserver.State;

/**
 * Plays the host's part for the tests: the app server stand-in, the service bindings, and a new
 * process for each test (all test classes share one sandbox, so the app's statics and the
 * background work of an earlier test would otherwise reach the next one).
 */
public final class Harness {

	/**
	 * Credentials of the first account the server gets; CODE is the registration code bound to
	 * that account, which register() sends.
	 */
	public static final String USER = "alice";
	public static final String PASSWORD = "secret";
	public static final String CODE = "ABC-DEF-GHI";

	/**
	 * Set by the first start() of this class copy and kept for the whole sandbox; register() and
	 * settle() read it, so they need start() first.
	 */
	private static AppServer server;
	/**
	 * The exact Runnable this class copy put in the system property; an identity comparison with
	 * the property tells whether it still belongs to this sandbox.
	 */
	private static Runnable stopper;

	private Harness() {
	}

	/**
	 * Starts the stand-in server once per JVM; waits for the work an earlier test left running;
	 * clears the statics a new process would not have; binds each of the app's services by its
	 * own intent, as Android would.
	 */
	public static AppServer start() throws Exception {
		// A test class in another Robolectric sandbox loads its own copy of this class: the server
		// that another sandbox started last is stopped first, so that the port is free.
		Object previous = System.getProperties().get("stub.server.stop");
		// A new server starts when this copy has none yet or another sandbox has since replaced
		// the property; otherwise the running server is kept and only the earlier test's leftovers
		// are cleared.
		if (server == null || previous != stopper) {
			// On the very first start the property is null, so nothing is stopped.
			if (previous instanceof Runnable) {
				((Runnable) previous).run();
			}
			// Only CODE is bound, and only to USER; the second account has no code.
			server = new AppServer().addAccount(USER, PASSWORD).addAccount("bob", "pass2").addCode(CODE, USER).start();
			stopper = server::stop;
			// System properties are shared by every class loader in the JVM, which is how a later
			// sandbox finds this stopper.
			System.getProperties().put("stub.server.stop", stopper);
		} else {
			settle(); // before the services below point the app's static context at this test's application
			// The countdown threads sleep in real time, so settle() alone does not end them.
			stopCountdowns();
			ShadowDialog.reset(); // what the earlier test's last replies showed
			ShadowAlertDialog.reset();
			ShadowToast.reset();
		}
		clear(DownloadService.class, "server"); // the connection built for an earlier test's device
		clear(SchedulerService.class, "intentFilter", "sensorManager"); // registered with an earlier application
		clear(Log.class, "debug"); // the debug preference, read once per process
		Utilities.langClear(); // the translation read from an earlier test's files
		FragmentActivity.getPreferences(); // the app's activities load it (and its reply handlers) on the main thread
		Application app = RuntimeEnvironment.getApplication();
		// Late work that opened the app's provider between two tests left one without an application: this test's own replaces it.
		Robolectric.setupContentProvider(DataBase.SimpleProvider.class, DataBase.AUTHORITY);
		// Rows the earlier test's late work wrote here (Robolectric routes the app's provider by authority): a new install's tables.
		ContentResolver resolver = app.getContentResolver();
		// Each of these tables is emptied entirely; the config table is handled below because
		// three of its rows must remain.
		for (Table table : new Table[] {new DataBase.CommunityTable(), new DataBase.ControllerContentTable(), new DataBase.ControllerTable(),
				new DataBase.DeviceTable(), new DataBase.LogsTable(), new DataBase.SchedulerTable()}) {
			resolver.delete(table.getContentUri(), null, null);
		}
		Uri config = new DataBase.ConfigTable().getContentUri();
		String[] seeded = {DataBase.ConfigTable.NAME_CONFIG, DataBase.ConfigTable.NAME_REGISTER, DataBase.ConfigTable.NAME_COMMUNITY_UPDATE};
		// Every config row except the three seeded ones is deleted.
		resolver.delete(config, DataBase.ConfigTable.COLUMN_NAME + " NOT IN (?,?,?)", seeded);
		// The kept rows are reset in place rather than deleted and re-inserted: the community
		// update row gets "0", the other two an empty value.
		for (String name : seeded) {
			ContentValues value = new ContentValues();
			value.put(DataBase.ConfigTable.COLUMN_VALUE, name.equals(DataBase.ConfigTable.NAME_COMMUNITY_UPDATE) ? "0" : "");
			resolver.update(config, value, DataBase.ConfigTable.COLUMN_NAME + "=?", new String[] {name});
		}
		// Each start() creates both services anew and registers each binder for its own intent, so
		// a bindService with that intent reaches this test's instance.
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

	/**
	 * Ends the captcha countdowns that earlier tests' notifications started (Notification's progress
	 * thread, which wakes every ten real seconds for up to the captcha's expiry): they would post their
	 * notification again, or cancel it, under an id that this test's new log rows reuse, in the one
	 * notification map that Robolectric keeps for the whole sandbox. Only a thread asleep between two
	 * ticks is stopped. Between two tests, a tick would also open the app's provider without an
	 * application, so the tests that show captchas call this when they end too.
	 */
	@SuppressWarnings("removal")
	public static void stopCountdowns() {
		// A thread is a target only if its top frame is a Thread.sleep call and some frame belongs
		// to a nested or anonymous class of Notification.
		Thread.getAllStackTraces().forEach((thread, frames) -> {
			boolean asleep = frames.length > 0 && frames[0].getClassName().equals(Thread.class.getName()) && frames[0].getMethodName().startsWith("sleep");
			if (asleep && java.util.Arrays.stream(frames).anyMatch(frame -> frame.getClassName().startsWith(com.dalnovik.common.Notification.class.getName() + "$"))) {
				try {
					// Thread.stop throws ThreadDeath into the sleeping thread, which ends the
					// countdown's loop.
					thread.stop();
				} catch (UnsupportedOperationException e) {
					// a JDK from 20 on: the countdown runs to its end
				}
			}
		});
	}

	/**
	 * Sets each named static field to null by reflection; a name that does not exist fails start()
	 * with NoSuchFieldException, and set(null, null) requires the field to be static.
	 */
	private static void clear(Class<?> type, String... fields) throws ReflectiveOperationException {
		for (String name : fields) {
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * Registers this device to alice by her code, as RegisterFragment asks DownloadService
	 * (action 112); returns the stand-in's record of the device.
	 */
	public static State.Device register() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A one-element array, so the anonymous connection can hand the Messenger back to this
		// method.
		Messenger[] service = new Messenger[1];
		app.bindService(new Intent(app, DownloadService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = new Messenger(binder);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// waitFor idles the main looper between checks, which lets the connection callback run;
		// after about 10 s this throws AssertionError("not DownloadService bound").
		check(waitFor(() -> service[0] != null), "DownloadService bound");
		// The outer bundle routes the message to the registration action with no reply target; the
		// inner bundle carries the register action and the code.
		Bundle parameters = new Bundle(), data = new Bundle();
		parameters.putInt(RegisterFragment.ACTION, RegisterFragment.ACTION_REGISTER);
		parameters.putString(RegisterFragment.CODE, CODE);
		data.putInt(DownloadService.ACTION, DownloadService.ACTION_REGISTRATION);
		data.putString(DownloadService.RETURN_ID, DownloadService.RETURN_NONE);
		data.putBundle(DownloadService.PARAMETERS, parameters);
		// No replyTo is set, so the only sign of success is the device id the app stores.
		Message message = Message.obtain();
		message.setData(data);
		service[0].send(message);
		// Registration counts as done once the register config holds a non-empty device id.
		check(waitFor(() -> !deviceId().isEmpty()), "registered");
		shadowOf(app).clearStartedServices(); // the push service's registration callback is not played
		String id = deviceId();
		// The device list is read under the server's monitor; get() throws NoSuchElementException
		// if the server has no device with the stored id.
		synchronized (server) {
			return server.state().devices.stream().filter(d -> d.deviceId.equals(id)).findFirst().get();
		}
	}

	/** This device's id, "" while it is not registered. */
	public static String deviceId() {
		String id = new Config(RuntimeEnvironment.getApplication(), Config.REGISTER).getKeyAsString(Config.REGISTER_DEVICE_ID);
		return id == null ? "" : id;
	}

	/**
	 * A failure stops the test with a message such as "not registered".
	 */
	private static void check(boolean condition, String what) {
		if (!condition) {
			throw new AssertionError("not " + what);
		}
	}

	/** Runs the main looper until the condition holds (the app's network work runs on other threads). */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds with a 50 ms sleep give up after about 10 s of real time; a condition that is
		// already true returns on the first round without sleeping.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Waits until the app's background work is done (no AsyncTask running or queued, what they
	 * posted handled) and the stand-in has had no request for a while.
	 */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// last[0] holds the request count seen at the previous check, and last[1] the run of
		// consecutive checks that found the pool idle and the count unchanged; -1 keeps the first
		// check from counting.
		int[] last = {-1, 0};
		waitFor(() -> {
			int requests = server.requests().size();
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			last[1] = idle && requests == last[0] ? last[1] + 1 : 0;
			last[0] = requests;
			// With idle checks seeing counts 5,5,5,5,5, the run goes 0,1,2,3,4, so the wait ends
			// at the fifth check, about 200 ms. Any new request or running task resets the run to
			// 0. The result of waitFor is ignored, so settle returns after about 10 s even if the
			// work never stops.
			return last[1] >= 4;
		});
	}

	/** The text of the TextView with this id inside the view. */
	public static String text(View view, int id) {
		// Throws ClassCastException if that view is not a TextView, and NullPointerException if
		// there is no view with that id.
		return ((android.widget.TextView) view.findViewById(id)).getText().toString();
	}

	/** Draws the activity's window into a PNG file. */
	public static void picture(Activity activity, String path) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The decor view must already be laid out: a zero width or height makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
