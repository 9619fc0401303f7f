/*
 * Runs the main screen. It fills up to four ViewPager/TabHost pairs from the layout with tab
 * fragments, placing each tab name in a pager from a saved string such as
 * "home,scheduler;anonymous,logs", where ";" separates pagers and "," separates tabs; landscape
 * and portrait each keep their own string. Each TabHost carries a TabTag holding its comma list,
 * and tabMap records which pager index shows each tab; addTab, removeTab and the long-press move
 * dialogs keep both in step, and saveTabPreferences writes the lists back. When unserved logs
 * exist at start, they are shown one by one as notification activities instead of the tabs.
 * reloadAll adds or removes tabs after identification, tab preferences or controllers change, and
 * a shake turns on the hidden TAB_FILESTUBE tab.
 */
package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dalnovik.common.FragmentActivity;
import com.dalnovik.common.Notification;
import com.dalnovik.common.TabsAdapter;
import com.dalnovik.controller.Controller;
import com.dalnovik.controller.ControllerFragment;
import com.dalnovik.controller.Controllers;
import com.dalnovik.controller.JDownloaderFragment;
import com.dalnovik.controller.PyLoadFragment;
import com.dalnovik.filestube.FilesTubeFragment;
import com.dalnovik.scheduler.SchedulerFragment;
import com.dalnovik.ui.TabHost;
import com.dalnovik.ui.ViewPager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * Registered as its own accelerometer listener in onResume and unregistered in onPause, so
 * onSensorChanged only runs while the activity is in the foreground.
 */
public class JdCaptcha extends FragmentActivity implements SensorEventListener {

    /**
     * Request code for the notification activities; onActivityResult matches it to move on to the
     * next log.
     */
    private static final int ACTIVITY_NOTIFICATION = 100;
    
    public static final int CALLER_ANONYMOUS = 0;
    public static final int CALLER_COMMUNITY = 1;
    public static final int CALLER_HOME = 2;
    public static final int CALLER_LOGS = 3;
    public static final int CALLER_PREFERENCES = 4;
    public static final int CALLER_REGISTER = 5;
    public static final int CALLER_SCHEDULER = 6;
    public static final String CALLER = "caller";
    /**
     * Intent extra naming a tab to select on launch; main uses it only for an identified user, and
     * only when neither an invite link nor a registration code takes priority.
     */
    public static final String EXTRA_TAB = "tab";
    public static final int RESPONSE_CONFIG = 0;
    public static final int RESPONSE_FAIL = 1;
    public static final int RESPONSE_NOTREGISTERED = 2;
    public static final int RESPONSE_UPDATE = 3;
    public static final int RESPONSE_ANONYMOUS = 4;
    public static final int RESPONSE_DEVICE = 5;
    public static final int RESPONSE_PREFERENCES = 6;
    public static final String RESPONSE = "response";
    public static final String SERVICE_ID = "JdCaptcha";
    public static final String TAB_ANONYMOUS = "anonymous";
    /**
     * Prefix of per-controller tab names, e.g. "controller_7" for id 7; reloadAll treats any tab
     * name starting with it as a controller tab, and TAB_CONTROLLERS does not match because its
     * eleventh character is "s", not "_".
     */
    public static final String TAB_CONTROLLER = "controller_";
    public static final String TAB_CONTROLLERS = "controllers";
    public static final String TAB_FILESTUBE = "filestube";
    public static final String TAB_HOME = "home";
    public static final String TAB_LOGS = "logs";
    public static final String TAB_MY_COMMUNITY = "my_community";
    public static final String TAB_REGISTER = "register";
    public static final String TAB_SCHEDULER = "scheduler";
    
    /**
     * Second argument to ActionBackground, choosing between the restore and save requests.
     */
    private static final String RESTORE = "restore";
    private static final String SAVE = "save";
    
    /**
     * Menu positions as if every long-press item were offered; onItemClickListener shifts the
     * clicked index to land on these values when some items were left out.
     */
    private static final int ITEM_JUMP = 0;
    private static final int ITEM_BEFORE = 1;
    private static final int ITEM_AFTER = 2;
    private static final int ITEM_VIEW = 3;
    private static final int ITEM_RESET = 4;
    
    /**
     * Compared with the speed value computed in onSensorChanged; see the worked example there.
     */
    private static final int SHAKE_THRESHOLD = 800;
    
    /**
     * Static so other classes in the package can read it; main sets it from the "contributor" key
     * of the "config" Config, else false.
     */
    static boolean isContributor;

    private ActionBar actionBar;
    /**
     * True when the register Config has a "device_id"; Tab uses it to allow the home, anonymous,
     * community, scheduler and logs tabs.
     */
    private boolean isIdentified;
    private Logs logs;
    /**
     * Registration code taken from a ".../register/<code>" launch URL; passed to the register tab
     * and makes main select that tab.
     */
    private String code;
    /**
     * Name taken from a ".../invite/<name>" launch URL; passed to the community tab only when no
     * registration code is present.
     */
    private String userName;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Time and axis values of the last accepted accelerometer reading; lastUpdate starts at 0, so
     * the first reading gives a huge time gap and a near-zero speed.
     */
    private long lastUpdate = 0;
    private float last_x = 0;
    private float last_y = 0;
    private float last_z = 0;
    private boolean showFilesTube;
    /**
     * Index of the next log to show as a notification; notification increments it before starting
     * each activity.
     */
    private int notificationCount;
	private DrawerLayout drawerLayout;
	private ListView listView;

    /**
     * The TabHost last long-pressed; every dialog listener below acts on it, so it must be set by
     * onLongClickListener first.
     */
    private TabHost clickTabHost;
    /**
     * Maps each shown tab name to its pager index; names in a saved list whose tab is not shown
     * have no entry.
     */
    private HashMap<String, Integer> tabMap;
    /**
     * Parallel arrays indexed by pager; when the layout has fewer pagers the later slots stay
     * null, and every loop over them stops at the first null.
     */
    private TabsAdapter[] tabsAdapter;
    private TabHost[] tabHost;
    private ViewPager[] viewPager;
    // The main screen built last, whose tabs the other screens rebuild through reloadMain
    private static JdCaptcha mainScreen;
    
    @Override
    public void initUI() {
    	// Paired by index with tabsIds; a layout may define only some of them, and the loop below
    	// stops at the first pager id not found.
    	int[] pagerIds = {
			R.id.pager0,
			R.id.pager1,
			R.id.pager2,
			R.id.pager3,
		};
    	int[] tabsIds = {
			R.id.tabs0,
			R.id.tabs1,
			R.id.tabs2,
			R.id.tabs3,
		};

    	// Force the overflow menu even on devices with a menu key
    	try
        {
            // Clearing the private flag makes the action bar show its overflow menu; any
            // reflection failure is swallowed and the device default stays.
            ViewConfiguration config = ViewConfiguration.get( this );
            Field menuKeyField = ViewConfiguration.class.getDeclaredField( "sHasPermanentMenuKey" );
            if( menuKeyField != null )
            {
                menuKeyField.setAccessible( true );
                menuKeyField.setBoolean( config, false );
            }
        }
        catch( Exception e )
        {
            // Do nothing
        }
    	
    	// The drawer holds the main menu and is opened and closed by the action bar home button in
    	// onOptionsItemSelected.
    	drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    	drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		listView = (ListView) findViewById(R.id.left_drawer);
		// Menu entries come from the main_menu array; their positions must match selectMenuItem: 0
		// preferences, 1 about, 2 quit.
		listView.setAdapter(
			new ArrayAdapter<String>(
				this,
				R.layout.menu_item,
				Utilities.getStringArray(context, R.array.main_menu)
			)
		);
		listView.setOnItemClickListener(onDrawerClickListener);

    	int count = 0;
    	tabMap = new HashMap<String, Integer>();
    	tabsAdapter = new TabsAdapter[pagerIds.length];
    	viewPager = new ViewPager[pagerIds.length];
    	tabHost = new TabHost[pagerIds.length];
    	// After this loop count is the number of pagers found in the current layout, e.g. 1 when
    	// only pager0 exists.
    	for( count = 0; count < pagerIds.length; count++ )
    	{
    		viewPager[count] = (ViewPager) findViewById(pagerIds[count]);
    		tabHost[count] = (TabHost) findViewById(tabsIds[count]);
    		
    		if( viewPager[count] == null )
    		{
    			break;
    		}
    		
    		// Each pager gets its own adapter on the shared fragment manager; the TabHost is bound
    		// to the pager starting at page 0 and opens the tab menu on long press.
    		tabsAdapter[count] = new TabsAdapter(getSupportFragmentManager());
    		tabsAdapter[count].setContext(this);
    		viewPager[count].setAdapter(tabsAdapter[count]);
    		tabHost[count].setViewPager(viewPager[count], 0);
    		tabsAdapter[count].notifyDataSetChanged();
    		tabHost[count].setOnLongClickListener(onLongClickListener);
        }

    	// initTabs needs the number of pagers to fold the default layout into them.
    	if( count > 0 )
		{
    		initTabs(count);
    		
	        // With a single pager the tab strip is hidden and action bar list navigation replaces
	        // it; onNavigationListener and onPageSelectedListener keep list selection and page in
	        // step. actionBar is non-null only on the path in onCreate that builds the main
	        // screen.
	        if( count == 1 && actionBar != null  )
	        {
	        	tabHost[0].setVisibility(View.GONE);
	    		
	            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	            actionBar.setListNavigationCallbacks(
	                tabHost[0].getAdapter(actionBar.getThemedContext()),
	                onNavigationListener);
	            tabHost[0].setOnPageSelectedListener(onPageSelectedListener);
	        }
		}
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not needed
    }

    /**
     * Each notification activity returns here; notification then shows the next log, or closes the
     * logs and finishes when none remain.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == ACTIVITY_NOTIFICATION )
        {
            notification(notificationCount);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the layout so the pager set for the new orientation is used; the saved tab order
        // is kept per orientation. The old pagers first give back their tabs' fragments.
        for( int i = 0; viewPager != null && i < viewPager.length && viewPager[i] != null; i++ )
        {
            viewPager[i].setAdapter(null);
        }
        setContentView(R.layout.main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays null on the notification path, which never builds the tabs; initUI and reloadAll
        // check it before using list navigation.
        actionBar = null;
        setServiceID(SERVICE_ID, true, true);

        // sensorManager and accelerometer stay null without an accelerometer; onPause and onResume
        // repeat the same check before using them.
        if( hasAccelerometer() )
        {
            // initialize accelerometer
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        // Should show FilesTube tab
        showFilesTube = preferences.getBoolean("prefFilesTubeTab", false);
        
        logs = null;
        // When the startup notification preference is on (default true) and the log list has
        // entries, the logs are shown as notifications from index 0 and the tabs are never built;
        // otherwise the action bar is set up and main builds the screen.
        if( preferences.getBoolean("prefStartUpNotif", true))
        {
            logs = new Logs(context);
            logs.setAllNotServed();
        }
        if( logs != null && logs.getCount() != 0 )
        {
            notificationCount = 0;
            notification(notificationCount);
        }
        else
        {
            actionBar = getSupportActionBar();

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            main(savedInstanceState);
            // Registered only after main, so reloadMain reaches a screen whose tabs exist.
            mainScreen = this;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if this instance is still the registered one, so destroying an older screen
        // does not unregister a newer one.
        if( mainScreen == this )
        {
            mainScreen = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			// The home button, enabled by setDisplayHomeAsUpEnabled in onCreate, toggles the
			// drawer instead of navigating up.
			if (drawerLayout.isDrawerOpen(listView)) {
				drawerLayout.closeDrawer(listView);
			} else {
				drawerLayout.openDrawer(listView);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
    }
	
    @Override
    protected void onPause() {
        super.onPause();
        // to stop the listener and save battery
        if( hasAccelerometer() )
        {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setInstance(this);
        // Responses handed to onParseResponse are forwarded to the fragment classes of all tabs.
        setOnParseResponse(onParseResponse);
        // Listen to the accelerometer to detect shakes
        if( hasAccelerometer() )
        {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // check sensor type
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Readings closer than 100 ms are dropped entirely and do not update the stored
            // values.
            long curTime = System.currentTimeMillis();
            // only allow one update every 100ms
            if( (curTime - lastUpdate) > 100 )
            {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // Speed is the change in the sum of the three axes per millisecond scaled by
                // 10000: a sum going from 9.8 to 19.8 over 120 ms gives 10 / 120 * 10000 ≈ 833,
                // above the 800 threshold; because the axes are summed, changes of opposite sign
                // cancel out.
                float speed = Math.abs(x + y + z - last_x - last_y - last_z)/ diffTime * 10000;
                // Only the first shake above the threshold shows the tab; showFilesTube then stays set.
                if( speed > SHAKE_THRESHOLD && !showFilesTube )
                {
                    showFilesTube = true;
                    // Stored so the tab also appears on later launches, since onCreate and Tab
                    // read this preference.
                    preferences.setBoolean("prefFilesTubeTab", true);
                    Toast.makeText(context, Utilities.getString(context, R.string.easter_egg_found), Toast.LENGTH_LONG).show();

                    // When identification has not changed, reloadAll's preference branch sees
                    // prefFilesTubeTab true and adds the tab.
                    reloadAll();
                }
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }
    }
    
    @Override
    protected void reloadAll() {
    	// A fresh Preferences shadows the inherited field, so every value below is read anew.
    	Preferences preferences = new Preferences(context);
    	Config register = new Config(context, JdCaptcha.TAB_REGISTER);

    	// Check identified
        boolean lastIsIdentified = isIdentified;
        isIdentified = false;
        if( register.hasKey("device_id") )
    	{
    		isIdentified = true;
    	}
        
        // Update tabs if credentials have changed
        if( lastIsIdentified != isIdentified )
        {
        	// Tabs that depend on isIdentified; addTab still leaves one out when its Tab condition
        	// fails, e.g. logs with prefLogsTab off.
        	String[] tabList = {
    			JdCaptcha.TAB_LOGS,
    			JdCaptcha.TAB_SCHEDULER,
    			JdCaptcha.TAB_MY_COMMUNITY,
    			JdCaptcha.TAB_ANONYMOUS,
    			JdCaptcha.TAB_HOME,
        	};
        	
        	if( isIdentified )
	        {
				// Add logs, scheduler, my community, anonymous and home tab
	            for( int i = 0; i < tabList.length; i++ )
	            {
	            	// The containsKey test keeps an already shown tab from being added twice;
	            	// addTab also adds nothing when the name is in no pager's saved list.
	            	if( !tabMap.containsKey(tabList[i]) )
	            	{
	            		addTab(tabList[i]);
	            	}
	            }
	        }
	        else
	        {
				// Remove logs, scheduler, my community, anonymous and home tab
	            for( int i = 0; i < tabList.length; i++ )
	            {
	            	if( tabMap.containsKey(tabList[i]) )
	            	{
	            		removeTab(tabList[i]);
	            	}
	            }
	        }
        }
        else
        {
        	int tabsCount = 0;
        	for( tabsCount = 0; tabsCount < tabsAdapter.length; tabsCount++ )
        	{
        		if( tabsAdapter[tabsCount] == null )
        		{
        			break;
        		}
        	}
        	
	    	// Add / Remove Filestube tab
	    	boolean tabDisplay = preferences.getBoolean("prefFilesTubeTab", false);
	    	// Each block below adds a tab when its preference is on and it is not shown, removes
	    	// it when the preference is off and it is shown, and otherwise leaves it; defaults are
	    	// false for this tab and true for the others.
	    	if( tabMap.containsKey(JdCaptcha.TAB_FILESTUBE) && !tabDisplay )
        	{
	    		removeTab(JdCaptcha.TAB_FILESTUBE);
        	}
	    	else if( tabDisplay && !tabMap.containsKey(JdCaptcha.TAB_FILESTUBE) )
	    	{
	    		addTab(JdCaptcha.TAB_FILESTUBE);
	    	}
	
	    	// Add / Remove Logs tab
	        tabDisplay = preferences.getBoolean("prefLogsTab", true);
	        if( tabDisplay && !tabMap.containsKey(JdCaptcha.TAB_LOGS) )
	        {
	            addTab(JdCaptcha.TAB_LOGS);
	        }
	        else if( !tabDisplay && tabMap.containsKey(JdCaptcha.TAB_LOGS) )
	        {
	    		removeTab(JdCaptcha.TAB_LOGS);
	        }
	
	    	// Add / Remove Controller tab
	        tabDisplay = preferences.getBoolean("prefControllerTab", true);
	        if( tabDisplay && !tabMap.containsKey(JdCaptcha.TAB_CONTROLLERS) )
	        {
	            addTab(JdCaptcha.TAB_CONTROLLERS);
	        }
	        else if( !tabDisplay && tabMap.containsKey(JdCaptcha.TAB_CONTROLLERS) )
	        {
	    		removeTab(JdCaptcha.TAB_CONTROLLERS);
	        }
	
	    	// Add / Remove Scheduler tab
	        tabDisplay = preferences.getBoolean("prefSchedulerTab", true);
	        if( tabDisplay && !tabMap.containsKey(JdCaptcha.TAB_SCHEDULER) )
	        {
	            addTab(JdCaptcha.TAB_SCHEDULER);
	        }
	        else if( !tabDisplay && tabMap.containsKey(JdCaptcha.TAB_SCHEDULER) )
	        {
	            removeTab(JdCaptcha.TAB_SCHEDULER);
	        }
	
	    	// Add / Remove controller_x
	        Controllers controllers = new Controllers(context);
	        controllers.setAll();
    		// lastTab chains the controller tabs: for controllers 3 and 5, controller_3 goes after
    		// "controllers" and controller_5 after controller_3; lastTab advances even past a
    		// disabled controller.
    		String lastTab = JdCaptcha.TAB_CONTROLLERS;
    		HashSet<String> controllerTabs = new HashSet<String>();
    		for( int i = 0; i < controllers.getCount(); i++ )
    		{
    			Controller controller = controllers.getController(i);
    			if( controller.isEnabled() && !tabMap.containsKey(JdCaptcha.TAB_CONTROLLER + controller.getID()) )
		        {
		    		addTabAfter(JdCaptcha.TAB_CONTROLLER + controller.getID(), lastTab);
		        }
		        else if( !controller.isEnabled() && tabMap.containsKey(JdCaptcha.TAB_CONTROLLER + controller.getID()) )
		        {
		    		removeTab(JdCaptcha.TAB_CONTROLLER + controller.getID());
		        }
            	lastTab = JdCaptcha.TAB_CONTROLLER + controller.getID();
            	// Every controller still stored is recorded, enabled or not, so only tabs of
            	// deleted controllers fail the test below.
            	controllerTabs.add(lastTab);
    		}
    		// Tabs of deleted controllers
    		for( String tabName : tabMap.keySet().toArray(new String[0]) )
    		{
    			if( tabName.startsWith(JdCaptcha.TAB_CONTROLLER) && !controllerTabs.contains(tabName) )
    			{
    				removeTab(tabName);
    			}
    		}
        }
        
        // In single-pager mode the list navigation adapter is rebuilt so it lists the tabs after
        // the changes above.
        if( tabHost[0].getVisibility() == View.GONE && actionBar != null )
        {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(
                tabHost[0].getAdapter(actionBar.getThemedContext()),
                onNavigationListener);
            tabHost[0].setOnPageSelectedListener(onPageSelectedListener);
        }
    }

    /**
     * Rebuilds the tabs of the open main screen after a tab preference or a controller changed on another screen.
     */
    public static void reloadMain() {
        // Does nothing when no main screen is registered, e.g. after it was destroyed or while
        // only notifications were shown.
        if( mainScreen != null )
        {
            mainScreen.reloadAll();
        }
    }

    /**
     * The device id is passed as text; when deviceID is null the third argument is null and no
     * "deviceID" parameter is sent.
     */
    public static void restoreExecute(Context context, String tab, Integer deviceID) {
        String id = null;
        
        if( deviceID != null )
        {
            id = String.valueOf(deviceID);
        }
        
        new ActionBackground(context).execute(new String[] {tab, RESTORE, id});
    }

    public static void saveExecute(Context context, String tab) {
        // Only two arguments, so the request never carries a device id.
        new ActionBackground(context).execute(new String[] {tab, SAVE});
    }

    /**
     * Runs the request on a background thread: it builds a data Bundle with an action code,
     * response codes and a nested parameters Bundle, then passes it to sendService; the result is
     * STATUS_OK or STATUS_FAIL.
     */
    private static class ActionBackground extends AsyncTask<String, Void, Integer> {

        private static final int STATUS_OK = 1;
        private static final int STATUS_FAIL = 2;

        private Context context;

        public ActionBackground(Context context) {
            this.context = context;
        }

        /**
         * Expects args[0] as the tab name, args[1] as RESTORE or SAVE, and optionally args[2] as a
         * device id; for a tab other than controllers or scheduler both bundles stay empty and the
         * empty data bundle is still sent.
         */
        @Override
        protected Integer doInBackground(String... args) {
            Integer ret = STATUS_OK;
            Bundle data = new Bundle();
            Bundle params = new Bundle();

            if( args.length < 2 )
            {
                Log.e( "JdCaptcha[ActionBackground:doInBackground]: Missing arguments" );
                ret = STATUS_FAIL;
            }
            else
            {
                // The controllers request carries its parameter action as an int, the scheduler
                // request below as the string "restore" or "save"; an unknown second argument
                // returns STATUS_FAIL before anything is sent.
                if( args[0].equals(JdCaptcha.TAB_CONTROLLERS) )
                {
                    if( args[1].equals(JdCaptcha.RESTORE) )
                    {
                        data.putInt("action", 102);
                        data.putInt("responseOK", 102);
                        params.putInt("action", 0);
                    }
                    else if( args[1].equals(JdCaptcha.SAVE) )
                    {
                        data.putInt("action", 102);
                        data.putInt("responseOK", 103);
                        params.putInt("action", 1);
                    }
                    else
                    {
                        Log.e( "JdCaptcha[ActionBackground:doInBackground]: Invalid argument: " + args[1] );
                        return STATUS_FAIL;
                    }
                    data.putInt("responseFail", 100);
                    data.putInt("responseNotRegistered", 101);
    
                    // The device id is added only when a third argument is present and non-null,
                    // as restoreExecute supplies.
                    if( args.length > 2 && args[2] != null )
                    {
                        params.putString("deviceID", args[2]);
                    }
                    data.putBundle("parameters", params);
                }
                else if( args[0].equals(JdCaptcha.TAB_SCHEDULER) )
                {
                    if( args[1].equals(JdCaptcha.RESTORE) )
                    {
                        data.putInt("action", 115);
                        data.putInt("responseOK", 102);
                        params.putString("action", "restore");
                    }
                    else if( args[1].equals(JdCaptcha.SAVE) )
                    {
                        data.putInt("action", 115);
                        data.putInt("responseOK", 103);
                        params.putString("action", "save");
                    }
                    else
                    {
                        Log.e( "JdCaptcha[ActionBackground:doInBackground]: Invalid argument: " + args[1] );
                        return STATUS_FAIL;
                    }
                    data.putInt("responseFail", 100);
                    data.putInt("responseNotRegistered", 101);
    
                    if( args.length > 2 && args[2] != null )
                    {
                        params.putString("deviceID", args[2]);
                    }
                    data.putBundle("parameters", params);
                }
                // sendService's boolean result maps to the two status values.
                ret = sendService(context, 200, data) ? STATUS_OK : STATUS_FAIL;
            }
            return ret;
        }
    }
    
    /**
     * Stored as each TabHost's tag: position is the pager index and tabs the comma-separated order
     * for that pager, which may name tabs that are not shown.
     */
    private class TabTag {
        private int position;
        private String tabs;

        public TabTag(int position, String tabs) {
            this.position = position;
            this.tabs = tabs;
        }
        
        public int getPosition() {
            return position;
        }

        public String getTabs() {
            return tabs;
        }

        public void setTabs(String tabs) {
            this.tabs = tabs;
        }
    }
    
    /**
     * Resolves a tab name to title, fragment class, arguments and scroll id; className stays null
     * when the name is unknown or its condition fails, and callers skip such tabs.
     */
    private class Tab {
        private String title = null;
        private Class<?> className = null;
        private Bundle args = null;
        private Integer scrollId = null;
        
        public Tab(String tab) {
            // Conditions are read when the Tab is built, so the same name can resolve differently
            // after a preference or identification change.
            if( tab.equals(JdCaptcha.TAB_HOME) && isIdentified )
            {
                title = Utilities.getString(context, R.string.home);
                className = HomeFragment.class;
            }
            else if( tab.equals(JdCaptcha.TAB_ANONYMOUS) && isIdentified )
            {
                title = Utilities.getString(context, R.string.anonymous_community);
                className = AnonymousFragment.class;
            }
            else if( tab.equals(JdCaptcha.TAB_MY_COMMUNITY) && isIdentified )
            {
            	// An invite name is passed only when no registration code was given, matching the
            	// priority main uses to choose the tab to select.
            	if( userName != null && code == null )
            	{
            		args = new Bundle();
            		args.putString("username", userName);
            	}
                title = Utilities.getString(context, R.string.my_community);
                className = CommunityFragment.class;
            }
            else if( tab.equals(JdCaptcha.TAB_SCHEDULER) && preferences.getBoolean("prefSchedulerTab", true) && isIdentified )
            {
                title = Utilities.getString(context, R.string.scheduler);
                className = SchedulerFragment.class;
            }
            else if( tab.equals(JdCaptcha.TAB_FILESTUBE) && preferences.getBoolean("prefFilesTubeTab", false) )
            {
                title = "FilesTube";
                className = FilesTubeFragment.class;
            }
            else if( tab.equals(JdCaptcha.TAB_CONTROLLERS) && preferences.getBoolean("prefControllerTab", true) )
            {
                title = Utilities.getString(context, R.string.controller);
                className = ControllerFragment.class;
            }
            else if( tab.equals(JdCaptcha.TAB_LOGS) && preferences.getBoolean("prefLogsTab", true) && isIdentified )
            {
                title = Utilities.getString(context, R.string.logs);
                className = LogsFragment.class;
            }
            else if( tab.equals(JdCaptcha.TAB_REGISTER) )
            {
            	// The register tab has no condition, so it resolves for identified and
            	// unidentified users alike.
            	if( code != null )
            	{
            		args = new Bundle();
            		args.putString("code", code);
            	}
                title = Utilities.getString(context, R.string.registration);
                className = RegisterFragment.class;
            }
            else if( tab.matches(JdCaptcha.TAB_CONTROLLER + ".*") )
            {
                // The id is the name with the prefix removed: "controller_12" gives 12; a
                // non-numeric rest makes Integer.valueOf throw.
                Controller controller = new Controller(context, Integer.valueOf(tab.replaceAll(JdCaptcha.TAB_CONTROLLER, "")));
                if( controller.isEnabled() )
                {
                    args = new Bundle();
                    args.putInt("id", controller.getID());

                    String client = controller.getClient();
                    title = controller.getTitle();
                    
                    // A client other than the two checked leaves className null, so the tab is
                    // skipped even though title and args were set.
                    if( client.equals("jDownloader") )
                    {
                        className = JDownloaderFragment.class;
                    }
                    else if( client.equals("pyLoad") )
                    {
                        className = PyLoadFragment.class;
                    }

                    scrollId = Integer.valueOf(R.id.downloader_menu);
                }
            }
        }
        
        public Bundle getArgs() {
            return args;
        }

        public Class<?> getClassName() {
            return className;
        }

        public Integer getScrollId() {
            return scrollId;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Adds the tab to the first pager whose saved list contains the name as a substring (regex
     * match); if no list contains it, nothing is added.
     */
    private void addTab(String tabName) {
        for( int i = 0; i < tabHost.length; i++ )
        {
        	if( tabHost[i] == null )
        	{
        		break;
        	}
        	
            TabTag tabTag = (TabTag) tabHost[i].getTag();
            String tabs = tabTag.getTabs();

            if( tabs.matches(".*" + tabName + ".*") )
            {
                addTab(i, tabName);
                break;
            }
        }
    }

    /**
     * An out-of-range or unset pager id falls back to pager 0. The tab goes before the name that
     * follows it in the saved list: with "home,scheduler,register", adding "scheduler" inserts it
     * before "register".
     */
    private void addTab(int id, String tabName) {
    	if( id >= tabsAdapter.length || tabsAdapter[id] == null )
    	{
    		id = 0;
    	}
        String[] tabs = ((TabTag) tabHost[id].getTag()).getTabs().split(Pattern.quote(","));
        String tabBefore = null;
        for( int i = 0; i < tabs.length; i++ )
        {
            if( tabs[i].equals(tabName) && i < (tabs.length - 1) )
            {
                tabBefore = tabs[i + 1];
                break;
            }
        }

        Tab tab = new Tab(tabName);
        // A tab whose condition does not hold (e.g. logs while not identified) is left out, as in initTabs
        if( tab.getClassName() == null ) return;
        
        // When the name has no successor in the list, the tab goes at the end of the adapter and
        // ",name" is appended to the pager's list so saved order and display stay in step.
        if( tabBefore == null )
        {
            tabsAdapter[id].addTab(tabName, tab.getTitle(), tab.getClassName(), tab.getArgs(), tab.getScrollId());
            TabTag tabTag = (TabTag) tabHost[id].getTag();
            tabTag.setTabs(tabTag.getTabs() + "," + tabName);
            tabHost[id].setTag(tabTag);
        }
        else
        {
            tabsAdapter[id].addTabBefore(tabName, tabBefore, tab.getTitle(), tab.getClassName(), tab.getArgs(), tab.getScrollId());
        }
        tabMap.put(tabName, id);
    }

    /**
     * Used by initTabs with precomputed tab data; unlike addTab(int, String) it leaves the TabTag
     * list unchanged.
     */
    private void addTab(int id, String tabName, Bundle args, String title, Class<?> className, Integer horizontalScrollID) {
    	if( id >= tabsAdapter.length || tabsAdapter[id] == null )
    	{
    		id = 0;
    	}
        tabsAdapter[id].addTab(tabName, title, className, args, horizontalScrollID);
        tabMap.put(tabName, id);
    }

    /**
     * If some pager already lists tabName, it is placed there by addTab and found is reset so no
     * second insert happens; otherwise it goes after tabAfter in the last pager whose list
     * contains tabAfter, and that list is saved.
     */
    private void addTabAfter(String tabName, String tabAfter) {
    	int found = -1;
        for( int i = 0; i < tabHost.length; i++ )
        {
        	if( tabHost[i] == null )
        	{
        		break;
        	}
        	
            TabTag tabTag = (TabTag) tabHost[i].getTag();
            String tabs = tabTag.getTabs();

            if( tabs.matches(".*" + tabName + ".*") )
            {
                addTab(i, tabName);
                found = -1;
                break;
            }
            else if( tabs.matches(".*" + tabAfter + ".*") )
            {
            	found = i;
            }
        }
        
        if( found >= 0 )
        {
        	addTabAfter(found, tabName, tabAfter, true);
        }
    }
    
    /**
     * savePreferences is true when a new name must be spliced into the list after tabAfter and
     * saved; moveAfterItemListener passes false because it has already edited and saves the list
     * itself.
     */
    private void addTabAfter(int id, String tabName, String tabAfter, boolean savePreferences) {
    	if( id >= tabsAdapter.length || tabsAdapter[id] == null )
    	{
    		id = 0;
    	}
        Tab tab = new Tab(tabName);
        tabsAdapter[id].addTabAfter(tabName, tabAfter, tab.getTitle(), tab.getClassName(), tab.getArgs(), tab.getScrollId());
        tabMap.put(tabName, id);

        TabTag tabTag = (TabTag) tabHost[id].getTag();
        String tabs = tabTag.getTabs();
        if( savePreferences && !tabs.matches(".*" + tabName + ".*") )
        {
            tabs = tabs.replace(tabAfter, tabAfter + "," + tabName);
            tabTag.setTabs( tabs );
            tabHost[id].setTag(tabTag);
            saveTabPreferences();
        }
    }

    /**
     * Only updates the adapter and tabMap; the caller edits the saved list.
     */
    private void addTabBefore(int id, String tabName, String tabBefore) {
    	if( id >= tabsAdapter.length || tabsAdapter[id] == null )
    	{
    		id = 0;
    	}
        Tab tab = new Tab(tabName);
        tabsAdapter[id].addTabBefore(tabName, tabBefore, tab.getTitle(), tab.getClassName(), tab.getArgs(), tab.getScrollId());
        tabMap.put(tabName, id);
    }
    
    /**
     * Selects the tab in the first pager whose list contains the name; nothing changes if no list
     * does.
     */
    private void highlightTab(String tabName) {
        for( int i = 0; i < tabHost.length; i++ )
        {
        	if( tabHost[i] == null )
        	{
        		break;
        	}
        	
            TabTag tabTag = (TabTag) tabHost[i].getTag();
            String tabs = tabTag.getTabs();

            if( tabs.matches(".*" + tabName + ".*") )
            {
            	viewPager[i].setCurrentItem(tabName);
                break;
            }
        }
    }

    private void initTabs(int tabsCount) {
        String tabsList[] = {
            TAB_HOME,
            TAB_ANONYMOUS,
            TAB_MY_COMMUNITY,
            TAB_SCHEDULER,
            TAB_FILESTUBE,
            TAB_CONTROLLERS,
            TAB_LOGS,
            TAB_REGISTER		
        };
        // Pager index for each entry of tabsList, taken modulo the pager count. With 2 pagers the
        // default becomes
        // "home,scheduler,filestube,controllers,register;anonymous,my_community,logs"; with 1
        // pager every tab lands in the one list.
        int positionsList[] = {
            0,
            1,
            1,
            0,
            2,
            2,
            3,
            0
        };

        // Controller ids are read once and the Controllers object closed before the layout string
        // is built.
        Controllers controllers = new Controllers(context);
        controllers.setAll();
        int count = controllers.getCount();
        int[] controllerIds = new int[count];
        for( int i = 0; i < count; i++ )
        {
            Controller controller = controllers.getController(i);
            controllerIds[i] = controller.getID();
        }
        controllers.close();
        
        String defaultTab = "";
        String defaultTabs[] = new String[tabsCount];
        for( int i = 0; i < defaultTabs.length; i++ )
        {
            defaultTabs[i] = "";
        }
        for( int i = 0; i < tabsList.length; i++ )
        {
            if( !defaultTabs[positionsList[i] % tabsCount].equals("") )
            {
                defaultTabs[positionsList[i] % tabsCount] += ",";
            }
            defaultTabs[positionsList[i] % tabsCount] += tabsList[i];
        }
        for( int i = 0; i < defaultTabs.length; i++ )
        {
            if( i > 0 )
            {
                defaultTab += ";";
            }
            defaultTab += defaultTabs[i];
        }

        String tab = "";
        if( isLandscape() )
        {
            tab = preferences.getString("prefTabsLandscape", defaultTab);
        }
        else
        {
            tab = preferences.getString("prefTabsPortrait", defaultTab);
        }

        // Test missing controller_x
        if( !tab.matches(".*controller_.*") )
        {
        	String ctrls = "";
        	for( int i = 0; i < controllerIds.length; i++ )
        	{
        		ctrls += ",controller_" + controllerIds[i];
        	}
        	tab = tab.replaceAll( "controllers", "controllers" + ctrls );
        }

        // The -1 limit keeps trailing empty strings, so "home;" yields two lists and an empty
        // pager keeps its slot.
        String tabs[] = tab.split(Pattern.quote(";"), -1);
        
        // Lists beyond the pager count are appended to the last used pager: "a;b;c" with 2 pagers
        // gives "a" and "b,c".
        if( tabs.length > tabsCount )
        {
        	for( int i = tabsCount; i < tabs.length; i++ )
        	{
        		tabs[tabsCount - 1] += "," + tabs[i];
        	}
        }
        
        for( int i = 0; i < tabHost.length; i++ )
        {
        	if( tabHost[i] == null )
        	{
        		break;
        	}
        	
            // Each TabHost's tag is set before its tabs are added, since addTab and the move
            // dialogs read it back.
            tabHost[i].setTag(new TabTag(i, tabs[i]));
            initTabs(tabHost[i], i);
        }
    }

    private void initTabs(TabHost tabHost, int id) {
        TabTag tabTag = (TabTag) tabHost.getTag();
        // Names that resolve to no title or class are skipped but stay in the list, so they come
        // back when their condition holds.
        String[] tabs = tabTag.getTabs().split(Pattern.quote(","));

        for( int i = 0; i < tabs.length; i++ )
        {
            Tab tab = new Tab(tabs[i]);
            String title = tab.getTitle();
            Class<?> className = tab.getClassName();
            Bundle args = tab.getArgs();
            Integer scrollId = tab.getScrollId();
            if( title != null && className != null )
            {
                addTab(id, tabs[i], args, title, className, scrollId);
            }
        }
    }
    
    private void main(Bundle savedInstanceState) {
        // Reset on every build so a previous launch URL does not carry over.
        userName = null;
        code = null;
        Config register = new Config(context, TAB_REGISTER);
        Config config = new Config(context, "config");

        isContributor = false;
        if( config.hasKey("contributor") )
        {
        	isContributor = config.getKeyAsBoolean("contributor");
        }

        isIdentified = false;
        // Was an old version ?
        if( preferences.exists("prefDeviceId") )
        {
        	// Migration
        	register.setKey("device_id", preferences.getString("prefDeviceId", null));
        	register.save();
        	isIdentified = true;
            preferences.remove("prefDeviceId");
        }
        else if( register.hasKey("device_id") )
        {
        	isIdentified = true;
        }
        
        if( preferences.exists("prefLastVersion") )
        {
            preferences.remove("prefLastVersion");
        }

        Bundle extras = this.getIntent().getExtras();

    	// The code or name is the last path segment after "register" or "invite": "/register/XYZ"
    	// splits into "", "register", "XYZ", length 3, giving code "XYZ"; shorter paths are
    	// ignored and a malformed URL is only logged.
    	String requestedUrl = this.getIntent().getDataString();
    	if( requestedUrl != null )
    	{
	    	try
			{
				URI requestedUri = new URI(requestedUrl);
				String[] path = requestedUri.getPath().split("/");
				
				if( path.length > 2 )
				{
					if( path[path.length - 2].equals("register") )
					{
						// Registration
						code = path[path.length - 1];
					}
					else if( path[path.length - 2].equals("invite") )
					{
						// Invite
						userName = path[path.length - 1];
					}
				}
			}
			catch (URISyntaxException e)
			{
				Log.e("Unsupported URL: " + requestedUrl, e);
			}
    	}
		
        getRegistrationId(context);
        setContentView(R.layout.main);
        
    	// Tab selection priority: invite link for an identified user, then registration code, then
    	// an explicit EXTRA_TAB for an identified user, then the register tab for anyone
    	// unidentified. highlightTab reads the tabHost and viewPager arrays, so it runs only after
    	// the layout is set.
    	if( isIdentified && userName != null && code == null )
    	{
    		highlightTab(TAB_MY_COMMUNITY);
    	}
    	else if( code != null )
    	{
			highlightTab(TAB_REGISTER);
    	}
    	else if( isIdentified && extras != null && extras.containsKey(EXTRA_TAB) )
    	{
			highlightTab(extras.getString(EXTRA_TAB));
    	}
        else if (!isIdentified) {
            highlightTab(TAB_REGISTER);
        }
        
        // The welcome dialog is shown on every launch while prefStartUp is true, its default.
        if( preferences.getBoolean("prefStartUp", true) )
        {
            showDialog(118, R.string.welcome);
        }
    }
    
    private void notification(int position) {
        // With 2 logs, positions 0 and 1 start notification activities and position 2 closes the
        // logs and finishes the activity; startActivityForResult makes onActivityResult call back
        // here for the next position.
        if( logs != null && logs.getCount() > position )
        {
        	Log log = logs.getLog(position);
            notificationCount++;

            Notification notification = new Notification(context);
            notification.setID(log.getID());
            notification.setType(log.getType());
            notification.setURL(log.getURL());
            notification.setContent(log.getContent());
            
            Intent intent = notification.getIntent();
            startActivityForResult(intent, ACTIVITY_NOTIFICATION);
        }
        else
        {
        	logs.close();
            this.finish();
        }
    }

    private void removeTab(String tabName) {
        if( tabMap != null && tabMap.containsKey(tabName) )
        {
        	// The pager index comes from tabMap; the saved TabTag list is not edited here, so the
        	// name keeps its place for a later addTab.
        	int id = tabMap.get(tabName);
        	tabsAdapter[id].removeTab(tabHost[id], viewPager[id], tabName);
            tabMap.remove(tabName);
        }
        else
        {
            Log.e( "tabMap is null or does not contain " + tabName );
        }
    }

    private void saveTabPreferences() {
    	// Lists are joined with ";" in pager order and stored under the key for the current
    	// orientation, the same key initTabs reads.
    	String tabs = "";
        for( int i = 0; i < tabHost.length; i++ )
        {
        	if( tabHost[i] == null )
        	{
        		break;
        	}
        	
            TabTag tabTag = (TabTag) tabHost[i].getTag();
            if( i > 0 )
            {
                tabs += ";";
            }
            tabs += tabTag.getTabs();
        }
        if( isLandscape() )
        {
            preferences.setString("prefTabsLandscape", tabs);
        }
        else
        {
            preferences.setString("prefTabsPortrait", tabs);
        }
    }
    
    private void selectMenuItem(int position) {
	      // update selected item, then close the drawer
	      listView.setItemChecked(position, true);
	      drawerLayout.closeDrawer(listView);
	      Intent intent;
	      switch (position) {
	      case 0: // preferences
	        intent = new Intent(context, PreferencesActivity.class);
	        startActivity(intent);
	        break;
	      case 1: // about
	        intent = new Intent(context, AboutActivity.class);
	        startActivity(intent);
	        break;
	      case 2: // quit
	        finish();
	        break;
	      }
	}
    
    DialogInterface.OnClickListener jumpToItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which indexes the full title list built in ITEM_JUMP, so it is the tab's position.
            clickTabHost.setCurrentItem(which);
        }
    };

    DialogInterface.OnClickListener moveAfterItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            TabTag tabTag = (TabTag) clickTabHost.getTag();
            String tabs = tabTag.getTabs();
            // The saved list also names tabs that are not shown, so names come from the adapter.
            TabsAdapter adapter = tabsAdapter[tabTag.getPosition()];
            String tabBefore;
            // The offered targets leave out the current tab and the one before it, where moving
            // after changes nothing. With 5 tabs and current 2, targets are tabs 0, 3 and 4, so
            // which 1 maps to tab 3 through the j counter.
            int current = clickTabHost.getCurrentItem();
            String tab = adapter.getTabName(current);
            int j = 0;
            int count = clickTabHost.getTabCount();
            tabBefore = null;

            for( int i = 0; i < count; i++ )
            {
                if( i != current && i != (current - 1) )
                {
                    if( which == j )
                    {
                        tabBefore = adapter.getTabName(i);
                    }
                    j++;
                }
            }
            
            if( tabBefore != null )
            {
                removeTab(tab);
                // The name is removed with the comma on whichever side it has, then reinserted
                // right after tabBefore, so the saved list matches the new adapter order.
                if( tabs.startsWith(tab + ",") )
                {
                    tabs = tabs.replace(tab + ",", "");
                }
                else
                {
                    tabs = tabs.replace("," + tab, "");
                }
                tabs = tabs.replace(tabBefore, tabBefore + "," + tab);
                tabTag.setTabs(tabs);
                clickTabHost.setTag(tabTag);
                addTabAfter(tabTag.getPosition(), tab, tabBefore, false);
                saveTabPreferences();
            }
        }
    };

    DialogInterface.OnClickListener moveBeforeItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            TabTag tabTag = (TabTag) clickTabHost.getTag();
            String tabs = tabTag.getTabs();
            // The saved list also names tabs that are not shown, so names come from the adapter.
            TabsAdapter adapter = tabsAdapter[tabTag.getPosition()];
            String tabBefore;
            // Mirror of moveAfterItemListener: the targets leave out the current tab and the one
            // after it, and the name is reinserted just before tabBefore.
            int current = clickTabHost.getCurrentItem();
            String tab = adapter.getTabName(current);
            int j = 0;
            int count = clickTabHost.getTabCount();
            tabBefore = null;

            for( int i = 0; i < count; i++ )
            {
                if( i != current && i != (current + 1) )
                {
                    if( which == j )
                    {
                        tabBefore = adapter.getTabName(i);
                    }
                    j++;
                }
            }
            
            if( tabBefore != null )
            {
                removeTab(tab);
                if( tabs.startsWith(tab + ",") )
                {
                    tabs = tabs.replace(tab + ",", "");
                }
                else
                {
                    tabs = tabs.replace("," + tab, "");
                }
                tabs = tabs.replace(tabBefore, tab + "," + tabBefore);
                tabTag.setTabs(tabs);
                clickTabHost.setTag(tabTag);
                addTabBefore(tabTag.getPosition(), tab, tabBefore);
                saveTabPreferences();
            }
        }
    };
    
    DialogInterface.OnClickListener moveViewItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            TabTag tabTag = (TabTag) clickTabHost.getTag();
            String tabs = tabTag.getTabs();
            int j = 0;
            int id = 0;
            // which counts only pagers other than the clicked one, matched by first tab title;
            // with 3 pagers and pager 1 clicked, which 1 ends with id 2 because the last matching
            // assignment wins.
            for( int i = 0; i < tabHost.length; i++ )
            {
            	if( tabHost[i] == null )
            	{
            		break;
            	}
                if( j == which )
                {
                    id = i;
                }
                if( !tabHost[i].getTitle(0).toString().equals(clickTabHost.getTitle(0).toString()) )
                {
                    j++;
                }
            }

            // The saved list also names tabs that are not shown, so names come from the adapter.
            TabsAdapter adapter = tabsAdapter[tabTag.getPosition()];
            int current = clickTabHost.getCurrentItem();
            String tab = adapter.getTabName(current);
            
            removeTab(tab);
            if( tabs.startsWith(tab + ",") )
            {
                tabs = tabs.replace(tab + ",", "");
            }
            else if( tabs.equals(tab) )
            {
                tabs = "";
            }
            else
            {
                tabs = tabs.replace("," + tab, "");
            }
            tabTag.setTabs(tabs);
            clickTabHost.setTag(tabTag);
            // The tab is not in the target pager's list, so addTab(int, String) appends it there.
            addTab(id, tab);

            saveTabPreferences();
        }
    };

    AdapterView.OnItemClickListener onDrawerClickListener = 
    new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          selectMenuItem(position);
        }
    };

    DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            int current = clickTabHost.getCurrentItem();
            int count = clickTabHost.getTabCount();

            // Move before is not offered when the current tab is first, so every index after jump
            // shifts up by one to reach the ITEM_ values.
            if( which > 0 && count > 1 && current == 0 )
            {
                which++;
            }
            // Likewise "move after" is omitted when the current tab is last
            if( which >= ITEM_AFTER && count > 1 && current == count - 1 )
            {
                which++;
            }

            // Items that were not offered in the menu fall through to the next one
            switch( which )
            {
                case ITEM_JUMP:
                    String[] items = new String[count];
                    for( int i = 0; i < count; i++ )
                    {
                        items[i] = clickTabHost.getTitle(i).toString();
                    }
                    showDialog(113, R.string.jump_to, items, -1, jumpToItemListener, null, null);
                break;
                case ITEM_BEFORE:
                    // The items exclude the current tab and the one after it; when the current tab
                    // is last only one is excluded, so the array is count-1 long instead of
                    // count-2.
                    if( count > 1 && current > 0 )
                    {
                        if( current == count -1 )
                        {
                            items = new String[count-1];
                        }
                        else
                        {
                            items = new String[count-2];
                        }
                        int j = 0;
                        for( int i = 0; i< count; i++ )
                        {
                            if( i != current && i != (current + 1) )
                            {
                                items[j] = clickTabHost.getTitle(i).toString();
                                j++;
                            }
                        }
                        showDialog(113, R.string.move_before, items, -1, moveBeforeItemListener, null, null);
                        break;
                    }
                case ITEM_AFTER:
                    if( count > 1 && current < count -1 )
                    {
                        if( current == 0 )
                        {
                            items = new String[count-1];
                        }
                        else
                        {
                            items = new String[count-2];
                        }
                        int j = 0;
                        for( int i = 0; i< count; i++ )
                        {
                            if( i != current && i != (current - 1) )
                            {
                                items[j] = clickTabHost.getTitle(i).toString();
                                j++;
                            }
                        }
                        showDialog(113, R.string.move_after, items, -1, moveAfterItemListener, null, null);
                        break;
                    }
                case ITEM_VIEW:
                    // Offered only when a second pager exists; items hold one "first ... last"
                    // title range per other pager, so the array has pager count minus one entries.
                    if( tabsAdapter.length > 1 && tabsAdapter[1] != null )
                    {
                    	int i;
                        for( i = 0; i < tabHost.length; i++ )
                        {
                        	if( tabHost[i] == null )
                        	{
                        		break;
                        	}
                        }

                        items = new String[i-1];
                        int j = 0;
                        for( i = 0; i < tabHost.length; i++ )
                        {
                        	if( tabHost[i] == null )
                        	{
                        		break;
                        	}
                            if( !tabHost[i].getTitle(0).toString().equals(clickTabHost.getTitle(0).toString()) )
                            {
                                items[j] = tabHost[i].getTitle(0).toString() + " ... " + tabHost[i].getTitle(tabHost[i].getTabCount() - 1).toString();
                                j++;
                            }
                        }
                        showDialog(113, R.string.move_view, items, -1, moveViewItemListener, null, null);
                        break;
                    }
                case ITEM_RESET:
                    // Only the saved layout for the current orientation is removed; initTabs falls
                    // back to the default layout on its next run.
                    if( isLandscape() )
                    {
                        preferences.remove("prefTabsLandscape");
                    }
                    else
                    {
                        preferences.remove("prefTabsPortrait");
                    }
                    Toast.makeText(context, R.string.application_restart, Toast.LENGTH_LONG).show();
                break;
            }
        }
    };

    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Stored for the dialog listeners, which run after this method returns.
            clickTabHost = (TabHost) view;

            int current = clickTabHost.getCurrentItem();
            // The menu always has jump and reset; move view is added with a second pager, and move
            // before and move after when the current tab is not first or not last.
            int count = 2;
            if( tabsAdapter.length > 1 && tabsAdapter[1] != null )
            {
                count++;
            }
            if( clickTabHost.getTabCount() > 1 )
            {
                if( current > 0 )
                {
                    count++;
                }
                if( current < clickTabHost.getTabCount() - 1 )
                {
                    count++;
                }
            }
            String[] items = new String[count];
            items[0] = Utilities.getString(context, R.string.jump_to);
            count = 1;
            if( clickTabHost.getTabCount() > 1 )
            {
                if( current > 0 )
                {
                    items[count] = Utilities.getString(context, R.string.move_before);
                    count++;
                }
                if( current < clickTabHost.getTabCount() - 1 )
                {
                    items[count] = Utilities.getString(context, R.string.move_after);
                    count++;
                }
            }
            if( tabsAdapter.length > 1 && tabsAdapter[1] != null )
            {
                items[count] = Utilities.getString(context, R.string.move_view);
                count++;
            }
            items[count] = Utilities.getString(context, R.string.reset_to_default);
            // The dialog title is the long-pressed pager's current tab.
            String title = ((TabHost) view).getTitle(((TabHost) view).getCurrentItem()).toString();
            showDialog(113, title, items, -1, onItemClickListener, null, null);

            return true;
        }
    };
    
    ActionBar.OnNavigationListener onNavigationListener = new ActionBar.OnNavigationListener() {
        @Override
        public boolean onNavigationItemSelected(int position, long id) {
            // In single-pager mode the list selection drives pager 0.
            viewPager[0].setCurrentItem(position);
            return true;
        }
    };

    TabHost.OnPageSelectedListener onPageSelectedListener = new TabHost.OnPageSelectedListener() {
        @Override
        public void onPageSelected(int position) {
            // The reverse direction: a swiped page updates the list selection, and the action bar
            // container is redrawn when present.
            actionBar.setSelectedNavigationItem(position);
            if( findViewById(R.id.action_bar_container) != null)
            {
                findViewById(R.id.action_bar_container).invalidate();
                findViewById(R.id.action_bar_container).requestLayout();
            }
        }
    };

    OnParseResponse onParseResponse = new OnParseResponse() {
        @Override
        public void parseResponse(Bundle response) {
        	// Visits every tab of every pager that exists and stops at the first pager with no
        	// adapter.
        	for( int j = 0; tabsAdapter != null && j < tabsAdapter.length && tabsAdapter[j] != null; j++ )
            {
        		for( int i = 0; i < tabsAdapter[j].getCount(); i++ )
	            {
	            	TabsAdapter.TabInfo tabInfo = tabsAdapter[j].getTabInfo(i);
	            	
	            	if( tabInfo != null )
	            	{
		            	Class<?> tabClass = tabInfo.getClss();
		            	
		            	try
		            	{
							// The method is invoked with the Class object as receiver, which works
							// for a static method; classes without it, or where the call fails,
							// are skipped. A class shared by several tabs, such as a controller
							// fragment, gets the response once per tab.
							Method method = tabClass.getMethod("parseResponseFromActivity", Bundle.class);
							method.invoke(tabClass, response);
						}
		            	catch( NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e )
		            	{
		            		// Ignore
		            	}
	            	}
	            }
            }
        }
    };
	
}
