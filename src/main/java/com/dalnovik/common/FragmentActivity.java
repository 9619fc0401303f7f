/*
 * Base activity that applies the user's display preferences and relays requests between screens
 * and two background services, DownloadService and SchedulerService, over Messenger. onCreate
 * reads the shared Preferences to set fullscreen, a forced orientation (reversed when the display
 * is upside down) and an overriding language. Requests go out through sendService, which stamps a
 * FRAGMENT_ID into the "parameters" sub-bundle. Replies arrive in the static downloadHandler,
 * which uses that id to reach a registered fragment or the OnParseResponse callback. A subclass
 * calls setServiceID so that onResume binds and onPause unbinds the chosen services. Dialogs share
 * one fragment tag, and the progress indicator is a ProgressDialog below Honeycomb and the action
 * bar spinner from Honeycomb on.
 */
package com.dalnovik.common;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SpinnerAdapter;

import com.google.android.gcm.GCMRegistrar;
import com.dalnovik.scheduler.SchedulerService;

import fr.obrinor.jdcaptcha.DownloadService;
import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import java.util.Locale;

/**
 * Most state lives in static fields, so it is shared by every instance of this activity and its
 * subclasses and outlives a single activity object.
 */
public class FragmentActivity extends ActionBarActivity
{
    /**
     * Receives the reply parameters when the FRAGMENT_ID in a reply is negative, meaning no
     * fragment was registered for the request.
     */
    public interface OnParseResponse
    {
        void parseResponse(Bundle parameters);
    }

    /**
     * Set only when the language preference differs from the current configuration; otherwise it
     * stays null.
     */
    static public Locale locale = null;
    /**
     * Application context, overwritten on every onCreate; it is static so the static handlers,
     * showErrorDialog and the temporary send path can resolve strings without an activity.
     */
    static public Context context;
    static public Preferences preferences;
    /**
     * Selects the target service in every sendService overload; any other value sends nothing and
     * returns false.
     */
    static public final int DOWNLOAD = 200;
    static public final int SCHEDULER = 201;
    /**
     * Key inside the "parameters" bundle holding an index into fragmentList, or -1 to route the
     * reply to onParseResponse.
     */
    static public final String FRAGMENT_ID = "fragmentID";
    /**
     * Filled only by the temporary connections used by the static sendService, and reset to null
     * after each successful send.
     */
    static private Messenger temporaryDownloadMessenger = null;
    static private Messenger temporarySchedulerMessenger = null;
    private boolean preferenceFullscreen;
    private String preferenceOrientation;
    /**
     * Used only below Honeycomb; null means no dialog is showing, and showProgressDialog creates
     * one only then.
     */
    static private ProgressDialog progressDialog;
    private boolean hasAccelerometer;
    /**
     * True when the display is rotated 180 or 270 degrees on API levels above Froyo; it picks the
     * reverse orientation constants in onCreate.
     */
    private boolean screenReverse;
    /**
     * Static, so the last activity to call setOnParseResponse receives every reply that carries a
     * negative FRAGMENT_ID.
     */
    static private OnParseResponse onParseResponse = null;
    /**
     * Read by the static dismissProgressDialog and showErrorDialog; stays null until a subclass
     * calls setInstance.
     */
    static private FragmentActivity instance = null;
    /**
     * Created lazily by registerFragment; keys are dense, 0, 1, 2 and so on in registration order,
     * so a key equals its position.
     */
    private static SparseArray<FragmentType> fragmentList = null;
    /**
     * Messenger target handed to DownloadService in bindDownloadService and downloadConnection, so
     * it receives that service's replies.
     */
    static private Handler downloadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            // An arg1 of -1 marks a message that carries a result bundle; any other value only
            // ends the wait by hiding the progress indicator.
            if (message.arg1 == -1)
            {
                Bundle bundle = message.getData();
                // An error reply hides the progress indicator and shows the error dialog with the
                // reported error and url ids.
                DownloadService.ServiceTask.ErrorID errorID = DownloadService.ServiceTask.getErrorID(bundle);
                if (!errorID.noError)
                {
                    dismissProgressDialog();
                    showErrorDialog(null, errorID.errorID, errorID.urlID, null, null);
                }
                else
                {
                    // This is the sub-bundle that sendService filled, so it carries the
                    // FRAGMENT_ID set for the request.
                    bundle = bundle.getBundle("parameters");
                    if (bundle != null)
                    {
                        // Bundle.getInt returns 0 when the key is absent, so a reply without
                        // FRAGMENT_ID goes to the fragment registered first.
                        int id = bundle.getInt(FragmentActivity.FRAGMENT_ID);
                        // On this path the progress indicator is not hidden here.
                        if (id < 0)
                        {
                            if (onParseResponse != null)
                                onParseResponse.parseResponse(bundle);
                        }
                        else
                        {
                            // An id that is not in the registry gives null, and the reply is
                            // dropped.
                            FragmentType fragmentType = fragmentList.get(id);
                            if (fragmentType != null)
                                fragmentType.parseResponse(bundle);
                        }
                    }
                    else
                    {
                        // A successful reply without parameters has no receiver, so it only ends
                        // the wait.
                        dismissProgressDialog();
                    }
                }
            }
            else
            {
                dismissProgressDialog();
            }
        }
    };
    /**
     * Only messages whose arg1 is not -1 hide the progress indicator; data-carrying messages are
     * ignored.
     */
    static private Handler schedulerHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            if (message.arg1 != -1)
            {
                dismissProgressDialog();
            }
        }
    };
    /**
     * Only publishes the service's messenger for the polling loop in sendTemporaryDownloadService.
     */
    static private ServiceConnection temporaryDownloadConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder)
        {
            temporaryDownloadMessenger = new Messenger(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName comp)
        {
            temporaryDownloadMessenger = null;
        }
    };
    /**
     * Scheduler counterpart of temporaryDownloadConnection, polled by
     * sendTemporarySchedulerService.
     */
    static private ServiceConnection temporarySchedulerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder)
        {
            temporarySchedulerMessenger = new Messenger(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName comp)
        {
            temporarySchedulerMessenger = null;
        }
    };
    // Permet de définir le service à lier
    private String serviceID = null;
    private boolean bindDownload;
    private boolean bindScheduler;
    private Messenger downloadMessenger = null;
    private Messenger schedulerMessenger = null;
    /**
     * On connect it stores the messenger used by sendDownloadService. If this serviceID has no
     * messenger registered with DownloadService yet, it registers downloadHandler so replies
     * tagged with that id come back here.
     */
    private ServiceConnection downloadConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder)
        {
            downloadMessenger = new Messenger(binder);
            if (serviceID != null)
                if (!DownloadService.messengerDefined(serviceID))
                    DownloadService.bindIt(serviceID, new Messenger(downloadHandler));
        }

        @Override
        public void onServiceDisconnected(ComponentName comp)
        {
            downloadMessenger = null;
        }
    };
    /**
     * The registry checked and filled is DownloadService's. When the download connection has
     * already registered this serviceID, schedulerHandler is not added.
     */
    private ServiceConnection schedulerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder)
        {
            schedulerMessenger = new Messenger(binder);
            if (serviceID != null)
                if (!DownloadService.messengerDefined(serviceID))
                    DownloadService.bindIt(serviceID, new Messenger(schedulerHandler));
        }

        @Override
        public void onServiceDisconnected(ComponentName comp)
        {
            schedulerMessenger = null;
        }
    };
    /**
     * Command codes passed as cmd to ContextFragmentDialog.newInstance to choose the kind of
     * dialog.
     */
    public static final int DIALOG_ACTION = 100;
    public static final int DIALOG_ADAPTER = 101;
    public static final int DIALOG_ADD = 102;
    public static final int DIALOG_COLOR = 103;
    public static final int DIALOG_COMMUNITIES = 104;
    public static final int DIALOG_COMMUNITY_DELETE = 105;
    public static final int DIALOG_CONDITION = 106;
    public static final int DIALOG_DATE = 107;
    public static final int DIALOG_DEVICES = 108;
    public static final int DIALOG_EDITTEXT = 109;
    public static final int DIALOG_ERROR = 110;
    public static final int DIALOG_ICONS = 111;
    public static final int DIALOG_LIMIT = 112;
    public static final int DIALOG_LIST = 113;
    public static final int DIALOG_MESSAGE = 114;
    public static final int DIALOG_MULTILIST = 115;
    public static final int DIALOG_RECEIVE_CAPTCHA_FROM = 116;
    public static final int DIALOG_SEND_CAPTCHA_TO = 117;
    public static final int DIALOG_STARTUP = 118;
    public static final int DIALOG_TIME = 119;
    public static final int DIALOG_YESNO_QUESTION = 120;
    /**
     * Every dialog helper looks up and shows its dialog under this one tag, so a lookup finds
     * whichever of them showed a dialog last.
     */
    private static final String DIALOG_TAG = "dialog";

    /**
     * Only screenReverse is recomputed here; the requested orientation chosen in onCreate is not
     * reapplied.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Rotations 0 and 90 count as upright. 180, 270 and any other value count as reversed only
        // above Froyo, because the reverse orientation constants exist from API 9 on.
        switch (display.getRotation())
        {
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
                screenReverse = false;
                break;
            case Surface.ROTATION_180:
            case Surface.ROTATION_270:
            default:
                screenReverse = false;
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
                    screenReverse = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        onCreate(savedInstanceState, true);
    }

    /**
     * withDialog asks for the indeterminate progress window feature, which must be requested
     * before the content view is set. It is also what lets showProgressDialog show the spinner
     * from Honeycomb on.
     */
    @SuppressLint({ "InlinedApi", "NewApi" })
    public void onCreate(Bundle savedInstanceState, boolean withDialog)
    {
        if (withDialog && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            setProgressBarIndeterminateVisibility(false);
        }
        super.onCreate(savedInstanceState);
        // Binding state starts cleared on each creation; nothing is bound until a subclass calls
        // setServiceID.
        serviceID = null;
        bindDownload = false;
        bindScheduler = false;
        // The static context is replaced on every creation, so static helpers always use the
        // latest application context.
        context = getApplicationContext();
        preferences = new Preferences(context);
        Configuration configuration = getResources().getConfiguration();
        hasAccelerometer = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        switch (display.getRotation())
        {
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
                screenReverse = false;
                break;
            case Surface.ROTATION_180:
            case Surface.ROTATION_270:
            default:
                screenReverse = false;
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
                    screenReverse = true;
        }
        // Runs after preferences is created, because resetFullscreen reads from it.
        resetFullscreen();
        // With the default "auto" no orientation is requested. For example, "landscape" with the
        // display at 270 degrees on API 9 or later requests REVERSE_LANDSCAPE.
        preferenceOrientation = preferences.getString("prefScreenOrientation", "auto");
        if (preferenceOrientation.equals("portrait"))
        {
            if (screenReverse)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (preferenceOrientation.equals("landscape"))
        {
            if (screenReverse)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // The override applies only when Preferences.isAuto reports that the language preference
        // is not left on automatic.
        if (!preferences.isAuto("prefLanguage", "auto"))
        {
            String language = preferences.getString("prefLanguage", "auto");
            // Only the language codes are compared. For example, "fr" against a current "en"
            // switches the locale, while an equal code leaves the configuration untouched.
            if (!configuration.locale.getLanguage().equals(language))
            {
                locale = new Locale(language);
                Locale.setDefault(locale);
                configuration.locale = locale;
                // The default locale and the resource configuration are both updated so that later
                // string lookups use the chosen language.
                getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
                // Rebuild context to take care of new language
                context = getApplicationContext();
            }
        }
    }

    /**
     * Unbinds only the connections flagged in setServiceID. It pairs with onResume, which binds
     * the same ones again.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (serviceID != null)
        {
            if (bindDownload)
                unbindService(downloadConnection);
            if (bindScheduler)
                unbindService(schedulerConnection);
        }
    }

    /**
     * Binding happens here rather than in onCreate, so setServiceID must already have been called
     * when the activity resumes.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (serviceID != null)
        {
            if (bindDownload)
                bindDownloadService();
            // Binds only; SchedulerService was started once, in setServiceID.
            if (bindScheduler)
                bindSchedulerService();
        }
    }

    /**
     * Both setContentView overrides call initUI after the layout is set, so a subclass can look up
     * its views there.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        initUI();
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        initUI();
    }

    /**
     * Returns the static application context, not this activity.
     */
    public Context getContext()
    {
        return context;
    }

    public static Preferences getPreferences()
    {
        return preferences;
    }

    /**
     * GCMRegistrar.checkDevice and checkManifest throw when the device or manifest does not
     * support GCM. On a first call the stored id is empty: registration is then requested and the
     * empty string is returned, and the id itself arrives later through the GCM callbacks.
     */
    public static String getRegistrationId(Context context)
    {
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        String registrationId = GCMRegistrar.getRegistrationId(context);
        if (registrationId.equals(""))
            GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
        return registrationId;
    }

    public boolean hasAccelerometer()
    {
        return hasAccelerometer;
    }

    /**
     * Empty hook run after each setContentView.
     */
    public void initUI()
    {
    }

    public boolean isLandscape()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Public so that it can be called again after the fullscreen preference changes. The default
     * false clears both flags.
     */
    public void resetFullscreen()
    {
        preferenceFullscreen = preferences.getBoolean("prefFullScreen", false);
        if (preferenceFullscreen)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Works without an activity by binding a fresh connection for each call. It fills in
     * FRAGMENT_ID -1 and returnId "returnNone" only when they are absent, and it changes the
     * caller's bundle in place.
     */
    public static boolean sendService(Context context, int type, Bundle bundle)
    {
        boolean result = false;
        Message message = Message.obtain();
        if (type == DOWNLOAD)
        {
            Bundle parameters;
            if (bundle.containsKey("parameters"))
                parameters = bundle.getBundle("parameters");
            else
                parameters = new Bundle();
            if (!parameters.containsKey(FRAGMENT_ID))
                parameters.putInt(FRAGMENT_ID, -1);
            bundle.putBundle("parameters", parameters);
            if (!bundle.containsKey("returnId"))
                bundle.putString("returnId", "returnNone");
            message.setData(bundle);
            result = sendTemporaryDownloadService(context, message);
        }
        else if (type == SCHEDULER)
        {
            Bundle parameters;
            if (bundle.containsKey("parameters"))
                parameters = bundle.getBundle("parameters");
            else
                parameters = new Bundle();
            if (!parameters.containsKey(FRAGMENT_ID))
                parameters.putInt(FRAGMENT_ID, -1);
            bundle.putBundle("parameters", parameters);
            if (!bundle.containsKey("returnId"))
                bundle.putString("returnId", "returnNone");
            message.setData(bundle);
            result = sendTemporarySchedulerService(context, message);
        }
        return result;
    }

    /**
     * Each showDialog variant looks up the previous dialog under DIALOG_TAG, adds its removal and
     * a back stack entry to a transaction, then shows the new dialog under the same tag.
     */
    @SuppressLint("Recycle")
    public void showDialog(int cmd, int title)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment previousFragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (previousFragment != null)
            fragmentTransaction.remove(previousFragment);
        fragmentTransaction.addToBackStack(null);
        // The title resource is turned into text through the static context, so it follows the
        // language set in onCreate.
        DialogFragment dialogFragment = ContextFragmentDialog.newInstance(context, cmd, 0, Utilities.getString(context, title));
        dialogFragment.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    @SuppressLint("Recycle")
    public ContextFragmentDialog showDialog(int cmd, int title, SpinnerAdapter adapter, DialogInterface.OnClickListener onClickListener)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment previousFragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (previousFragment != null)
            fragmentTransaction.remove(previousFragment);
        fragmentTransaction.addToBackStack(null);
        ContextFragmentDialog dialogFragment = ContextFragmentDialog.newInstance(context, cmd, 0, Utilities.getString(context, title), adapter, onClickListener);
        dialogFragment.show(getSupportFragmentManager(), DIALOG_TAG);
        return dialogFragment;
    }

    @SuppressLint("Recycle")
    public ContextFragmentDialog showDialog(int cmd, int title, View.OnClickListener okClickListener)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment previousFragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (previousFragment != null)
            fragmentTransaction.remove(previousFragment);
        fragmentTransaction.addToBackStack(null);
        ContextFragmentDialog dialogFragment = ContextFragmentDialog.newInstance(context, cmd, 0, Utilities.getString(context, title), okClickListener);
        dialogFragment.show(getSupportFragmentManager(), DIALOG_TAG);
        return dialogFragment;
    }

    /**
     * Resolves the title resource to text, then uses the String overload.
     */
    public ContextFragmentDialog showDialog(int cmd, int title, String[] items, long selected, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener selectedListener, View.OnClickListener okClickListener)
    {
        return showDialog(cmd, Utilities.getString(context, title), items, selected, onClickListener, selectedListener, okClickListener);
    }

    @SuppressLint("Recycle")
    public ContextFragmentDialog showDialog(int cmd, String title, String[] items, long selected, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener selectedListener, View.OnClickListener okClickListener)
    {
        // The null is cast to TimePickerDialog.OnTimeSetListener so that the time overload is
        // chosen; the date, time and cancel listeners all end up null.
        return showDialog(cmd, title, items, selected, onClickListener, selectedListener, okClickListener, (TimePickerDialog.OnTimeSetListener) null);
    }

    @SuppressLint("Recycle")
    public ContextFragmentDialog showDialog(int cmd, String title, String[] items, long selected, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener selectedListener, View.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment previousFragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (previousFragment != null)
            fragmentTransaction.remove(previousFragment);
        fragmentTransaction.addToBackStack(null);
        // The cancel listener is passed on, while the date and time listeners stay null.
        ContextFragmentDialog dialogFragment = ContextFragmentDialog.newInstance(context, cmd, 0, title, items, selected, onClickListener, selectedListener, okClickListener, (DatePickerDialog.OnDateSetListener) null, (TimePickerDialog.OnTimeSetListener) null, cancelClickListener);
        dialogFragment.show(getSupportFragmentManager(), DIALOG_TAG);
        return dialogFragment;
    }

    @SuppressLint("Recycle")
    public ContextFragmentDialog showDialog(int cmd, String title, String[] items, long selected, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener selectedListener, View.OnClickListener okClickListener, DatePickerDialog.OnDateSetListener onDateSetListener)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment previousFragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (previousFragment != null)
            fragmentTransaction.remove(previousFragment);
        fragmentTransaction.addToBackStack(null);
        // Only the date listener is set; the time and cancel listeners are null.
        ContextFragmentDialog dialogFragment = ContextFragmentDialog.newInstance(context, cmd, 0, title, items, selected, onClickListener, selectedListener, okClickListener, onDateSetListener, (TimePickerDialog.OnTimeSetListener) null, (DialogInterface.OnClickListener) null);
        dialogFragment.show(getSupportFragmentManager(), DIALOG_TAG);
        return dialogFragment;
    }

    @SuppressLint("Recycle")
    public ContextFragmentDialog showDialog(int cmd, String title, String[] items, long selected, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener selectedListener, View.OnClickListener okClickListener, TimePickerDialog.OnTimeSetListener onTimeSetListener)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment previousFragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (previousFragment != null)
            fragmentTransaction.remove(previousFragment);
        fragmentTransaction.addToBackStack(null);
        // Only the time listener is set; the date and cancel listeners are null.
        ContextFragmentDialog dialogFragment = ContextFragmentDialog.newInstance(context, cmd, 0, title, items, selected, onClickListener, selectedListener, okClickListener, (DatePickerDialog.OnDateSetListener) null, onTimeSetListener, (DialogInterface.OnClickListener) null);
        dialogFragment.show(getSupportFragmentManager(), DIALOG_TAG);
        return dialogFragment;
    }

    /**
     * Static so that the reply handlers can call it. Below Honeycomb it dismisses and forgets the
     * shared dialog; the IllegalArgumentException caught is the one Android throws when a dialog's
     * window is no longer attached.
     */
    protected static void dismissProgressDialog()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            if (progressDialog != null)
            {
                try
                {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    progressDialog = null;
                }
                catch (IllegalArgumentException iae)
                {
                    Log.e("CommonFragmentActivity[dismissProgressDialog]: Illegal Argument Exception", iae);
                }
            }
        }
        else
        {
            // From Honeycomb on it hides the spinner of the registered instance, and does nothing
            // if setInstance was never called.
            if (instance != null)
                instance.setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Writes the static field, so one activity's call affects every static helper that uses
     * instance.
     */
    protected void setInstance(FragmentActivity instance)
    {
        this.instance = instance;
    }

    /**
     * Empty hook for subclasses.
     */
    protected void reloadAll()
    {
    }

    /**
     * Uses id -1, so the reply goes to the OnParseResponse callback.
     */
    public boolean sendService(int type, Bundle bundle)
    {
        int id = -1;
        return sendService(type, bundle, id);
    }

    /**
     * The fragment's registry index becomes the id; a null fragment gets -1 and its reply goes to
     * the callback.
     */
    protected boolean sendService(int type, Bundle bundle, Fragment fragment)
    {
        int id = registerFragment(fragment);
        return sendService(type, bundle, id);
    }

    /**
     * Same as the Fragment overload, for list fragments.
     */
    protected boolean sendService(int type, Bundle bundle, ListFragment listFragment)
    {
        int id = registerFragment(listFragment);
        return sendService(type, bundle, id);
    }

    /**
     * Writes the static callback, replacing any callback set by another activity.
     */
    protected void setOnParseResponse(OnParseResponse onParseResponse)
    {
        this.onParseResponse = onParseResponse;
    }

    /**
     * The scheduler is started right away with startService, while both services are only bound in
     * onResume from these flags. Calling this before onResume, for example in onCreate, makes the
     * binding happen in the same cycle.
     */
    protected void setServiceID(String id, boolean download, boolean scheduler)
    {
        serviceID = id;
        bindDownload = download;
        bindScheduler = scheduler;
        if (scheduler)
            startOrBindSchedulerService(true);
    }

    /**
     * Needs instance for its fragment manager. A title "Login" becomes "Login - " followed by the
     * error string, and a null title leaves only the error string. Any exception from show is
     * swallowed.
     */
    @SuppressLint("Recycle")
    protected static void showErrorDialog(String title, int errorID, int urlID, String[] errorParameters, String[] urlParameters)
    {
        FragmentTransaction fragmentTransaction = instance.getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment previousFragment = instance.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (previousFragment != null)
            fragmentTransaction.remove(previousFragment);
        fragmentTransaction.addToBackStack(null);
        if (title == null)
            title = "";
        else
            title += " - ";
        title += Utilities.getString(context, R.string.error);
        android.support.v4.app.DialogFragment dialogFragment = ContextFragmentDialog.newInstance(context, DIALOG_ERROR, 0, title, errorID, urlID, errorParameters, urlParameters);
        try
        {
            dialogFragment.show(instance.getSupportFragmentManager(), DIALOG_TAG);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * A total of 0 leaves the dialog's maximum unset.
     */
    public void showProgressDialog(int title)
    {
        showProgressDialog(title, 0);
    }

    /**
     * Below Honeycomb a dialog is created only if none exists, and a total of 50 sets its maximum
     * to 50. From Honeycomb on, the spinner shows only if onCreate requested the feature.
     */
    protected void showProgressDialog(int title, int total)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            if (progressDialog == null)
            {
                progressDialog = ProgressDialog.show(this, "", Utilities.getString(context, title), true);
                if (total > 0)
                    progressDialog.setMax(total);
            }
        }
        else
        {
            setProgressBarIndeterminateVisibility(true);
        }
    }

    /**
     * Has no effect from Honeycomb on, or when no dialog is showing.
     */
    protected void updateProgressDialog(int text, int progress)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            if (progressDialog != null)
            {
                progressDialog.setMessage(Utilities.getString(context, text));
                progressDialog.setProgress(progress);
            }
        }
    }

    /**
     * Wraps either a Fragment or a ListFragment; type decides which field is used, and the other
     * one stays null.
     */
    private class FragmentType
    {
        final private static int TYPE_NORMAL = 0;
        final private static int TYPE_LIST = 1;
        private int type;
        private Fragment fragment;
        private ListFragment listFragment;

        public FragmentType(Fragment fragment)
        {
            type = TYPE_NORMAL;
            this.fragment = fragment;
        }

        public FragmentType(ListFragment listFragment)
        {
            type = TYPE_LIST;
            this.listFragment = listFragment;
        }

        /**
         * True when the wrapped fragment is null, so that registration can refuse it.
         */
        public boolean isNull()
        {
            boolean isNull = true;
            if (type == TYPE_NORMAL)
            {
                if (fragment != null)
                    isNull = false;
            }
            else if (type == TYPE_LIST)
            {
                if (this.listFragment != null)
                    isNull = false;
            }
            return isNull;
        }

        /**
         * Forwards the reply to whichever fragment is wrapped; a null fragment drops it.
         */
        public void parseResponse(Bundle bundle)
        {
            if (!isNull())
            {
                if (type == TYPE_NORMAL)
                    fragment.parseResponse(bundle);
                else if (type == TYPE_LIST)
                    listFragment.parseResponse(bundle);
            }
        }
    }

    /**
     * Reuses the id of a fragment that is already registered. For example, on an empty registry
     * the first fragment gets key 0, a different one gets 1, and the first one again gets 0. The
     * second indexOfFragment gives the same number as the key because keys are dense and appended
     * in order.
     */
    private int registerFragment(Fragment fragment)
    {
        int id = -1;
        FragmentType fragmentType = new FragmentType(fragment);
        if (fragmentList == null)
            fragmentList = new SparseArray<FragmentType>();
        if (!fragmentType.isNull())
        {
            id = indexOfFragment(fragmentType);
            if (id < 0)
            {
                id = fragmentList.size();
                fragmentList.append(id, fragmentType);
            }
            id = indexOfFragment(fragmentType);
        }
        return id;
    }

    /**
     * Same as the Fragment overload, for list fragments.
     */
    private int registerFragment(ListFragment listFragment)
    {
        int id = -1;
        FragmentType fragmentType = new FragmentType(listFragment);
        if (fragmentList == null)
            fragmentList = new SparseArray<FragmentType>();
        if (!fragmentType.isNull())
        {
            id = indexOfFragment(fragmentType);
            if (id < 0)
            {
                id = fragmentList.size();
                fragmentList.append(id, fragmentType);
            }
            id = indexOfFragment(fragmentType);
        }
        return id;
    }

    /**
     * Compares the type and both references by identity and returns the position; -1 means the
     * fragment is not registered.
     */
    private int indexOfFragment(FragmentType fragmentType)
    {
        for (int i = 0; i < fragmentList.size(); ++i)
        {
            FragmentType value = fragmentList.valueAt(i);
            if (value.type == fragmentType.type && value.fragment == fragmentType.fragment && value.listFragment == fragmentType.listFragment)
                return i;
        }
        return -1;
    }

    /**
     * Runs on the calling thread. Off the main thread it waits up to 100 × 100 ms (about 10
     * seconds) for onServiceConnected to supply downloadMessenger before giving up; on the main
     * thread it does not wait, since that callback cannot run meanwhile.
     */
    private boolean sendDownloadService(Message message)
    {
        boolean sent = false;
        // A ce niveau, nous ne savons pas si le service est disponible...
        try
        {
            // On attend encore un peu pour que le service soit disponible
            int timeout = 0;
            while ((timeout < 100) && (downloadMessenger == null) && (Looper.myLooper() != Looper.getMainLooper()))
            {
                Thread.sleep(100);
                ++timeout;
            }
            // On the main thread the loop is skipped, so a call made before onServiceConnected
            // finds a null messenger, logs it and returns false.
            if (downloadMessenger != null)
            {
                // Messenger.send throws RemoteException when the service's process has died; that
                // is logged and false is returned.
                downloadMessenger.send(message);
                sent = true;
            }
            else
            {
                Log.e("No valid messenger value");
            }
        }
        catch (RemoteException e)
        {
            Log.e("Fail to contact the service", e);
        }
        catch (InterruptedException e)
        {
            Log.e("Fail to wait", e);
        }
        return sent;
    }

    /**
     * Scheduler twin of sendDownloadService, with the same limit of 100 waits of 100 ms and the
     * same skip on the main thread.
     */
    private boolean sendSchedulerService(Message message)
    {
        boolean sent = false;
        // A ce niveau, nous ne savons pas si le service est disponible...
        try
        {
            // On attend encore un peu pour que le service soit disponible
            int timeout = 0;
            while ((timeout < 100) && (schedulerMessenger == null) && (Looper.myLooper() != Looper.getMainLooper()))
            {
                Thread.sleep(100);
                ++timeout;
            }
            if (schedulerMessenger != null)
            {
                schedulerMessenger.send(message);
                sent = true;
            }
            else
            {
                Log.e("No valid messenger value");
            }
        }
        catch (RemoteException e)
        {
            Log.e("Fail to contact the service", e);
        }
        catch (InterruptedException e)
        {
            Log.e("Fail to wait", e);
        }
        return sent;
    }

    /**
     * Sends nothing and returns false until setServiceID has given a serviceID. Unlike the static
     * variant, FRAGMENT_ID is always overwritten, and returnId defaults to serviceID so replies
     * reach the handler registered under that id.
     */
    private boolean sendService(int type, Bundle bundle, int id)
    {
        boolean result = false;
        if (serviceID != null)
        {
            Message message = Message.obtain();
            if (type == DOWNLOAD)
            {
                Bundle parameters;
                if (bundle.containsKey("parameters"))
                    parameters = bundle.getBundle("parameters");
                else
                    parameters = new Bundle();
                parameters.putInt(FRAGMENT_ID, id);
                bundle.putBundle("parameters", parameters);
                if (!bundle.containsKey("returnId"))
                    bundle.putString("returnId", serviceID);
                message.setData(bundle);
                result = sendDownloadService(message);
            }
            else if (type == SCHEDULER)
            {
                Bundle parameters;
                if (bundle.containsKey("parameters"))
                    parameters = bundle.getBundle("parameters");
                else
                    parameters = new Bundle();
                parameters.putInt(FRAGMENT_ID, id);
                bundle.putBundle("parameters", parameters);
                if (!bundle.containsKey("returnId"))
                    bundle.putString("returnId", serviceID);
                message.setData(bundle);
                result = sendSchedulerService(message);
            }
        }
        return result;
    }

    /**
     * Binds, polls every 100 ms up to 100 times for the messenger, and sends. The service is
     * unbound and the messenger cleared only after a successful send.
     */
    private static boolean sendTemporaryDownloadService(Context context, Message message)
    {
        boolean result = false;
        Intent intent = new Intent(context, DownloadService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. A failed bind is logged, but
        // the polling still runs.
        boolean bound = context.bindService(intent, temporaryDownloadConnection, Context.BIND_AUTO_CREATE);
        if (!bound)
        {
            Log.e("CommonFragmentActivity[bindDownloadService]: Fail to bind the service");
        }
        try
        {
            // On attend encore un peu pour que le service soit disponible
            int timeout = 0;
            while ((timeout < 100) && (temporaryDownloadMessenger == null))
            {
                Thread.sleep(100);
                ++timeout;
            }
            if (temporaryDownloadMessenger != null)
            {
                temporaryDownloadMessenger.send(message);
                result = true;
            }
            else
            {
                Log.e("No valid messenger value");
            }
        }
        catch (RemoteException e)
        {
            Log.e("Fail to contact the service", e);
        }
        catch (InterruptedException e)
        {
            Log.e("Fail to wait", e);
        }
        if (result)
        {
            try
            {
                context.unbindService(temporaryDownloadConnection);
            }
            catch (Exception e)
            {
                Log.e("Fail to unbind the service", e);
            }
            // Cleared so that the next call waits for a new connection instead of reusing this
            // one's messenger.
            temporaryDownloadMessenger = null;
        }
        return result;
    }

    /**
     * Scheduler counterpart of sendTemporaryDownloadService, with the same polling and unbinding
     * rules.
     */
    private static boolean sendTemporarySchedulerService(Context context, Message message)
    {
        boolean result = false;
        Intent intent = new Intent(context, SchedulerService.class);
        boolean bound = context.bindService(intent, temporarySchedulerConnection, Context.BIND_AUTO_CREATE);
        if (!bound)
        {
            Log.e("CommonFragmentActivity[bindDownloadService]: Fail to bind the service");
        }
        try
        {
            // On attend encore un peu pour que le service soit disponible
            int timeout = 0;
            while ((timeout < 100) && (temporarySchedulerMessenger == null))
            {
                Thread.sleep(100);
                ++timeout;
            }
            if (temporarySchedulerMessenger != null)
            {
                temporarySchedulerMessenger.send(message);
                result = true;
            }
            else
            {
                Log.e("No valid messenger value");
            }
        }
        catch (RemoteException e)
        {
            Log.e("Fail to contact the service", e);
        }
        catch (InterruptedException e)
        {
            Log.e("Fail to wait", e);
        }
        if (result)
        {
            try
            {
                context.unbindService(temporarySchedulerConnection);
            }
            catch (Exception e)
            {
                Log.e("Fail to unbind the service.", e);
            }
            temporarySchedulerMessenger = null;
        }
        return result;
    }

    /**
     * The id and downloadHandler's messenger travel as intent extras so the service can reply.
     * downloadMessenger is filled only later, when downloadConnection reports the connection.
     */
    private void bindDownloadService()
    {
        Intent intent = new Intent(context, DownloadService.class);
        Messenger messenger = new Messenger(downloadHandler);
        intent.putExtra("id", serviceID);
        intent.putExtra("messenger", messenger);
        boolean bound = bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
        if (!bound)
        {
            Log.e("Fail to bind the service");
        }
    }

    private void bindSchedulerService()
    {
        startOrBindSchedulerService(false);
    }

    /**
     * Both paths send the same id and schedulerHandler messenger extras. Starting opens no
     * connection, so schedulerMessenger stays null until a later bind connects.
     */
    private void startOrBindSchedulerService(boolean start)
    {
        Intent intent = new Intent(context, SchedulerService.class);
        Messenger messenger = new Messenger(schedulerHandler);
        intent.putExtra("id", serviceID);
        intent.putExtra("messenger", messenger);
        if (start)
        {
            startService(intent);
        }
        else
        {
            boolean bound = bindService(intent, schedulerConnection, Context.BIND_AUTO_CREATE);
            if (!bound)
            {
                Log.e("FragmentActivity[bindSchedulerService]: Fail to bind the service");
            }
        }
    }
}
