/*
 * Drives PreferencesActivity under Robolectric and checks that each kind of preference row stores
 * its value, shows it, and goes back to its default on a long press. open() builds the activity
 * and then idles the main looper. expand() opens a category, and row() finds one of its rows by
 * preference key. A tap then either writes the value at once or opens a dialog, which dialog() and
 * ok() work with. Every check reads the shared preferences that JdCaptchaTest.prefs() returns.
 * Server-backed cases use the AppServer stub started in setUp, so they can inspect what was saved,
 * and the uploaded log.
 */
package fr.obrinor.jdcaptcha;

import static fr.obrinor.jdcaptcha.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalnovik.ui.CheckBox;
import com.dalnovik.ui.ItemPreference;
import com.dalnovik.ui.PreferenceCategory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import stubs.appserver.AppServer;

/** PreferencesActivity: each kind of row, dependent rows, save and restore on the server, the debug log. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PreferencesActivityTest {

	/**
	 * Each constant is the index of a category among the children of preferencesRoot, and expand()
	 * uses it to pick the category. Index 3 has no name here because no test opens it.
	 */
	static final int GENERAL = 0, TABS = 1, CAPTCHA = 2, SECOND_NOTIFICATION = 4, ALERTS = 5, LOGS = 6, CONNECTION = 7;

	private AppServer server;
	private PreferencesActivity activity;

	@Before
	public void setUp() throws Exception {
		// A fresh stub server for every test; the save, restore and debug-log tests read its
		// recorded state.
		server = Harness.start();
	}

	private void open() {
		// setup() takes the activity through create, start and resume. Idling afterwards lets work
		// posted during startup finish before a test touches any view.
		activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences prefs() {
		return JdCaptchaTest.prefs();
	}

	/** Opens a category by its title; its rows are loaded in the background. */
	private PreferenceCategory expand(int index) throws Exception {
		// Child 0 of a category is its clickable title, and the rows follow it, so a category
		// holding only its title has not loaded yet.
		PreferenceCategory category = (PreferenceCategory) ((LinearLayout) activity.findViewById(R.id.preferencesRoot)).getChildAt(index);
		category.getChildAt(0).performClick();
		// Waits until at least one row has been added, because the click alone returns before the
		// background load ends.
		assertTrue(Harness.waitFor(() -> category.getChildCount() > 1));
		return category;
	}

	private static ItemPreference row(PreferenceCategory category, String key) {
		// Starts at 1 to skip the title. Every later child is cast to ItemPreference, so any other
		// kind of view there would fail the cast.
		for (int i = 1; i < category.getChildCount(); i++) {
			ItemPreference row = (ItemPreference) category.getChildAt(i);
			if (row.getPreferencesTag().getPreference().equals(key)) {
				return row;
			}
		}
		// Fails the test with the missing key instead of returning null, so a renamed preference
		// shows up at once.
		throw new AssertionError("no row " + key);
	}

	private static AlertDialog dialog() {
		// A row's click may post the dialog rather than show it directly; idling first makes the
		// latest dialog the one that click opened. The result may be null, which the
		// dependent-rows test relies on.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles so the listener of the positive button has run and written the preference before
		// the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void checkboxRowTogglesAndLongPressRestoresItsDefault() throws Exception {
		open();
		ItemPreference row = row(expand(GENERAL), "prefFullScreen");
		assertFalse(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
		row.performClick();
		assertTrue(prefs().getBoolean("prefFullScreen", false));
		assertTrue(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
		// The values line pairs the current value with the default, so after one tap it reads
		// Enabled against the Disabled default.
		assertEquals("Current: Enabled, default: Disabled", text(row, R.id.values));
		row.performLongClick();
		assertFalse(prefs().getBoolean("prefFullScreen", true));
		assertEquals("Current: Disabled, default: Disabled", text(row, R.id.values));
	}

	@Test
	public void listRowStoresTheChosenValue() throws Exception {
		open();
		ItemPreference row = row(expand(GENERAL), "prefScreenOrientation");
		row.performClick();
		AlertDialog dialog = dialog();
		// The dialog items are the display labels, in order. Picking index 2 stores the lowercase
		// key "landscape" and shows "Landscape" as the summary, while a long press goes back to
		// "auto".
		assertEquals(Arrays.asList("Automatic", "Portrait", "Landscape"), Arrays.asList(shadowOf(dialog).getItems()).stream().map(Object::toString).toList());
		shadowOf(dialog).clickOnItem(2);
		assertEquals("landscape", prefs().getString("prefScreenOrientation", null));
		assertEquals("Landscape", text(row, R.id.summary));
		assertEquals("Current: Landscape, default: Automatic", text(row, R.id.values));
		row.performLongClick();
		assertEquals("auto", prefs().getString("prefScreenOrientation", null));
	}

	@Test
	public void textRowsStoreWhatIsTypedOneOrTwoFields() throws Exception {
		open();
		ItemPreference timeout = row(expand(CONNECTION), "prefTimeout");
		timeout.performClick();
		AlertDialog dialog = dialog();
		EditText field = (EditText) dialog.findViewById(R.id.edittext);
		// The field opens with the current value, here the default of 3, and the values line adds
		// the " s" unit to it.
		assertEquals("3", field.getText().toString());
		field.setText("10");
		ok(dialog);
		assertEquals("10", prefs().getString("prefTimeout", null));
		assertEquals("Current: 10 s, default: 3 s", text(timeout, R.id.values));
		timeout.performLongClick();
		assertEquals("3", prefs().getString("prefTimeout", null));

		ItemPreference lights = row(expand(ALERTS), "prefLightOnOff0");
		lights.performClick();
		dialog = dialog();
		// A two-field row splits its stored value at the dot, so the default "200.600" fills the
		// fields with 200 and 600; typing 900 into the second field stores "200.900".
		assertEquals("200", ((EditText) dialog.findViewById(R.id.edittext)).getText().toString());
		assertEquals("600", ((EditText) dialog.findViewById(R.id.edittext0)).getText().toString());
		((EditText) dialog.findViewById(R.id.edittext0)).setText("900");
		ok(dialog);
		assertEquals("200.900", prefs().getString("prefLightOnOff0", null));
		assertEquals("Current: 200 ms / 900 ms, default: 200 ms / 600 ms", text(lights, R.id.values));
		((EditText) dialog.findViewById(R.id.edittext0)).setText("");
		ok(dialog);
		lights.performClick(); // "200." opens again, its second field empty
		assertEquals("", ((EditText) dialog().findViewById(R.id.edittext0)).getText().toString());
	}

	@Test
	public void patternRowPlaysTheTypedPatternAndStoresItOnOk() throws Exception {
		open();
		ItemPreference row = row(expand(ALERTS), "prefVibratePattern0");
		row.performClick();
		AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.edittext)).setText("0.100.50.200");
		dialog.findViewById(R.id.button).performClick();
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(Arrays.equals(new long[] {0, 100, 50, 200}, shadowOf(vibrator).getPattern()));
		((EditText) dialog.findViewById(R.id.edittext)).setText("0, 300, 50");
		dialog.findViewById(R.id.button).performClick(); // spaces after the commas
		// A comma followed by a space separates numbers just as a dot does, giving the same long
		// array.
		assertTrue(Arrays.equals(new long[] {0, 300, 50}, shadowOf(vibrator).getPattern()));
		((EditText) dialog.findViewById(R.id.edittext)).setText("0.100.50.200");
		// Playing the pattern never saves it; the preference stays unset until OK is pressed.
		assertNull(prefs().getString("prefVibratePattern0", null));
		ok(dialog);
		assertEquals("0.100.50.200", prefs().getString("prefVibratePattern0", null));
		row.performLongClick();
		assertEquals("250.500.250.1000.250.500.250", prefs().getString("prefVibratePattern0", null));
	}

	/** The device's media store, holding two notification sounds, and the lists DownloadService reads from it. */
	public static class Media extends android.content.ContentProvider {
		/**
		 * Returning true makes the provider ready as soon as buildContentProvider creates it.
		 */
		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			// Only the internal volume holds sounds; a query on any other volume gets an empty
			// cursor with the requested columns.
			if (!uri.getPathSegments().get(0).equals("internal")) {
				return cursor;
			} else if (uri.getPathSegments().size() == 4) { // one sound
				// A path such as internal/audio/media/2 has four segments, and its last segment is
				// the id, so the cursor holds just that sound.
				cursor.addRow(row(projection, Long.parseLong(uri.getLastPathSegment())));
			} else {
				cursor.addRow(row(projection, 1));
				cursor.addRow(row(projection, 2));
			}
			return cursor;
		}

		private static Object[] row(String[] projection, long id) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// The "_id" column gets the id, any column whose name starts with "title" gets
				// "Chime " plus the id, and every other column is null. Sound 2 therefore reads as
				// "Chime 2".
				row[i] = projection[i].equals("_id") ? (Object) id : projection[i].startsWith("title") ? "Chime " + id : null;
			}
			return row;
		}

		public String getType(android.net.Uri uri) {
			return "audio/ogg";
		}

		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void ringtoneRowStoresTheChosenRingtone() throws Exception {
		Robolectric.buildContentProvider(Media.class).create("media");
		for (String name : new String[] {"ringtoneEntries", "ringtoneEntriesValues"}) {
			java.lang.reflect.Field list = DownloadService.class.getDeclaredField(name);
			list.setAccessible(true);
			// Clears the two static ringtone lists on DownloadService. Static fields can outlive a
			// single test, and clearing them makes the service build the lists again from this
			// provider.
			list.set(null, null);
		}
		for (int id = 1; id <= 2; id++) {
			// Gives each sound URI a media info with a 1000 ms duration, so the shadow MediaPlayer
			// can prepare and play the two chimes.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
					android.net.Uri.parse("content://media/internal/audio/media/" + id)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		Robolectric.buildService(DownloadService.class).create();
		// The lists are built in the background after the service is created, so the activity is
		// opened only once they exist.
		assertTrue(Harness.waitFor(() -> DownloadService.getRingtonesValues(2) != null));
		open();
		ItemPreference row = row(expand(ALERTS), "prefRingtone0");
		row.performClick();
		AlertDialog dialog = dialog();
		assertEquals(List.of("Chime 1", "Chime 2"), Arrays.asList(shadowOf(dialog).getItems()).stream().map(Object::toString).toList());
		shadowOf(dialog).clickOnItem(1);
		// Picking an item only selects it; nothing is stored until OK, which stores the chosen
		// sound's content URI.
		assertNull(prefs().getString("prefRingtone0", null));
		ok(dialog);
		assertEquals("content://media/internal/audio/media/2", prefs().getString("prefRingtone0", null));
		assertEquals("Chime 2", text(row, R.id.summary));
		row.performLongClick();
		assertEquals("content://settings/system/notification_sound", prefs().getString("prefRingtone0", null));
	}

	@Test
	public void colourRowStoresTheMixedColour() throws Exception {
		open();
		ItemPreference row = row(expand(ALERTS), "prefLightColor0");
		row.performClick();
		AlertDialog dialog = dialog();
		// The preview starts from the default colour, which is stored as "0.255.0" and shown as
		// #00FF00.
		assertEquals("#00FF00", text(dialog.getWindow().getDecorView(), R.id.preview_value));
		dialog.findViewById(R.id.red_right).performLongClick();
		dialog.findViewById(R.id.red_right).performClick();
		dialog.findViewById(R.id.green_left).performClick();
		// After the three presses red has gone from 0 to 16 (hex 10) and green from 255 to 254
		// (hex FE). OK stores the decimal channels joined by dots, "16.254.0".
		assertEquals("#10FE00", text(dialog.getWindow().getDecorView(), R.id.preview_value));
		ok(dialog);
		assertEquals("16.254.0", prefs().getString("prefLightColor0", null));
		assertEquals("Colour: 16.254.0", text(row, R.id.summary));
		row.performLongClick();
		assertEquals("0.255.0", prefs().getString("prefLightColor0", null));
	}

	@Test
	public void dependentRowsFollowTheRowTheyDependOn() throws Exception {
		open();
		PreferenceCategory second = expand(SECOND_NOTIFICATION);
		List<String> dependents = List.of("prefSecondTimeout", "prefVibratorSelect1", "prefSoundSelect1", "prefLightSelect1");
		for (String key : dependents) {
			// The key is passed as the assertion message so a failure names the row.
			assertFalse(key, row(second, key).isEnabled());
		}
		// A disabled row does not answer a tap
		row(second, "prefSecondTimeout").performClick();
		assertNull(dialog());
		// Turning the parent checkbox on enables all four dependents without reloading the
		// category.
		row(second, "prefSecondNotification").performClick();
		for (String key : dependents) {
			assertTrue(key, row(second, key).isEnabled());
		}

		PreferenceCategory captcha = expand(CAPTCHA);
		assertFalse(row(captcha, "prefLandscapeKeyboard").isEnabled());
		row(captcha, "prefNumericKeyboard").performClick();
		// A single parent can control several rows: the numeric keyboard row enables both keyboard
		// orientation rows.
		assertTrue(row(captcha, "prefLandscapeKeyboard").isEnabled());
		assertTrue(row(captcha, "prefPortraitKeyboard").isEnabled());

		PreferenceCategory logs = expand(LOGS);
		assertFalse(row(logs, "prefLogsDays").isEnabled());
		row(logs, "prefLogsClean").performClick();
		assertTrue(row(logs, "prefLogsDays").isEnabled());

		// Debugging is offered only when the server allows it or it is already on
		assertFalse(row(expand(GENERAL), "prefDebug").isEnabled());
	}

	@Test
	public void liveTabChangesReachTheMainScreen() throws Exception {
		// The device is registered before the main screen starts, and the main screen then shows
		// the logs tab in its tabs3 strip.
		Harness.register();
		JdCaptcha main = JdCaptchaTest.start();
		assertEquals(List.of(JdCaptchaTest.LOGS), JdCaptchaTest.titles(main, R.id.tabs3));
		// With live refresh on, the preference change reaches the main screen that is already
		// running, and the logs tab disappears from it.
		prefs().edit().putBoolean("prefRefreshLive", true).commit();
		open();
		row(expand(TABS), "prefLogsTab").performClick();
		assertFalse(prefs().getBoolean("prefLogsTab", true));
		assertEquals(List.of(), JdCaptchaTest.titles(main, R.id.tabs3));
	}

	@Test
	public void preferencesAreSavedOnTheServerAndRestoredFromIt() throws Exception {
		Harness.register();
		// Values of three types are written locally first, so the saved JSON can be checked for a
		// string, a boolean and a two-part value.
		prefs().edit().putString("prefTimeout", "12").putBoolean("prefFullScreen", true).putString("prefLightOnOff0", "120.480").commit();
		open();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.save_preferences));
		// Saving runs in the background, so the test polls the stub until it has stored a
		// "preferences" body.
		assertTrue(Harness.waitFor(() -> server.lastSaved("preferences") != null));
		JSONObject saved = new JSONObject(server.lastSaved("preferences"));
		assertEquals("12", saved.getString("prefTimeout"));
		assertTrue(saved.getBoolean("prefFullScreen"));

		// The local values are overwritten before restoring, so the restore is seen only if the
		// server's copy is written back.
		prefs().edit().putString("prefTimeout", "4").putBoolean("prefFullScreen", false).putString("prefLightOnOff0", "1.1").commit();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.restore_preferences));
		assertTrue(Harness.waitFor(() -> "12".equals(prefs().getString("prefTimeout", null)) && prefs().getBoolean("prefFullScreen", false)
				&& "120.480".equals(prefs().getString("prefLightOnOff0", null)))); // both numbers
		// A restore that succeeds leaves no dialog behind.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void savingFromAnUnregisteredDeviceShowsTheUnregisteredError() throws Exception {
		// Harness.register() is never called here, so the server refuses the save and the activity
		// shows the unregistered error.
		open();
		shadowOf(activity).clickMenuItem(R.id.save_preferences);
		assertTrue(Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(activity.getString(R.string.unregistered_error),
				text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.message));
	}

	@Test
	public void switchingDebuggingOffSendsTheDebugLog() throws Exception {
		// Debugging is turned on beforehand, which is the other case in which the debug row is
		// enabled, and a log file is written in the app's files directory.
		prefs().edit().putBoolean("prefDebug", true).commit();
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logfile.log");
		try (FileWriter out = new FileWriter(log)) {
			out.write("D/test: something to report\n");
		}
		// Records how many logs the stub holds, so the upload is seen as that count going up.
		int logs = server.state().logs.size();
		open();
		ItemPreference debug = row(expand(GENERAL), "prefDebug");
		assertTrue(debug.isEnabled());
		debug.performClick();
		assertFalse(prefs().getBoolean("prefDebug", true));
		assertTrue(Harness.waitFor(() -> server.state().logs.size() > logs));
		assertEquals("D/test: something to report\n", server.lastLog());
		// Once the upload succeeds the local log file is deleted, so this polls until the file is
		// gone.
		assertTrue(Harness.waitFor(() -> !log.exists()));
	}
}
