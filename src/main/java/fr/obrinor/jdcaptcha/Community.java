/*
 * Holds one community row (uid, username, mine, status, count, priority, target) through
 * DataBaseObject's get/set. It is filled either from a cursor row in init or from server JSON in
 * updateFromServer, which upserts by uid. The mine and status columns hold flag values (ME, NOTME,
 * BOTH), and these decide which limit, priority and icon are shown. The nested ServiceCommunity
 * runs as a DownloadService task: it maps an action code to a server call, reads the JSON reply,
 * updates the local table and reports result codes back through parseParameters.
 */
package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;

import com.dalnovik.common.DataBaseObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Community extends DataBaseObject {

	public static final String ID		= "id";
	public static final String USERNAME	= "username";
	public static final String ACTION	= "action";
	public static final String VALUE	= "value";

	/**
	 * Action codes read from the bundle under ACTION. Codes 0, 1, 2, 5 and 6 become a setCommunity
	 * call with a type string, 3 becomes getCommunity, and 4 becomes inviteUsername.
	 */
	public static final int ACTION_ACCEPT	= 0;
	public static final int ACTION_DECLINE	= 1;
	public static final int ACTION_DELETE	= 2;
	public static final int ACTION_GET		= 3;
	public static final int ACTION_INVITE	= 4;
	public static final int ACTION_LIMIT	= 5;
	public static final int ACTION_PRIORITY	= 6;

	/**
	 * Priority values; getPriorityString shows the high text only for 2 and the low text for any
	 * other value.
	 */
	public static final int LOW		= 1;
	public static final int HIGH	= 2;
	
	/**
	 * Extra codes that ServiceCommunity sets when the server's "response" is DENIED, ALREADY,
	 * YOURSELF or NOTEXIST.
	 */
	public static final int RESPONSE_DENIED		= 300;
	public static final int RESPONSE_ALREADY	= 301;
	public static final int RESPONSE_YOURSELF	= 302;
	public static final int RESPONSE_NOTEXIST	= 303;
	
	/**
	 * JSON keys read by updateFromServer: add is stored as mine, credits as count, max as target
	 * and cstatus as status.
	 */
	private static final String SERVER_UID			= "uid";
	private static final String SERVER_USERNAME		= "username";
	private static final String SERVER_ADD			= "add";
	private static final String SERVER_COUNT		= "credits";
	private static final String SERVER_LIMIT		= "max";
	private static final String SERVER_PRIORITY		= "priority";
	private static final String SERVER_STATUS		= "cstatus";

	/**
	 * Flag values for the status and mine columns; BOTH equals ME | NOTME, so status 3 satisfies
	 * both accepted() and hasAccepted().
	 */
	private static final int ME		= 1;
	private static final int NOTME	= 2;
	private static final int BOTH	= 3;
	
	/**
	 * Set only by the cursor constructor; when the cursor is null or the position is negative,
	 * init falls back to defaults.
	 */
	private Cursor		cursor		= null;
	private int			position	= -1;
	
	/**
	 * ServiceCommunity passes id 0 to get an object that updateFromServer then fills and upserts
	 * by uid.
	 */
	public Community(Context context, int id) {
		super(context);
		
		DataBase.CommunityTable table = new DataBase.CommunityTable();
		
		setTable(table, id);
	}

	public Community(Context context, Cursor cursor, int position) {
		super(context);
		
		this.cursor		= cursor;
		this.position	= position;
		
		DataBase.CommunityTable table = new DataBase.CommunityTable();
		
		setTable(table, 0);
	}

	protected void init() {
		// Copies the columns of the cursor row at position. The default branch sets priority to
		// LOW and every other field to zero or an empty string.
		if ( cursor != null && position >= 0 ) {
			cursor.moveToPosition(position);
			
			setID(cursor.getInt(cursor.getColumnIndex("_id")));
			setUID(cursor.getInt(cursor.getColumnIndex("uid")));
			setAdd(cursor.getInt(cursor.getColumnIndex("mine")));
			setStatus(cursor.getInt(cursor.getColumnIndex("status")));
			setUsername(cursor.getString(cursor.getColumnIndex("username")));
			setCount(cursor.getInt(cursor.getColumnIndex("count")));
			setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
			setLimit(cursor.getInt(cursor.getColumnIndex("target")));
		} else {
			setUID(0);
			setAdd(0);
			setStatus(0);
			setUsername("");
			setCount(0);
			setPriority(LOW);
			setLimit(0);
		}
		
		// Called after the fields are set, so the parent's init sees the filled values.
		super.init();
	}
	
	/**
	 * True for status NOTME (2) or BOTH (3), while hasAccepted checks ME (1) or BOTH.
	 */
	public boolean accepted() {
		return getStatus() == BOTH || getStatus() == NOTME;
	}
	
	public boolean declined() {
		return !accepted();
	}
	
	public boolean delete(String uid) {
		return delete("uid", uid);
	}

	/**
	 * For example, mine 3 with status 2 gives true, but mine 2 gives false whatever the status.
	 */
	public boolean displayLimit() {
		return isInvited() && accepted();
	}

	/**
	 * Uses the opposite flags from displayLimit: mine must be NOTME or BOTH, and status must be ME
	 * or BOTH.
	 */
	public boolean displayPriority() {
		return hasInvited() && hasAccepted();
	}
	
	public int getAdd() {
		return getInt("mine", 0);
	}
	
	/**
	 * setCount stores the value as a string; it is read back as a double, and 0.0 is used when it
	 * is absent.
	 */
	public double getCount() {
		return getDouble("count", 0.0);
	}
	
	public String getCredits() {
		return String.valueOf(getCount());
	}
	
	/**
	 * Green only when strictly positive; zero credits shows red.
	 */
	public int getCreditsColor() {
		return (getCount() > 0) ? Color.GREEN : Color.RED;
	}
	
	public double getLimit() {
		return getDouble("target", 0.0);
	}
	
	/**
	 * Returns "-" when displayLimit is false. A limit below 1, such as 0 or 0.5, shows the
	 * unlimited text; otherwise the double is shown, so 5 gives "5.0".
	 */
	public String getLimitString() {
		String limit;
		
		if ( !displayLimit() ) {
			limit = "-";
		} else {
			if ( getLimit() < 1 ) {
				limit = Utilities.getString(getContext(), R.string.unlimited);
			} else {
				limit = String.valueOf(getLimit());
			}
		}
		
		return limit;
	}
	
	public int getPriority() {
		return getInt("priority", 1);
	}
	
	public String getPriorityString() {
		String priority;
		
		switch (getPriority()) {
		case HIGH:
			priority = Utilities.getString(getContext(), R.string.high);
			break;

		default:
			priority = Utilities.getString(getContext(), R.string.low);
			break;
		}
		
		// The text is worked out first and then replaced by "-" when displayPriority is false.
		if ( !displayPriority() )
			priority = "-";
		
		return priority;
	}
	
	public int getStatus() {
		return getInt("status", 0);
	}
	
	public int getStatusIcon() {
		// The declined icon is shown for status 0 or 2, since only 1 and 3 count as accepted here.
		return hasDeclined() ? R.drawable.user_declined : R.drawable.user_accepted;
	}
    
    public int getUID() {
    	return getInt("uid", 0);
    }
    
    public String getUsername() {
    	return getString("username", "");
    }
	
	public boolean hasAccepted() {
		return getStatus() == ME || getStatus() == BOTH;
	}
	
	public boolean hasDeclined() {
		return !hasAccepted();
	}
	
	public boolean hasInvited() {
		return getAdd() == NOTME || getAdd() == BOTH;
	}
	
	public boolean isInvited() {
		return getAdd() == ME || getAdd() == BOTH;
	}
	
	public void setAdd(int add) {
		set("mine", String.valueOf(add));
	}
	
	public void setCount(double count) {
		set("count", String.valueOf(count));
	}
	
	public void setLimit(double limit) {
		set("target", String.valueOf(limit));
	}
	
	public void setPriority(int priority) {
		set("priority", String.valueOf(priority));
	}
		
	public void setStatus(int status) {
		set("status", String.valueOf(status));
	}
	
	public void setUID(int uid) {
		set("uid", String.valueOf(uid));
	}
    
    public void setUsername(String username) {
        set("username", username);
    }
    
    /**
     * A string that does not parse is logged and gives false, and nothing is written.
     */
    public boolean updateFromServer(String json) {
    	boolean result = false;
    	
    	try {
    		JSONObject jsonObject = new JSONObject(json);
    		
    		result = updateFromServer(jsonObject);
    	} catch (JSONException e) {
    		Log.e("Fail to parse the JSON string", e);
    	}
    	
    	return result;
    }
    
    /**
     * Only keys present in the object overwrite fields, so a partial reply keeps the current
     * values. The upsert key is the server uid when one is sent, otherwise the current uid. A
     * JSONException on a later key returns false, but the setters that already ran keep their new
     * in-memory values.
     */
    public boolean updateFromServer(JSONObject jsonObject) {
    	boolean result	= false;
    	int uid			= getUID();
    	
    	try {
    		if ( jsonObject.has(SERVER_USERNAME) )
    			setUsername(jsonObject.getString(SERVER_USERNAME));
    		
    		if ( jsonObject.has(SERVER_UID) ) {
    			setUID(jsonObject.getInt(SERVER_UID));
    			uid = jsonObject.getInt(SERVER_UID);
    		}
    		
    		if ( jsonObject.has(SERVER_ADD) )
    			setAdd(jsonObject.getInt(SERVER_ADD));
    		
    		if ( jsonObject.has(SERVER_COUNT) )
    			setCount(jsonObject.getDouble(SERVER_COUNT));
    		
    		if ( jsonObject.has(SERVER_LIMIT) )
    			setLimit(jsonObject.getDouble(SERVER_LIMIT));
    		
    		if ( jsonObject.has(SERVER_PRIORITY) )
    			setPriority(jsonObject.getInt(SERVER_PRIORITY));
    		
    		if ( jsonObject.has(SERVER_STATUS) )
    			setStatus(jsonObject.getInt(SERVER_STATUS));
    		
    		result = updateOrInsert("uid", String.valueOf(uid));
    	} catch (JSONException e) {
    		Log.e("Fail to parse the JSON string", e);
    	}
    	
    	return result;
    }
    
	/**
	 * Background task for one community action. The request bundle holds responseFail, responseOK,
	 * responseNotRegistered, caller and a nested "parameters" bundle with ACTION, ID, USERNAME and
	 * VALUE.
	 */
	public static class ServiceCommunity extends DownloadService.ServiceTask {

		/**
		 * Filled in doInBackground and copied into the result bundle by parseParameters.
		 */
		private int actionResponse	= 0;
		private int caller			= 0;
		private int extraResponse	= 0;

		protected Integer doInBackground(Bundle... parameters) {
			int state = super.doInBackground(parameters);
			
			// 101: parameters accepted, 102: failure, 103: done
			if ( state == 101 ) {
				JSONObject response = null;

				// actionResponse starts as the caller's failure code and changes only on the
				// success or not-registered branches.
				actionResponse	= parameters[0].getInt("responseFail");
				caller			= parameters[0].getInt("caller");

				Bundle bundle = parameters[0].getBundle("parameters");
				
				// Preset to failure, so an unreachable server returns 102.
				state = 102;
				
				if ( checkServer(false) == true ) {
					
					switch ( bundle.getInt(ACTION) ) {
						case Community.ACTION_ACCEPT:
						case Community.ACTION_DECLINE:
						case Community.ACTION_DELETE:
						case Community.ACTION_LIMIT:
						case Community.ACTION_PRIORITY:
							// Sends the id, the action type string and the value (default "1") to
							// setCommunity.
							response = serverGetJSON("setCommunity", String.valueOf(bundle.getInt(ID)), getType(bundle), getValue(bundle));
							break;
							
						case Community.ACTION_GET:
							response = serverGetJSON("getCommunity");
							break;
							
						case Community.ACTION_INVITE:
							response = serverGetJSON("inviteUsername", bundle.getString(Community.USERNAME));
							break;
							
					}
					
					// Only a checkStatus result of 103 goes on to read the reply body.
					state = checkStatus(response);
					
					try {
						if ( state == 103 ) {
							if ( response.has("response") == true && response.getString("response").equals("OK") == true ) {
								// A delete reply removes the local row whose uid equals the bundle
								// ID.
								if ( response.has("delete") == true && response.getString("delete").equals("true") == true) {
									// delete
									Communities communities	= new Communities(getContext());
									communities.delete("uid", String.valueOf(bundle.getInt(ID)));
									
									actionResponse = parameters[0].getInt("responseOK");
								} else if ( response.has("entry") == true ) {
									// update or add
									Community community = new Community(getContext(), 0);
									
									// responseOK is set only when the upsert of the returned entry
									// succeeds.
									if ( community.updateFromServer(response.getJSONObject("entry")) == true ) {
										state = 103;
										
										actionResponse = parameters[0].getInt("responseOK");
									}
								} else if ( response.has("mine") == true ) {
									
									// A "mine" list is a full refresh: every local row is deleted,
									// then each entry is upserted in order through one reused
									// Community object.
									Communities communities	= new Communities(getContext());
									communities.deleteAll();
									
									Community community		= new Community(getContext(), 0);
									JSONArray mine			= response.getJSONArray("mine");
									
									for ( int i = 0; i < mine.length(); i = i + 1 )
										community.updateFromServer(mine.getJSONObject(i));
									
									actionResponse = parameters[0].getInt("responseOK");
									
								} else if ( response.has("anonymous") == true && response.getString("anonymous").equals("true") == true ) {
									// An anonymous reply is passed to Config.update, and success
									// depends on its result.
									if ( Config.update(getContext(), "anonymous", response) == true ) {
										actionResponse = parameters[0].getInt("responseOK");
									}
								}
							} else if ( response.has("response") == true && response.getString("response").equals("NOTREGISTERED") == true ) {
								actionResponse = parameters[0].getInt("responseNotRegistered");
							} else if ( response.has("response") == true ) {
								// These texts only set extraResponse; actionResponse stays at the
								// failure code.
								if ( response.getString("response").equals("DENIED") == true )
									extraResponse = Community.RESPONSE_DENIED;
								else if ( response.getString("response").equals("ALREADY") == true )
									extraResponse = Community.RESPONSE_ALREADY;
								else if ( response.getString("response").equals("YOURSELF") == true )
									extraResponse = Community.RESPONSE_YOURSELF;
								else if ( response.getString("response").equals("NOTEXIST") == true )
									extraResponse = Community.RESPONSE_NOTEXIST;
							}
						}
					} catch (JSONException e) {
						Log.e("Fail to parse JSON string", e);
					}
				} // end checkServer
			} else {
				// Any state other than 101 from the parent task is reported as failure.
				state = 102;
			}
			
			return state;
		}
		
		/**
		 * Adds the action result, extra code and caller to the parent's bundle. Nothing is added
		 * when the parent returns null.
		 */
		protected Bundle parseParameters() {
			Bundle bundle = super.parseParameters();
			
			if ( bundle != null ) {
				bundle.putInt("response", actionResponse);
				bundle.putInt("extraReponse", extraResponse);
				bundle.putInt("caller", caller);
			}
			
			return bundle;
		}
		
		/**
		 * Gives null for GET and INVITE, which do not use a type.
		 */
		private String getType(Bundle parameters) {
			String type = null;
			
			switch (parameters.getInt(ACTION)) {
			case Community.ACTION_ACCEPT:
				type = "accept";
				break;
				
			case Community.ACTION_DECLINE:
				type = "decline";
				break;
				
			case Community.ACTION_DELETE:
				type = "delete";
				break;
				
			case Community.ACTION_LIMIT:
				type = "limit";
				break;
				
			case Community.ACTION_PRIORITY:
				type = "priority";
				break;
			}
			
			return type;
		}
		
		private String getValue(Bundle parameters) {
			// For example, VALUE 2 gives "2"; when VALUE is absent, "1" is sent.
			return (parameters.containsKey(VALUE) == true) ? String.valueOf(parameters.getInt(VALUE)) : "1";
		}
	}

}
