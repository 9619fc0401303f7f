/*
 * Shared helpers for the app's text, dialogs and notifications. The getString and getStringArray
 * family first reads the packaged resource, then swaps in a translation from a downloaded
 * properties file in the app's files directory. That file's location, existence and parsed
 * contents are cached in static fields. langSave, langDelete and langClear reset the cache so the
 * next lookup reloads the file. The class also builds error dialogs by status id, posts a local
 * form notification about anonymous disconnection, and handles small string tasks: case
 * formatting, stack trace text, JSON extraction and joining.
 */
package fr.obrinor.jdcaptcha;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovik.common.Notification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.regex.Pattern;

public class Utilities
{
	/**
	 * Case modes for formatString. AS_IS, and any value not listed in its switch, returns the text
	 * unchanged.
	 */
	public static final int AS_IS = 0;
	public static final int UPCASE_FIRST = 1;
	public static final int UPCASE = 2;
	public static final int LOWCASE_FIRST = 3;
	public static final int LOWCASE = 4;

	/**
	 * Translation cache. A null langFileName means the path has not been resolved yet. Once it is
	 * resolved, a null langFile means no file exists there. langProperties holds the parsed file,
	 * or null if it was never loaded or failed to load.
	 */
	private static File langFile = null;
	private static String langFileName = null;
	private static Properties langProperties = null;

	/**
	 * Marker that joins array entries into one property value, both when writing translations and
	 * when splitting them back into arrays.
	 */
	private static final String ARRAY_SEPARATOR = "//sep//";

	/**
	 * Case changes use the device's current locale. For example, "hello" with UPCASE_FIRST gives
	 * "Hello". The two FIRST modes call substring(0, 1), so an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String formatString(Context context, int type, String string)
	{
		switch (type)
		{
			case UPCASE_FIRST:
				string = string.substring(0, 1).toUpperCase(context.getResources().getConfiguration().locale) + string.substring(1);
				break;
			case UPCASE:
				string = string.toUpperCase(context.getResources().getConfiguration().locale);
				break;
			case LOWCASE_FIRST:
				string = string.substring(0, 1).toLowerCase(context.getResources().getConfiguration().locale) + string.substring(1);
				break;
			case LOWCASE:
				string = string.toLowerCase(context.getResources().getConfiguration().locale);
				break;
		}

		return string;
	}

	/**
	 * Construct a String with the current exception stack. This function use the getStackTrace to construct where the
	 * exception was called.
	 */
	public static String getMessage(Throwable e)
	{
		String message;
		StackTraceElement[] stack;

		message = "Exception was: " + e.toString() + "\n";

		try
		{
			stack = e.getStackTrace();

			// Each frame adds one line: file name, line number and the frame's full text. A
			// SecurityException while reading the stack keeps only the header line.
			for (int i = 0; i < stack.length; i++)
				message += stack[i].getFileName() + ": " + stack[i].getLineNumber() + ": " + stack[i].toString() + "\n";
		}
		catch (SecurityException ex)
		{
			ex.printStackTrace();
		}

		return message;
	}

	/**
	 * Extract only the JSON information from this message, from the first '{' to the last '}'.
	 */
	public static String getJSON(String message)
	{
		// Null input returns null. Otherwise the result is empty unless both braces exist. For
		// example, "x {a}{b} y" gives "{a}{b}".
		int start = -1, end = -1;
		String result = message;

		if (message != null)
		{
			result = "";

			start = message.indexOf('{');

			// Walks every '}' in turn, so end finishes on the last one in the message.
			for (int i = message.indexOf('}'); i >= 0; i = message.indexOf('}', i + 1))
				end = i;

			if (start >= 0 && end >= 0)
				result = message.substring(start, end + 1);
		}

		return result;
	}

	/**
	 * Send a notification (a post form notification) to indicate that we will close the anonymous process from the
	 * server side. Also we ask if the user want to keep anonymous or delete the server thread.
	 */
	public static void notifyAnonymousDisconnect(Context context)
	{
		int id;
		Log log;
		Time now;
		String content;
		Notification notification;

		now = new Time();
		now.setToNow();

		// Generate a log/notification to indicate the disconnection on the client side.
		log = new Log(context, 0);
		log.setTitle(getString(context, R.string.anonymous_disconnect_title));
		log.setSubtitle(getString(context, R.string.anonymous_disconnect_subtitle));
		log.setMessage(getString(context, R.string.anonymous_disconnect_message));
		log.setURL("http://www.appvendor.example/appapi.php?action=communityask");
		// The received time is stored in whole seconds, since toMillis returns milliseconds.
		log.setReceived(now.toMillis(true) / 1000);
		log.setExpire(0);
		log.setType("form");
		log.setCount("0");

		// Builds the form payload by hand. message_html is the message with newlines turned into
		// <br />, and message is the plain text. The yes button's action is an escaped JSON string
		// calling configUpdate with anonymous set to true; the no button's action is formClose.
		// The translated strings are inserted as they are.
		content = "{\"message_html\":\"";
		content += getString(context, R.string.anonymous_disconnect_message).replaceAll("\n", "<br />");
		content += "\",\"message\":\"";
		content += getString(context, R.string.anonymous_disconnect_message);
		content += "\",\"buttons\":[{\"name\":\"";
		content += getString(context, R.string.yes);
		content += "\",\"action\":\"{\\\"name\\\":\\\"configUpdate\\\",\\\"params\\\":[\\\"anonymous\\\",\\\"true\\\"]}\"},{\"name\":\"";
		content += getString(context, R.string.no);
		content += "\",\"action\":\"{\\\"name\\\":\\\"formClose\\\",\\\"params\\\":[]}\"}]}";

		log.setContent(content);
		// The notification is sent only if the log was stored, and it reuses the log's id so the
		// two stay linked.
		if (log.save())
		{
			id = log.getID();

			notification = new Notification(context);
			notification.setID(id);
			notification.setTitle(log.getTitle(), log.getMessage());
			notification.setURL(log.getURL());
			notification.setType(log.getType());
			notification.setContent(log.getContent());
			// The expiry is passed as an offset from the received time, cast to int.
			notification.setExpire((int) (log.getExpire() - log.getReceived()));
			notification.send();
		}
	}

	/**
	 * Build an error dialog, this dialog will be similar depending of the id of the action to be called. All the error
	 * dialog are created here.
	 */
	public static AlertDialog.Builder getErrorDialog(final Context context, int id)
	{
		LinearLayout layout;
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(context, R.string.error));
		// The inflated error layout uses child 0 for the main message. Child 1 holds extra detail
		// and is made visible only for id 106 with an account URL and for unknown ids.
		layout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.error, null);
		builder.setView(layout);
		builder.setPositiveButton(getString(context, R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		// Each status id picks its message. The default OK button only closes the dialog.
		switch (id)
		{
			case 111:
				((TextView) layout.getChildAt(0)).setText(getString(context, R.string.status_community_already));
				break;
			case 109:
				((TextView) layout.getChildAt(0)).setText(getString(context, R.string.status_community_denied));
				break;
			case 110:
				((TextView) layout.getChildAt(0)).setText(getString(context, R.string.status_community_yourself));
				break;
			case 114:
				((TextView) layout.getChildAt(0)).setText(getString(context, R.string.status_wrong_password));
				break;
			case 101:
				((TextView) layout.getChildAt(0)).setText(getString(context, R.string.no_connection));
				break;
			case 106:
				((TextView) layout.getChildAt(0)).setText(getString(context, R.string.status_wrong_account));
				// The account URL is kept as the view's tag and read back when tapped, which opens
				// it in a viewer activity.
				if (DownloadService.accountUrl != null)
				{
					((TextView) layout.getChildAt(1)).setText(Html.fromHtml(getString(context, R.string.status_wrong_account)));
					layout.getChildAt(1).setTag(DownloadService.accountUrl);
					layout.getChildAt(1).setVisibility(View.VISIBLE);
					layout.getChildAt(1).setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							Intent intent;

							intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(view.getTag().toString()));
							context.startActivity(intent);
						}
					});
				}
				break;
			case 113:
				((TextView) layout.getChildAt(0)).setText(getString(context, R.string.wrong_parameter));
				break;
			case 105:
				((TextView) layout.getChildAt(0)).setText(getString(context, R.string.application_old));
				// Id 105 replaces the OK button with one that opens the app's store page. If no
				// store app is installed, it logs the error and shows a toast instead.
				builder.setPositiveButton(getString(context, R.string.update), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
						try
						{
							context.startActivity(intent);
						}
						catch (ActivityNotFoundException e)
						{
							Log.e("Activity not found", e);
							Toast.makeText(context, R.string.no_market, Toast.LENGTH_SHORT).show();
						}
					}
				});
				builder.setNegativeButton(getString(context, R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});
				break;
			// Ids not handled above show a generic message plus the raw id, so the id stays
			// visible to the user.
			default:
				((TextView) layout.getChildAt(0)).setText(getString(context, R.string.undefined_error));
				((TextView) layout.getChildAt(1)).setText("ID: " + id);
				layout.getChildAt(1).setVisibility(View.VISIBLE);
		}

		return builder;
	}

	/**
	 * Join an array of string with a certain separator.
	 */
	public static String implode(String[] strings, String token)
	{
		// A null array returns null. Otherwise entries are joined in order; for example, {"a","b"}
		// with "//sep//" gives "a//sep//b".
		String toReturn = null;

		if (strings != null)
		{
			toReturn = strings[0];
			for (int i = 1; i < strings.length; i++)
				toReturn += token + strings[i];
		}

		return toReturn;
	}

	/**
	 * Load the lang file.
	 */
	@SuppressLint("NewApi")
	private static void loadLang(Context context)
	{
		InputStreamReader inputStream;

		// The path is resolved only once, even when no file exists yet, so langSave can later
		// create the file at that path.
		if (langFileName == null)
		{
			langFile = new File(context.getFilesDir(), "langFile");
			langFileName = langFile.getAbsolutePath();

			if (langFile.exists() == false)
				langFile = null;
		}

		// Parses as UTF-8 only above Froyo, only when the file exists, and only if nothing is
		// cached yet. On any read failure langProperties stays null, so lookups fall back to the
		// packaged resources.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && langFile != null && langProperties == null)
			try
			{
				inputStream = new InputStreamReader(new FileInputStream(langFile), "UTF-8");

				langProperties = new Properties();
				langProperties.load(inputStream);

				inputStream.close();
			}
			catch (FileNotFoundException e)
			{
				Log.e("Fail to open lang file.", e);
				langProperties = null;
			}
			catch (IOException e)
			{
				Log.e("Fail to open lang file.", e);
				langProperties = null;
			}
	}

	/**
	 * Reset local var to allow reloading (need to reload in order to access after new downloaded data).
	 */
	public static void langClear()
	{
		// Clearing all three fields makes the next lookup re-resolve the path and re-read the
		// file, so newly saved translations take effect.
		langFileName = null;
		langFile = null;
		langProperties = null;
	}

	/**
	 * Delete the langfile.
	 */
	public static void langDelete(Context context)
	{
		// Resolves the path and existence first, so langFile refers to the real file if there is
		// one.
		if (langFileName == null)
			Utilities.loadLang(context);

		if (langFile != null)
			langFile.delete();

		langClear();
	}

	/**
	 * Save the langfile with his new content.
	 */
	public static void langSave(Context context, String langContent)
	{
		// Resolves the path first so that langFileName is set before a missing file is created
		// from it.
		if (langFileName == null)
			Utilities.loadLang(context);

		try
		{
			if (langFile == null)
			{
				langFile = new File(langFileName);
				langFile.createNewFile();
			}

			// After writing, the cache is cleared instead of being updated, so the new content is
			// parsed on the next lookup.
			if (langFile.canWrite())
			{
				FileOutputStream fos = new FileOutputStream(langFile);
				fos.write(langContent.getBytes());
				fos.close();

				// Make sure to force reloading of lang file.
				Utilities.langClear();
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e("Utilities[langSave]: Lang file does not exist.", e);
		}
		catch (IOException e)
		{
			Log.e("Utilities[langSave]: Fail to save the file.", e);
		}
	}

	/**
	 * Redirect to the original getString function.
	 */
	public static String getString(Context context, int id)
	{
		return getString(AS_IS, context, id);
	}

	/**
	 * Redirect to the original getString function, wrapping the result in a colored font tag.
	 */
	public static String getString(int type, int colorID, Context context, int id)
	{
		// The color resource is inserted as its decimal int value inside an HTML font tag.
		return "<font color=\"" + context.getResources().getColor(colorID) + "\">" + getString(type, context, id) + "</font>";
	}

	/**
	 * Get a string inside the resources, but search inside new translation when string is available.
	 */
	public static String getString(int type, Context context, int id)
	{
		String string, nameSplit[];

		// Load lang file.
		if (langFile == null)
			Utilities.loadLang(context);

		string = context.getResources().getString(id);
		if (langFile != null && langProperties != null)
			try
			{
				// A resource name has the form "package:type/entry". For example,
				// "fr.obrinor.jdcaptcha:string/yes" gives the key "yes". Only the app's own
				// strings are overridden, and a missing key keeps the resource text.
				nameSplit = context.getResources().getResourceName(id).split("/");
				if (nameSplit[0].equals("fr.obrinor.jdcaptcha:string"))
					string = langProperties.getProperty(nameSplit[1], string);
			}
			catch (Resources.NotFoundException e)
			{
				Log.e("Utilities[getString]: Resource not found.", e);
			}

		return formatString(context, type, string);
	}

	/**
	 * Redirect to the original getString function.
	 */
	public static String getString(Context context, int id, Object... param)
	{
		return getString(AS_IS, context, id, param);
	}

	/**
	 * Get a formatted string inside the resources, but search inside new translation when string is available.
	 */
	public static String getString(int type, Context context, int id, Object... param)
	{
		String string, nameSplit[];

		// Load lang file.
		if (langFile == null)
			Utilities.loadLang(context);

		string = context.getResources().getString(id);
		if (langFile != null && langProperties != null)
			try
			{
				nameSplit = context.getResources().getResourceName(id).split("/");
				if (nameSplit[0].equals("fr.obrinor.jdcaptcha:string"))
					string = langProperties.getProperty(nameSplit[1], string);
			}
			catch (Resources.NotFoundException e)
			{
				Log.e("Utilities[getString]: Resource not found.", e);
			}

		// Fall back to the original resource when the translated format fails.
		try
		{
			// If the translated pattern does not fit the arguments, String.format throws. The
			// packaged resource pattern is then formatted instead.
			string = formatString(context, type, String.format(string, param));
		}
		catch (Exception e)
		{
			string = formatString(context, type, String.format(context.getResources().getString(id), param));
		}

		return string;
	}

	/**
	 * Get a string array inside the resources, but search inside new translation when string is available.
	 */
	public static String[] getStringArray(Context context, int id)
	{
		String stringArray[], property;

		// Load lang file.
		if (langFile == null)
			Utilities.loadLang(context);

		stringArray = context.getResources().getStringArray(id);

		if (langFile != null && langProperties != null)
			try
			{
				// The default for a missing key is the resource array joined with the separator.
				// Splitting that default gives back the original entries, so untranslated arrays
				// pass through unchanged.
				String nameSplit[] = context.getResources().getResourceName(id).split(Pattern.quote("/"));
				if (nameSplit[0].equals("fr.obrinor.jdcaptcha:array"))
				{
					property = langProperties.getProperty(nameSplit[1], Utilities.implode(stringArray, ARRAY_SEPARATOR));
					stringArray = property.split(Pattern.quote(ARRAY_SEPARATOR));
				}
			}
			catch (Resources.NotFoundException e)
			{
				Log.e("Utilities[getString]: Resource not found.", e);
			}

		return stringArray;
	}
}
