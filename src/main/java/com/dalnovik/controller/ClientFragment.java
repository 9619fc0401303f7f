/*
 * Provides the shared base for fragments that show and control one remote download client, loading
 * a Controller by the index in its arguments on every resume. A Handler-driven loop starts a
 * RefreshContent task, which runs the subclass hook refreshContent(context, controller, bundle) on
 * a background thread. Its onPostExecute calls postExecute to redraw the menu and list, then posts
 * the loop again after refreshDelay milliseconds unless stopRefreshContent has been set.
 * Subclasses register button listeners through the setOn...ClickListener methods, which
 * refreshMenu reads to show or hide buttons. Static helpers perform GET and POST requests,
 * retrying once with a second client, and an optional screen wake lock follows the fragment's
 * visibility.
 */
package com.dalnovik.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.dalnovik.common.Fragment;
import com.dalnovik.common.NotTrustedHttpClient;
import com.dalnovik.controller.Controller.Configuration;
import com.dalnovik.controller.Controller.Content;
import com.dalnovik.ui.TextView;

import fr.obrinor.jdcaptcha.Config;
import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ClientFragment extends Fragment {
	/**
	 * Argument key from which onCreate reads the controller index; without arguments id stays -1
	 * and onResume builds no Controller.
	 */
	public static final String ID = "id";
	/**
	 * Codes returned by the refreshContent hook; postExecute shows an error and stops periodic
	 * refresh for STATUS_INTERNAL and STATUS_TIMEOUT, and does nothing extra for STATUS_OK.
	 */
	public static final int STATUS_INTERNAL = 0;
	public static final int STATUS_TIMEOUT = 1;
	public static final int STATUS_OK = 2;
	/**
	 * Heights for addSpacer's value argument, used as a raw LayoutParams height in pixels.
	 */
	protected static final int VIEW_PACKAGE_SPACER = 12;
	protected static final int VIEW_SPACER = 8;
	/**
	 * Tag of the restart or shutdown button last pressed, stored before the confirmation dialog
	 * opens and read back through getAction.
	 */
	private String action;
	/**
	 * Handed unchanged to the refreshContent hook on every background refresh; nothing in this
	 * class assigns it.
	 */
	public Bundle bundle;
	private Controller.Content content;
	private Controller controller;
	private ControllerContents controllerContents;
	private Handler handler;
	private int id;
	/**
	 * Set by getAppendedLinks only when it found pending links, so clearLinks wipes the stack only
	 * after a read that returned something.
	 */
	private boolean linksClear;
	private OnClickListener onOptionsClickListener;
	private OnClickListener onPauseClickListener;
	private DialogInterface.OnClickListener onRestartClickListener;
	private DialogInterface.OnClickListener onShutdownClickListener;
	private OnClickListener onStartClickListener;
	private OnClickListener onStopClickListener;
	private String optionsTag;
	private String pauseTag;
	/**
	 * Milliseconds between automatic refreshes; onResume replaces the default with the
	 * controller's value, and zero or less disables the loop.
	 */
	private int refreshDelay;
	private String restartTag;
	private String shutdownTag;
	private String startTag;
	/**
	 * removeCallbacks cannot stop a task that is already running, so onPostExecute checks this
	 * flag to keep such a task from scheduling another refresh after onPause or an error.
	 */
	private boolean stopRefreshContent;
	private String stopTag;
	private WakeLock wakeLock;

	/**
	 * Each run starts one background refresh with no progress dialog and no clearing;
	 * onPostExecute posts this same Runnable again, which forms the periodic loop.
	 */
	private Runnable refreshContent = new Runnable() {
		public void run() {
			refreshContent(false, false);
		}
	};

	/**
	 * Put on the restart button in place of the subclass listener, so the subclass's
	 * DialogInterface listener runs only when the user confirms the dialog.
	 */
	private OnClickListener restartQuestion = new OnClickListener() {

		public void onClick(View v) {
			action = v.getTag().toString();

			// The question text formats the localized action name and the client name into
			// client_action_confirm.
			showDialog(
					120,
					R.string.restart,
					new String[] { Utilities.getString(context, R.string.client_action_confirm, Utilities.getString(context, R.string.restart), controller.getClient()) },
					-1,
					null,
					onRestartClickListener,
					null);
		}
	};

	/**
	 * Same confirmation flow as restartQuestion, for the shutdown button and its listener.
	 */
	private OnClickListener shutdownQuestion = new OnClickListener() {

		public void onClick(View v) {
			action = v.getTag().toString();

			showDialog(
					120,
					R.string.shutdown,
					new String[] { Utilities.getString(context, R.string.client_action_confirm, Utilities.getString(context, R.string.shutdown), controller.getClient()) },
					-1,
					null,
					onShutdownClickListener,
					null);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is never called and the refresh item does not appear.
		setHasOptionsMenu(true);

		Bundle args = getArguments();

		stopRefreshContent = false;

		handler = new Handler();
		// Only a fallback; it applies when onResume loads no controller.
		refreshDelay = 30 * 1000;
		controller = null;
		controllerContents = null;
		content = null;
		id = -1;

		if (args != null) {
			id = args.getInt(ID);
		}

		wakeLock = null;

		// The lock exists only when the preference is on, which is why every later acquire or
		// release first checks for null.
		if (getPreferences().getBoolean("prefScreenLock", false)) {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "jdCaptcha-" + id);
            // Not reference counted, so the repeated acquire calls from onResume and
            // setUserVisibleHint are all undone by a single release.
            wakeLock.setReferenceCounted(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The new view is passed in directly because getView() still returns null until this
		// method returns.
		View view = inflater.inflate(R.layout.downloader, container, false);

		refreshMenu(view);
		refreshList(view);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.controller_client_menu, menu);
	}

	@Override
	public void onDestroy() {
		// onPause normally has already released the lock, so release only when it is still held.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean retval = true;
		switch (menuItem.getItemId()) {
		case R.id.refresh_client:
			// The menu refresh shows the loading dialog and empties the content first, unlike the
			// timer-driven refresh.
			refreshContent(true, true);
			break;

		default:
			retval = super.onOptionsItemSelected(menuItem);
			break;
		}

		return retval;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Both steps are needed: removeCallbacks drops a pending post, and the flag stops an
		// in-flight task from posting again.
		stopRefreshContent = true;
		handler.removeCallbacks(refreshContent);

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@Override
	@SuppressLint("Wakelock")
	public void onResume() {
		super.onResume();

		// A resumed fragment that is not visible to the user holds no lock; setUserVisibleHint
		// acquires it once the fragment becomes visible.
		if (wakeLock != null && getUserVisibleHint()) {
			wakeLock.acquire();
		}

		if (id >= 0) {
			// A new Controller is built on each resume, and content, contents and refresh delay
			// are all reloaded from it.
			controller = new Controller(context, id);
			controllerContents = null;
			content = null;

			if (controller != null) {
				controllerContents = controller.getControllerContents();
				content = controller.getContent();
				refreshDelay = controller.getRefreshDelay();
			}
		}

		// Starts the loop at once; with a delay of zero or less not even a first refresh happens.
		if (refreshDelay > 0) {
			stopRefreshContent = false;
			refreshContent.run();
		}
	}

	@Override
	@SuppressLint("Wakelock")
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Visibility alone toggles the lock here, regardless of whether the fragment is resumed.
		if (wakeLock != null) {
			if (isVisibleToUser) {
				wakeLock.acquire();
			} else {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}
	}



	/**
	 * Dispatches by the client name from controller.getClient() to JDownloaderFragment or
	 * PyLoadFragment; a null controller or an unrecognized name returns false. Only the first path
	 * uses multiple and only the second uses name.
	 */
	public static boolean linksAdd(Context context, Controller controller, String name, String links, String multiple) {
		boolean retval = false;

		if (controller != null) {
			String client = controller.getClient();

			if (client != null && client.equals("jDownloader")) {
				retval = JDownloaderFragment.linksAdd(context, controller, links, multiple);
			} else if (client != null && client.equals("pyLoad")) {
				retval = PyLoadFragment.linksAdd(context, controller, name, links);
			}
		}

		return retval;
	}

	/**
	 * Adds a spacer after every item except the last: with count 3, positions 0 and 1 get one and
	 * position 2 does not.
	 */
	protected void addSpacer(LinearLayout list, int pos, int count, int value) {
		if (pos < count - 1) {
			list.addView(new View(context), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, value));
		}
	}

	protected void clearLinks() {
		if (linksClear) {
			Config linksStack = new Config(context, "links_stack");
			linksStack.setValue("");
			linksStack.save();
		}
	}

	protected String getAction() {
		return action;
	}

	/**
	 * Returns the pending links stored in the links_stack Config, or null when it is null or
	 * empty, and records that outcome in linksClear, so call this before clearLinks.
	 */
	protected String getAppendedLinks() {
		Config linksStack = new Config(context, "links_stack");
		String retval = linksStack.getValue();
		linksClear = true;

		if (retval == null || retval.equals("")) {
			retval = null;
			linksClear = false;
		}

		return retval;
	}

	/**
	 * Returns null until onResume has loaded a controller.
	 */
	protected Configuration getConfiguration() {
		return controller != null ? controller.getConfiguration() : null;
	}

	protected Content getContent() {
		return content;
	}

	protected ControllerContents getControllerContents() {
		return controllerContents;
	}

	/**
	 * Empty title until a controller is loaded.
	 */
	protected String getName() {
		return controller != null ? controller.getTitle() : "";
	}

	protected static InputStream getURL(Context context, String url) {
		return getURL(context, url, null, null);
	}

	/**
	 * Tries a DefaultHttpClient first and, on IOException, a NotTrustedHttpClient, stopping at the
	 * first success; both use 5-second connect and read timeouts. Credentials apply to any host
	 * and port only when login and pwd are both non-null. Returns the unread response stream for
	 * the caller to consume, or null after two failures.
	 */
	protected static InputStream getURL(Context context, String url, String login, String pwd) {
		InputStream retval = null;
		HttpParams params = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(params, 5 * 1000);
		HttpConnectionParams.setSoTimeout(params, 5 * 1000);

		HttpProtocolParams.setUserAgent(params, "jdCaptcha v" + Utilities.getString(context, R.string.app_version));

		// i == 0 selects the default client and i == 1 the fallback.
		for (int i = 0; i < 2; i++) {
			HttpClient client = null;

			if (i == 0) {
				client = new DefaultHttpClient(params);
			} else {
				client = new NotTrustedHttpClient(params);
			}

			if (login != null && pwd != null) {
				((AbstractHttpClient)client).getCredentialsProvider().setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(login, pwd));

			}

			try {
				HttpGet get = new HttpGet(url);
				HttpResponse resp = client.execute(get);
				retval = resp.getEntity().getContent();
				break;
			} catch (IOException e) {
				// Retry with the next client
			}
		}

		return retval;
	}

	protected static String getURLContent(Context context, String url) {
		return getURLContent(context, url, null, null);
	}

	/**
	 * Joins the body's lines with "\n", so "a\r\nb\n" becomes "a\nb" with no trailing newline. An
	 * empty body also gives null, like a failed request, and a read error returns whatever was
	 * read before it. Decoding uses the platform default charset.
	 */
	protected static String getURLContent(Context context, String url, String login, String pwd) {
		String retval = null;
		InputStream stream = getURL(context, url, login, pwd);

		if (stream != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String line;

			try {
				while ((line = reader.readLine()) != null) {
					if (retval == null) {
						retval = line;
					} else {
						retval += "\n" + line;
					}
				}
			} catch (IOException e) {
				Log.e("Fail getting URL '" + url + "' from server.", e);
			}
		}

		return retval;
	}

	protected void postExecute(int status) {
		postExecute(status, null);
	}

	/**
	 * Runs on the UI thread: it dismisses any progress dialog, adopts the given content, redraws,
	 * and then reacts to the status.
	 */
	protected void postExecute(int status, Content content) {
		dismissProgressDialog();

		// The content is stored in the controller first, and both fields are then reread from it
		// so they match what the controller holds.
		if (content != null) {
			controller.setContent(content);
			this.content = controller.getContent();
			this.controllerContents = controller.getControllerContents();
		}

		refreshView();

		// STATUS_OK and any other value show nothing and leave the loop running.
		switch (status) {
		case STATUS_INTERNAL:
			showErrorDialog(R.string.internal_error, R.string.contact_url);
			stopRefreshContent = true;
			handler.removeCallbacks(refreshContent);
			break;

		case STATUS_TIMEOUT:
			showErrorDialog(R.string.client_error_timeout, 0, new String[] { controller.getClient() }, null);
			stopRefreshContent = true;
			handler.removeCallbacks(refreshContent);
			break;
		}
	}

	protected static InputStream postURL(Context context, String url, Bundle values) {
		return postURL(context, url, values, null, null);
	}

	/**
	 * Same timeouts, user agent, credentials and client fallback as getURL, but sends values as a
	 * URL-encoded form and logs each failed attempt. values must be non-null, since its key set is
	 * read right away.
	 */
	protected static InputStream postURL(Context context, String url, Bundle values, String login, String pwd) {
		InputStream retval = null;

		HttpParams params = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(params, 5 * 1000);
		HttpConnectionParams.setSoTimeout(params, 5 * 1000);

		HttpProtocolParams.setUserAgent(params, "jdCaptcha v" + Utilities.getString(context, R.string.app_version));

		for (int i = 0; i < 2; i++) {
			HttpClient client = null;

			if (i == 0) {
				client = new DefaultHttpClient(params);
			} else {
				client = new NotTrustedHttpClient(params);
			}

			if (login != null && pwd != null) {
				((AbstractHttpClient)client).getCredentialsProvider().setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(login, pwd));

			}

			try {
				HttpPost post = new HttpPost(url);
				Iterator<String> it = values.keySet().iterator();
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();

				while (it.hasNext()) {
					String key = (String)it.next();

					// Keys ending with "[]" carry a string array sent as repeated parameters
					if (key.matches(".*\\[\\]$")) {
						// A key such as "ids[]" holding {"1", null, "3"} is sent as ids=1&ids=3;
						// null elements are skipped and every "[]" is removed from the name.
						String[] array = values.getStringArray(key);
						key = key.replaceAll("\\[\\]", "");

						for (int i2 = 0; i2 < array.length; i2++) {
							if (array[i2] != null) {
								pairs.add(new BasicNameValuePair(key, array[i2]));
							}
						}
					} else {
						String value = values.getString(key);
						// A null value is sent as an empty string so the key still reaches the
						// server.
						pairs.add(new BasicNameValuePair(key, value != null ? value : ""));
					}
				}

				// No charset is given, so the library's default form encoding applies.
				post.setEntity(new UrlEncodedFormEntity(pairs));
				HttpResponse resp = client.execute(post);
				retval = resp.getEntity().getContent();
				break;
			} catch (IOException e) {
				Log.e("Fail posting URL '" + url + "' to server.", e);
			}
		}

		return retval;
	}

	protected static String postURLContent(Context context, String url, Bundle values) {
		return postURLContent(context, url, values, null, null);
	}

	/**
	 * POST counterpart of getURLContent, with the same line joining and the same null-on-failure
	 * behaviour.
	 */
	protected static String postURLContent(Context context, String url, Bundle values, String login, String pwd) {
		String retval = null;
		InputStream stream = postURL(context, url, values, login, pwd);
		String line;

		if (stream != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

			try {
				while ((line = reader.readLine()) != null ) {
					if (retval == null) {
						retval = line;
					} else {
						retval += "\n" + line;
					}
				}
			} catch (IOException e) {
				Log.e("Fail posting URL '" + url + "' to server.", e);
			}
		}

		return retval;
	}

	/**
	 * A dialog shown here is dismissed later by postExecute; clear makes the task replace the
	 * controller's content before the hook runs.
	 */
	protected void refreshContent(boolean progressDialog, boolean clear) {
		if (progressDialog) {
			showProgressDialog(R.string.loading);
		}

		if (clear) {
			new RefreshContent().execute("clear");
		} else {
			new RefreshContent().execute();
		}
	}

	/**
	 * Background hook called from doInBackground; it must not touch views. The default
	 * STATUS_INTERNAL means a subclass that does not override it gets the internal error dialog
	 * and refresh stops.
	 */
	protected int refreshContent(Context context, Controller controller, Bundle bundle) {
		return STATUS_INTERNAL;
	}

	// Filled by subclasses
	protected void refreshList(LinearLayout list) {

	}

	/**
	 * A null layout falls back to getView(), and with no view at all nothing happens. The list is
	 * emptied before the subclass fills it, so each refresh rebuilds it rather than appending.
	 */
	protected void refreshList(View layout) {
		if (layout == null) {
			layout = getView();
		}

		if (layout != null) {
			LinearLayout list = (LinearLayout)layout.findViewById(R.id.downloader_list);
			list.removeAllViews();

			refreshList(list);
		}
	}

	/**
	 * Resets the counters to "-" and shows each action button only when a listener is registered,
	 * so the setters must run before onCreateView or be followed by refreshView.
	 */
	protected void refreshMenu(View layout) {
		if (layout == null) {
			layout = getView();
		}

		if (layout != null) {
			layout.findViewById(R.id.downloader_menu_scroller).setVisibility(View.VISIBLE);
			((TextView)layout.findViewById(R.id.downloads)).setCustomText("-");
			((TextView)layout.findViewById(R.id.speed)).setCustomText("-");

			if (onStartClickListener == null) {
				layout.findViewById(R.id.start).setVisibility(View.GONE);
			} else {
				layout.findViewById(R.id.start).setVisibility(View.VISIBLE);
				layout.findViewById(R.id.start).setTag(startTag);
				layout.findViewById(R.id.start).setOnClickListener(onStartClickListener);
			}

			if (onStopClickListener == null) {
				layout.findViewById(R.id.stop).setVisibility(View.GONE);
			} else {
				layout.findViewById(R.id.stop).setVisibility(View.VISIBLE);
				layout.findViewById(R.id.stop).setTag(stopTag);
				layout.findViewById(R.id.stop).setOnClickListener(onStopClickListener);
			}

			if (onPauseClickListener == null) {
				layout.findViewById(R.id.pause).setVisibility(View.GONE);
			} else {
				layout.findViewById(R.id.pause).setVisibility(View.VISIBLE);
				layout.findViewById(R.id.pause).setTag(pauseTag);
				layout.findViewById(R.id.pause).setOnClickListener(onPauseClickListener);
			}

			if (onOptionsClickListener == null) {
				layout.findViewById(R.id.options).setVisibility(View.GONE);
			} else {
				layout.findViewById(R.id.options).setVisibility(View.VISIBLE);
				layout.findViewById(R.id.options).setTag(optionsTag);
				layout.findViewById(R.id.options).setOnClickListener(onOptionsClickListener);
			}

			// Restart and shutdown buttons get the confirmation listeners; the registered
			// DialogInterface listener serves only as the dialog's action.
			if (onRestartClickListener == null) {
				layout.findViewById(R.id.restart).setVisibility(View.GONE);
			} else {
				layout.findViewById(R.id.restart).setVisibility(View.VISIBLE);
				layout.findViewById(R.id.restart).setTag(restartTag);
				layout.findViewById(R.id.restart).setOnClickListener(restartQuestion);
			}

			if (onShutdownClickListener == null) {
				layout.findViewById(R.id.shutdown).setVisibility(View.GONE);
			} else {
				layout.findViewById(R.id.shutdown).setVisibility(View.VISIBLE);
				layout.findViewById(R.id.shutdown).setTag(shutdownTag);
				layout.findViewById(R.id.shutdown).setOnClickListener(shutdownQuestion);
			}
		}
	}

	/**
	 * After the view is destroyed getView() returns null, and both calls then do nothing.
	 */
	protected void refreshView() {
		View v = getView();
		refreshMenu(v);
		refreshList(v);
	}

	/**
	 * Saves at once; this needs a controller, which exists only after onResume with a valid id.
	 */
	protected void setConfiguration(Configuration configuration) {
		controller.setConfiguration(configuration);
		controller.save();
	}

	protected void setOnOptionsClickListener(String tag, OnClickListener listener) {
		optionsTag = tag;
		onOptionsClickListener = listener;
	}

	protected void setOnPauseClickListener(String tag, OnClickListener listener) {
		pauseTag = tag;
		onPauseClickListener = listener;
	}

	protected void setOnRestartClickListener(String tag, DialogInterface.OnClickListener listener) {
		restartTag = tag;
		onRestartClickListener = listener;
	}

	protected void setOnShutdownClickListener(String tag, DialogInterface.OnClickListener listener) {
		shutdownTag = tag;
		onShutdownClickListener = listener;
	}

	protected void setOnStartClickListener(String tag, OnClickListener listener) {
		startTag = tag;
		onStartClickListener = listener;
	}

	protected void setOnStopClickListener(String tag, OnClickListener listener) {
		stopTag = tag;
		onStopClickListener = listener;
	}

	/**
	 * doInBackground runs on a worker thread and assigns the fragment's content fields there;
	 * onPostExecute runs on the UI thread.
	 */
	private class RefreshContent extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String...params) {
			// For "clear", the controller's content is replaced by a new Content before the hook
			// fills it.
			if (params.length > 0 && params[0].equals("clear")) {
				Content content = new Content(context, "");
				controller.setContent(content);
			}

			int value = refreshContent(context, controller, bundle);

			// Read again after the hook, since the hook may have changed the controller's content.
			content = controller.getContent();
			controllerContents = controller.getControllerContents();

			return value;
		}

		@Override
		protected void onPostExecute(Integer value) {
			// Called without content because doInBackground has already refreshed the fields. An
			// error status sets stopRefreshContent inside postExecute, so the check below then
			// ends the loop.
			postExecute(value);

			if (handler != null && !stopRefreshContent) {
				handler.postDelayed(refreshContent, refreshDelay);
			}
		}
	}
}
