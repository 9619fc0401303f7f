/*
 * Builds and posts one device notification from values the caller supplies through setters (id,
 * type, title, url, content, expiry, tag), creating the platform Notification by reflection over
 * its declared constructors and fields. send() calls getNotification, which chains
 * initNotification (construction, flags, screen wake, first sound, vibration and light), the tap
 * intent from getIntent, the compact view from getView and, where the platform declares the field,
 * the expanded view from getBigView with buttons that depend on the type. For captcha
 * notifications getView starts a background thread that re-posts the notification every ten
 * seconds with a shrinking progress bar, may play a second alert, and cancels it on expiry or once
 * the served count reads zero. The notification object, manager, tag and id are shared between
 * send and that thread.
 */
package com.dalnovik.common;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.dalnovik.controller.AddLinks;
import com.dalnovik.controller.Controller;
import com.dalnovik.controller.Controllers;

import fr.obrinor.jdcaptcha.Base64;
import fr.obrinor.jdcaptcha.InternalForm;
import fr.obrinor.jdcaptcha.InternalFormDialog;
import fr.obrinor.jdcaptcha.InternetBrowser;
import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.ServeNotif;
import fr.obrinor.jdcaptcha.Utilities;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create a new notification for the device.
 */
public class Notification {

    /**
     * Type values compared against the type field; getIntent, getWindowIntent and getBigView
     * branch on them, and CAPTCHA and COMMUNITY also serve as payload keys, with COMMUNITY also
     * used as the action of the community button.
     */
    public static final String LINKS = "links";
    public static final String COMMUNITY = "community";
    public static final String BACKGROUND_TAG = "background";
    public static final String UPDATE = "update";
    public static final String RESTORE = "restore";
    public static final String MESSAGE = "message";
    public static final String CAPTCHA = "captcha";
    public static final String SCHEDULER = "scheduler";
    public static final String NOANSWER = "noanswer";
    public static final String FORM = "form";
    public static final int RESTORE_CONTROLLER_ID = 1;
    public static final int RESTORE_PREFERENCES_ID = 2;
    public static final int RESTORE_SCHEDULER_ID = 3;
    private Context context;
    /**
     * Notification id; it is posted with tag as a pair, put as the id extra on every intent built
     * here, and used to derive the request codes of the link buttons.
     */
    private int id;
    /**
     * Target address for the window intent; getIntent dereferences it for every type except
     * SCHEDULER, LINKS and RESTORE, so those others need it set.
     */
    private String url;
    private String type;
    /**
     * JSON payload as text; getIntent reads name and links from it for LINKS, and getBigView reads
     * message, captcha image, community, buttons, name or links depending on the type.
     */
    private String content;
    /**
     * Maximum of the progress bar; the countdown adds 10 to its counter per 10-second sleep, so
     * this counts seconds.
     */
    private int expire;
    /**
     * Resolved platform Notification class; its constructors and fields are cached below for
     * reflective access.
     */
    private Class<?> notificationClass = null;
    /**
     * Platform Notification created once by initNotification and then edited in place through
     * setField and appendField, both by the builder and by the countdown thread.
     */
    private Object notification;
    /**
     * Assigned in send before getNotification runs, so it is already set when the countdown thread
     * started from getView uses it.
     */
    private NotificationManager notificationManager;
    private String title;
    /**
     * Shared by getRemoteViews and getBigView: after each getRemoteViews call it holds the
     * alternate colour that getBigView applies to the Close button.
     */
    private int textColor;
    private int backgroundColor;
    private String message;
    private Preferences preferences;
    /**
     * Optional tag; when set, posting and cancelling use the (tag, id) pair.
     */
    private String tag;
    /**
     * Cached answer of hasBigContentView; null means it has not been worked out yet.
     */
    private Boolean hasBigContentView;

    /**
     * Countdown for captcha notifications, started from getView. A Thread can be started only
     * once, so each instance may build a captcha view only once.
     */
    private Thread updateProgress = new Thread(new Runnable() {
        @Override
        @SuppressWarnings("deprecation")
        @SuppressLint("Wakelock")
        public void run() {
            // A partial wake lock keeps the CPU running through the sleeps; it is released only
            // after the loop ends.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Captcha");
            wakeLock.acquire();
            // i counts elapsed seconds and starts at 10 because the first tick comes after one
            // sleep. Example: expire 120 gives ticks at 10, 20, up to 110, with the bar showing
            // 110, 100, down to 10 remaining.
            int i = 10;
            // Seconds before expiry at which the second alert plays; read once when the thread
            // starts.
            int second = preferences.getInt("prefSecondTimeout", 60);
            if (!preferences.getBoolean("prefSecondNotification", false)) {
                // don't play the notification twice.
                second = 0;
            }
            // With expire at 10 or less the loop never runs and the notification is cancelled at
            // once below.
            while (i < expire) {
                try {
                    // This first sleep also means the views and fields that getNotification sets
                    // after starting the thread are in place before the loop reads them.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the tick still runs and the countdown goes on.
                    Log.e("Can't sleep", e);
                }

                // Both views get expire - i left on the bar, and setField writes each edited
                // RemoteViews back into the notification.
                if (hasBigContentView()) {
                    RemoteViews templateBigNotification = (RemoteViews) getField("bigContentView");
                    templateBigNotification.setProgressBar(R.id.progress, expire, expire - i, false);
                    setField("bigContentView", templateBigNotification);
                }
                RemoteViews templateNotification = (RemoteViews) getField("contentView");
                templateNotification.setProgressBar(R.id.progress, expire, expire - i, false);
                setField("contentView", templateNotification);
                // Clearing vibrate and sound keeps the re-posts silent; setSecondNotification,
                // called after this, can set them again for one tick.
                setField("vibrate", null);
                setField("sound", null);
                // Fires when expire - second lies in [i - 5, i + 4], a window ten wide that
                // matches the 10-second step. Example: expire 120 and second 60 give 60, which
                // only i = 60 matches (56 <= 60 <= 65), while i = 50 and i = 70 miss.
                if ((i - 4 <= expire - second) && (expire - second <= i + 5)) {
                    setSecondNotification();
                }

                // A served count of zero ends the countdown early; i is not advanced on that path,
                // so it stays below expire and the expiry block below is skipped.
                Log log = new Log(context, id);
                if (log.getServed() == 0) {
                    notificationManager.cancel(tag, id);
                    break;
                }

                // Re-posting under the same tag and id replaces the shown notification rather than
                // adding another.
                notificationManager.notify(tag, id, (android.app.Notification) notification);

                i = i + 10;
            }
            // Reached when the loop runs out; only on this path does an anonymous notification
            // also send the disconnect notice.
            if (i >= expire) {
                notificationManager.cancel(tag, id);
                if (isAnonymous) {
                    Utilities.notifyAnonymousDisconnect(context);
                }
            }

            // Runs after every way out of the loop, including the early break.
            wakeLock.release();
        }
    });
    private Resources resources;
    /**
     * When true, expiry of the countdown also calls Utilities.notifyAnonymousDisconnect.
     */
    private boolean isAnonymous;
    /**
     * Constructors and fields of the platform Notification class, looked up once in the
     * constructor; each reflective helper scans notificationFields by name.
     */
    private Constructor<?>[] notificationConstructors;
    private Field[] notificationFields;

    /**
     * Window choices for getWindowIntent; BROWSER is the fallback.
     */
    private static final int BROWSER = 0;
    private static final int INTERNAL = 1;
    private static final int POPUP = 2;

    /**
     * Only resolves the platform class and opens the preferences. type must be set before send,
     * because initNotification and getView dereference it; title, id and, for the types that need
     * them, url or content come through the setters.
     */
    public Notification(Context context) {
        this.context = context;
        this.hasBigContentView = null;
        this.resources = context.getResources();
        this.preferences = new Preferences(context);
        this.isAnonymous = false;
        this.notification = null;
        this.tag = null;

        this.notificationClass = null;
        try {
            // Constructors and fields are cached here so later calls only scan arrays.
            this.notificationClass = Class.forName("android.app.Notification");
            this.notificationConstructors = notificationClass.getDeclaredConstructors();
            this.notificationFields = notificationClass.getDeclaredFields();
        } catch (Exception e) {
            Log.e("Issue to instantiate Notification class", e);
        }
    }

    /**
     * @return the intent to open when the notification is selected, or null for the scheduler.
     */
    public Intent getIntent() {
        Intent intent;

        // Scheduler notifications open nothing; getNotification then substitutes an empty Intent.
        if (type != null && type.equals(Notification.SCHEDULER)) {
            intent = null;
        } else if (type != null && type.equals(LINKS)) {
            // Links go straight to AddLinks with the payload's name and links; a payload that
            // fails to parse is only logged, and the intent still carries the id.
            intent = new Intent(context, AddLinks.class);
            if (content != null) {
                try {
                    JSONObject payload = new JSONObject(content);

                    intent.putExtra("name", payload.getString("name"));
                    intent.putExtra("links", payload.getString("links"));
                } catch (JSONException e) {
                    Log.e("Fail to parse content", e);
                }
            }
            intent.putExtra("id", id);
        } else {
            // Other types open the window that getWindowIntent picks; type must be non-null here,
            // because the RESTORE check below dereferences it.
            intent = getWindowIntent();
            intent.putExtra("type", type);
            intent.putExtra("id", id);

            if (tag != null) {
                intent.putExtra("tag", tag);
            }

            // RESTORE intents carry no url, so url may be left unset for them; for the other types
            // only %26 is turned back into &, and other escapes pass unchanged.
            if (!type.equals(RESTORE)) {
                /* get the url and decode the special characters */
                intent.putExtra("url", url.replace("%26", "&"));
            }
        }

        return intent;
    }

    /**
     * send the new notification.
     */
    public void send() {
        // Fetched here, before getNotification, because getView may start the countdown thread
        // that uses this manager.
        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A tagged notification is posted under the pair (tag, id). The countdown thread re-posts
        // and cancels under the same pair.
        if (tag != null) {
            notificationManager.notify(tag, id, getNotification());
        } else {
            notificationManager.notify(id, getNotification());
        }
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setIsAnonymous(boolean value) {
        this.isAnonymous = value;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The title is also the ticker text passed to the platform constructor in initNotification.
     */
    public void setTitle(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setURL(String url) {
        this.url = url;
    }

    /**
     * Sets the bits of value in an int field of the platform Notification, found by reflection, so
     * appending the same flag twice leaves it set once.
     */
    private void appendField(String key, int value) {
        try {
            for (Field field : notificationFields) {
                if (field.getName().equals(key) && notification != null) {
                    // Bitwise OR keeps bits set earlier: flags that already hold FLAG_AUTO_CANCEL
                    // keep it when FLAG_SHOW_LIGHTS is added. Nothing happens when the
                    // notification is null or no declared field has that name.
                    field.set(notification, field.getInt(notification) | value);
                }
            }
        } catch (Exception e) {
            Log.e("Fail to set " + key, e);
        }
    }

    /* Inflate the big notification. */
    private RemoteViews getBigView() {
        Intent newIntent;
        PendingIntent contentIntent;

        // getRemoteViews applies the theme colours and leaves textColor at the alternate colour
        // that the Close button below uses.
        RemoteViews bigContentView = getRemoteViews(R.layout.big_notification);

        DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(this.context);

        bigContentView.setTextViewText(R.id.title, this.title);
        bigContentView.setTextViewText(R.id.message, this.message);
        bigContentView.setTextViewText(R.id.time, dateFormat.format(new Date()));

        // Only captcha notifications show the bar, which starts full and is lowered by the
        // countdown thread.
        if (type.equals(CAPTCHA)) {
            bigContentView.setProgressBar(R.id.progress, expire, expire, false);
        } else {
            bigContentView.setInt(R.id.progress, "setVisibility", View.GONE);
        }

        // Empty or missing content leaves the view with title, message and time only. A JSON error
        // is logged, and the view is returned as far as it was filled.
        if (this.content != null && !this.content.equals("")) {
            try {
                String decodeString = "";
                JSONObject payload = new JSONObject(content);
                RemoteViews button1;

                // Message: the description comes from message_html rendered as HTML when present,
                // else from plain message, followed by a single Close button.
                if (type.equals(MESSAGE)) {
                    bigContentView.setInt(R.id.description, "setVisibility", View.VISIBLE);
                    bigContentView.setInt(R.id.buttons, "setVisibility", View.VISIBLE);

                    if (payload.has("message_html")) {
                        bigContentView.setTextViewText(R.id.description, Html.fromHtml(payload.getString("message_html")));
                    } else if (payload.has("message")) {
                        bigContentView.setTextViewText(R.id.description, payload.getString("message"));
                    }

                    Intent newintent = new Intent(context, ServeNotif.class);
                    newintent.putExtra("id", id);

                    // The buttons container is emptied first, so only the buttons added below
                    // show.
                    bigContentView.removeAllViews(R.id.buttons);

                    button1 = new RemoteViews(context.getPackageName(), R.layout.button);

                    button1.setTextViewText(R.id.button, Utilities.getString(context, R.string.close));
                    // The Close button broadcasts to ServeNotif with the id; its request code is
                    // the current time cast to int.
                    button1.setOnClickPendingIntent(R.id.button, PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), newintent, 0));
                    button1.setInt(R.id.button, "setTextColor", this.textColor);

                    bigContentView.addView(R.id.buttons, button1);
                } else if (type.equals(CAPTCHA)) {
                    bigContentView.setInt(R.id.buttons, "setVisibility", View.VISIBLE);

                    // The image comes base64-encoded under the captcha key; a decode failure is
                    // only logged and the image view is not set.
                    if (payload.has(CAPTCHA)) {
                        byte[] decodedString;

                        try {
                            decodeString = payload.getString(CAPTCHA);
                            decodedString = Base64.decode(decodeString);

                            /* ignore the gif format */
                            if (decodedString.length < 4 || !((decodedString[0] == 71) && (decodedString[1] == 73) && (decodedString[2] == 70))) {
                                // The bitmap is shown when the data is shorter than four bytes or
                                // its first three bytes are not 71, 73 and 70; otherwise the image
                                // view is left untouched.
                                bigContentView.setImageViewBitmap(R.id.captcha, BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                                bigContentView.setInt(R.id.captcha, "setVisibility", View.VISIBLE);
                            }
                        } catch (IOException e) {
                            Log.e("Fail to decode the image", e);
                        }
                    }

                    /* show the community solve if it is available */
                    int count = 2;
                    // The array size matches the buttons added below: skip and solve, plus
                    // community when the payload has that key.
                    if (payload.has(COMMUNITY)) {
                        count = 3;
                    }

                    RemoteViews[] button = new RemoteViews[count];

                    newIntent = new Intent(this.context, InternalForm.class);
                    newIntent.putExtra("id", this.id);
                    newIntent.putExtra("type", this.type);
                    newIntent.putExtra("action", "skip");

                    bigContentView.removeAllViews(R.id.buttons);

                    // count is reused as the next free slot and as the offset in each request
                    // code.
                    count = 0;

                    /* skipping button */
                    button[count] = new RemoteViews(this.context.getPackageName(), R.layout.button);
                    button[count].setTextViewText(R.id.button, Utilities.getString(this.context, R.string.skip));
                    // Request code is time + slot + 1, so slots 0, 1 and 2 give three different
                    // codes even within one millisecond.
                    contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + count + 1, newIntent, 0);
                    button[count].setOnClickPendingIntent(R.id.button, contentIntent);

                    bigContentView.addView(R.id.buttons, button[count]);
                    count++;

                    if (payload.has(COMMUNITY)) {
                        /* community button */
                        newIntent = new Intent(this.context, InternalForm.class);
                        newIntent.putExtra("id", this.id);
                        newIntent.putExtra("type", this.type);
                        newIntent.putExtra("action", COMMUNITY);

                        button[count] = new RemoteViews(this.context.getPackageName(), R.layout.button);
                        button[count].setTextViewText(R.id.button, Utilities.getString(this.context, R.string.to_community));
                        contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + count + 1, newIntent, 0);
                        button[count].setOnClickPendingIntent(R.id.button, contentIntent);

                        bigContentView.addView(R.id.buttons, button[count]);
                        count++;
                    }

                    /* solve button */
                    button[count] = new RemoteViews(this.context.getPackageName(), R.layout.button);
                    button[count].setTextViewText(R.id.button, Utilities.getString(this.context, R.string.solve));
                    // Solve uses the same intent as tapping the notification body, so it opens
                    // whichever solver window getWindowIntent picks. Adding count keeps the request
                    // codes of the buttons built within one millisecond apart.
                    contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + count + 1, getIntent(), 0);
                    button[count].setOnClickPendingIntent(R.id.button, contentIntent);

                    bigContentView.addView(R.id.buttons, button[count]);
                } else if (type.equals(FORM) || type.equals(COMMUNITY)) {
                    bigContentView.setInt(R.id.description, "setVisibility", View.VISIBLE);
                    bigContentView.setInt(R.id.buttons, "setVisibility", View.VISIBLE);

                    if (payload.has("message_html")) {
                        bigContentView.setTextViewText(R.id.description, Html.fromHtml(payload.getString("message_html")));
                    } else if (payload.has("message")) {
                        bigContentView.setTextViewText(R.id.description, payload.getString("message"));
                    }

                    bigContentView.removeAllViews(R.id.buttons);

                    if (payload.has("buttons")) {
                        JSONArray payloadbuttons = payload.getJSONArray("buttons");
                        RemoteViews[] formbuttons = new RemoteViews[payloadbuttons.length()];
                        Intent[] formIntent = new Intent[payloadbuttons.length()];

                        for(int index = 0; index < payloadbuttons.length(); index++) {
                            formIntent[index] = new Intent(context, InternalForm.class);

                            formbuttons[index] = new RemoteViews(context.getPackageName(), R.layout.button);

                            formIntent[index].putExtra("id", id);
                            formIntent[index].putExtra("type", type);
                            // The button index tells InternalForm which payload entry was pressed.
                            formIntent[index].putExtra("button", index);
                            formIntent[index].putExtra("action", "button");

                            formbuttons[index].setTextViewText(R.id.button, payloadbuttons.getJSONObject(index).getString("name"));
                            // The offset index + 1 keeps the request codes of these buttons apart
                            // within one millisecond.
                            contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + index + 1, formIntent[index], 0);
                            formbuttons[index].setOnClickPendingIntent(R.id.button, contentIntent);
                            bigContentView.addView(R.id.buttons, formbuttons[index]);
                        }
                    }
                } else if (type.equals(Notification.LINKS)) {
                    bigContentView.setInt(R.id.description, "setVisibility", View.VISIBLE);
                    bigContentView.setInt(R.id.buttons, "setVisibility", View.VISIBLE);

                    // The description starts with a name label from Utilities and the payload
                    // name, and is rendered as HTML.
                    decodeString = Utilities.getString(0, R.color.text_blue, context, R.string.name) + ": " + payload.getString("name");

                    /* limit the number of links displayed */
                    String links[] = payload.getString("links").split("\n");
                    // Links are separated by newlines; with six or more, the links at index 0 to 5
                    // are shown followed by an ellipsis line, and fewer than six are all shown
                    // without one.
                    for (int index = 0; index < links.length; index++) {
                        decodeString += "<br />" + links[index];
                        if (index == 5) {
                            decodeString += "<br />...";
                            break;
                        }
                    }

                    bigContentView.setTextViewText(R.id.description, Html.fromHtml(decodeString));

                    bigContentView.removeAllViews(R.id.buttons);

                    Controllers controllers = new Controllers(context);
                    controllers.setAllEnabled();

                    // At most four controller buttons, one per controller in list order; with no
                    // controllers the buttons row stays empty.
                    if (controllers.getCount() > 0) {
                        RemoteViews[] controllerbuttons = new RemoteViews[Math.min(4, controllers.getCount())];
                        Intent[] addLinkIntent = new Intent[Math.min(4, controllers.getCount())];

                        for (int index = 0; index < Math.min(4, controllers.getCount()); index++) {
                            Controller controller = controllers.getController(index);

                            controllerbuttons[index] = new RemoteViews(context.getPackageName(), R.layout.button);

                            addLinkIntent[index] = new Intent(context, AddLinks.class);
                            addLinkIntent[index].putExtra("id", id);
                            addLinkIntent[index].putExtra("links", payload.getString("links"));
                            addLinkIntent[index].putExtra("name", payload.getString("name"));
                            addLinkIntent[index].putExtra("controller", controller.getID());

                            // Example: id 7 gives request codes 28 to 31 for its four buttons, so
                            // ids 7 and 8 never share a code.
                            controllerbuttons[index].setTextViewText(R.id.button, controller.getTitle());
                            // One request code per notification id and button: a time-based code could
                            // match the body's or an earlier button's, whose intent would then be reused.
                            contentIntent = PendingIntent.getActivity(context, id * 4 + index, addLinkIntent[index], PendingIntent.FLAG_UPDATE_CURRENT);
                            controllerbuttons[index].setOnClickPendingIntent(R.id.button, contentIntent);
                            bigContentView.addView(R.id.buttons, controllerbuttons[index]);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("Fail to parse the JSON string.", e);
            }
        }

        return bigContentView;
    }

    /**
     * Reads a declared field of the notification by name; returns null when the field is absent,
     * the notification is not built yet or access fails, and logs the failure.
     */
    private Object getField(String key) {
        Object value = null;
        try {
            for (Field field : notificationFields) {
                if (field.getName().equals(key) && notification != null) {
                     value = field.get(notification);
                }
            }
        } catch (Exception e) {
            Log.e("Fail to get " + key, e);
        }
        return value;
    }

    /**
     * @return a new notification object.
     */
    private android.app.Notification getNotification() {
        Intent newIntent;

        // Must run first: it creates the notification object that each setField below writes into.
        initNotification();

        newIntent = getIntent();

        /* The PendingIntent to launch our activity if the user selects this notification */
        if (newIntent != null) {
            // The current time cast to int is the request code; FLAG_UPDATE_CURRENT replaces the
            // extras of a matching pending intent.
            setField("contentIntent", PendingIntent.getActivity(context, (int) System.currentTimeMillis(), newIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            // Scheduler notifications still get a content intent, built on an empty Intent.
            setField("contentIntent", PendingIntent.getActivity(context, (int) System.currentTimeMillis(), new Intent(), android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        }

        /* the content view. */
        setField("contentView", getView());

        /* the expandable view. */
        if (hasBigContentView()) {
            // The expanded view is set only where the platform class declares bigContentView.
            setField("bigContentView", getBigView());
        }

        return (android.app.Notification) notification;
    }

    /**
     * Inflates a layout and colours its background, title, message and time from the
     * prefNotificationTheme preference, storing the colours in backgroundColor and textColor.
     */
    private RemoteViews getRemoteViews(int newLayoutId) {
        int theme = -1;
        RemoteViews templateNotification;

        templateNotification = new RemoteViews(context.getPackageName(), newLayoutId);

        try {
            // The preference is stored as a string; an unparsable value leaves theme at -1, which
            // matches no branch below unless one of the theme integers is -1, and so gets the
            // ultra-dark colours.
            theme = Integer.valueOf(preferences.getString("prefNotificationTheme", "0"));
        } catch (NumberFormatException e) {
            // use the default theme.
        }
        if (theme == resources.getInteger(R.integer.notification_dark)) {
            this.backgroundColor = resources.getColor(R.color.dark_background);
            this.textColor = resources.getColor(R.color.dark_text);
        } else if (theme == resources.getInteger(R.integer.notification_light)) {
            this.backgroundColor = resources.getColor(R.color.light_background);
            this.textColor = resources.getColor(R.color.light_text);
        } else if (theme == resources.getInteger(R.integer.notification_extra_light)) {
            this.backgroundColor = resources.getColor(R.color.ultra_light_background);
            this.textColor = resources.getColor(R.color.ultra_light_text);
        } else {
            this.backgroundColor = resources.getColor(R.color.ultra_dark_background);
            this.textColor = resources.getColor(R.color.ultra_dark_text);
        }

        templateNotification.setInt(R.id.background, "setBackgroundColor", this.backgroundColor);
        templateNotification.setInt(R.id.title, "setTextColor", this.textColor);
        templateNotification.setInt(R.id.message, "setTextColor", this.textColor);
        templateNotification.setInt(R.id.time, "setTextColor", this.textColor);

        /* alternate color */
        if (theme == resources.getInteger(R.integer.notification_light) || theme == resources.getInteger(R.integer.notification_extra_light)) {
            this.textColor = resources.getColor(R.color.light_text);
        } else {
            this.textColor = resources.getColor(R.color.dark_text);
        }

        return templateNotification;
    }

    /**
     * Compact view with title, message, current time and launcher logo; for a captcha it also
     * starts the countdown thread.
     */
    private RemoteViews getView() {
        RemoteViews templateNotification;

        templateNotification = getRemoteViews(R.layout.notification);

        DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);

        templateNotification.setTextViewText(R.id.title, this.title);
        templateNotification.setTextViewText(R.id.message, this.message);
        templateNotification.setTextViewText(R.id.time, dateFormat.format(new Date()));
        templateNotification.setImageViewResource(R.id.logo, R.drawable.ic_launcher);
        if (type.equals(CAPTCHA)) {
            templateNotification.setProgressBar(R.id.progress, expire, expire, false);

            // Started before the view is stored and posted; the thread's first 10-second sleep
            // leaves time for send to finish.
            this.updateProgress.start();
        } else {
            templateNotification.setInt(R.id.progress, "setVisibility", View.GONE);
        }

        return templateNotification;
    }

    /**
     * Picks the activity opened by a tap: a captcha with the builtin solver opens InternalForm,
     * with popup it opens InternalFormDialog, and with any other solver the browser; the listed
     * non-captcha types open InternalForm, and any other type, or null, opens the browser.
     */
    private Intent getWindowIntent() {
        int window = BROWSER;
        Intent intent;
        // Defaults to builtin when the preference is unset.
        String captchaSolver = preferences.getString("prefCaptchaSolver", "builtin");

        if (type != null) {
            if (type.equals(Notification.CAPTCHA) && captchaSolver.equals("builtin")) {
                window = INTERNAL;
            } else if (type.equals(Notification.CAPTCHA) && captchaSolver.equals("popup")) {
                window = POPUP;
            } else if (type.equals(Notification.UPDATE) ||
                    type.equals(Notification.MESSAGE) ||
                    type.equals(Notification.NOANSWER) ||
                    type.equals(Notification.COMMUNITY) ||
                    type.equals(Notification.FORM) ||
                    type.equals(Notification.LINKS) ||
                    type.equals(Notification.RESTORE)) {
                window = INTERNAL;
            }
        }

        switch (window) {
        case POPUP:
            intent = new Intent(this.context, InternalFormDialog.class);
            break;
        case INTERNAL:
            intent = new Intent(this.context, InternalForm.class);
            break;
        case BROWSER:
        default:
            intent = new Intent(this.context, InternetBrowser.class);
            break;
        }

        return intent;
    }

    /**
     * Checks once whether the platform Notification declares bigContentView and caches the answer
     * for later calls.
     */
    private boolean hasBigContentView() {
        if (hasBigContentView == null) {
            this.hasBigContentView = false;
            for (Field field : notificationFields) {
                if (field.getName().equals("bigContentView")) {
                    this.hasBigContentView = true;
                }
            }
        }
        return this.hasBigContentView;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("Wakelock")
    private void initNotification() {
        try {
            // Uses the three-argument constructor, called with icon, title and current time; the
            // notification == null check means the object is created once per instance even if
            // send runs again.
            for (Constructor<?> constructor : notificationConstructors) {
                Class<?>[] parameterTypes = constructor.getParameterTypes();
                if (parameterTypes.length == 3 && notification == null) {
                    notification = constructor
                            .newInstance(R.drawable.icon, this.title, System.currentTimeMillis());
                    // Auto-cancel and only-alert-once are ORed into flags right after creation.
                    appendField("flags", android.app.Notification.FLAG_AUTO_CANCEL);
                    appendField("flags", android.app.Notification.FLAG_ONLY_ALERT_ONCE);
                }
            }

            /*
             * wake up the screen if required.
             */
            String prefScreenOn = preferences.getString("prefScreenOn", "none");
            // This local type shadows the field: captcha stays captcha and every other type
            // becomes others, to match the prefScreenOn values. Example: prefScreenOn set to
            // others wakes the screen for a message but not for a captcha.
            String type = "others";
            if (this.type.equals(CAPTCHA)) {
                type = CAPTCHA;
            }
            if (prefScreenOn.equals("all") || type.equals(prefScreenOn)) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A bright wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired;
                // it is released straight away.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
                wakeLock.acquire();
                wakeLock.release();
            }

            /*
             * play noise, vibration, lights...
             */
            setFirstNotification();
        } catch (Exception e) {
            // Any exception from the steps above, including a bad number in the first-alert
            // preferences, is logged here, and the steps after it are not done.
            Log.e("Fail to create notification", e);
        }
    }

    /**
     * Writes a declared field of the notification by name; does nothing when the notification is
     * null or no field matches, and logs access failures.
     */
    private void setField(String key, Object value) {
        try {
            for (Field field : notificationFields) {
                if (field.getName().equals(key) && notification != null) {
                    field.set(notification, value);
                }
            }
        } catch (Exception e) {
            Log.e("Fail to set " + key, e);
        }
    }

    /**
     * Applies the first alert from the Select0 preferences. Sound, vibration and light are each
     * skipped when their select value is -1; 0 picks the slot-0 settings and any other value picks
     * the slot-1 settings. Scheduler notifications get no alert.
     */
    private void setFirstNotification() {
        if (!type.equals(SCHEDULER)) {
            if (preferences.getInt("prefSoundSelect0", -1) != -1) {
                String ringTone;
                if (preferences.getInt("prefSoundSelect0", -1) == 0) {
                    ringTone = preferences.getString("prefRingtone0", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                } else {
                    ringTone = preferences.getString("prefRingtone1", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                }
                // An empty or default ringtone sets the DEFAULT_SOUND bit in defaults instead of a
                // sound URI.
                if (ringTone.equals("") || ringTone.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString()) || (Uri.parse(ringTone) == Settings.System.DEFAULT_NOTIFICATION_URI)) {
                    appendField("defaults", android.app.Notification.DEFAULT_SOUND);
                } else {
                    setField("sound", Uri.parse(ringTone));
                }
                setField("audioStreamType", AudioManager.STREAM_NOTIFICATION);
            }
            if (preferences.getInt("prefVibratorSelect0", -1) != -1) {
                String vibratePattern;
                // Fallback kept when the pattern has neither '.' nor ','. Example: "300" keeps
                // these seven values, while "250.500" becomes {250, 500}.
                String vibrationtab[] = {"250", "500", "250", "1000", "250", "500", "250"};
                if (preferences.getInt("prefVibratorSelect0", -1) == 0) {
                    vibratePattern = preferences.getString("prefVibratePattern0", "250.500.250.1000.250.500.250");
                } else {
                    vibratePattern = preferences.getString("prefVibratePattern1", "250.1000.250.500.250.1000.250");
                }
                if (vibratePattern.indexOf(".") >= 0) {
                    vibrationtab = vibratePattern.split("\\.");
                } else if (vibratePattern.indexOf(",") >= 0) {
                    vibrationtab = vibratePattern.split(",");
                }
                // A pattern that splits into a single value, such as "300.", is not applied.
                if (vibrationtab.length > 1) {
                    long[] vibrationPattern = new long[vibrationtab.length];
                    for (int i = 0; i < vibrationtab.length; i++) {
                        // A non-numeric entry throws here; the catch in initNotification logs it,
                        // and the light settings are skipped.
                        vibrationPattern[i] = Long.valueOf(vibrationtab[i].trim());
                    }
                    setField("vibrate", vibrationPattern);
                }
            }
            if (preferences.getInt("prefLightSelect0", -1) != -1) {
                String prefLightColor[];
                String prefLightOnOff[];

                if (preferences.getInt("prefLightSelect0", -1) == 0) {
                    prefLightColor = preferences.getString("prefLightColor0", "0.255.0").split(Pattern.quote("."));
                    prefLightOnOff = preferences.getString("prefLightOnOff0", "200.600").split(Pattern.quote("."));
                } else {
                    prefLightColor = preferences.getString("prefLightColor1", "255.0.0").split(Pattern.quote("."));
                    prefLightOnOff = preferences.getString("prefLightOnOff1", "600.200").split(Pattern.quote("."));
                }

                // The colour preference is red.green.blue with alpha fixed at 255, so the slot-0
                // default gives argb(255, 0, 255, 0); the on/off preference gives milliseconds on,
                // then off.
                setField("ledARGB", Color.argb(255, Integer.valueOf(prefLightColor[0]), Integer.valueOf(prefLightColor[1]), Integer.valueOf(prefLightColor[2])));
                appendField("flags", android.app.Notification.FLAG_SHOW_LIGHTS);
                setField("ledOnMS", Integer.valueOf(prefLightOnOff[0]));
                setField("ledOffMS", Integer.valueOf(prefLightOnOff[1]));
            }
        }
    }

    /**
     * Same steps as setFirstNotification, driven by the Select1 preferences and called from the
     * countdown thread; it has no scheduler check because only captcha notifications run the
     * countdown. A select value of 0 reads the same slot-0 keys as the first alert.
     */
    private void setSecondNotification() {
        if (preferences.getInt("prefSoundSelect1", -1) != -1) {
            String ringTone;
            if (preferences.getInt("prefSoundSelect1", -1) == 0) {
                ringTone = preferences.getString("prefRingtone0", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            } else {
                ringTone = preferences.getString("prefRingtone1", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            }

            if (ringTone.equals("") || ringTone.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString()) || (Uri.parse(ringTone) == Settings.System.DEFAULT_NOTIFICATION_URI)) {
                appendField("defaults", android.app.Notification.DEFAULT_SOUND);
            } else {
                setField("sound", Uri.parse(ringTone));
            }
            setField("audioStreamType", AudioManager.STREAM_NOTIFICATION);
        }
        if (preferences.getInt("prefVibratorSelect1", -1) != -1) {
            String vibratePattern;
            String vibrationtab[] = {"250", "500", "250", "1000", "250", "500", "250"};
            if (preferences.getInt("prefVibratorSelect1", -1) == 0) {
                vibratePattern = preferences.getString("prefVibratePattern0", "250.500.250.1000.250.500.250");
            } else {
                vibratePattern = preferences.getString("prefVibratePattern1", "250.1000.250.500.250.1000.250");
            }
            if (vibratePattern.indexOf(".") >= 0) {
                vibrationtab = vibratePattern.split("\\.");
            } else if (vibratePattern.indexOf(",") >= 0) {
                vibrationtab = vibratePattern.split(",");
            }
            if (vibrationtab.length > 1) {
                long[] vibrationPattern = new long[vibrationtab.length];

                for (int i = 0; i < vibrationtab.length; i++) {
                    try {
                        // A non-numeric entry returns at once, leaving vibrate cleared for this
                        // tick and skipping the light settings.
                        vibrationPattern[i] = Long.valueOf(vibrationtab[i].trim());
                    } catch (NumberFormatException e) {
                        return;
                    }
                }
                setField("vibrate", vibrationPattern);
            }
        }
        if (preferences.getInt("prefLightSelect1", -1) != -1) {
            String prefLightColor[];
            String prefLightOnOff[];

            if (preferences.getInt("prefLightSelect1", -1) == 0) {
                prefLightColor = preferences.getString("prefLightColor0", "0.255.0").split(Pattern.quote("."));
                prefLightOnOff = preferences.getString("prefLightOnOff0", "200.600").split(Pattern.quote("."));
            } else {
                prefLightColor = preferences.getString("prefLightColor1", "255.0.0").split(Pattern.quote("."));
                prefLightOnOff = preferences.getString("prefLightOnOff1", "600.200").split(Pattern.quote("."));
            }

            // Parsed the same way as the first alert: red.green.blue with alpha 255, then on and
            // off milliseconds.
            setField("ledARGB", Color.argb(255, Integer.valueOf(prefLightColor[0]), Integer.valueOf(prefLightColor[1]), Integer.valueOf(prefLightColor[2])));
            appendField("flags", android.app.Notification.FLAG_SHOW_LIGHTS);
            setField("ledOnMS", Integer.valueOf(prefLightOnOff[0]));
            setField("ledOffMS", Integer.valueOf(prefLightOnOff[1]));
        }
    }
}
