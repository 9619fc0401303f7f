/*
 * Keeps scheduled rules in the database. Each rule has an encoded list of conditions with a
 * boolean equation over them, an encoded list of actions, a title, an enabled flag, a last-run
 * time in seconds and a priority. Conditions checks each condition against the clock and a
 * SchedulerService.DeviceInfos snapshot, then folds the equation to one symbol by repeated regex
 * rewriting; for minute and time-of-day conditions it builds TimestampMatch intervals so
 * getNextTimestamp can tell when the rule may next hold. Actions encodes, describes, draws and
 * runs the actions. execute() runs all actions on a background task and stores the new last time
 * only when every one succeeds. getActions and getConditions build fresh wrappers from the stored
 * strings, so edits to a wrapper change nothing until passed back through setActions or
 * setConditions.
 */
package com.dalnovik.scheduler;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalnovik.common.DataBaseObject;
import com.dalnovik.controller.Controller;
import com.dalnovik.controller.JDownloaderFragment;
import com.dalnovik.controller.PyLoadFragment;
import com.dalnovik.ui.ItemPreference;
import com.dalnovik.ui.TextView;

import fr.obrinor.jdcaptcha.DataBase;
import fr.obrinor.jdcaptcha.Device;
import fr.obrinor.jdcaptcha.HomeFragment;
import fr.obrinor.jdcaptcha.JdCaptcha;
import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.PreferencesActivity;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each getter and setter below reads or writes one key of the DataBaseObject record: title,
 * enabled, action, condition, last and priority. The action and condition keys hold the encoded
 * strings that Actions and Conditions parse.
 */
public class Scheduler extends DataBaseObject
{

	/**
	 * @attributes
	 */
	private Cursor cursor;
	/**
	 * Row of the cursor above that init() reads. The cursor constructor sets both fields; init
	 * uses them only when the cursor is not null and this is at least 0, and otherwise loads
	 * default values.
	 */
	private int position;


	/**
	 * @classes
	 */
	public static class TimestampMatch
	{
		/**
		 * Combination modes for the merging constructor. A TimestampMatch is an interval in epoch
		 * milliseconds, and -1 on either side leaves that side open.
		 */
		public static final int AND = 0;
		public static final int OR = 1;

		/**
		 * Both sides start at -1, so an interval built from two nulls is open on both ends.
		 */
		private long timestampStart = -1, timestampStop = -1;

		/**
		 * Converts each given Time with toMillis(true), which ignores the Time's own isDst flag
		 * and works daylight saving out itself; a null side keeps its -1.
		 */
		public TimestampMatch( Time start, Time stop )
		{
			if( start != null )
				timestampStart = start.toMillis( true );
			
			if( stop != null )
				timestampStop = stop.toMillis( true );
		}
		
		/**
		 * AND keeps the later start and, when match1 has a set stop lower than match2's, that
		 * stop. OR keeps the earlier start and, when match1 has a set stop higher than match2's,
		 * that stop. In every other case the stop comes from match2, -1 included. Example, AND of
		 * [10:00, open] and [open, 12:00]: the start is max(10:00, -1) = 10:00 and, as match1's
		 * stop is -1, the stop is match2's 12:00.
		 */
		public TimestampMatch( TimestampMatch match1, TimestampMatch match2, int operator )
		{
			if( operator == AND )
			{
				// An open start is -1, so any set start wins this comparison.
				if( match1.getStart() > match2.getStart() )
					timestampStart = match1.getStart();
				else
					timestampStart = match2.getStart();
				
				if( match1.getStop() >= 0 && match1.getStop() < match2.getStop() )
					timestampStop = match1.getStop();
				else
					timestampStop = match2.getStop();
			}
			else if( operator == OR )
			{
				// An open start (-1) is lower than any set one, so it wins and the result stays
				// open on that side.
				if( match1.getStart() < match2.getStart() )
					timestampStart = match1.getStart();
				else
					timestampStart = match2.getStart();
				
				if( match1.getStop() >= 0 && match1.getStop() > match2.getStop() )
					timestampStop = match1.getStop();
				else
					timestampStop = match2.getStop();
			}
		}
		
		/**
		 * Returns the start when it is still in the future and not after a set stop, otherwise 0.
		 * Example: for start 14:30 and stop 14:30:59, at 14:10 this gives 14:30 in milliseconds,
		 * and at 14:31 it gives 0.
		 */
		public long getLowestTimestamp()
		{
			Time time = new Time();
			
			time.setToNow();
			
			// An open start is -1, which is never above the current time, so an interval with no
			// start always gives 0.
			if( time.toMillis( true ) >= timestampStart )
				return 0;
			
			// A start after a set stop makes an empty interval, which also gives 0.
			if( timestampStart > timestampStop && timestampStop >= 0 )
				return 0;
			
			return timestampStart;
		}
		
		public long getStart()
		{
			return timestampStart;
		}
		
		public long getStop()
		{
			return timestampStop;
		}

		/**
		 * Produces "Before", "After" or "Between" followed by the set bounds in Time.toString
		 * form. An open start selects "Before" and an open stop selects "After". With both sides
		 * open the result is just "Before ".
		 */
		public String toString()
		{
			Time time;
			String result = "";
			
			if( timestampStart < 0 )
				result = "Before ";
			else if( timestampStop < 0 )
				result = "After ";
			else
				result = "Between ";
			
			if( timestampStart >= 0 )
			{
				time = new Time();
				time.set( timestampStart );
				result += time.toString();
				
				if( timestampStop >= 0 )
				{
					time = new Time();
					time.set( timestampStop );
					result += " and " + time.toString();
				}
			}
			else if( timestampStop >= 0 )
			{
				time = new Time();
				time.set( timestampStop );
				result += time.toString();
			}

			return result;
		}
	}
	
	/**
	 * Wraps the encoded action list of one scheduler. Actions are separated by ';', the fields of
	 * one action by ',' and the values inside one field by ':', with the numeric type always
	 * first. Example: add(TYPE_PREFERENCES_CHECKBOX, "sound", true) then
	 * add(TYPE_CONTROLLER_UPDATE_HOST, 3, "host") gives "0,sound,1;12,3,host". It is an inner
	 * class, so each instance belongs to a Scheduler, and getContext() inside it reaches that
	 * Scheduler.
	 */
	public class Actions
	{
		/**
		 * @constants
		 */
		public static final int COMMUNITY_ANONYMOUS_ID = 1;
		public static final int COMMUNITY_MINE_ID = 2;

		/**
		 * Second field of the add-to and remove-from actions; it tells whether the ':' values are
		 * device ids or community ids.
		 */
		public static final int SUBTYPE_DEVICE = 0;
		public static final int SUBTYPE_COMMUNITY = 1;

		// Preferences
		private static final String PREFERENCES_CHECKBOX = "preferences_checkbox";
		private static final String PREFERENCES_LIST = "preferences_list";
		private static final String PREFERENCES_EDITTEXT = "preferences_edittext";
		private static final String PREFERENCES_RINGTONE = "preferences_ringtone";
		/**
		 * Type numbers stored as an action's first field. Each equals the position of its key
		 * string in the list inside getTypeID(Object); CONTROLLER_SAVE is last in that list and
		 * its type is 19.
		 */
		public static final int TYPE_PREFERENCES_CHECKBOX = 0;
		public static final int TYPE_PREFERENCES_LIST = 1;
		public static final int TYPE_PREFERENCES_EDITTEXT = 2;
		public static final int TYPE_PREFERENCES_RINGTONE = 3;

		// Configuration
		private static final String SEND_CAPTCHA_TO = "send_captcha_to";
		private static final String RECEIVE_CAPTCHA_FROM = "receive_captcha_from";
		public static final String ADD_TO_SEND_CAPTCHA_TO = "add_to_send_captcha_to";
		public static final String ADD_TO_RECEIVE_CAPTCHA_FROM = "add_to_receive_captcha_from";
		public static final String REMOVE_FROM_SEND_CAPTCHA_TO = "remove_from_send_captcha_to";
		public static final String REMOVE_FROM_RECEIVE_CAPTCHA_FROM = "remove_from_receive_captcha_from";
		public static final int TYPE_CONFIGURATION_SEND_CAPTCHA_TO = 4;
		public static final int TYPE_CONFIGURATION_RECEIVE_CAPTCHA_FROM = 5;
		public static final int TYPE_CONFIGURATION_ADD_TO_SEND_CAPTCHA_TO = 6;
		public static final int TYPE_CONFIGURATION_ADD_TO_RECEIVE_CAPTCHA_FROM = 7;
		public static final int TYPE_CONFIGURATION_REMOVE_FROM_SEND_CAPTCHA_TO = 8;
		public static final int TYPE_CONFIGURATION_REMOVE_FROM_RECEIVE_CAPTCHA_FROM = 9;

		// Controller
		public static final String CONTROLLER_ENABLE = "controller_enable";
		public static final String CONTROLLER_DISABLE = "controller_disable";
		public static final String CONTROLLER_UPDATE_HOST = "controller_update_host";
		public static final String CONTROLLER_UPDATE_PORT = "controller_update_port";
		public static final String CONTROLLER_REFRESH = "controller_refresh";
		public static final String CONTROLLER_SAVE = "controller_save";
		public static final int TYPE_CONTROLLER_ENABLE = 10;
		public static final int TYPE_CONTROLLER_DISABLE = 11;
		public static final int TYPE_CONTROLLER_UPDATE_HOST = 12;
		public static final int TYPE_CONTROLLER_UPDATE_PORT = 13;
		public static final int TYPE_CONTROLLER_REFRESH = 14;
		public static final int TYPE_CONTROLLER_SAVE = 19;

		// Scheduler
		public static final String SCHEDULER_ENABLE = "scheduler_enable";
		public static final String SCHEDULER_DISABLE = "scheduler_disable";
		public static final String SCHEDULER_SAVE = "scheduler_save";
		public static final int TYPE_SCHEDULER_ENABLE = 15;
		public static final int TYPE_SCHEDULER_DISABLE = 16;
		public static final int TYPE_SCHEDULER_SAVE = 17;

		// Preferences
		private static final String PREFERENCES_SAVE = "preferences_save";
		public static final int TYPE_PREFERENCES_SAVE = 18;

		// Sizes
		public static final int TYPE_COUNT = 20;

		// Separators
		private static final String SEPARATOR = ";";
		/**
		 * Three levels of splitting: ';' between actions, ',' between fields and ':' between the
		 * values of one field. Keys, and some values, go through encodeSeparators so user text
		 * stays inside one field.
		 */
		private static final String SUB_SEPARATOR = ",";
		private static final String VALUE_SEPARATOR = ":";

		
		/**
		 * @attributes
		 */
		private String actions;
		private Context context;


		/**
		 * @constructor
		 */
		public Actions(Context context, String actions)
		{
			// Initialize the attributes
			this.actions = actions;
			this.context = context;
		}

		/**
		 * Appends a type-only action. A null or empty list is reset to "" first so no leading ';'
		 * appears. Every add returns true except the String[] form when it gets no values.
		 */
		public boolean add(int type)
		{
			// Add the separator if the
			// actions are already defined
			if( actions != null && !actions.equals( "" ) )
				actions += SEPARATOR;
			else
				actions = "";
			
			// Add the action type
			actions += type;
			
			return true;
		}
		
		/**
		 * Appends "type,value" with no escaping; for example add(15, 4) gives "15,4", which
		 * execute reads as enabling scheduler 4.
		 */
		public boolean add(int type, int value)
		{
			// Add the separator if the
			// actions are already defined
			if( actions != null && !actions.equals( "" ) )
				actions += SEPARATOR;
			else
				actions = "";
			
			// Add the action
			actions += type + SUB_SEPARATOR + value;
			
			return true;
		}
		
		/**
		 * Both number forms go through the single-value String form below.
		 */
		public boolean add(int type, int key, long value)
		{
			return add( type, key, String.valueOf( value ) );
		}
		
		public boolean add(int type, int key, int value)
		{
			return add( type, key, String.valueOf( value ) );
		}
		
		public boolean add(int type, int key, String value)
		{
			String[] tmp = new String[1];
			tmp[0] = value;
			
			return add( type, key, tmp );
		}
		
		/**
		 * Writes "type,key,v1:v2:..." with neither key nor values escaped. Example:
		 * add(TYPE_CONFIGURATION_ADD_TO_SEND_CAPTCHA_TO, SUBTYPE_DEVICE, {"4", "7"}) gives
		 * "6,0,4:7". A null or empty array returns false and leaves the list untouched.
		 */
		public boolean add(int type, int key, String[] values)
		{
			if( values == null || values.length == 0 )
				return false;

			// Add the separator if the
			// actions are already defined
			if( actions != null && !actions.equals( "" ) )
				actions += SEPARATOR;
			else
				actions = "";
			
			// Add the action
			actions += type + SUB_SEPARATOR + key + SUB_SEPARATOR + values[0];
			
			for(int i = 1; i < values.length; i++)
				 actions += VALUE_SEPARATOR + values[i];
			
			return true;
		}

		/**
		 * Stores the flag as "1" or "0" after the escaped key; execute turns "1" back into true
		 * and anything else into false.
		 */
		public boolean add(int type, String key, boolean value)
		{
			// Add the separator if the
			// actions are already defined
			if( actions != null && !actions.equals( "" ) )
				actions += SEPARATOR;
			else
				actions = "";
			
			// Add the action
			actions += type + SUB_SEPARATOR + encodeSeparators( key ) + SUB_SEPARATOR + ( value ? "1" : "0" );
			
			return true;
		}

		/**
		 * Only the key is escaped here, so the value must hold none of the three separators.
		 */
		public boolean add(int type, String key, String value)
		{
			// Add the separator if the
			// actions are already defined
			if( actions != null && !actions.equals( "" ) )
				actions += SEPARATOR;
			else
				actions = "";
			
			// Add the action
			actions += type + SUB_SEPARATOR + encodeSeparators( key ) + SUB_SEPARATOR + value;
			
			return true;
		}
		
		/**
		 * Writes "type,key,value:valueType" with all three parts escaped. execute stores the part
		 * before ':' into the preference, while the summary and the view show the part after it
		 * for the list and ringtone types.
		 */
		public boolean add(int type, String key, String value, String valueType)
		{
			// Add the separator if the
			// actions are already defined
			if( actions != null && !actions.equals( "" ) )
				actions += SEPARATOR;
			else
				actions = "";
			
			// Add the action
			actions += type + SUB_SEPARATOR + encodeSeparators( key ) + SUB_SEPARATOR + encodeSeparators( value ) + 
				VALUE_SEPARATOR + encodeSeparators( valueType );
			
			return true;
		}
		
		/**
		 * Rebuilds the list without the action at index, so later actions move down one index. An
		 * empty list or an index out of range changes nothing.
		 */
		public void delete(int index)
		{
			if( actions == null || actions.equals( "" ) )
				return;
			
			String[] tmp = actions.split( Pattern.quote( SEPARATOR ) );
			
			if( index < 0 || index >= tmp.length )
				return;
			
			actions = "";
			
			for(int i = 0; i < tmp.length; i++)
				if( i != index )
				{
					if( !actions.equals( "" ) )
						actions += SEPARATOR;
					
					actions += tmp[i];
				}
		}

		/**
		 * Runs the action at index against live app state. Returns false for an empty list, a bad
		 * index, an unknown type, an add or remove that changed nothing, or a failed save or
		 * refresh. A setting already in the wanted state counts as success. Type and id fields go
		 * through Integer.valueOf, so a non-numeric one throws NumberFormatException.
		 */
		public boolean execute(int index)
		{
			if( actions == null || actions.equals( "" ) )
				return false;
			
			String[] tmp = actions.split( Pattern.quote( SEPARATOR ) );
			
			if( index < 0 || index >= tmp.length )
				return false;
			
			// Fields of this action: [0] the type, [1] the key or id, [2] the value when there is
			// one.
			String[] action = tmp[index].split( Pattern.quote( SUB_SEPARATOR ) );
			Preferences preference;
			HomeFragment.SendToAdapter sendToAdapter;
			HomeFragment.ReceiveFromAdapter receiveFromAdapter;
			Scheduler scheduler;
			Controller controller;
			Controller.Configuration configuration;

			switch( Integer.valueOf( action[0] ) )
			{
				// Change a boolean preference
				case TYPE_PREFERENCES_CHECKBOX:
					
					preference = new Preferences( context );
					// The key is unescaped before use, as add(type, String key, boolean) escaped
					// it.
					preference.setBoolean( decodeSeparators( action[1] ), decodeSeparators( action[2] ).equals( "1" ) );
					
					return true;

					
				// Change a list, an edittext or a ringtone preference
				case TYPE_PREFERENCES_LIST:
				case TYPE_PREFERENCES_EDITTEXT:
				case TYPE_PREFERENCES_RINGTONE:
					
					// Retrieve data
					String[] data = action[2].split( Pattern.quote( VALUE_SEPARATOR ) );
					
					// Set data
					preference = new Preferences( context );
					// Only the part before ':' is stored; the part after it serves the summary and
					// the view.
					preference.setString( decodeSeparators( action[1] ), decodeSeparators( data[0] ) );
					
					return true;

					
				// Execute the "send to" action
				case TYPE_CONFIGURATION_SEND_CAPTCHA_TO:
					
					sendToAdapter = new HomeFragment.SendToAdapter( context );
					// load() returns the index of the currently selected item, which is compared
					// with the target index in action[1].
					int sendToIndex = sendToAdapter.load();
					
					// When the target is already selected nothing runs and the action still
					// succeeds.
					if( sendToIndex != Integer.valueOf( action[1] ) )
					{
						// Retrieve previous and new items
						HomeFragment.SendToItem sendToOldItem = (HomeFragment.SendToItem) sendToAdapter.getItem( sendToIndex );
						// Items of type 2 take no selected values. For the other items, the
						// optional third field is handed to setSelectedValues before sendToExecute
						// switches from the old item to the new one.
						HomeFragment.SendToItem sendToNewItem = (HomeFragment.SendToItem) sendToAdapter.getItem( Integer.valueOf( action[1] ) );

						// Set values
						if( sendToNewItem.getType() != 2 )
							if( action.length > 2 )
								sendToNewItem.setSelectedValues( Integer.valueOf( action[2] ) );
						
						// Execute action
						HomeFragment.sendToExecute( context, sendToOldItem, sendToNewItem );
					}
					
					return true;
					

				// Execute the "receive from" action
				case TYPE_CONFIGURATION_RECEIVE_CAPTCHA_FROM:
					
					receiveFromAdapter = new HomeFragment.ReceiveFromAdapter( context );
					int receiveFromIndex = receiveFromAdapter.load();
					
					// Unlike the send case, the old item is executed with false before the new one
					// is executed with true, and action[2] is required whenever the new item's
					// type is not 1.
					if( receiveFromIndex != Integer.valueOf( action[1] ) )
					{
						// Retrieve previous new items
						HomeFragment.ReceiveFromItem receiveFromOldItem = (HomeFragment.ReceiveFromItem) receiveFromAdapter.getItem( receiveFromIndex );
						HomeFragment.ReceiveFromItem receiveFromNewItem = (HomeFragment.ReceiveFromItem) receiveFromAdapter.getItem( Integer.valueOf( action[1] ) );
						
						// Execute actions
						HomeFragment.receiveFromExecute( context, receiveFromOldItem, false );
						
						// Set values
						if( receiveFromNewItem.getType() != 1 )
							receiveFromNewItem.setSelectedValues( Integer.valueOf( action[2] ) );
						
						// Execute actions
						HomeFragment.receiveFromExecute( context, receiveFromNewItem, true );
					}
					
					return true;


				// Execute the "add to" action
				case TYPE_CONFIGURATION_ADD_TO_SEND_CAPTCHA_TO:
					
					// Adds ids to the send target named by action[1]: item 1 for devices, item 2
					// for communities. If another item is current, the action switches to the
					// target item with only the listed ids selected.
					sendToAdapter = new HomeFragment.SendToAdapter( context );
					sendToIndex = sendToAdapter.load();
					
					switch( Integer.valueOf( action[1] ) )
					{
						// Devices
						case SUBTYPE_DEVICE:
							
							// Target already current: the ids are added to it and it is run again
							// with a null old item, as the selection itself does not change.
							if( sendToIndex == 1 )
							{
								HomeFragment.SendToItem sendToNewItem = (HomeFragment.SendToItem) sendToAdapter.getItem( sendToIndex );
								boolean edited = false;

								if( sendToNewItem.getType() != 2 )
								{
									// The ids come from the value field, ':'-separated as
									// add(type, key, String[]) writes them.
									data = action[2].split( ":" );
									
									// The non-short-circuit '|' makes every id get added; with
									// '||' the calls would stop after the first id that returned
									// true.
									for(int i = 0; i < data.length; i++)
										edited = edited | sendToNewItem.addSelectedDeviceId( Integer.valueOf( data[i] ) );
									
									// No new id was added: control falls through to break and the
									// action returns false.
									if( edited )
									{
										HomeFragment.sendToExecute( context, null, sendToNewItem );
										return true;
									}
								}
							}
							else
							{
								HomeFragment.SendToItem sendToOldItem = (HomeFragment.SendToItem) sendToAdapter.getItem( sendToIndex );
								HomeFragment.SendToItem sendToNewItem = (HomeFragment.SendToItem) sendToAdapter.getItem( 1 );
								boolean edited = false;
								
								if( sendToNewItem.getType() != 2 )
								{
									data = action[2].split( ":" );
									
									// Clears the target item's earlier selection so only the
									// listed ids are selected after the switch.
									sendToNewItem.setSelectedValues( 0 );
									
									for(int i = 0; i < data.length; i++)
										edited = edited | sendToNewItem.addSelectedDeviceId( Integer.valueOf( data[i] ) );
									
									if( edited )
									{
										HomeFragment.sendToExecute( context, sendToOldItem, sendToNewItem );
										return true;
									}
								}
							}
							
							break;

							
						// Communities
						case SUBTYPE_COMMUNITY:
						
							// Same steps as the device case, using item 2 and community ids.
							if( sendToIndex == 2 )
							{
								HomeFragment.SendToItem sendToNewItem = (HomeFragment.SendToItem) sendToAdapter.getItem( sendToIndex );
								boolean edited = false;

								if( sendToNewItem.getType() != 2 )
								{
									data = action[2].split( ":" );
									
									for(int i = 0; i < data.length; i++)
										edited = edited | sendToNewItem.addSelectedCommunityId( Integer.valueOf( data[i] ) );
									
									if( edited )
									{
										HomeFragment.sendToExecute( context, null, sendToNewItem );
										return true;
									}
								}
							}
							else
							{
								HomeFragment.SendToItem sendToOldItem = (HomeFragment.SendToItem) sendToAdapter.getItem( sendToIndex );
								HomeFragment.SendToItem sendToNewItem = (HomeFragment.SendToItem) sendToAdapter.getItem( 2 );
								boolean edited = false;
								
								if( sendToNewItem.getType() != 2 )
								{
									data = action[2].split( ":" );
									
									sendToNewItem.setSelectedValues( 0 );
									
									for(int i = 0; i < data.length; i++)
										edited = edited | sendToNewItem.addSelectedCommunityId( Integer.valueOf( data[i] ) );
									
									if( edited )
									{
										HomeFragment.sendToExecute( context, sendToOldItem, sendToNewItem );
										return true;
									}
								}
							}
							
							break;
							
						default:
							
							return false;
					}
					
					// Reached only when no id changed the selection.
					return false;


				// Execute the "add to" action
				case TYPE_CONFIGURATION_ADD_TO_RECEIVE_CAPTCHA_FROM:
					
					receiveFromAdapter = new HomeFragment.ReceiveFromAdapter( context );
					receiveFromIndex = receiveFromAdapter.load();
					
					switch( Integer.valueOf( action[1] ) )
					{
						case SUBTYPE_COMMUNITY:

							// The receive side accepts only communities, held by item 1; any other
							// subtype returns false.
							if( receiveFromIndex == 1 )
							{
								HomeFragment.ReceiveFromItem receiveFromNewItem = (HomeFragment.ReceiveFromItem) receiveFromAdapter.getItem( receiveFromIndex );
								boolean edited = false;

								if( receiveFromNewItem.getType() != 2 )
								{
									data = action[2].split( ":" );
									
									for(int i = 0; i < data.length; i++)
										edited = edited | receiveFromNewItem.addSelectedCommunityId( Integer.valueOf( data[i] ) );
									
									if( edited )
									{
										HomeFragment.receiveFromExecute( context, receiveFromNewItem, true );
										return true;
									}
								}
							}
							else
							{
								HomeFragment.ReceiveFromItem receiveFromOldItem = (HomeFragment.ReceiveFromItem) receiveFromAdapter.getItem( receiveFromIndex );
								HomeFragment.ReceiveFromItem receiveFromNewItem = (HomeFragment.ReceiveFromItem) receiveFromAdapter.getItem( 1 );
								boolean edited = false;
								
								// The current item is executed with false before the new item's
								// type is checked, so it is turned off even when this branch then
								// returns false.
								HomeFragment.receiveFromExecute( context, receiveFromOldItem, false );
								
								if( receiveFromNewItem.getType() != 1 )
								{
									data = action[2].split( ":" );
									
									receiveFromNewItem.setSelectedValues( 0 );
									
									for(int i = 0; i < data.length; i++)
										edited = edited | receiveFromNewItem.addSelectedCommunityId( Integer.valueOf( data[i] ) );
									
									if( edited )
									{
										HomeFragment.receiveFromExecute( context, receiveFromNewItem, true );
										return true;
									}
								}
							}
							
							break;
							
						default:
							
							return false;
					}

					return false;

					
				// Execute the "remove from" action
				case TYPE_CONFIGURATION_REMOVE_FROM_SEND_CAPTCHA_TO:

					sendToAdapter = new HomeFragment.SendToAdapter( context );
					sendToIndex = sendToAdapter.load();
					
					switch( Integer.valueOf( action[1] ) )
					{
						// Devices
						case SUBTYPE_DEVICE:
							
							// Removal acts only when the target item is the current one; otherwise
							// the action returns false.
							if( sendToIndex == 1 )
							{
								HomeFragment.SendToItem sendToNewItem = (HomeFragment.SendToItem) sendToAdapter.getItem( sendToIndex );
								boolean edited = false;

								if( sendToNewItem.getType() != 2 )
								{
									data = action[2].split( ":" );
									
									for(int i = 0; i < data.length; i++)
										edited = edited | sendToNewItem.removeSelectedDeviceId( Integer.valueOf( data[i] ) );
									
									// getSelectedValues() of 0 means nothing is left selected.
									if( edited && sendToNewItem.getSelectedValues() != 0 )
									{
										HomeFragment.sendToExecute( context, null, sendToNewItem );
										return true;
									}
									else if( edited )
									{
										// With the last id removed, the action switches from the
										// emptied item to item 0.
										HomeFragment.SendToItem sendToOldItem = sendToNewItem;
										sendToNewItem = (HomeFragment.SendToItem) sendToAdapter.getItem( 0 );
										
										HomeFragment.sendToExecute( context, sendToOldItem, sendToNewItem );
										return true;
									}
								}
							}
							
							break;

							
						case SUBTYPE_COMMUNITY:
							
							if( sendToIndex == 2 )
							{
								HomeFragment.SendToItem sendToNewItem = (HomeFragment.SendToItem) sendToAdapter.getItem( sendToIndex );
								boolean edited = false;

								if( sendToNewItem.getType() != 2 )
								{
									data = action[2].split( ":" );
									
									for(int i = 0; i < data.length; i++)
										edited = edited | sendToNewItem.removeSelectedCommunityId( Integer.valueOf( data[i] ) );
									
									if( edited && sendToNewItem.getSelectedValues() != 0 )
									{
										HomeFragment.sendToExecute( context, null, sendToNewItem );
										return true;
									}
									else if( edited )
									{
										HomeFragment.SendToItem sendToOldItem = sendToNewItem;
										sendToNewItem = (HomeFragment.SendToItem) sendToAdapter.getItem( 0 );
										
										HomeFragment.sendToExecute( context, sendToOldItem, sendToNewItem );
										return true;
									}
								}
							}
							
							break;

							
						default:
							
							return false;
					}
					
					return false;

				// Execute the "remove from" action
				case TYPE_CONFIGURATION_REMOVE_FROM_RECEIVE_CAPTCHA_FROM:
					
					receiveFromAdapter = new HomeFragment.ReceiveFromAdapter( context );
					receiveFromIndex = receiveFromAdapter.load();

					switch( Integer.valueOf( action[1] ) )
					{
						// Same rules for the receive side: communities only, in item 1.
						case SUBTYPE_COMMUNITY:

							if( receiveFromIndex == 1 )
							{
								HomeFragment.ReceiveFromItem receiveFromNewItem = (HomeFragment.ReceiveFromItem) receiveFromAdapter.getItem( receiveFromIndex );
								boolean edited = false;

								if( receiveFromNewItem.getType() != 2 )
								{
									data = action[2].split( ":" );
									
									for(int i = 0; i < data.length; i++)
										edited = edited | receiveFromNewItem.removeSelectedCommunityId( Integer.valueOf( data[i] ) );
									
									if( edited && receiveFromNewItem.getSelectedValues() != 0 )
									{
										HomeFragment.receiveFromExecute( context, receiveFromNewItem, true );
										return true;
									}
									else if( edited )
									{
										// Switches to item 0 by turning the emptied item off and
										// item 0 on, in that order.
										HomeFragment.ReceiveFromItem receiveFromOldItem = receiveFromNewItem;
										receiveFromNewItem = (HomeFragment.ReceiveFromItem) receiveFromAdapter.getItem( 0 );
										
										HomeFragment.receiveFromExecute( context, receiveFromOldItem, false );
										HomeFragment.receiveFromExecute( context, receiveFromNewItem, true );
										return true;
									}
								}
							}
							
							break;
							
						default:
							
							return false;
					}
					
					return false;

					
				// Execute the "enable controller" action
				case TYPE_CONTROLLER_ENABLE:

					// action[1] is the controller id, and the action's result is the result of
					// save().
					controller = new Controller( context, Integer.valueOf( action[1] ) );
					controller.setEnable( true );
					
					return controller.save();

					
				// Execute the "disable controller" action
				case TYPE_CONTROLLER_DISABLE:
					
					controller = new Controller( context, Integer.valueOf( action[1] ) );
					controller.setEnable( false );

					return controller.save();

					
				// Execute the "update controller host" action
				case TYPE_CONTROLLER_UPDATE_HOST:

					controller = new Controller( context, Integer.valueOf( action[1] ) );
					configuration = controller.getConfiguration();
					// The host is stored exactly as written in the action, without unescaping.
					configuration.setHost( action[2] );
					controller.setConfiguration( configuration );
					
					return controller.save();

					
				// Execute the "update controller port" action
				case TYPE_CONTROLLER_UPDATE_PORT:

					controller = new Controller( context, Integer.valueOf( action[1] ) );
					configuration = controller.getConfiguration();
					configuration.setPort( action[2] );
					controller.setConfiguration( configuration );
					
					return controller.save();

					
				// Execute the "refresh links to the controller" action
				case TYPE_CONTROLLER_REFRESH:

					controller = new Controller( context, Integer.valueOf( action[1] ) );
					// The content is replaced by an empty one before the client-specific refresh
					// runs.
					controller.setContent( new Controller.Content( context, "" ) );

					// The two client names checked here select a refresh routine, and a returned 2
					// is the only value that counts as success. Any other client only gets the
					// controllers saved.
					if( controller.getClient().equals( "jDownloader" ) )
						return JDownloaderFragment.refreshLinks( context, controller, null ) == 2;
					else if( controller.getClient().equals( "pyLoad" ) )
						return PyLoadFragment.refreshLinks( context, controller, null ) == 2;
					
					// Other clients: save the controllers
					JdCaptcha.saveExecute( context, "controllers" );
					
					return true;
					
					
				// Execute the "enable scheduler" action
				case TYPE_SCHEDULER_ENABLE:

					// action[1] is the id of the scheduler to load and change, which need not be
					// the one running these actions.
					scheduler = new Scheduler( context, Integer.valueOf( action[1] ) );
					scheduler.setEnable( true );
					
					return scheduler.save();

					
				// Execute the "disable scheduler" action
				case TYPE_SCHEDULER_DISABLE:

					scheduler = new Scheduler( context, Integer.valueOf( action[1] ) );
					scheduler.setEnable( false );
					
					return scheduler.save();

					
				// Execute the "save scheduler" action
				case TYPE_SCHEDULER_SAVE:

					JdCaptcha.saveExecute( context, "scheduler" );
					
					return true;

					
				// Execute the "save preferences" action
				case TYPE_PREFERENCES_SAVE:
	
					PreferencesActivity.saveExecute( context );
					
					return true;
					
					
				// Execute the "save controllers" action
				case TYPE_CONTROLLER_SAVE:
					
					JdCaptcha.saveExecute( context, "controllers" );
					
					return true;
					
					
				default:
					
					// An unknown type is logged and reported as a failure, which stops
					// ExecuteActions.
					Log.e( "Action not found: " + action[0] );
					return false;
			}
		}

		/**
		 * Counts actions by splitting on ';'; a null or empty list has 0.
		 */
		public int getCount()
		{
			if( actions == null || actions.equals( "" ) )
				return 0;

			String[] tmp = actions.split( Pattern.quote( SEPARATOR ) );

			return tmp.length;
		}

		/**
		 * Joins one line per action, each built by getSummary(String) and starting with '- ', with
		 * HTML line breaks between them.
		 */
		public String getSummary()
		{
			String summary = "";

			if( actions == null || actions.equals( "" ) )
				return summary;
			
			String[] tmp = actions.split( Pattern.quote( SEPARATOR ) );
			
			for(int i = 0; i < tmp.length; i++)
			{
				if( i > 0 )
					summary += "<br />";

				summary += getSummary(tmp[i]);
			}

			return summary;
		}

		/**
		 * Maps a key to an action type, or returns -1 when nothing fits.
		 */
		public int getTypeID(Object key)
		{
			int i;
			int type = -1;
			
			// Keys whose text starts with the ItemPreference class name are cast to PreferenceTag.
			// Its types 101 to 104 map to the four preference types, and any other type leaves -1.
			if( key.toString().matches( "^com\\.dalnovik\\.ui\\.ItemPreference.*" ) )
			{
				switch( ( (ItemPreference.PreferenceTag) key ).getType() )
				{
					case 101:
						type = TYPE_PREFERENCES_CHECKBOX;
						break;

					case 102:
						type = TYPE_PREFERENCES_LIST;
						break;
						
					case 103:
						type = TYPE_PREFERENCES_EDITTEXT;
						break;

					case 104:
						type = TYPE_PREFERENCES_RINGTONE;
						break;
				}
			}
			else
			{
				String keyStr = key.toString();
				
				String[] actionsTypes = {
					PREFERENCES_CHECKBOX,
					PREFERENCES_LIST,
					PREFERENCES_EDITTEXT,
					PREFERENCES_RINGTONE,
					SEND_CAPTCHA_TO,
					RECEIVE_CAPTCHA_FROM,
					ADD_TO_SEND_CAPTCHA_TO,
					ADD_TO_RECEIVE_CAPTCHA_FROM,
					REMOVE_FROM_SEND_CAPTCHA_TO,
					REMOVE_FROM_RECEIVE_CAPTCHA_FROM,
					CONTROLLER_ENABLE,
					CONTROLLER_DISABLE,
					CONTROLLER_UPDATE_HOST,
					CONTROLLER_UPDATE_PORT,
					CONTROLLER_REFRESH,
					SCHEDULER_ENABLE,
					SCHEDULER_DISABLE,
					SCHEDULER_SAVE,
					PREFERENCES_SAVE,
					CONTROLLER_SAVE,
				};
				
				// Positions in actionsTypes equal the TYPE_ values, so a matching index is the
				// type itself.
				for(i = 0; i < actionsTypes.length; i++)
					if( keyStr.equals( actionsTypes[i] ) )
						type = i;
			}
			
			return type;
		}

		/**
		 * Builds a row for the action at index from R.layout.action, or returns null for an empty
		 * list or a bad index. The row is tagged with index for the long-click listener, so its
		 * tag goes stale when delete() shifts indexes.
		 */
		public RelativeLayout getView(int index, View.OnLongClickListener listener)
		{
			if( actions == null || actions.equals( "" ) )
				return null;

			String[] tmp = actions.split( Pattern.quote( SEPARATOR ) );
			
			if( index < 0 || index >= tmp.length )
				return null;
			
			String[] action = tmp[index].split( Pattern.quote( SUB_SEPARATOR ) );
			
			LayoutInflater inflaterView = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			RelativeLayout view = (RelativeLayout) inflaterView.inflate( R.layout.action, null );
			
			view.findViewById( R.id.icon ).setVisibility( View.INVISIBLE );
			
			switch( Integer.valueOf( action[0] ) )
			{
				// Preferences
				case TYPE_PREFERENCES_CHECKBOX:
				case TYPE_PREFERENCES_LIST:
				case TYPE_PREFERENCES_EDITTEXT:
				case TYPE_PREFERENCES_RINGTONE:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );

					// Set title
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( Preferences.getKeyTitle( context, action[1] ) );
					
					// Set description
					( (TextView) view.findViewById( R.id.description ) ).setCustomText(
						formatPreference( Integer.valueOf( action[0] ), action[2] )
					);
					
					break;

					
				// Send captcha to
				case TYPE_CONFIGURATION_SEND_CAPTCHA_TO:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.send_captcha_to );
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatSendCaptchaTo( action ) );
					
					break;

					
				// Receive from
				case TYPE_CONFIGURATION_RECEIVE_CAPTCHA_FROM:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.receive_captcha_from );
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatReceiveCaptchaFrom( action ) );
					
					break;

					
				// Add to send captcha to
				case TYPE_CONFIGURATION_ADD_TO_SEND_CAPTCHA_TO:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText(
						Utilities.getString(
							1,
							context,
							R.string.add_to_,
							Utilities.getString( context, R.string.send_captcha_to )
						)
					);
					( (TextView) view.findViewById( R.id.description ) ).setCustomText(
						formatAddRemove(
							R.string.add__to_,
							action,
							R.string.send_captcha_to,
							false
						)
					);
					
					break;

					
				// Add to receive captcha from
				case TYPE_CONFIGURATION_ADD_TO_RECEIVE_CAPTCHA_FROM:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText(
						Utilities.getString(
							1,
							context,
							R.string.add_to_,
							Utilities.getString( context, R.string.receive_captcha_from )
						)
					);
					( (TextView) view.findViewById( R.id.description ) ).setCustomText(
						formatAddRemove(
							R.string.add__to_,
							action,
							R.string.receive_captcha_from,
							false
						)
					);
					
					break;

					
				// Remove from send captcha to
				case TYPE_CONFIGURATION_REMOVE_FROM_SEND_CAPTCHA_TO:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText(
						Utilities.getString(
							1,
							context,
							R.string.remove_from_,
							Utilities.getString( context, R.string.send_captcha_to )
						)
					);
					( (TextView) view.findViewById( R.id.description ) ).setCustomText(
						formatAddRemove(
							R.string.remove__from_,
							action,
							R.string.send_captcha_to,
							false
						)
					);
					
					break;

					
				// Remove from receive captcha from
				case TYPE_CONFIGURATION_REMOVE_FROM_RECEIVE_CAPTCHA_FROM:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText(
						Utilities.getString(
							1,
							context,
							R.string.remove_from_,
							Utilities.getString( context, R.string.receive_captcha_from )
						)
					);
					( (TextView) view.findViewById( R.id.description ) ).setCustomText(
						formatAddRemove(
							R.string.remove__from_,
							action,
							R.string.receive_captcha_from,
							false
						)
					);
					
					break;

					
				// Enable controller
				case TYPE_CONTROLLER_ENABLE:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.controller_enable );
					( (TextView) view.findViewById( R.id.description ) ).setCustomText(
						formatController( action, false )
					);
					
					break;

					
				// Disable controller
				case TYPE_CONTROLLER_DISABLE:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.controller_disable );
					( (TextView) view.findViewById( R.id.description ) ).setCustomText(
						formatController( action, false )
					);
					
					break;

					
				// Update controller host
				case TYPE_CONTROLLER_UPDATE_HOST:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.controller_update_host );
					( (TextView) view.findViewById( R.id.description ) ).setCustomText(
						formatController( action, R.string.host, false )
					);
					
					break;

					
				// Update controller port
				case TYPE_CONTROLLER_UPDATE_PORT:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.controller_update_port );
					( (TextView) view.findViewById( R.id.description ) ).setCustomText(
						formatController( action, R.string.port, false )
					);
					
					break;

					
				// Refresh controller links
				case TYPE_CONTROLLER_REFRESH:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.controller_refresh );
					( (TextView) view.findViewById( R.id.description ) ).setCustomText(
						formatController( action, false )
					);
					
					break;

					
				// Enable scheduler
				case TYPE_SCHEDULER_ENABLE:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.scheduler_enable );
					( (TextView) view.findViewById( R.id.description ) ).setCustomText(
						formatScheduler( action, false )
					);
					
					break;

					
				// Disable scheduler
				case TYPE_SCHEDULER_DISABLE:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.scheduler_disable );
					( (TextView) view.findViewById( R.id.description ) ).setCustomText(
						formatScheduler( action, false )
					);
					
					break;

					
				// Save scheduler
				case TYPE_SCHEDULER_SAVE:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.scheduler_save );
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( "" );
					
					break;

				
				// Save preferences
				case TYPE_PREFERENCES_SAVE:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.preferences_save );
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( "" );
					
					break;
					
					
				// Save controllers
				case TYPE_CONTROLLER_SAVE:

					( (TextView) view.findViewById( R.id.description ) ).setType( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.controller_save );
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( "" );
					
					break;
					
					
		        // An unknown type keeps the inflated layout's texts.
		        default:

				break;
			}
			
			// Make the texts neither focusable nor clickable
			view.findViewById( R.id.title ).setFocusable( false );
			view.findViewById( R.id.title ).setClickable( false );
			view.findViewById( R.id.description ).setFocusable( false );
			view.findViewById( R.id.description ).setClickable( false );
			
			// Attach data to the view
        	view.setTag( index );
        	view.setOnLongClickListener( listener);

			return view;
		}
		
		/**
		 * Returns the encoded string that Scheduler.setActions stores. It stays null when the
		 * wrapper was built from null and nothing was added.
		 */
		public String toString()
		{
			return actions;
		}


		/**
		 * Private methods ( return type, name, parameters )
		 */
		private String decodeSeparators(String text)
		{
			// Reverses encodeSeparators; for example "a%%ssep%%b" becomes "a,b".
			return text.replaceAll( "%%sep%%", SEPARATOR ).replaceAll( "%%ssep%%", SUB_SEPARATOR ).replaceAll( "%%vsep%%", VALUE_SEPARATOR );
		}
		
		private String encodeSeparators(String text)
		{
			// Replaces each separator with a token that holds none of them, so the text fits in
			// one field; for example "a;b" becomes "a%%sep%%b". None of the three separators has a
			// regex meaning, so replaceAll treats them literally.
			return text.replaceAll( SEPARATOR, "%%sep%%" ).replaceAll( SUB_SEPARATOR, "%%ssep%%" ).replaceAll( VALUE_SEPARATOR, "%%vsep%%" );
		}
		
		/**
		 * Builds the description of an add or remove action. The named devices or communities are
		 * joined by the localized 'and' and placed, with the target name, into the string resource
		 * passed as type. Example: devices 4 and 7 give their two Device names joined by 'and'.
		 */
		private String formatAddRemove(int type, String[] action, int target, boolean light)
		{
			String all = "";
			// The value field holds ':'-separated ids.
			String[] tmp = action[2].split( ":" );
			Device tmpDevice;
			int tmpInt;
			
			switch( Integer.valueOf( action[1] ) )
			{
				case SUBTYPE_DEVICE:
					
					for(int i = 0; i < tmp.length; i++)
					{
						// Each id is passed to Device with the key "uid", and that device's name
						// is shown.
						tmpDevice = new Device( context, "uid", tmp[i] );
						
						if( i > 0 )
							all += " " + Utilities.getString( context, R.string.and ) + " ";
						
						all += tmpDevice.getName();
					}
					
					break;

					
				case SUBTYPE_COMMUNITY:
					
					for(int i = 0; i < tmp.length; i++)
					{
						if( i > 0 )
							all += " " + Utilities.getString( context, R.string.and ) + " ";

						tmpInt = Integer.valueOf( tmp[i] );
						
						// An unknown community id adds no name, though the 'and' before it was
						// already written.
						switch( tmpInt )
						{
							case COMMUNITY_ANONYMOUS_ID:
								all += Utilities.getString( context, R.string.anonymous_community );
								break;
								
							case COMMUNITY_MINE_ID:
								all += Utilities.getString( context, R.string.my_community );
								break;
						}
					}
					
					break;
			}

			// light gives plain text for the summary list; otherwise both parts are wrapped in
			// bold for the HTML row.
			if( light )
				return Utilities.getString(
					1,
					context,
					type,
					all,
					Utilities.getString( context, target )
				);
			else
				return Utilities.getString(
					1,
					context,
					type,
					"<b>" + all + "</b>",
					"<b>" + Utilities.getString( context, target ) + "</b>"
				);
		}

		/**
		 * Describes a controller by its id. light gives "title (client on host)"; otherwise the
		 * title is bold and the client-on-host text is italic, after a line break.
		 */
		private String formatController(String[] action, boolean light)
		{
			Controller controller;
			Controller.Configuration configuration;
			String summary;

			controller = new Controller( context, Integer.valueOf( action[1] ) );
			configuration = controller.getConfiguration();

			if( light )
			{
				summary = controller.getTitle();
				summary += " (";
				// getContext() here is the enclosing Scheduler's, as Actions declares none; it is
				// not the context field.
				summary += Utilities.getString(
					getContext(),
					R.string._on_,
					configuration.getClient(),
					configuration.getHost()
				);
				summary += ")";
			}
			else
			{
				summary = "<b>" + controller.getTitle() + "</b>";
				summary += "<br /><i>";
				summary += Utilities.getString(
					getContext(),
					R.string._on_,
					configuration.getClient(),
					configuration.getHost()
				);
				summary += "</i>";
			}

			return summary;
		}
		
		/**
		 * Names one controller setting, such as its host, through the _s_ resource with the
		 * controller title and the target string.
		 */
		private String formatController(String[] action, int target)
		{
			Controller controller;
			
			controller = new Controller( context, Integer.valueOf( action[1] ) );
			
			return Utilities.getString(
				context,
				R.string._s_,
				controller.getTitle(),
				Utilities.getString( context, target )
			);
		}
		
		/**
		 * Builds the set-to text for a controller setting followed by the raw new value from
		 * action[2], bold unless light. Example for a port update: the set_to text around the
		 * controller's port label, then the port itself.
		 */
		private String formatController(String[] action, int target, boolean light)
		{
			String summary = "";
			
			if( light )
				summary += Utilities.getString(
					1,
					getContext(),
					R.string.set_to,
					formatController( action, target )
				) + " ";
			else
				summary += Utilities.getString(
					1,
					getContext(),
					R.string.set_to,
					"<b>" + formatController( action, target ) + "</b>"
				) + " <b>";

			// The value is shown as stored, with no unescaping.
			summary += action[2];

			if( !light )
				summary += "</b>";
				
			return summary;
		}
		
		/**
		 * Describes a preference action from its value field. Checkbox compares the whole field
		 * with "0"; list and ringtone show the part after ':'; edittext and any other type show
		 * the part before it.
		 */
		private String formatPreference(int type, String action)
		{
			String[] value = action.split( Pattern.quote( VALUE_SEPARATOR ) );
			String result;

			switch( type )
			{
				case TYPE_PREFERENCES_CHECKBOX:
					
					// The whole field is compared, as checkbox actions store only "1" or "0"
					// there.
					if( action.equals( "0" ) )
						result = Utilities.getString(
							context,
							R.string.set_preference_to,
							Utilities.getString( context, R.string.disabled )
						);
					else
						result = Utilities.getString(
							context,
							R.string.set_preference_to,
							Utilities.getString( context, R.string.enabled )
						);
					
					break;

				case TYPE_PREFERENCES_LIST:
				case TYPE_PREFERENCES_RINGTONE:
					
					// value[1] needs a ':' in the field, which add(type, key, value, valueType)
					// always writes.
					result = Utilities.getString(
						context,
						R.string.set_preference_to,
						decodeSeparators( value[1] )
					);
					
					break;
					
				default:
					
					result = Utilities.getString(
						context,
						R.string.set_preference_to,
						decodeSeparators( value[0] )
					);
					
					break;
			}
			
			return result;
		}

		/**
		 * Loads the receive-from items to name the target. Type 1 items are named by their title;
		 * other items are named by their values after the stored number is applied. With no value
		 * field and a type other than 1 the text stays empty.
		 */
		private String formatReceiveCaptchaFrom(String[] action)
		{
			HomeFragment.ReceiveFromAdapter receiveFromAdapter = new HomeFragment.ReceiveFromAdapter( context );
			receiveFromAdapter.load();
			HomeFragment.ReceiveFromItem receiveFromItem = (HomeFragment.ReceiveFromItem) receiveFromAdapter.getItem( Integer.valueOf( action[1] ) );
			String str = "";
			
			if( receiveFromItem.getType() == 1 )
				str = Utilities.formatString( context, 1, receiveFromItem.getTitle() );
			else if( action.length > 2 )
			{
				receiveFromItem.setSelectedValues( Integer.valueOf( action[2] ) );
				str = Utilities.formatString( context, 1, receiveFromItem.getValuesString() );
			}
			
			return str;
		}
		
		/**
		 * Loads the scheduler whose id is in action[1] only to show its name, bold unless light.
		 */
		private String formatScheduler(String[] action, boolean light)
		{
			Scheduler scheduler;
			
			scheduler = new Scheduler( context, Integer.valueOf( action[1] ) );
			
			if( light )
				return scheduler.getName();
			else
				return "<b>" + scheduler.getName() + "</b>";
		}

		/**
		 * Same approach for the send-to target, where type 2 items are named by their title and
		 * anything else without a value field gives "".
		 */
		private String formatSendCaptchaTo(String[] action)
		{
			String str;
			HomeFragment.SendToAdapter sendToAdapter = new HomeFragment.SendToAdapter( context );
			sendToAdapter.load();
			HomeFragment.SendToItem sendToItem = (HomeFragment.SendToItem) sendToAdapter.getItem( Integer.valueOf( action[1] ) );
			
			if( sendToItem.getType() == 2 )
				str = sendToItem.getTitle();
			else if( action.length > 2 )
			{
				sendToItem.setSelectedValues( Integer.valueOf( action[2] ) );
				str = sendToItem.getValuesString();
			}
			else
				str = "";
			
			return str;
		}

		/**
		 * Builds one summary line for an encoded action, starting with '- '. Where the type has a
		 * value, it appears in bold italics inside quotes. Unknown types give an empty string.
		 */
		private String getSummary(String action)
		{
			String[] tmp = action.split( Pattern.quote( SUB_SEPARATOR ) );
			String summary = "";

			switch( Integer.valueOf( tmp[0] ) )
			{
				// Preferences
				case TYPE_PREFERENCES_CHECKBOX:
					
					String stringValue;
					
					if( tmp[2].equals( "0" ) )
						stringValue = Utilities.getString( context, R.string.disabled );
					else
						stringValue = Utilities.getString( context, R.string.enabled );

					String propertyCheckBox = Preferences.getKeyTitle( context, tmp[1] );
					
					summary = "- " + Utilities.getString( context, R.string.set_to, "<b><i>" + propertyCheckBox + "</i></b>" );
					summary += " \"<b><i>" + stringValue + "</i></b>\"";
					
					break;
					
				case TYPE_PREFERENCES_LIST:
				case TYPE_PREFERENCES_RINGTONE:
					
					// List and ringtone show the part after ':' and edittext shows the part before
					// it, as in formatPreference.
					String[] data = tmp[2].split( Pattern.quote( VALUE_SEPARATOR ) );
					stringValue = decodeSeparators( data[1] );
					
					String propertyList = Preferences.getKeyTitle( context, tmp[1] );
					
					summary = "- " + Utilities.getString( context, R.string.set_to, "<b><i>" + propertyList + "</i></b>" );
					summary += " \"<b><i>" + stringValue + "</i></b>\"";
					
					break;

				case TYPE_PREFERENCES_EDITTEXT:

					data = tmp[2].split( Pattern.quote( VALUE_SEPARATOR ) );
					stringValue = decodeSeparators( data[0] );

					String propertyEdittext = Preferences.getKeyTitle( context, tmp[1] );
					
					summary = "- " + Utilities.getString( context, R.string.set_to, "<b><i>" + propertyEdittext + "</i></b>" );
					summary += " \"<b><i>" + stringValue + "</i></b>\"";
					
					break;
					

				// Configuration
				case TYPE_CONFIGURATION_SEND_CAPTCHA_TO:
					
					summary = "- " + Utilities.getString(
						1,
						context,
						R.string.send_captcha_to
					);
					summary += " \"" + formatSendCaptchaTo( tmp ) + "\"";
					
					break;

					
				case TYPE_CONFIGURATION_RECEIVE_CAPTCHA_FROM:
					
					summary = "- " + Utilities.getString(
						1,
						context,
						R.string.receive_captcha_from
					);
					summary += " \"" + formatReceiveCaptchaFrom( tmp ) + "\"";
					
					break;

					
				case TYPE_CONFIGURATION_ADD_TO_SEND_CAPTCHA_TO:
					
					summary = "- " + formatAddRemove(
						R.string.add__to_,
						tmp,
						R.string.send_captcha_to,
						true
					);
					
					break;

					
				case TYPE_CONFIGURATION_ADD_TO_RECEIVE_CAPTCHA_FROM:
					
					summary = "- " + formatAddRemove(
						R.string.add__to_,
						tmp,
						R.string.receive_captcha_from,
						true
					);
					
					break;

					
				case TYPE_CONFIGURATION_REMOVE_FROM_SEND_CAPTCHA_TO:
					
					summary = "- " + formatAddRemove(
						R.string.remove__from_,
						tmp,
						R.string.send_captcha_to,
						true
					);
					
					break;

					
				case TYPE_CONFIGURATION_REMOVE_FROM_RECEIVE_CAPTCHA_FROM:
					
					summary = "- " + formatAddRemove(
						R.string.remove__from_,
						tmp,
						R.string.receive_captcha_from,
						true
					);
					
					break;


				// Controllers
				case TYPE_CONTROLLER_ENABLE:
					
					summary = "- " + Utilities.getString(
						1,
						context,
						R.string.controller_enable
					);
					summary += " \"" + formatController( tmp, true ) + "\"";
					
					break;

					
				case TYPE_CONTROLLER_DISABLE:
					
					summary = "- " + Utilities.getString(
						1,
						context,
						R.string.controller_disable
					);
					summary += " \"" + formatController( tmp, true ) + "\"";
					
					break;
					
					
				case TYPE_CONTROLLER_UPDATE_HOST:
					
					summary = "- " + Utilities.getString(
						1,
						context,
						R.string.set_to,
						formatController( tmp, R.string.host )
					);
					// The new host is shown raw, as stored.
					summary += " \"" + tmp[2] + "\"";
					
					break;
					
					
				case TYPE_CONTROLLER_UPDATE_PORT:
					
					summary = "- " + Utilities.getString(
						1,
						context,
						R.string.set_to,
						formatController( tmp, R.string.port )
					);
					summary += " \"" + tmp[2] + "\"";
					
					break;
					
					
				case TYPE_CONTROLLER_REFRESH:
					
					summary = "- " + Utilities.getString(
						1,
						context,
						R.string.controller_refresh
					);
					summary += " \"" + formatController( tmp, true ) + "\"";
					
					break;
					
					
				// Scheduler
				case TYPE_SCHEDULER_ENABLE:
					
					summary = "- " + Utilities.getString(
						1,
						context,
						R.string.scheduler_enable
					);
					summary += " \"" + formatScheduler( tmp, true ) + "\"";
					
					break;
					
					
				case TYPE_SCHEDULER_DISABLE:
					
					summary = "- " + Utilities.getString(
						1,
						context,
						R.string.scheduler_disable
					);
					summary += " \"" + formatScheduler( tmp, true ) + "\"";
					
					break;
					
					
				case TYPE_SCHEDULER_SAVE:
					
					summary = "- " + Utilities.getString(
						1,
						context,
						R.string.scheduler_save
					);
					
					break;
					

				// Preferences
				case TYPE_PREFERENCES_SAVE:
					
					summary = "- " + Utilities.getString(
						1,
						context,
						R.string.preferences_save
					);
					
					break;
					
					
				// Controller
				case TYPE_CONTROLLER_SAVE:
					
					summary = "- " + Utilities.getString(
						1,
						context,
						R.string.controller_save
					);
					
					break;
			}

			return summary;
		}
	}

	/**
	 * Wraps a scheduler's condition string: a list of conditions and an equation over them, joined
	 * by '/'. List entries are separated by ';' and their fields by ','. The equation names entry
	 * i by the letter 'A' + i and joins letters with && and ||, with optional parentheses.
	 * Example: add(TYPE_NETWORK_FLIGHT_MODE_IS_ON) then add(TYPE_NETWORK_WIFI_SSID_IS_CONNECTED,
	 * {"home"}) gives "26;30,home/A&&B". Evaluation rewrites the equation with regular expressions
	 * until one symbol remains.
	 */
	public static class Conditions
	{
		/**
		 * @constants
		 */
		// Type
		private static final int LIST_INDEX = 0;
		/**
		 * Positions of the list and of the equation within the '/'-separated string.
		 */
		private static final int EQUATION_INDEX = 1;

		// Separators
		private static final String SEPARATOR = ";";
		private static final String SUB_SEPARATOR = ",";
		/**
		 * Separates the list from the equation, so condition values must not contain '/'.
		 */
		private static final String EQUATION_SEPARATOR = "/";

		// Date
		public static final int TYPE_DATE_DAY_OF_WEEK_IS = 0;
		public static final int TYPE_DATE_DAY_OF_MONTH_IS = 1;
		public static final int TYPE_DATE_DAY_OF_MONTH_IS_BEFORE = 2;
		public static final int TYPE_DATE_DAY_OF_MONTH_IS_AFTER = 3;
		public static final int TYPE_DATE_DAY_OF_MONTH_IS_BETWEEN = 4;
		public static final int TYPE_DATE_MONTH_IS = 5;
		public static final int TYPE_DATE_YEAR_IS = 6;
		public static final int TYPE_DATE_YEAR_IS_BEFORE = 7;
		public static final int TYPE_DATE_YEAR_IS_AFTER = 8;
		public static final int TYPE_DATE_YEAR_IS_BETWEEN = 9;
		public static final int TYPE_DATE_DATE_IS = 10;
		public static final int TYPE_DATE_DATE_IS_BEFORE = 11;
		public static final int TYPE_DATE_DATE_IS_AFTER = 12;
		public static final int TYPE_DATE_DATE_IS_BETWEEN = 13;
		/**
		 * Key strings resolved by getTypeID(String); each one's position in the list there equals
		 * its TYPE_ number.
		 */
		private static final String DAY_OF_WEEK_IS = "day_of_week_is";
		private static final String DAY_OF_MONTH_IS = "day_of_month_is";
		private static final String DAY_OF_MONTH_IS_BEFORE = "day_of_month_is_before";
		private static final String DAY_OF_MONTH_IS_AFTER = "day_of_month_is_after";
		private static final String DAY_OF_MONTH_IS_BETWEEN = "day_of_month_is_between";
		private static final String MONTH_IS = "month_is";
		private static final String YEAR_IS = "year_is";
		private static final String YEAR_IS_BEFORE = "year_is_before";
		private static final String YEAR_IS_AFTER = "year_is_after";
		private static final String YEAR_IS_BETWEEN = "year_is_between";
		private static final String DATE_IS = "date_is";
		private static final String DATE_IS_BEFORE = "date_is_before";
		private static final String DATE_IS_AFTER = "date_is_after";
		private static final String DATE_IS_BETWEEN = "date_is_between";

		// Time
		public static final int TYPE_TIME_HOUR_IS = 14;
		public static final int TYPE_TIME_HOUR_IS_BEFORE = 15;
		public static final int TYPE_TIME_HOUR_IS_AFTER = 16;
		public static final int TYPE_TIME_HOUR_IS_BETWEEN = 17;
		public static final int TYPE_TIME_MINUTE_IS = 18;
		public static final int TYPE_TIME_MINUTE_IS_BEFORE = 19;
		public static final int TYPE_TIME_MINUTE_IS_AFTER = 20;
		public static final int TYPE_TIME_MINUTE_IS_BETWEEN = 21;
		public static final int TYPE_TIME_TIME_IS = 22;
		public static final int TYPE_TIME_TIME_IS_BEFORE = 23;
		public static final int TYPE_TIME_TIME_IS_AFTER = 24;
		public static final int TYPE_TIME_TIME_IS_BETWEEN = 25;
		private static final String HOUR_IS = "hour_is";
		private static final String HOUR_IS_BEFORE = "hour_is_before";
		private static final String HOUR_IS_AFTER = "hour_is_after";
		private static final String HOUR_IS_BETWEEN = "hour_is_between";
		private static final String MINUTE_IS = "minute_is";
		private static final String MINUTE_IS_BEFORE = "minute_is_before";
		private static final String MINUTE_IS_AFTER = "minute_is_after";
		private static final String MINUTE_IS_BETWEEN = "minute_is_between";
		private static final String TIME_IS = "time_is";
		private static final String TIME_IS_BEFORE = "time_is_before";
		private static final String TIME_IS_AFTER = "time_is_after";
		private static final String TIME_IS_BETWEEN = "time_is_between";

		// Network
		public static final int TYPE_NETWORK_FLIGHT_MODE_IS_ON = 26;
		public static final int TYPE_NETWORK_FLIGHT_MODE_IS_OFF = 27;
		public static final int TYPE_NETWORK_WIFI_IS_CONNECTED = 28;
		public static final int TYPE_NETWORK_WIFI_IS_DISCONNECTED = 29;
		public static final int TYPE_NETWORK_WIFI_SSID_IS_CONNECTED = 30;
		public static final int TYPE_NETWORK_WIFI_SSID_IS_DISCONNECTED = 31;
		private static final String FLIGHT_MODE_IS_ON = "flight_mode_is_on";
		private static final String FLIGHT_MODE_IS_OFF = "flight_mode_is_off";
		private static final String WIFI_IS_CONNECTED = "wifi_is_connected";
		private static final String WIFI_IS_DISCONNECTED = "wifi_is_disconnected";
		private static final String WIFI_SSID_IS_CONNECTED = "wifi_ssid_is_connected";
		private static final String WIFI_SSID_IS_DISCONNECTED = "wifi_ssid_is_disconnected";

		// State
		public static final int TYPE_STATE_HEADSET_IS_PLUGGED = 32;
		public static final int TYPE_STATE_HEADSET_IS_UNPLUGGED = 33;
		public static final int TYPE_STATE_FACE_IS_DOWN = 34;
		public static final int TYPE_STATE_FACE_ISNOT_DOWN = 35;
		public static final int TYPE_STATE_FACE_IS_UP = 36;
		public static final int TYPE_STATE_FACE_ISNOT_UP = 37;
		private static final String HEADSET_IS_PLUGGED = "headset_is_plugged";
		private static final String HEADSET_IS_UNPLUGGED = "headset_is_unplugged";
		private static final String FACE_IS_DOWN = "face_is_down";
		private static final String FACE_ISNOT_DOWN = "face_isnot_down";
		private static final String FACE_IS_UP = "face_is_up";
		private static final String FACE_ISNOT_UP = "face_isnot_up";

		// Sizes
		public static final int TYPE_COUNT = 38;


		/**
		 * @attributes
		 */
		private String conditions;
		private Context context;


		/**
		 * @constructor
		 */
		public Conditions(Context context, String conditions)
		{
			// Initialize the attributes
			this.conditions = conditions;
			this.context = context;
		}

		/**
		 * Appends a condition with no fields and ANDs its letter onto the equation. The list is
		 * written first because getCount() reads it to find the new letter. Example on an empty
		 * string: setList gives "26", getEquation finds no second part and returns "", the letter
		 * for count 1 is 'A', and setEquation gives "26/A".
		 */
		public boolean add(int type)
		{
			// Add the action to the list
			String list = getList();
			
			// Add the separator if the
			// actions are already defined
			if( list != null && !list.equals( "" ) )
				list += SEPARATOR;
			else
				list = "";

			// Add the action
			list += type;
			
			// Set the new list
			setList( list );
			
			// Add the action to the equation
			String equation = getEquation();

			// Add the separator if the
			// actions are already defined
			if( equation != null && !equation.equals( "" ) )
				equation += "&&";
			
			// Create the equation variable
			equation += getLetter( getCount() - 1 );
			
			// Set the new equation
			setEquation( equation );
			
			return true;
		}

		/**
		 * The long is narrowed to int by a cast before storing.
		 */
		public boolean add(int type, long value)
		{
			return add( type, (int) value );
		}

		/**
		 * Writes "type,value" and ANDs the new letter onto the equation, as add(type) does.
		 */
		public boolean add(int type, int value)
		{
			// Add the action to the list
			String list = getList();
			
			// Add the separator if the
			// actions are already defined
			if( list != null && !list.equals( "" ) )
				list += SEPARATOR;
			else
				list = "";

			// Add the action
			list += type + SUB_SEPARATOR + value;
			
			// Set the new list
			setList( list );
			
			// Add the action to the equation
			String equation = getEquation();

			// Add the separator if the
			// actions are already defined
			if( equation != null && !equation.equals( "" ) )
				equation += "&&";
			
			// Create the equation variable
			equation += getLetter( getCount() - 1 );
			
			// Set the new equation
			setEquation( equation );
			
			return true;
		}

		/**
		 * Writes "type,min,max" for the between types; match reads the minimum from field 1 and
		 * the maximum from field 2.
		 */
		public boolean add(int type, int min, int max)
		{
			// Add the action to the list
			String list = getList();
			
			// Add the separator if the
			// actions are already defined
			if( list != null && !list.equals( "" ) )
				list += SEPARATOR;
			else
				list = "";

			// Add the action
			list += type + SUB_SEPARATOR + min + SUB_SEPARATOR + max;
			
			// Set the new list
			setList( list );
			
			// Add the action to the equation
			String equation = getEquation();

			// Add the separator if the
			// actions are already defined
			if( equation != null && !equation.equals( "" ) )
				equation += "&&";
			
			// Create the equation variable
			equation += getLetter( getCount() - 1 );
			
			// Set the new equation
			setEquation( equation );
			
			return true;
		}

		/**
		 * Each value follows the type after its own ','. The values are not escaped, so they must
		 * hold none of ';', ',' or '/'. The SSID conditions read their names from field 1 onward.
		 */
		public boolean add(int type, String[] values)
		{
			// Add the action to the list
			String list = getList();
			
			// Add the separator if the
			// actions are already defined
			if( list != null && !list.equals( "" ) )
				list += SEPARATOR;
			else
				list = "";

			// Add the action
			list += type;
			
			for(int i = 0; i < values.length; i++)
				list += SUB_SEPARATOR + values[i];
			
			// Set the new list
			setList( list );
			
			// Add the action to the equation
			String equation = getEquation();

			// Add the separator if the
			// actions are already defined
			if( equation != null && !equation.equals( "" ) )
				equation += "&&";
			
			// Create the equation variable
			equation += getLetter( getCount() - 1 );
			
			// Set the new equation
			setEquation( equation );
			
			return true;
		}

		/**
		 * Removes the condition at index from the list. It then rewrites the equation so the
		 * equation no longer mentions that condition and the later letters shift down. An empty
		 * string or a bad index changes nothing. Removing the only condition clears the equation.
		 */
		public void delete(int index)
		{
			if( conditions == null || conditions.equals( "" ) )
				return;
			
			String[] tmp = getList().split( Pattern.quote( SEPARATOR ) );
			
			if( index < 0 || index >= tmp.length )
				return;
			
			String list = "";
			
			for(int i = 0; i < tmp.length; i++)
				if( i != index )
				{
					if( !list.equals( "" ) )
						list += SEPARATOR;
					
					list += tmp[i];
				}
			
			setList( list );

			// tmp.length is the count before removal, so 1 means the list is now empty.
			if( tmp.length == 1 )
			{
				setEquation( "" );
				
				return;
			}
			
			// Reduce the equation
			String equation = getEquation();

			if( equation != null && !equation.equals( "" ) )
			{
				// The deleted condition's letter is replaced by "1", the neutral value for "&&",
				// or by "0", the neutral value for "||", when it only sits beside "||".
				// The loop below then folds every constant away, so the equation no longer refers
				// to the removed condition. For example, "A&&B&&C" with B deleted becomes
				// "A&&1&&C" and then "A&&C". Later letters then move down by one.
				equation = equation.replaceAll( " ", "" );
				// Letter of the removed condition, for example 'B' for index 1.
				String letter = getLetter( index );
				String neutral = equation.matches( ".*(\\|\\|" + letter + "|" + letter + "\\|\\|).*" ) && !equation.matches( ".*(&&" + letter + "|" + letter + "&&).*" ) ? "0" : "1";
				equation = equation.replaceAll( letter, neutral );

				// Folds constants, at most 1000 passes, until no 0 or 1 sits next to an operator
				// and no single symbol sits in parentheses. Example, removing B from "(A||B)&&C":
				// B sits only beside '||', so it becomes 0. "||0" is then dropped and "(A)" loses
				// its parentheses in the same pass, leaving "A&&C".
				for(int i = 0; i < 1000 && ( equation.matches( ".*\\(([10A-Z])\\).*" ) || equation.matches( ".*[01]\\|\\|[01A-Z].*" ) || equation.matches( ".*[01A-Z]\\|\\|[01].*" ) || equation.matches( ".*[01]&&[01A-Z].*" ) || equation.matches( ".*[01A-Z]&&[01].*" ) ); i++)
				{
					equation = equation
						.replaceAll( "0&&[01A-Z]", "0" )
						.replaceAll( "[01A-Z]&&0", "0" )
						.replaceAll( "1&&", "" )
						.replaceAll( "&&1", "" )
						.replaceAll( "0\\|\\|", "" )
						.replaceAll( "\\|\\|0", "" )
						.replaceAll( "[01A-Z]\\|\\|1", "1" )
						.replaceAll( "1\\|\\|[01A-Z]", "1" )
						.replaceAll( "\\(([01A-Z])\\)", "$1" )
					;
				}
				
				// Renames the later letters in ascending order. Each old letter is already gone
				// when its name is reused, so no letter is renamed twice. Example: removing B from
				// "A&&B&&C&&D" leaves "A&&C&&D"; then C becomes B and D becomes C, giving
				// "A&&B&&C".
				for(int i = index + 1; i < tmp.length; i++)
					equation = equation.replaceAll( getLetter( i ), getLetter( i - 1 ) );
				
				setEquation( equation );
			}
		}

		/**
		 * Evaluates the equation with one boolean per condition, in list order. Letters become 1
		 * or 0, then adjacent pairs and parenthesized values are folded, at most 1000 passes. The
		 * result is true only if exactly "1" remains. Example: "A&&(B||C)" with true, false, true
		 * becomes "1&&(0||1)", then "1&&1" in the first pass and "1" in the second.
		 */
		public boolean equationMatches(boolean[] match)
		{
			String equation = getEquation();
			
			// An empty equation never matches, so conditionsMatch is false for a scheduler with no
			// conditions.
			if( equation == null || equation.equals( "" ) )
				return false;
			
			for(int i = 0; i < match.length; i++)
				equation = equation.replaceAll( getLetter( i ), match[i] ? "1" : "0" );
			
			equation = equation.replaceAll( " ", "" );
			
			for(int i = 0; i < 1000 && ( equation.matches( ".*\\((1|0)\\).*" ) || equation.matches( ".*[01]\\|\\|[01].*" ) || equation.matches( ".*[01]&&[01].*" ) ); i++)
			{
				equation = equation
					.replaceAll( "0&&0", "0" )
					.replaceAll( "0&&1", "0" )
					.replaceAll( "1&&0", "0" )
					.replaceAll( "1&&1", "1" )
					.replaceAll( "0\\|\\|0", "0" )
					.replaceAll( "0\\|\\|1", "1" )
					.replaceAll( "1\\|\\|0", "1" )
					.replaceAll( "1\\|\\|1", "1" )
					.replaceAll( "\\(1\\)", "1" )
					.replaceAll( "\\(0\\)", "0" )
				;
			}
			
			return equation.equals( "1" );
		}
		
		/**
		 * Three-valued version where each entry is "1", "0" or null, and null becomes the marker
		 * 'A' for unknown. The folding rules keep A wherever the known values do not settle the
		 * outcome, and the method is true only when A is what remains. Example: "A&&B" with {null,
		 * "1"} folds to "A" (true); with {null, "0"} it folds to "0" (false).
		 */
		public boolean equationMatches(String[] match)
		{
			String equation = getEquation();
			
			if( equation == null || equation.equals( "" ) )
				return false;
			
			// Letters are replaced from 'A' upward, so a marker 'A' written for a later index is
			// never replaced again.
			for(int i = 0; i < match.length; i++)
				if( match[i] != null )
					equation = equation.replaceAll( getLetter( i ), match[i] );
				else
					equation = equation.replaceAll( getLetter( i ), "A" );

			equation = equation.replaceAll( " ", "" );
			
			for(int i = 0; i < 1000 && ( equation.matches( ".*\\((1|0|A)\\).*" ) || equation.matches( ".*[01A]\\|\\|[01A].*" ) || equation.matches( ".*[01A]&&[01A].*" ) ); i++)
			{
				equation = equation
					.replaceAll( "0&&0", "0" )
					.replaceAll( "0&&1", "0" )
					.replaceAll( "0&&A", "0" )
					.replaceAll( "1&&0", "0" )
					.replaceAll( "1&&1", "1" )
					.replaceAll( "1&&A", "A" )
					.replaceAll( "A&&0", "0" )
					.replaceAll( "A&&1", "A" )
					.replaceAll( "A&&A", "A" )
					.replaceAll( "0\\|\\|0", "0" )
					.replaceAll( "0\\|\\|1", "1" )
					.replaceAll( "0\\|\\|A", "A" )
					.replaceAll( "1\\|\\|0", "1" )
					.replaceAll( "1\\|\\|1", "1" )
					.replaceAll( "1\\|\\|A", "1" )
					.replaceAll( "A\\|\\|0", "A" )
					.replaceAll( "A\\|\\|1", "1" )
					.replaceAll( "A\\|\\|A", "A" )
					.replaceAll( "\\(1\\)", "1" )
					.replaceAll( "\\(0\\)", "0" )
					.replaceAll( "\\(A\\)", "A" )
				;
			}
			
			return equation.equals( "A" );
		}
		
		/**
		 * Finds the earliest future moment at which a reduced equation, whose remaining letters
		 * are time conditions, could hold. Capital letters index match. Each pass combines the
		 * first 'X&&Y' pair with TimestampMatch AND and the first 'X||Y' pair with OR. A combined
		 * result is written as a lowercase letter indexing timestampMatchs, or as a constant when
		 * its getLowestTimestamp is 0. The single letter left gives the answer, and any other
		 * shape gives 0.
		 */
		public long equationMatches(String equation, TimestampMatch[] match)
		{
			String replace;
			
			if( equation == null || equation.equals( "" ) )
				return 0;
			
			// Combined intervals; the lowercase letter 'a' + n refers to entry n.
			ArrayList<TimestampMatch> timestampMatchs = new ArrayList<TimestampMatch>();
			
			// Each pass first applies the constant rules, then at most one AND pair and one OR
			// pair. The loop stops after 1000 passes, or sooner once no operator pair between
			// letters or constants and no parenthesized symbol is left.
			for(int i = 0; i < 1000 && ( equation.matches( ".*\\((1|0|A-z)\\).*" ) || equation.matches( ".*[01A-z]\\|\\|[01A-z].*" ) || equation.matches( ".*[01A-z]&&[01A-z].*" ) ); i++)
			{
				// Regular rules
				equation = equation
					.replaceAll( "0&&[01A-Z]", "0" )
					.replaceAll( "[01A-Z]&&0", "0" )
					.replaceAll( "1&&", "" )
					.replaceAll( "&&1", "" )
					.replaceAll( "0\\|\\|", "" )
					.replaceAll( "\\|\\|0", "" )
					.replaceAll( "[01A-Z]\\|\\|1", "1" )
					.replaceAll( "1\\|\\|[01A-Z]", "1" )
					.replaceAll( "\\(([01A-z])\\)", "$1" )
				;

				// Timestamp rules
				Pattern pattern = Pattern.compile( "([A-z])&&([A-z])" );
				Matcher matcher = pattern.matcher( equation );
				String tmp1;
				String tmp2;
				String var;
				TimestampMatch timestampMatch1;
				TimestampMatch timestampMatch2;
				TimestampMatch timestampMatch;
				
				// Only the first X&&Y pair is combined in a pass; replaceAll then writes the
				// result over every copy of that same text.
				if( matcher.find() )
				{
					tmp1 = matcher.group( 1 );
					tmp2 = matcher.group( 2 );
					var = matcher.group( 0 );
					
					// Lowercase letters are earlier combinations, found by upper-casing the letter
					// and taking its index.
					if( tmp1.matches( "[a-z]" ) )
					{
						timestampMatch1 = timestampMatchs.get( getIndex( tmp1.toUpperCase( Locale.US ).charAt( 0 ) ) );
					}
					else
					{
						timestampMatch1 = match[getIndex( tmp1.charAt( 0 ) )];
					}
					
					if( tmp2.matches( "[a-z]" ) )
					{
						timestampMatch2 = timestampMatchs.get( getIndex( tmp2.toUpperCase( Locale.US ).charAt( 0 ) ) );
					}
					else
					{
						timestampMatch2 = match[getIndex( tmp2.charAt( 0 ) )];
					}
					
					timestampMatch = new TimestampMatch( timestampMatch1, timestampMatch2, TimestampMatch.AND );
					
					// An AND result that is already under way, or empty, becomes 1, so the
					// constant rules can drop it.
					if( timestampMatch.getLowestTimestamp() == 0 )
					{
						equation = equation.replaceAll( var, "1" );
					}
					else
					{
						// Example: with two combinations already stored, the new one becomes entry
						// 2 and is written as 'c'.
						replace = getLetter( timestampMatchs.size() ).toLowerCase( Locale.US );
						equation = equation.replaceAll( var, replace );
						timestampMatchs.add( timestampMatchs.size(), timestampMatch );
					}
				}

				// Same step for the first X||Y pair, this time with a literal replace.
				matcher = Pattern.compile( "([A-z])\\|\\|([A-z])" ).matcher( equation );
				
				if( matcher.find() )
				{
					tmp1 = matcher.group( 1 );
					tmp2 = matcher.group( 2 );
					
					if( tmp1.matches( "[a-z]" ) )
					{
						timestampMatch1 = timestampMatchs.get( getIndex( tmp1.toUpperCase( Locale.US ).charAt( 0 ) ) );
					}
					else
					{
						timestampMatch1 = match[getIndex( tmp1.charAt( 0 ) )];
					}
					
					if( tmp2.matches( "[a-z]" ) )
					{
						timestampMatch2 = timestampMatchs.get( getIndex( tmp2.toUpperCase( Locale.US ).charAt( 0 ) ) );
					}
					else
					{
						timestampMatch2 = match[getIndex( tmp2.charAt( 0 ) )];
					}
					
					timestampMatch = new TimestampMatch( timestampMatch1, timestampMatch2, TimestampMatch.OR );
					
					// An OR result whose getLowestTimestamp is 0 becomes 0.
					if( timestampMatch.getLowestTimestamp() == 0 )
						equation = equation.replace( matcher.group( 0 ), "0" );
					else
					{
						replace = getLetter(timestampMatchs.size()).toLowerCase(Locale.US);
						equation = equation.replace( matcher.group( 0 ), replace );
						timestampMatchs.add( timestampMatchs.size(), timestampMatch );
					}
				}
			}
			
			// Example: "A&&B" with A = [10:00, open] and B = [open, 12:00], evaluated at 09:00,
			// combines to [10:00, 12:00]. It is written as 'a', and 10:00 is returned in
			// milliseconds.
			if( equation.matches( "[A-Z]" ) )
			{
				TimestampMatch val = match[getIndex( equation.charAt( 0 ) )];

				return val.getLowestTimestamp();
			}
			
			if( equation.matches( "[a-z]" ) )
			{
				TimestampMatch val = timestampMatchs.get( getIndex( equation.toUpperCase( Locale.US ).charAt( 0 ) ) );

				return val.getLowestTimestamp();
			}
			
			return 0;
		}
		
		/**
		 * Puts in the known results and folds constants, leaving the letters of null entries.
		 * Example: "A&&B||C" with {"1", null, "0"} becomes "1&&B||0"; then "1&&" and "||0" are
		 * dropped, leaving "B".
		 */
		public String equationReduce(String[] match)
		{
			String equation = getEquation();
			
			// An empty equation is returned unchanged.
			if( equation == null || equation.equals( "" ) )
				return equation;
			
			for(int i = 0; i < match.length; i++)
				if( match[i] != null )
					equation = equation.replaceAll( getLetter( i ), match[i] );
			
			equation = equation.replaceAll( " ", "" );
			
			for(int i = 0; i < 1000 && ( equation.matches( ".*\\(([10A-Z])\\).*" ) || equation.matches( ".*[01]\\|\\|[01A-Z].*" ) || equation.matches( ".*[01A-Z]\\|\\|[01].*" ) || equation.matches( ".*[01]&&[01A-Z].*" ) || equation.matches( ".*[01A-Z]&&[01].*" ) ); i++)
			{
				equation = equation
					.replaceAll( "0&&[01A-Z]", "0" )
					.replaceAll( "[01A-Z]&&0", "0" )
					.replaceAll( "1&&", "" )
					.replaceAll( "&&1", "" )
					.replaceAll( "0\\|\\|", "" )
					.replaceAll( "\\|\\|0", "" )
					.replaceAll( "[01A-Z]\\|\\|1", "1" )
					.replaceAll( "1\\|\\|[01A-Z]", "1" )
					.replaceAll( "\\(([01A-Z])\\)", "$1" )
				;
			}

			return equation;
		}

		/**
		 * The number is read as seconds since the epoch, because formatDate(String) multiplies it
		 * by 1000.
		 */
		public String formatDate(int timeInMs)
		{
			return formatDate( String.valueOf( timeInMs ) );
		}
		
		/**
		 * SQL fragment for rows whose condition column holds the type first or after a ';'.
		 * Example for 26: ( condition LIKE "26%" OR condition LIKE "%;26%" ).
		 */
		public static String formatSearchCondition(int type)
		{
			return "( condition LIKE \"" + type + "%\" OR condition LIKE \"%" + SEPARATOR + type + "%\" )";
		}
		
		/**
		 * This produces the same LIKE pair for every date and time type, joined with OR. Each of
		 * these types has values, so its number is matched with the separator that follows it.
		 */
		public static String formatSearchTimeCondition()
		{
			int[] tmp = {
				TYPE_DATE_DAY_OF_WEEK_IS,
				TYPE_DATE_DAY_OF_MONTH_IS,
				TYPE_DATE_DAY_OF_MONTH_IS_BEFORE,
				TYPE_DATE_DAY_OF_MONTH_IS_AFTER,
				TYPE_DATE_DAY_OF_MONTH_IS_BETWEEN,
				TYPE_DATE_MONTH_IS,
				TYPE_DATE_YEAR_IS,
				TYPE_DATE_YEAR_IS_BEFORE,
				TYPE_DATE_YEAR_IS_AFTER,
				TYPE_DATE_YEAR_IS_BETWEEN,
				TYPE_DATE_DATE_IS,
				TYPE_DATE_DATE_IS_BEFORE,
				TYPE_DATE_DATE_IS_AFTER,
				TYPE_DATE_DATE_IS_BETWEEN,
				TYPE_TIME_HOUR_IS,
				TYPE_TIME_HOUR_IS_BEFORE,
				TYPE_TIME_HOUR_IS_AFTER,
				TYPE_TIME_HOUR_IS_BETWEEN,
				TYPE_TIME_MINUTE_IS,
				TYPE_TIME_MINUTE_IS_BEFORE,
				TYPE_TIME_MINUTE_IS_AFTER,
				TYPE_TIME_MINUTE_IS_BETWEEN,
				TYPE_TIME_TIME_IS,
				TYPE_TIME_TIME_IS_BEFORE,
				TYPE_TIME_TIME_IS_AFTER,
				TYPE_TIME_TIME_IS_BETWEEN
			};
			
			String sql = "";

			for(int i = 0; i < tmp.length; i++)
			{
				if( !sql.equals( "" ) )
					sql += " OR ";
				
				// Example for 14: condition LIKE "14,%" OR condition LIKE "%;14,%".
				sql += "condition LIKE \"" + tmp[i] + SUB_SEPARATOR + "%\" OR " + "condition" + " LIKE \"%" + SEPARATOR + tmp[i] + SUB_SEPARATOR + "%\"";
			}
			
			return "( " + sql + " )";
		}

		/**
		 * As with formatDate(int), the number is read as seconds since the epoch.
		 */
		public String formatTime(int timeInMs)
		{
			return formatTime( String.valueOf( timeInMs ) );
		}

		/**
		 * Counts list entries by splitting on ';', and an empty list has 0; the letters for new
		 * conditions come from this count.
		 */
		public int getCount()
		{
			String list = getList();
			
			if( list == null || list.equals( "" ) )
				return 0;

			String[] tmp = list.split( Pattern.quote( SEPARATOR ) );

			return tmp.length;
		}

		/**
		 * Equation for display: the operators become the localized 'or' and 'and' in bold italics
		 * between the letters, and the result is parsed as HTML.
		 */
		public Spanned getHTMLEquation()
		{
			String tmp = getEquation();
			tmp = ( tmp != null ? tmp : "" );
			
			tmp = tmp.replaceAll( Pattern.quote( "||" ), " <b><i>" + Utilities.getString( context, R.string.eq_or ) + "</i></b> " );
			tmp = tmp.replaceAll( Pattern.quote( "&&" ), " <b><i>" + Utilities.getString( context, R.string.eq_and ) + "</i></b> " );

			return Html.fromHtml( tmp );
		}

		/**
		 * Builds a sentence from the equation. Each condition's summary takes the place of its
		 * letter, the operators are localized, and the first character is upper-cased with the
		 * app's locale. String.replace puts in each summary literally, in letter order.
		 */
		public String getSummary()
		{
			String tmp = getEquation();
			
			// getEquation returns "", never null, when there is no equation part.
			if( tmp.equals( "" ) )
				return tmp;
			
			String[] list = getList().split( Pattern.quote( SEPARATOR ) );
			
			for(int i = 0; i < list.length; i++)
				tmp = tmp.replace( getLetter( i ), getSummary( list[i] ) );
			
			tmp = tmp.replaceAll( Pattern.quote( "||" ), " <b><i>" + Utilities.getString( context, R.string.eq_or ) + "</i></b> " );
			tmp = tmp.replaceAll( Pattern.quote( "&&" ), " <b><i>" + Utilities.getString( context, R.string.eq_and ) + "</i></b> " );
			
			tmp = tmp.substring( 0, 1 ).toUpperCase( context.getResources().getConfiguration().locale ) + tmp.substring( 1 );

			return tmp;
		}
		
		/**
		 * @return	Returns the matching time interval of the condition specified or null if invalid 
		 * 			condition index is given or if the condition isn't time-based.
		 * 			If only one side is defined, the other side is set to -1.
		 */
		public TimestampMatch getTimestampMatch(int conditionIndex)
		{
			// Check validity of the index
			String list = getList();
			
			if( list == null || list.equals( "" ) )
				return null;

			String[] condition = list.split( Pattern.quote( SEPARATOR ) );
			
			if( conditionIndex < 0 || conditionIndex >= condition.length )
				return null;

			String[] fields = condition[conditionIndex].split( Pattern.quote( SUB_SEPARATOR ) );
			
			int type = Integer.valueOf( fields[0] );
			
			// Do actions depending on the condition type
			Time minTime = new Time();
			Time maxTime = new Time();

			// Initialize variables with current date and time
			minTime.setToNow();
			// Both ends start at now, so only the fields each case sets differ from the current
			// date and time.
			maxTime.setToNow();
			
			// Types outside the minute and time-of-day families fall through to null.
			switch( type )
			{
				case TYPE_TIME_MINUTE_IS:
					
					// Example: at 14:10 with stored minute 30, the interval runs from 14:30:00 to
					// 14:30:59 of the current hour.
					minTime.minute = Integer.valueOf( fields[1] );
					minTime.second = 0;
					minTime.normalize( true );
					
					maxTime.minute = minTime.minute;
					maxTime.second = 59;
					maxTime.normalize( true );
					
					return new TimestampMatch( minTime, maxTime );

				case TYPE_TIME_MINUTE_IS_AFTER:
					
					// The interval starts at the minute after the stored one, and normalize
					// carries the overflow: 59 at 14:10 gives 15:00:00.
					minTime.minute = Integer.valueOf( fields[1] ) + 1;
					minTime.second = 0;
					minTime.normalize( true );
					
					return new TimestampMatch( minTime, null );

				case TYPE_TIME_MINUTE_IS_BEFORE:
					
					// The interval ends at second 59 of the minute before the stored one, and
					// normalize carries the underflow: 0 at 14:10 gives 13:59:59.
					maxTime.minute = Integer.valueOf( fields[1] ) - 1;
					maxTime.second = 59;
					maxTime.normalize( true );
					
					return new TimestampMatch( null, maxTime );

				case TYPE_TIME_MINUTE_IS_BETWEEN:
					
					minTime.minute = Integer.valueOf( fields[1] );
					minTime.second = 0;
					minTime.normalize( true );

					maxTime.minute = Integer.valueOf( fields[2] );
					maxTime.second = 59;
					maxTime.normalize( true );
					
					return new TimestampMatch( minTime, maxTime );

				case TYPE_TIME_TIME_IS:
					
					// The stored value is in seconds. Only its time of day is kept; the date is
					// replaced by today's, taken from maxTime, which still holds now.
					minTime.set( Long.valueOf( fields[1] ) * 1000 );
					minTime.monthDay = maxTime.monthDay;
					minTime.year = maxTime.year;
					minTime.month = maxTime.month;
					minTime.normalize( true );
					
					// Start and stop are the same instant, so the interval is a single point.
					maxTime = minTime;
					
					return new TimestampMatch( minTime, maxTime );
					
				case TYPE_TIME_TIME_IS_AFTER:
					
					minTime.set( Long.valueOf( fields[1] ) * 1000 );
					minTime.monthDay = maxTime.monthDay;
					minTime.year = maxTime.year;
					minTime.month = maxTime.month;
					minTime.normalize( true );
					
					return new TimestampMatch( minTime, null );
					
				case TYPE_TIME_TIME_IS_BEFORE:
					
					// minTime still holds now here, so it supplies today's date.
					maxTime.set( Long.valueOf( fields[1] ) * 1000 );
					maxTime.monthDay = minTime.monthDay;
					maxTime.year = minTime.year;
					maxTime.month = minTime.month;
					maxTime.normalize( true );
					
					return new TimestampMatch( null, maxTime );
					
				case TYPE_TIME_TIME_IS_BETWEEN:
					
					minTime.set( Long.valueOf( fields[1] ) * 1000 );
					minTime.monthDay = maxTime.monthDay;
					minTime.year = maxTime.year;
					minTime.month = maxTime.month;
					minTime.normalize( true );
					
					// minTime was already moved to today, so the stop gets today's date as well.
					maxTime.set( Long.valueOf( fields[2] ) * 1000 );
					maxTime.monthDay = minTime.monthDay;
					maxTime.year = minTime.year;
					maxTime.month = minTime.month;
					maxTime.normalize( true );
					
					return new TimestampMatch( minTime, maxTime );
			}
			
			return null;
		}

		/**
		 * Maps a condition key to its type by list position. An unknown key returns 0, which is
		 * also TYPE_DATE_DAY_OF_WEEK_IS.
		 */
		public int getTypeID(String key)
		{
			int type = 0;
			
			String[] conditionTypes = {
				DAY_OF_WEEK_IS,
				DAY_OF_MONTH_IS,
				DAY_OF_MONTH_IS_BEFORE,
				DAY_OF_MONTH_IS_AFTER,
				DAY_OF_MONTH_IS_BETWEEN,
				MONTH_IS,
				YEAR_IS,
				YEAR_IS_BEFORE,
				YEAR_IS_AFTER,
				YEAR_IS_BETWEEN,
				DATE_IS,
				DATE_IS_BEFORE,
				DATE_IS_AFTER,
				DATE_IS_BETWEEN,
				HOUR_IS,
				HOUR_IS_BEFORE,
				HOUR_IS_AFTER,
				HOUR_IS_BETWEEN,
				MINUTE_IS,
				MINUTE_IS_BEFORE,
				MINUTE_IS_AFTER,
				MINUTE_IS_BETWEEN,
				TIME_IS,
				TIME_IS_BEFORE,
				TIME_IS_AFTER,
				TIME_IS_BETWEEN,
				FLIGHT_MODE_IS_ON,
				FLIGHT_MODE_IS_OFF,
				WIFI_IS_CONNECTED,
				WIFI_IS_DISCONNECTED,
				WIFI_SSID_IS_CONNECTED,
				WIFI_SSID_IS_DISCONNECTED,
				HEADSET_IS_PLUGGED,
				HEADSET_IS_UNPLUGGED,
				FACE_IS_DOWN,
				FACE_ISNOT_DOWN,
				FACE_IS_UP,
				FACE_ISNOT_UP,
			};
			
			for(int i = 0; i < conditionTypes.length; i++)
				if( key.equals( conditionTypes[i] ) )
					type = i;
			
			return type;
		}
		
		/**
		 * Builds a condition row from R.layout.condition showing the condition's letter, title and
		 * description. Returns null for an empty list or a bad index; an unknown type keeps the
		 * layout's texts.
		 */
		public RelativeLayout getView(int index, View.OnLongClickListener listener)
		{
			String list = getList();
			
			if( list == null || list.equals( "" ) )
				return null;

			String[] conditions = list.split( Pattern.quote( SEPARATOR ) );
			
			if( index < 0 || index >= conditions.length )
				return null;
			
			String[] condition = conditions[index].split( Pattern.quote( SUB_SEPARATOR ) );
			
			RelativeLayout view;
			
			LayoutInflater inflaterView = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			view = (RelativeLayout) inflaterView.inflate( R.layout.condition, null );
			
			view.findViewById( R.id.letter ).setVisibility( View.VISIBLE );
			view.findViewById( R.id.icon ).setVisibility( View.GONE );

			view.findViewById( R.id.letter ).setFocusable( false );
			view.findViewById( R.id.letter ).setClickable( false );
			view.findViewById( R.id.title ).setFocusable( false );
			view.findViewById( R.id.title ).setClickable( false );
			view.findViewById( R.id.description ).setFocusable( false );
			view.findViewById( R.id.description ).setClickable( false );
			
			// Attach data to the view
        	view.setTag( index );
        	view.setOnLongClickListener( listener );
			
			// Set letter
			String letter = getLetter( index );
			
			( (TextView) view.findViewById( R.id.letter ) ).setCustomText( letter );
			
			( (TextView) view.findViewById( R.id.title ) ).setCase( 1 );

			switch( Integer.valueOf( condition[0] ) )
			{
				case TYPE_DATE_DAY_OF_WEEK_IS:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is, Utilities.getString( context, R.string.day_of_week ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatDay( condition[1] ) );

					break;

				case TYPE_DATE_DAY_OF_MONTH_IS:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is, Utilities.getString( context, R.string.day_of_month ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( condition[1] );

					break;

				case TYPE_DATE_DAY_OF_MONTH_IS_BEFORE:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_before, Utilities.getString( context, R.string.day_of_month ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( condition[1] );

					break;

				case TYPE_DATE_DAY_OF_MONTH_IS_AFTER:
					
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_after, Utilities.getString( context, R.string.day_of_month ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( condition[1] );

					break;

				case TYPE_DATE_DAY_OF_MONTH_IS_BETWEEN:
					
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_between, Utilities.getString( context, R.string.day_of_month ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatBetween( condition[1], condition[2] ) );

					break;

				case TYPE_DATE_MONTH_IS:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is, Utilities.getString( context, R.string.month ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatMonth( condition[1] ) );

					break;

				case TYPE_DATE_YEAR_IS:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is, Utilities.getString( context, R.string.year ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( condition[1] );

					break;

				case TYPE_DATE_YEAR_IS_BEFORE:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_before, Utilities.getString( context, R.string.year ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( condition[1] );

					break;

				case TYPE_DATE_YEAR_IS_AFTER:
					
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_after, Utilities.getString( context, R.string.year ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( condition[1] );

					break;

				case TYPE_DATE_YEAR_IS_BETWEEN:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_between, Utilities.getString( context, R.string.year ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatBetween( condition[1], condition[2] ) );

					break;

				case TYPE_DATE_DATE_IS:
					
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is, Utilities.getString( context, R.string.date ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatDate( condition[1] ) );
					
					break;

				case TYPE_DATE_DATE_IS_BEFORE:
					
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_before, Utilities.getString( context, R.string.date ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatDate( condition[1] ) );
					
					break;
					
				case TYPE_DATE_DATE_IS_AFTER:
					
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_after, Utilities.getString( context, R.string.date ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatDate( condition[1] ) );
					
					break;

				case TYPE_DATE_DATE_IS_BETWEEN:
					
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_between, Utilities.getString( context, R.string.date ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatBetweenDate( condition[1], condition[2] ) );
					
					break;

				// Hour-is holds a bitmask of hours and uses formatHours. Before, after and between
				// hold plain numbers and use formatHour for zero padding, as do the minute types.
				case TYPE_TIME_HOUR_IS:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is, Utilities.getString( context, R.string.hour ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatHours( condition[1] ) );

					break;

				case TYPE_TIME_HOUR_IS_BEFORE:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_before, Utilities.getString( context, R.string.hour ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatHour( condition[1] ) );

					break;

				case TYPE_TIME_HOUR_IS_AFTER:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_after, Utilities.getString( context, R.string.hour ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatHour( condition[1] ) );

					break;

				case TYPE_TIME_HOUR_IS_BETWEEN:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_between, Utilities.getString( context, R.string.hour ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatBetweenHour( condition[1], condition[2] ) );

					break;


				case TYPE_TIME_MINUTE_IS:
					
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is, Utilities.getString( context, R.string.minute ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatHour( condition[1] ) );
					
					break;

				case TYPE_TIME_MINUTE_IS_BEFORE:
					
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_before, Utilities.getString( context, R.string.minute ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatHour( condition[1] ) );

					break;
					
				case TYPE_TIME_MINUTE_IS_AFTER:
					
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_after, Utilities.getString( context, R.string.minute ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatHour( condition[1] ) );

					break;

				case TYPE_TIME_MINUTE_IS_BETWEEN:
					
					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_between, Utilities.getString( context, R.string.minute ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatBetweenHour( condition[1], condition[2] ) );

					break;
					

				case TYPE_TIME_TIME_IS:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is, Utilities.getString( context, R.string.time ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatTime( condition[1] ) );

					break;

				case TYPE_TIME_TIME_IS_BEFORE:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_before, Utilities.getString( context, R.string.time ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatTime( condition[1] ) );

					break;

				case TYPE_TIME_TIME_IS_AFTER:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_after, Utilities.getString( context, R.string.time ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatTime( condition[1] ) );

					break;

				case TYPE_TIME_TIME_IS_BETWEEN:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string._is_between, Utilities.getString( context, R.string.time ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatBetweenTime( condition[1], condition[2] ) );

					break;


				case TYPE_NETWORK_FLIGHT_MODE_IS_ON:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.flight_mode_is_, Utilities.getString( context, R.string.on ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( "" );

					break;

				case TYPE_NETWORK_FLIGHT_MODE_IS_OFF:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.flight_mode_is_, Utilities.getString( context, R.string.off ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( "" );

					break;


				case TYPE_NETWORK_WIFI_IS_CONNECTED:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.wifi_is_, Utilities.getString( context, R.string.connected ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( "" );

					break;

				case TYPE_NETWORK_WIFI_IS_DISCONNECTED:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.wifi_is_, Utilities.getString( context, R.string.disconnected ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( "" );

					break;

				// The SSID title takes no argument; the names follow in the description.
				case TYPE_NETWORK_WIFI_SSID_IS_CONNECTED:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.wifi_ssid_is_connected, "" );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatSSIDs( condition ) );

					break;

				case TYPE_NETWORK_WIFI_SSID_IS_DISCONNECTED:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.wifi_ssid_is_disconnected, "" );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( formatSSIDs( condition ) );

					break;


				case TYPE_STATE_HEADSET_IS_PLUGGED:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.headset_is_, Utilities.getString( context, R.string.plugged ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( "" );

					break;

				case TYPE_STATE_HEADSET_IS_UNPLUGGED:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.headset_is_, Utilities.getString( context, R.string.unplugged ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( "" );

					break;


				case TYPE_STATE_FACE_IS_DOWN:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.face_is_, Utilities.getString( context, R.string.down ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( "" );

					break;

				case TYPE_STATE_FACE_ISNOT_DOWN:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.face_is_not_, Utilities.getString( context, R.string.down ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( "" );

					break;


				case TYPE_STATE_FACE_IS_UP:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.face_is_, Utilities.getString( context, R.string.up ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( "" );

					break;

				case TYPE_STATE_FACE_ISNOT_UP:

					( (TextView) view.findViewById( R.id.title ) ).setCustomText( R.string.face_is_not_, Utilities.getString( context, R.string.up ) );
					
					( (TextView) view.findViewById( R.id.description ) ).setCustomText( "" );

					break;
			}
			
			return view;
		}

		/**
		 * Evaluates one condition now; an empty list or a bad index gives false.
		 */
		public boolean match(int conditionIndex, SchedulerService.DeviceInfos deviceInfos)
		{
			// Check validity of the index
			String list = getList();
			
			if( list == null || list.equals( "" ) )
				return false;

			String[] condition = list.split( Pattern.quote( SEPARATOR ) );
			
			if( conditionIndex < 0 || conditionIndex >= condition.length )
				return false;
			
			String[] conditionElts = condition[conditionIndex].split( Pattern.quote( SUB_SEPARATOR ) );
			
			return match( conditionElts, deviceInfos );
		}

		/**
		 * Partial result for getNextTimestamp. Conditions checked now give "1" or "0". The eight
		 * minute and time-of-day types give null; they are the same eight that getTimestampMatch
		 * turns into intervals. An empty list or a bad index gives "0".
		 */
		public String partialMatch(int conditionIndex, SchedulerService.DeviceInfos deviceInfos)
		{
			// Check validity of the index
			String list = getList();
			
			if( list == null || list.equals( "" ) )
				return "0";

			String[] condition = list.split( Pattern.quote( SEPARATOR ) );
			
			if( conditionIndex < 0 || conditionIndex >= condition.length )
				return "0";
			
			String[] conditionElts = condition[conditionIndex].split( Pattern.quote( SUB_SEPARATOR ) );
			
			int type = Integer.valueOf( conditionElts[0] );

			switch( type )
			{
				case TYPE_TIME_MINUTE_IS:
				case TYPE_TIME_MINUTE_IS_AFTER:
				case TYPE_TIME_MINUTE_IS_BEFORE:
				case TYPE_TIME_MINUTE_IS_BETWEEN:
				case TYPE_TIME_TIME_IS:
				case TYPE_TIME_TIME_IS_AFTER:
				case TYPE_TIME_TIME_IS_BEFORE:
				case TYPE_TIME_TIME_IS_BETWEEN:
					
					return null;
					
				default:
			
					return match( conditionElts, deviceInfos ) ? "1" : "0";
			}
		}
		
		/**
		 * Partial result for the has...Condition checks. Types listed in fullMatchTypes give null,
		 * so equationMatches(String[]) treats them as unknown; every other type is checked now,
		 * except the cases below.
		 */
		public String partialMatch(int conditionIndex, SchedulerService.DeviceInfos deviceInfos, int[] fullMatchTypes)
		{
			// Check validity of the index
			String list = getList();
			
			if( list == null || list.equals( "" ) )
				return "0";

			String[] condition = list.split( Pattern.quote( SEPARATOR ) );
			
			if( conditionIndex < 0 || conditionIndex >= condition.length )
				return "0";
			
			String[] conditionElts = condition[conditionIndex].split( Pattern.quote( SUB_SEPARATOR ) );
			
			int type = Integer.valueOf( conditionElts[0] );
			
			boolean replace = false;
			
			// A type listed in fullMatchTypes returns null whatever its kind.
			for(int i = 0; i < fullMatchTypes.length; i++)
				if( fullMatchTypes[i] == type )
					replace = true;
			
			if( replace )
				return null;

			switch( type )
			{
				// These network and headset types count as met unless listed above, so only the
				// listed kind stays open.
				case TYPE_NETWORK_FLIGHT_MODE_IS_ON:
				case TYPE_NETWORK_FLIGHT_MODE_IS_OFF:
				case TYPE_NETWORK_WIFI_IS_CONNECTED:
				case TYPE_NETWORK_WIFI_IS_DISCONNECTED:
				case TYPE_NETWORK_WIFI_SSID_IS_CONNECTED:
				case TYPE_NETWORK_WIFI_SSID_IS_DISCONNECTED:
				case TYPE_STATE_HEADSET_IS_PLUGGED:
				case TYPE_STATE_HEADSET_IS_UNPLUGGED:
					
					return "1";
					
				default:
			
					return match( conditionElts, deviceInfos ) ? "1" : "0";
			}
		}
		
		/**
		 * Returns the raw "list/equation" string that Scheduler.setConditions stores.
		 */
		public String toString()
		{
			return conditions;
		}


		/**
		 * Private methods ( return type, name, parameters )
		 */
		private String formatBetween(String firstValue, String secondValue)
		{
			String result = firstValue;
			
			result += " " + Utilities.getString( context, R.string.and ) + " ";
			result += secondValue;

			return result;
		}
		
		private String formatBetweenDate(String firstTimeInMs, String secondTimeInMs)
		{
			String result;

			result = formatDate( firstTimeInMs );

			result += " " + Utilities.getString( context, R.string.and ) + " ";

			result += formatDate( secondTimeInMs );

			return result;
		}

		private String formatBetweenHour(String firstTimeInMs, String secondTimeInMs)
		{
			String result;

			result = formatHour( firstTimeInMs );

			result += " " + Utilities.getString( context, R.string.and ) + " ";

			result += formatHour( secondTimeInMs );

			return result;
		}
		
		private String formatBetweenTime(String firstTimeInMs, String secondTimeInMs)
		{
			String result;
			
			result = formatTime( firstTimeInMs );
			
			result += " " + Utilities.getString( context, R.string.and ) + " ";

			result += formatTime( secondTimeInMs );
			
			return result;
		}

		private String formatDate(String timeInMs)
		{
			String result;
			
			Date date;
			DateFormat dateFormat;
			
			// Stored values are seconds. Multiplying by 1000L keeps the product in long, and
			// Integer.valueOf requires the stored value to fit an int.
			date = new Date( Integer.valueOf( timeInMs ) * 1000L );
			dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, context.getResources().getConfiguration().locale );
			
			result = dateFormat.format( date );
			
			return result;
		}
		
		private String formatDay(String str)
		{
			boolean plural = false;
			// Bit i of the stored number selects day name i of R.array.days; match() reads bit 0
			// as Monday and bit 6 as Sunday. Example: 5 has bits 0 and 2 and gives the first and
			// third names joined by the localized 'or'.
			int days = Integer.valueOf( str );
			String result = "";
			String[] tmp = Utilities.getStringArray( context, R.array.days );
			
			for(int i = 0; i < tmp.length; i++)
				if( ( days & ( 1 << i ) ) != 0 )
				{
					if( !result.equals( "" ) )
					{
						result += ", ";
						plural = true;
					}
					
					result += tmp[i];
				}

			// Swaps the last ", " for " or ": "x, y, z" becomes "x, y or z", keeping the space
			// after the comma in the tail.
			if( plural )
				result = result.substring( 0, result.lastIndexOf( "," ) )
					+ " "
					+ Utilities.getString( context, R.string.or )
					+ result.substring( result.lastIndexOf( "," ) + 1 )
				;
			
			return result;
		}

		private String formatHour(String str)
		{
			// Pads single digits: "7" becomes "07".
			if( Integer.valueOf( str ) < 10 )
				return "0" + str;
			
			return str;
		}

		private String formatHours(String str)
		{
			boolean plural = false;
			int hours = Integer.valueOf( str );
			String result = "";
			
			// Reads 24 bits, one per hour, with zero padding. Example: 768 has bits 8 and 9 and
			// gives "08 or 09".
			for(int i = 0; i < 24; i++)
			{
				if( ( hours & ( 1 << i ) ) != 0 )
				{
					if( !result.equals( "" ) )
					{
						result += ", ";
						plural = true;
					}

					if( i < 10 )
						result += "0";
					
					result += String.valueOf( i );
				}
			}
			
			if( plural )
				result = result.substring( 0, result.lastIndexOf( "," ) )
					+ " "
					+ Utilities.getString( context, R.string.or )
					+ result.substring( result.lastIndexOf( "," ) + 1 )
				;
			
			return result;
		}

		private String formatMonth(String str)
		{
			boolean plural = false;
			// Bit i selects month name i, as in match(), which tests bit Time.month (0 for
			// January).
			int month = Integer.valueOf( str );
			String result = "";
			String[] tmp = Utilities.getStringArray( context, R.array.months );
			
			for(int i = 0; i < tmp.length; i++)
				if( ( month & ( 1 << i ) ) != 0 )
				{
					if( !result.equals( "" ) )
					{
						result += ", ";
						plural = true;
					}
					
					result += tmp[i];
				}

			if( plural )
				result = result.substring( 0, result.lastIndexOf( "," ) )
					+ " "
					+ Utilities.getString( context, R.string.or )
					+ result.substring( result.lastIndexOf( "," ) + 1 )
				;
			
			return result;
		}

		private String formatSSIDs(String[] action)
		{
			// action is the whole condition, so the names start at index 1. Example: {"30",
			// "home", "work", "lab"} gives "home, work or lab".
			String ssidsStr = action[1];
			
			for(int i = 2; i < action.length; i++)
			{
				if( i == action.length - 1) // Last element to add
				{
					ssidsStr += " " + Utilities.getString( context, R.string.or ) + " ";
				}
				else
				{
					ssidsStr += ", ";
				}
				
				ssidsStr += action[i];
			}
			
			return ssidsStr;
		}

		private String formatTime(String timeInMs)
		{
			String result;
			
			Date date;
			DateFormat dateFormat;
			
			// Short time style in the app's locale, from seconds as in formatDate.
			date = new Date( Integer.valueOf( timeInMs ) * 1000L );
			dateFormat = DateFormat.getTimeInstance( DateFormat.SHORT, context.getResources().getConfiguration().locale );
			
			result = dateFormat.format( date );
			
			return result;
		}

		private String getElement(int index)
		{
			// Returns "" for an empty string or a missing part, so a string with no '/' has an
			// empty equation.
			if( conditions == null || conditions.equals( "" ) )
				return "";
			
			String[] tmp = conditions.split( Pattern.quote( EQUATION_SEPARATOR ) );
			
			if( index < 0 || index >= tmp.length )
				return "";
			
			return tmp[index];
		}

		private String getEquation()
		{
			return getElement( EQUATION_INDEX );
		}

		private int getIndex(char letter)
		{
			// 'A' is 65, so 'A' gives 0 and 'C' gives 2.
			return letter - 65;
		}
		
		private String getLetter(int index)
		{
			// Inverse of getIndex: 0 gives "A". Indexes 0 to 25 give 'A' to 'Z', the only letters
			// the equation patterns treat as conditions.
			return String.valueOf( (char) ( index + 65 ) );
		}
		
		private String getList()
		{
			return getElement( LIST_INDEX );
		}
		
		private String getSummary(String str)
		{
			String[] condition = str.split( Pattern.quote( SUB_SEPARATOR ) );
			String summary = "";

			// Unknown types leave the summary empty.
			switch( Integer.valueOf( condition[0] ) )
			{
				case TYPE_DATE_DAY_OF_WEEK_IS:

					summary = Utilities.getString( context, R.string._is, Utilities.getString( context, R.string.day_of_week ) );
					summary += " " + formatDay( condition[1] );

					break;

				case TYPE_DATE_DAY_OF_MONTH_IS:

					summary = Utilities.getString( context, R.string._is, Utilities.getString( context, R.string.day_of_month ) );
					summary += " " + condition[1];

					break;

				case TYPE_DATE_DAY_OF_MONTH_IS_BEFORE:

					summary = Utilities.getString( context, R.string._is_before, Utilities.getString( context, R.string.day_of_month ) );
					summary += " " + condition[1];

					break;

				case TYPE_DATE_DAY_OF_MONTH_IS_AFTER:
					
					summary = Utilities.getString( context, R.string._is_after, Utilities.getString( context, R.string.day_of_month ) );
					summary += " " + condition[1];

					break;

				case TYPE_DATE_DAY_OF_MONTH_IS_BETWEEN:
					
					summary = Utilities.getString( context, R.string._is_between, Utilities.getString( context, R.string.day_of_month ) );
					summary += " " + formatBetween( condition[1], condition[2] );

					break;

				case TYPE_DATE_MONTH_IS:

					summary = Utilities.getString( context, R.string._is, Utilities.getString( context, R.string.month ) );
					summary += " " + formatMonth( condition[1] );

					break;

				case TYPE_DATE_YEAR_IS:

					summary = Utilities.getString( context, R.string._is, Utilities.getString( context, R.string.year ) );
					summary += " " + condition[1];

					break;

				case TYPE_DATE_YEAR_IS_BEFORE:

					summary = Utilities.getString( context, R.string._is_before, Utilities.getString( context, R.string.year ) );
					summary += " " + condition[1];

					break;

				case TYPE_DATE_YEAR_IS_AFTER:
					
					summary = Utilities.getString( context, R.string._is_after, Utilities.getString( context, R.string.year ) );
					summary += " " + condition[1];

					break;

				case TYPE_DATE_YEAR_IS_BETWEEN:
					
					summary = Utilities.getString( context, R.string._is_between, Utilities.getString( context, R.string.year ) );
					summary += " " + formatBetween( condition[1], condition[2] );

					break;

				case TYPE_DATE_DATE_IS:
					
					summary = Utilities.getString( context, R.string._is, Utilities.getString( context, R.string.date ) );
					summary += " " + formatDate( condition[1] );

					break;

				case TYPE_DATE_DATE_IS_BEFORE:
					
					summary = Utilities.getString( context, R.string._is_before, Utilities.getString( context, R.string.date ) );
					summary += " " + formatDate( condition[1] );

					break;
					
				case TYPE_DATE_DATE_IS_AFTER:
					
					summary = Utilities.getString( context, R.string._is_after, Utilities.getString( context, R.string.date ) );
					summary += " " + formatDate( condition[1] );

					break;

				case TYPE_DATE_DATE_IS_BETWEEN:
					
					summary = Utilities.getString( context, R.string._is_between, Utilities.getString( context, R.string.date ) );
					summary += " " + formatBetweenDate( condition[1], condition[2] );

					break;


				case TYPE_TIME_HOUR_IS:

					summary = Utilities.getString( context, R.string._is, Utilities.getString( context, R.string.hour ) );
					summary += " " + formatHours( condition[1] );

					break;

				case TYPE_TIME_HOUR_IS_BEFORE:

					summary = Utilities.getString( context, R.string._is_before, Utilities.getString( context, R.string.hour ) );
					summary += " " + formatHour( condition[1] );

					break;

				case TYPE_TIME_HOUR_IS_AFTER:

					summary = Utilities.getString( context, R.string._is_after, Utilities.getString( context, R.string.hour ) );
					summary += " " + formatHour( condition[1] );

					break;

				case TYPE_TIME_HOUR_IS_BETWEEN:

					summary = Utilities.getString( context, R.string._is_between, Utilities.getString( context, R.string.hour ) );
					summary += " " + formatBetweenHour( condition[1], condition[2] );

					break;


				case TYPE_TIME_MINUTE_IS:

					summary = Utilities.getString( context, R.string._is, Utilities.getString( context, R.string.minute ) );
					summary += " " + formatHour( condition[1] );

					break;

				case TYPE_TIME_MINUTE_IS_BEFORE:

					summary = Utilities.getString( context, R.string._is_before, Utilities.getString( context, R.string.minute ) );
					summary += " " + formatHour( condition[1] );

					break;

				case TYPE_TIME_MINUTE_IS_AFTER:

					summary = Utilities.getString( context, R.string._is_after, Utilities.getString( context, R.string.minute ) );
					summary += " " + formatHour( condition[1] );

					break;

				case TYPE_TIME_MINUTE_IS_BETWEEN:

					summary = Utilities.getString( context, R.string._is_between, Utilities.getString( context, R.string.minute ) );
					summary += " " + formatBetweenHour( condition[1], condition[2] );

					break;


				case TYPE_TIME_TIME_IS:

					summary = Utilities.getString( context, R.string._is, Utilities.getString( context, R.string.time ) );
					summary += " " + formatTime( condition[1] );

					break;

				case TYPE_TIME_TIME_IS_BEFORE:

					summary = Utilities.getString( context, R.string._is_before, Utilities.getString( context, R.string.time ) );
					summary += " " + formatTime( condition[1] );

					break;

				case TYPE_TIME_TIME_IS_AFTER:

					summary = Utilities.getString( context, R.string._is_after, Utilities.getString( context, R.string.time ) );
					summary += " " + formatTime( condition[1] );

					break;

				case TYPE_TIME_TIME_IS_BETWEEN:

					summary = Utilities.getString( context, R.string._is_between, Utilities.getString( context, R.string.time ) );
					summary += " " + formatBetweenTime( condition[1], condition[2] );

					break;


				case TYPE_NETWORK_FLIGHT_MODE_IS_ON:

					summary = Utilities.getString( context, R.string.flight_mode_is_, Utilities.getString( context, R.string.on ) );

					break;

				case TYPE_NETWORK_FLIGHT_MODE_IS_OFF:

					summary = Utilities.getString( context, R.string.flight_mode_is_, Utilities.getString( context, R.string.off ) );

					break;


				case TYPE_NETWORK_WIFI_IS_CONNECTED:

					summary = Utilities.getString( context, R.string.wifi_is_, Utilities.getString( context, R.string.connected ) );

					break;

				case TYPE_NETWORK_WIFI_IS_DISCONNECTED:

					summary = Utilities.getString( context, R.string.wifi_is_, Utilities.getString( context, R.string.disconnected ) );

					break;

				case TYPE_NETWORK_WIFI_SSID_IS_CONNECTED:

					summary = Utilities.getString( context, R.string.wifi_ssid_is_connected, " " + formatSSIDs( condition ) );

					break;

				case TYPE_NETWORK_WIFI_SSID_IS_DISCONNECTED:

					summary = Utilities.getString( context, R.string.wifi_ssid_is_disconnected, " " + formatSSIDs( condition ) );

					break;


				case TYPE_STATE_HEADSET_IS_PLUGGED:

					summary = Utilities.getString( context, R.string.headset_is_, Utilities.getString( context, R.string.plugged ) );

					break;

				case TYPE_STATE_HEADSET_IS_UNPLUGGED:

					summary = Utilities.getString( context, R.string.headset_is_, Utilities.getString( context, R.string.unplugged ) );

					break;


				case TYPE_STATE_FACE_IS_DOWN:

					summary = Utilities.getString( context, R.string.face_is_, Utilities.getString( context, R.string.down ) );

					break;

				case TYPE_STATE_FACE_ISNOT_DOWN:

					summary = Utilities.getString( context, R.string.face_is_not_, Utilities.getString( context, R.string.down ) );

					break;


				case TYPE_STATE_FACE_IS_UP:

					summary = Utilities.getString( context, R.string.face_is_, Utilities.getString( context, R.string.up ) );

					break;

				case TYPE_STATE_FACE_ISNOT_UP:

					summary = Utilities.getString( context, R.string.face_is_not_, Utilities.getString( context, R.string.up ) );

					break;
			}

			return summary;
		}

		private boolean match(String[] conditionElts, SchedulerService.DeviceInfos deviceInfos)
		{
			// An unknown type stays false after being logged.
			boolean result = false;
			
			// Every case compares against one Time taken now, in the default time zone.
			Time time = new Time();
			time.setToNow();

			switch( Integer.valueOf( conditionElts[0] ) )
			{
				case TYPE_DATE_DAY_OF_WEEK_IS:

					int tmp[] = {Integer.valueOf( conditionElts[1] )};
					
					// Time.weekDay counts Sunday as 0; the shift maps Monday to bit 0 and Sunday
					// to bit 6. Example: on Sunday, weekDay 0 becomes 7 and then 6.
					int weekDay = time.weekDay;
					if( weekDay == 0 )
						weekDay += 7;
					weekDay--;

					result = ( ( tmp[0] & ( 1 << ( weekDay ) ) ) != 0 );

					break;

				case TYPE_DATE_DAY_OF_MONTH_IS:

					tmp = new int[1];
					tmp[0] = Integer.valueOf( conditionElts[1] );
					result = ( tmp[0] == time.monthDay );

					break;

				case TYPE_DATE_DAY_OF_MONTH_IS_BEFORE:

					tmp = new int[1];
					tmp[0] = Integer.valueOf( conditionElts[1] );
					// The comparison is strict: the condition holds only when today's day of the
					// month is lower than the stored day.
					result = ( time.monthDay < tmp[0] );

					break;

				case TYPE_DATE_DAY_OF_MONTH_IS_AFTER:
					
					tmp = new int[1];
					tmp[0] = Integer.valueOf( conditionElts[1] );
					result = ( time.monthDay > tmp[0] );

					break;

				case TYPE_DATE_DAY_OF_MONTH_IS_BETWEEN:
					
					tmp = new int[2];
					tmp[0] = Integer.valueOf( conditionElts[1] );
					tmp[1] = Integer.valueOf( conditionElts[2] );
					result = ( ( tmp[0] <= time.monthDay ) && ( time.monthDay <= tmp[1] ) );

					break;
					
				case TYPE_DATE_MONTH_IS:

					tmp = new int[1];
					tmp[0] = Integer.valueOf( conditionElts[1] );
					// Time.month runs from 0 to 11, so bit 0 is January.
					result = ( ( tmp[0] & ( 1 << time.month ) ) != 0 );

					break;

				case TYPE_DATE_YEAR_IS:

					tmp = new int[1];
					tmp[0] = Integer.valueOf( conditionElts[1] );
					result = ( tmp[0] == time.year );

					break;

				case TYPE_DATE_YEAR_IS_BEFORE:

					tmp = new int[1];
					tmp[0] = Integer.valueOf( conditionElts[1] );
					result = ( time.year < tmp[0] );

					break;

				case TYPE_DATE_YEAR_IS_AFTER:
					
					tmp = new int[1];
					tmp[0] = Integer.valueOf( conditionElts[1] );
					result = ( time.year > tmp[0] );

					break;

				case TYPE_DATE_YEAR_IS_BETWEEN:
					
					tmp = new int[2];
					tmp[0] = Integer.valueOf( conditionElts[1] );
					tmp[1] = Integer.valueOf( conditionElts[2] );
					result = ( ( tmp[0] <= time.year ) && ( time.year <= tmp[1] ) );

					break;
					
				case TYPE_DATE_DATE_IS:
					
					// Matches when the stored seconds fall on today's year, month and day in the
					// local zone.
					Time compareDate = new Time();
					compareDate.set( Long.valueOf( conditionElts[1] ) * 1000 );

					result = ( ( compareDate.month == time.month ) && ( compareDate.year == time.year ) && ( compareDate.monthDay == time.monthDay ) );
					
					break;

				case TYPE_DATE_DATE_IS_BEFORE:
					
					compareDate = new Time();
					compareDate.set( Long.valueOf( conditionElts[1] ) * 1000 );

					// Both times are moved to midnight so only their calendar dates take part in
					// the comparison.
					time.hour = 0;
					time.minute = 0;
					time.second = 0;
					compareDate.hour = 0;
					compareDate.minute = 0;
					compareDate.second = 0;

					result = time.before( compareDate );
					
					break;
					
				case TYPE_DATE_DATE_IS_AFTER:
					
					compareDate = new Time();
					compareDate.set( Long.valueOf( conditionElts[1] ) * 1000 );

					time.hour = 0;
					time.minute = 0;
					time.second = 0;
					compareDate.hour = 0;
					compareDate.minute = 0;
					compareDate.second = 0;

					result = time.after( compareDate );
					
					break;

				case TYPE_DATE_DATE_IS_BETWEEN:
					
					// Create min date
					compareDate = new Time();
					compareDate.set( Long.valueOf( conditionElts[1] ) * 1000 );

					time.hour = 1;
					time.minute = 0;
					time.second = 0;
					// Today is set to 01:00 and the stored start date to 00:00, so after() also
					// holds on the start day itself.
					compareDate.hour = 0;
					compareDate.minute = 0;
					compareDate.second = 0;

					if( time.after( compareDate ) )
					{
						// Create max date
						Time compareDate2 = new Time();
						// The end date is set to 23:59:59 so the whole last day falls inside the
						// range.
						compareDate2.set( Long.valueOf( conditionElts[2] ) * 1000 );
	
						// Set to the end of the day
						compareDate2.hour = 23;
						compareDate2.minute = 59;
						compareDate2.second = 59;
	
						result = time.before( compareDate2 );
					}
					else
						result = false;
					
					break;

				case TYPE_TIME_HOUR_IS:

					tmp = new int[1];
					tmp[0] = Integer.valueOf( conditionElts[1] );
					// Hour-is stores a bitmask; for example 768 matches any time from 08:00 to
					// 09:59.
					result = ( ( tmp[0] & ( 1 << time.hour ) ) != 0 );

					break;

				case TYPE_TIME_HOUR_IS_BEFORE:

					// Strict comparison: a stored 9 means 00:00 to 08:59.
					result = time.hour < Integer.valueOf( conditionElts[1] );
					
					break;

				case TYPE_TIME_HOUR_IS_AFTER:
					
					result = Integer.valueOf( conditionElts[1] ) < time.hour;
					
					break;

				case TYPE_TIME_HOUR_IS_BETWEEN:

					// Both ends are included: 8 and 9 match 08:00 to 09:59.
					result = ( Integer.valueOf( conditionElts[1] ) <= time.hour ) && ( time.hour <= Integer.valueOf( conditionElts[2] ) );

					break;

				case TYPE_TIME_MINUTE_IS:
					
					result = Integer.valueOf( conditionElts[1] ) == time.minute;
					
					break;

				case TYPE_TIME_MINUTE_IS_BEFORE:
					
					result = time.minute < Integer.valueOf( conditionElts[1] );
					
					break;
					
				case TYPE_TIME_MINUTE_IS_AFTER:
					
					result = Integer.valueOf( conditionElts[1] ) < time.minute;
					
					break;
					
				case TYPE_TIME_MINUTE_IS_BETWEEN:
					
					result = ( Integer.valueOf( conditionElts[1] ) <= time.minute ) && ( time.minute <= Integer.valueOf( conditionElts[2] ) );
					
					break;
					
				case TYPE_TIME_TIME_IS:
					
					// Create reference time
					compareDate = new Time();
					compareDate.set( Long.valueOf( conditionElts[1] ) * 1000 );

					// Only the time of day is compared
					result = ( time.minute == compareDate.minute ) && ( time.hour == compareDate.hour );
					
					break;
					
				case TYPE_TIME_TIME_IS_BEFORE:

					// Create reference time
					compareDate = new Time();
					compareDate.set( Long.valueOf( conditionElts[1] ) * 1000 );

					// Only the time of day is compared
					result = ( time.hour < compareDate.hour ) || ( ( time.hour == compareDate.hour ) && ( time.minute < compareDate.minute ) );
										
					break;
					
				case TYPE_TIME_TIME_IS_AFTER:
					
					// Create reference time
					compareDate = new Time();
					compareDate.set( Long.valueOf( conditionElts[1] ) * 1000 );

					// Only the time of day is compared
					result = ( time.hour > compareDate.hour ) || ( ( time.hour == compareDate.hour ) && ( time.minute > compareDate.minute ) );
					
					break;
					
				case TYPE_TIME_TIME_IS_BETWEEN:
					
					// Create min time
					compareDate = new Time();
					compareDate.set( Long.valueOf( conditionElts[1] ) * 1000 );

					// Only the time of day is compared; the start minute, when the alarm wakes the
					// service, is in the range
					if( ( time.hour > compareDate.hour ) || ( ( time.hour == compareDate.hour ) && ( time.minute >= compareDate.minute ) ) )
					{
						// Create max time
						Time compareDate2 = new Time();
						// The end minute is excluded: between 08:30 and 09:15 holds from 08:30
						// through 09:14.
						compareDate2.set( Long.valueOf( conditionElts[2] ) * 1000 );

						// Compare hours to known whether it is between both values
						result = ( time.hour < compareDate2.hour ) || ( ( time.hour == compareDate2.hour )
								&& ( time.minute < compareDate2.minute ) );

					}
					else
						result = false;
				
					
					break;

				case TYPE_NETWORK_FLIGHT_MODE_IS_ON:
					
					// The network and state checks read the DeviceInfos snapshot passed in, not
					// the live device.
					result = deviceInfos.isAirplaneMode();
					
					break;

				case TYPE_NETWORK_FLIGHT_MODE_IS_OFF:
					
					result = !deviceInfos.isAirplaneMode();
					
					break;

				case TYPE_NETWORK_WIFI_IS_CONNECTED:
					
					result = deviceInfos.isWifiConnected();
					
					break;

				case TYPE_NETWORK_WIFI_IS_DISCONNECTED:
					
					result = !deviceInfos.isWifiConnected();
					
					break;
					
				case TYPE_NETWORK_WIFI_SSID_IS_CONNECTED:
					
					// Matches when the current SSID equals any of the stored names.
					for(int i = 1; i < conditionElts.length; i++)
					{
						if( conditionElts[i].equals( deviceInfos.getWifiSSID() ) )
						{
							result = true;
							break;
						}
					}
					
					break;
					
				case TYPE_NETWORK_WIFI_SSID_IS_DISCONNECTED:
					
					// Only the first stored SSID is compared here.
					result = !conditionElts[1].equals( deviceInfos.getWifiSSID() );
					
					break;

					
				case TYPE_STATE_HEADSET_IS_PLUGGED:
					
					result = deviceInfos.headsetIsPlugged();
					
					break;
					
				case TYPE_STATE_HEADSET_IS_UNPLUGGED:
					
					result = deviceInfos.headsetIsUnplugged();
					
					break;
					

				case TYPE_STATE_FACE_IS_DOWN:
					
					result = deviceInfos.isFaceDown();
					
					break;

				case TYPE_STATE_FACE_ISNOT_DOWN:
					
					result = !deviceInfos.isFaceDown();
					
					break;

					
				case TYPE_STATE_FACE_IS_UP:
					
					result = deviceInfos.isFaceUp();
					
					break;

				case TYPE_STATE_FACE_ISNOT_UP:
					
					result = !deviceInfos.isFaceUp();
					
					break;

					
				default:
					
					Log.e( "Condition not found: " + conditionElts[0] );
			}
			
			return result;
		}

		private void setElement(int index, String value)
		{
			int i;
			String[] tmp = null;

			// Retrieve existing elements
			if( conditions != null && !conditions.equals( "" ) )
				tmp = conditions.split( Pattern.quote( EQUATION_SEPARATOR ) );
			
			// Create a new list where parts are updated
			conditions = "";
			
			// Rebuilds the '/'-joined string with part index set to value, keeping the other parts
			// and padding with empty ones. Example: on "", setElement(1, "A") gives "/A", and
			// setList("26") then gives "26/A".
			int max = index + 1;

			// Get the greater array to know how many values to get
			if( tmp != null && tmp.length > max )
				max = tmp.length;
			
			for(i = 0; i < max; i++)
			{
				if( i > 0 )
					conditions += EQUATION_SEPARATOR;
				
				// The new value replaces part index; parts that did not exist are left empty.
				if( index == i )
					conditions += value;
				else if( tmp != null && i < tmp.length )
					conditions += tmp[i];
			}
		}

		private void setEquation(String equation)
		{
			setElement( EQUATION_INDEX, equation );
		}

		private void setList(String list)
		{
			setElement( LIST_INDEX, list );
		}
	}


	/**
	 * @inner_classes
	 */
	private class ExecuteActions extends AsyncTask<String, Void, Integer>
	{
		/**
		 * Nothing runs back on the main thread after the actions finish.
		 */
		@Override
		protected void onPostExecute(Integer result)
		{
		}

		/**
		 * Runs the actions in order off the main thread and stops at the first failure. The result
		 * counts successes and is negated on failure. Example: three actions where the third fails
		 * give -2; a failure on the first gives 0, as does an empty list.
		 */
		@Override
		protected Integer doInBackground(String... params)
		{
			// Retrieve actions
			Actions actions = getActions();

			int result = 0;
			
			// Execute each action
			for(int i = 0; i < actions.getCount(); i++)
			{
				if( !actions.execute( i ) )
				{
					result = -result;
					break;
				}
				
				result++;
			}

			// The last time is saved only when at least one action ran and none failed.
			if( result > 0 )
			{
				// Save the new last execution time
				Time time = new Time();
				time.setToNow();
				// Stored as seconds since the epoch.
				setLast( time.toMillis( false ) / 1000 );
				save();
			}
			else
				// An error occurs during an action
				Log.e( "Fail to execute all actions (" + result + ")" );
			
			return result;
		}
	}

	/**
	 * Binds this object to the scheduler table with the given id. The enable, disable and describe
	 * actions reach other schedulers through this constructor.
	 */
	public Scheduler(Context context, int id)
	{
		super( context );

		// Set tables
		DataBase.SchedulerTable tableScheduler = new DataBase.SchedulerTable();
		
		// Set tables
		setTable( tableScheduler, id );
	}

	/**
	 * Row-based constructor: cursor and position are kept for init(), and id 0 is passed because
	 * the row comes from the cursor.
	 */
	public Scheduler(Context context, Cursor cursor, int position)
	{
		super( context );
		
		// Initialize attributes
		this.cursor = cursor;
		this.position = position;
		
		// Set tables
		DataBase.SchedulerTable tableScheduler = new DataBase.SchedulerTable();
		
		// Set tables
		setTable( tableScheduler, 0 );
	}


	/**
	 * Init method ( return type, name, parameters )
	 */
	@Override
	protected void init()
	{
		// Reads the row at position when a cursor is set; otherwise fills in an enabled, empty
		// scheduler with id 0 and last 0.
		if( cursor != null && position >= 0 )
		{
			// Set the position
			cursor.moveToPosition( position );
			
			// Retrieve all data based on the position
			setID( cursor.getInt( cursor.getColumnIndex( "_id" ) ) );
			setName( cursor.getString( cursor.getColumnIndex( "title" ) ) );
			// The enabled column is read as text and counts as true only when it is "1".
			setEnable( cursor.getString( cursor.getColumnIndex( "enabled" ) ).equals( "1" ) );
			// Actions is an inner class, so this creates one for this Scheduler; setActions then
			// turns it straight back into its string.
			setActions( new Scheduler.Actions( getContext(), cursor.getString( cursor.getColumnIndex( "action" ) ) ) );
			setConditions( new Scheduler.Conditions( getContext(), cursor.getString( cursor.getColumnIndex( "condition" ) ) ) );
			setLast( cursor.getLong( cursor.getColumnIndex( "last" ) ) );
		}
		else
		{
			// Set the scheduler to a default state
			setID( 0 );
			setName( "" );
			setEnable( true );
			setActions( new Scheduler.Actions( getContext(), "" ) );
			setConditions( new Scheduler.Conditions( getContext(), "" ) );
			setLast( 0 );
		}
		
		// Let the database object class do additional init
		super.init();
	}

	
	/**
	 * Methods ( return type, name, parameters )
	 */
	public boolean conditionsMatch(SchedulerService.DeviceInfos deviceInfos)
	{
		// Check all conditions
		Conditions conditions = getConditions();
		// One result per condition, in list order, so index i matches the letter 'A' + i.
		boolean[] result = new boolean[conditions.getCount()];
		
		for(int i = 0; i < conditions.getCount(); i++)
			result[i] = conditions.match( i, deviceInfos );
		
		return conditions.equationMatches( result );
	}
	
	public void execute()
	{
		// Each call starts a new AsyncTask; AsyncTask.execute is meant to be called from the main
		// thread.
		new ExecuteActions().execute();
	}

	/**
	 * The keys mirror the record's columns, and a JSONException yields null instead of a partial
	 * object.
	 */
	public JSONObject exportToJSONObject()
	{
		JSONObject json = null;
		
		try
		{
			json = new JSONObject();
			
			json.put( "_id", getID() );
			json.put( "title", getName() );
			json.put( "enabled", getEnable() );
			json.put( "action", getRawAction() );
			json.put( "condition", getRawCondition() );
			json.put( "last", getLast() );
			json.put( "priority", getPriority() );
		}
		catch( JSONException e )
		{
			Log.e( "Fail to create the JSON Object", e );
			
			json = null;
		}
		
		return json;
	}

	public Actions getActions()
	{
		// Returns a new wrapper on each call; changes to it are kept only after being passed to
		// setActions.
		return new Actions( getContext(), getString( "action" ) );
	}

	public String getActionsSummary()
	{
		// Retrieve actions
		Scheduler.Actions actions = getActions();
		
		return actions.getSummary();
	}

	public Conditions getConditions()
	{
		// Returns a new wrapper on each call; changes to it are kept only after being passed to
		// setConditions.
		return new Conditions( getContext(), getString( "condition" ) );
	}
	
	public String getConditionsSummary()
	{
		// Retrieve conditions
		Scheduler.Conditions conditions = getConditions();
		
		return conditions.getSummary();
	}

	
	public boolean getEnable()
	{
		// Defaults to false when the record has no enabled value.
		return getBoolean( "enabled", false );
	}
	
	public long getLast()
	{
		return getLong( "last", 0 );
	}
	
	public String getName()
	{
		String name = getString( "title", "" );
				
		return name;
	}

	/**
	 * Tells when a time-limited scheduler could next match. Conditions other than minute and
	 * time-of-day ones are checked now, the equation is reduced with those results, and the
	 * remaining letters are solved as intervals. Example: minute-is 30 AND wifi connected, at
	 * 14:10 with wifi on, reduces "A&&B" to "A" and returns 14:30:00 in milliseconds. 0 means
	 * there is nothing to wait for.
	 */
	public long getNextTimestamp(SchedulerService.DeviceInfos deviceInfos)
	{
		// Check all conditions
		Conditions conditions = getConditions();
		String[] result = new String[conditions.getCount()];
		
		// Partly match the current time with the date contained in the condition
		for(int i = 0; i < conditions.getCount(); i++)
			result[i] = conditions.partialMatch( i, deviceInfos );
		
		// Reduce what can be reduced
		String equation = conditions.equationReduce( result );
		
		// Check if the equation still contains a capital letter
		if( equation.matches( ".*[A-Z].*" ) )
		{
			TimestampMatch[] timestampMatch = new TimestampMatch[conditions.getCount()];
			
			// Entries for non-time conditions stay null, but their letters were already folded
			// away by equationReduce.
			for(int i = 0; i < conditions.getCount(); i++)
				timestampMatch[i] = conditions.getTimestampMatch( i );
			
			// The reduced equation, not the stored one, is what gets solved here.
			return conditions.equationMatches( equation, timestampMatch );
		}
		
		// No time-based condition is left
		return 0;
	}
	
	public int getPriority()
	{
		return getInt( "priority", 0 );
	}

	public String getRawAction()
	{
		return getString( "action", "" );
	}
	
	public String getRawCondition()
	{
		return getString( "condition", "" );
	}
	
	/**
	 * True when the outcome depends on the flight mode conditions. The other conditions are taken
	 * as they are now, and the other network and headset conditions count as met.
	 */
	public boolean hasAirPlaneCondition(SchedulerService.DeviceInfos deviceInfos)
	{
		// Check repeated airplane conditions
		Conditions conditions = getConditions();
		String[] result = new String[conditions.getCount()];
		
		for(int i = 0; i < conditions.getCount(); i++)
			result[i] = conditions.partialMatch( i, deviceInfos, new int[] {Conditions.TYPE_NETWORK_FLIGHT_MODE_IS_ON, Conditions.TYPE_NETWORK_FLIGHT_MODE_IS_OFF} );
		
		return conditions.equationMatches( result );
	}

	/**
	 * Same check with the four face conditions left open; network and headset conditions count as
	 * met.
	 */
	public boolean hasFaceDetection(SchedulerService.DeviceInfos deviceInfos)
	{
		// Check repeated face conditions
		Conditions conditions = getConditions();
		String[] result = new String[conditions.getCount()];
		
		for(int i = 0; i < conditions.getCount(); i++)
			result[i] = conditions.partialMatch( i, deviceInfos, new int[] {Conditions.TYPE_STATE_FACE_IS_DOWN, Conditions.TYPE_STATE_FACE_ISNOT_DOWN, Conditions.TYPE_STATE_FACE_IS_UP, Conditions.TYPE_STATE_FACE_ISNOT_UP} );
		
		return conditions.equationMatches( result );
	}

	/**
	 * Same check with the two headset conditions left open.
	 */
	public boolean hasHeadsetCondition(SchedulerService.DeviceInfos deviceInfos)
	{
		// Check repeated headset conditions
		Conditions conditions = getConditions();
		String[] result = new String[conditions.getCount()];
		
		for(int i = 0; i < conditions.getCount(); i++)
			result[i] = conditions.partialMatch( i, deviceInfos, new int[] {Conditions.TYPE_STATE_HEADSET_IS_PLUGGED, Conditions.TYPE_STATE_HEADSET_IS_UNPLUGGED} );
		
		return conditions.equationMatches( result );
	}

	/**
	 * Same check with the four wifi conditions left open; the headset and flight mode conditions
	 * count as met.
	 */
	public boolean hasWifiCondition(SchedulerService.DeviceInfos deviceInfos)
	{
		// Check repeated wifi conditions
		Conditions conditions = getConditions();
		String[] result = new String[conditions.getCount()];
		
		for(int i = 0; i < conditions.getCount(); i++)
			result[i] = conditions.partialMatch( i, deviceInfos, new int[] {Conditions.TYPE_NETWORK_WIFI_IS_CONNECTED, Conditions.TYPE_NETWORK_WIFI_IS_DISCONNECTED, Conditions.TYPE_NETWORK_WIFI_SSID_IS_CONNECTED, Conditions.TYPE_NETWORK_WIFI_SSID_IS_DISCONNECTED} );
		
		return conditions.equationMatches( result );
	}

	/**
	 * Replaces every field from the object and saves it; an object whose _id differs from this
	 * one's is saved under that id through saveWithID. A missing or mistyped key throws at that
	 * point and the method returns false, leaving the earlier setters applied and nothing saved.
	 */
	public boolean importFromJSONObject(JSONObject json)
	{
		try
		{
			setName( json.getString( "title" ) );
			setPriority( json.getInt( "priority" ) );
			setEnable( json.getBoolean( "enabled" ) );
			setLast( json.getLong( "last" ) );

			setRawActions( json.getString( "action" ) );
			setRawConditions( json.getString( "condition" ) );
			
			if( getID() != json.getInt( "_id" ) )
			{
				// Save the scheduler but change its ID
				setID( json.getInt( "_id" ) );
				saveWithID();
			}
			else
				// Save the scheduler
				save();
			
			return true;
		}
		catch( JSONException e )
		{
			Log.e( "Fail to parse the JSON Object", e );
			
			return false;
		}
	}
	
	/**
	 * True only when title, enabled, condition and action are all non-empty when read as strings.
	 */
	public boolean isFullyDefined()
	{
		return !getString( "title", "" ).equals( "" )
		    && !getString( "enabled", "" ).equals( "" )
		    && !getString( "condition", "" ).equals( "" )
		    && !getString( "action", "" ).equals( "" );
	}
	
	public void setActions( Actions actions)
	{
		setRawActions( actions.toString() );
	}
	
	public void setConditions( Conditions conditions)
	{
		setRawConditions( conditions.toString() );
	}

	public void setEnable(boolean enabled)
	{
		set( "enabled", enabled );
	}
	
	/**
	 * Seconds since the epoch, as ExecuteActions writes it, stored as text.
	 */
	public void setLast(long time)
	{
		set( "last", String.valueOf( time ) );
	}
	
	public void setName(String name)
	{
		set( "title", name );
	}
	
	public void setPriority(int priority)
	{
		set( "priority", String.valueOf( priority ) );
	}
	
	public void setRawActions(String actions)
	{
		set( "action", actions );
	}
	
	public void setRawConditions(String conditions)
	{
		set( "condition", conditions );
	}
}
