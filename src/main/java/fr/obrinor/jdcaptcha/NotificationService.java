package fr.obrinor.jdcaptcha;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity with no visible UI of its own, opened from a notification: it binds to DownloadService,
 * runs a captcha skip or a form button for the log row, and closes itself when the service
 * replies.
 */
public class NotificationService extends Activity {
	// Identifier of this class service
	public final static String SERVICE_ID = "NotificationService";
    // Current instance of the Activity
    private static NotificationService instance = null;
	// ID of notification
	private static int id;
    // progress bar
	private static ProgressDialog pd = null;	
    // Messenger to identify the service
	private Messenger messageService = null;
    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection connection = new ServiceConnection() {
        /**
         * {@inheritDoc}
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// Record the service
        	messageService = new Messenger(service);
        	// Send a message with the current messenger to check if I'm alive 
	        if(!DownloadService.messengerDefined(SERVICE_ID))
	        	DownloadService.bindIt(SERVICE_ID, new Messenger(handler));
        }
        /**
         * On service disconnection
         */
        public void onServiceDisconnected(ComponentName arg0) {
        	// Cleared so sendService() waits again rather than sending to a service that is gone.
        	messageService = null;
        }
    };	
    // Handler for Communication with the service
    private static Handler handler = new Handler() { 
		// Static and shared with every instance, so it reaches the current activity through the
		// static instance field and acts on the static id.
		@Override 
		public void handleMessage(Message msg) {
			// No success in the form
			if(msg.arg1 == -1) {
		    	// Remove the served status
		    	ContentValues values = new ContentValues();
		    	// A reply with arg1 == -1 means the form failed, so the log row is marked as not
		    	// served again.
		    	values.put("served", "0");
		    	if(instance != null)
		    		instance.getContentResolver().update(ContentUris.withAppendedId(DataBase.LogsTable.CONTENT_ID_URI_BASE, id), values, null, null);
			}
			// Dismiss the progressBar
			dismissProgressDialog();
			// Close the activity
			if(instance != null)
				instance.closeActivity();
		} 
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);

        // Record the instance 
        instance = this;
		// Bundle in the intent
	    Bundle extrab = getIntent().getExtras();
	    setContentView(R.layout.internal_form);
	    if(extrab != null) {
	    	id = extrab.getInt("id");
	    	String service = extrab.getString("type");
	    	// Cancel the notification to far
	    	NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    	// The notification id is the log row id, so the notification for this entry is
	    	// removed.
	    	notificationManager.cancel(id);
	    	if(service != null && service.equals("captcha")) {
		    	setTitle(getString(R.string.app_name) + " - " + getString(R.string.captcha));
		    	// Display the progressDialog
		    	showProgressDialog();
		    	// Skip the captcha request
		    	new skipCaptcha().execute();
	    	}
	    	else if(service != null && service.equals("form")) {
		    	setTitle(getString(R.string.app_name));
		    	// Display the progressDialog
		    	showProgressDialog();
		    	// Execute the form action
		    	new executeForm().execute(extrab.getInt("button"));
	    	}
	    	else {
		    	// Close the activity
	    		finish();
	    	}
	    }
	    else {
	    	// Close the activity
	    	finish();
	    }
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    // Unbind from the service
   		unbindService(connection);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Bind to the jdService
		final Intent i = new Intent(this, DownloadService.class);		
		// Create a messenger to know if still available
		Messenger message = new Messenger(handler);
		// Send the messenger has parameters
		i.putExtra("id", SERVICE_ID);
		// The service receives the handler's messenger and the SERVICE_ID key it uses to send
		// replies back to this activity.
		i.putExtra("messenger", message);
		bindService(i, connection, Context.BIND_AUTO_CREATE);
	}

	private void closeActivity() {
		// Close the current activity
		finish();
	}

	private static void dismissProgressDialog() {
		if(pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

	private void sendService(Message msg){
		int i = 0;
		try {
			// Waits up to about ten seconds (100 rounds of 100 ms) for the service connection; if
			// it never arrives, the send below throws a NullPointerException, which the callers
			// catch.
			while(messageService == null && i < 100) {
			    Thread.sleep(100);
			    i++;
			}
			messageService.send(msg);
		} catch (RemoteException e) {
			Log.e("Error contacting the service.", e);
		} catch (InterruptedException e) {
			Log.e("Error waiting.", e);
		}
	}

	private void showProgressDialog() {
		// Static dialog, so only one is created even if this runs twice; it is cleared in
		// dismissProgressDialog().
		if(pd == null) {
			pd = ProgressDialog.show(this, "", getString(R.string.loading), true);
		}
	}

	/**
	 * Execute a form button from linked logs table. 
	 * 
	 * @return int 1 if the button was executed, 0 if not. 
	 */
	private class executeForm extends AsyncTask<Integer, Void, Integer> {
	    protected Integer doInBackground(Integer... button) {
	    	// Stays 0 unless the button runs, which makes onPostExecute close the activity.
	    	Integer msg = 0;
	    	// Temporary variable
	    	JSONObject json = null;
    		// Cursor to query the row
	    	Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(DataBase.LogsTable.CONTENT_ID_URI_BASE, id), new String[] {"content"}, null, null, null);
	        if(cursor != null) {
	            cursor.moveToFirst();
	            if(!cursor.isAfterLast()) {
	         		try {
	         		    Bundle bundle = new Bundle();
	         		    // Get the JSONObject string
	         		    String string = cursor.getString(cursor.getColumnIndex("content"));
	         		    json = new JSONObject(string);
	         		    // Get JSONArray from JSONObject
	         		    JSONArray jButtons = json.getJSONArray("buttons");
	         		    // Create the buttonMap
	         		    ButtonMap map = new ButtonMap();
	         		    // Construct the ButtonMap
	         		    if(jButtons.getJSONObject(button[0]).has("action"))
	         		    	map.setAction(jButtons.getJSONObject(button[0]).getString("action"));
	         		    // Both keys are optional; a button index out of range throws a
	         		    // JSONException, which leaves the result at 0.
	         		    if(jButtons.getJSONObject(button[0]).has("url"))
	         		    	map.setUrl(jButtons.getJSONObject(button[0]).getString("url"));
	         		    map.setParams(bundle);
	         		    map.setServiceID(SERVICE_ID);
	         		    // Add the buttonCallback for when click close or when form complete
	         		    map.setButtonCallback(new ButtonCallback() {
							@Override
							public void onFormClose() {
						    	// Close this activity
						    	closeActivity();
							}
		         			@Override
		         			public void onSendService(Message msg) {
		         				// Send a message to the DownloadService nameId
		         				sendService(msg);
		         			}
		         		});
		         		// Execute the button
		         		map.execute();
		         		// From here on the form closes itself through onFormClose or a service
		         		// reply, so the progress dialog is not dismissed here.
		         		msg = 1;
	         		}
	         		catch (NullPointerException e) {Log.e("Null Pointer...", e);}
	         		catch (JSONException e) {Log.e("Fail to parse the JSON string", e);}
	         	}
	        }
	        return msg;
	    }

	    protected void onPostExecute(Integer result) {
	    	// Problem on the form
	    	if(result == 0) {
	    	    // Dismiss the progress dialog
	    		dismissProgressDialog();
	    		// Close the activity
	    		closeActivity();
	    	}
	    }
    }

	/**
	 * Skip the captcha from linked logs table. 
	 * 
	 * @return int 1 if the request was sent, 0 if not. 
	 */
	private class skipCaptcha extends AsyncTask<String, Void, Integer> {
	    protected Integer doInBackground(String... params) {
        	Integer msg = 0;
        	// Temporary variable
	    	String url = null;
	    	JSONObject json = null;
        	// Cursor to query the row
	        Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(DataBase.LogsTable.CONTENT_ID_URI_BASE, id), new String[] {"content"}, null, null, null);
	        if(cursor != null) {
	            cursor.moveToFirst();
	            if(!cursor.isAfterLast()) {
	         		try {
	         		    // Get the JSONObject string
	         		    String string = cursor.getString(cursor.getColumnIndex("content"));
	         		    json = new JSONObject(string);
	         		    // Retrieve the url
	         		    url = json.getString("url").replace("%s", URLEncoder.encode(getString(R.string.captcha_skipped), "UTF-8"));
	         		    // Message for the service
	             		Message i = Message.obtain();
	             		Bundle b = new Bundle();
	             		Bundle extra = new Bundle();
	             		b.putInt("action", 101);
	             		b.putString("url", url);
	             		b.putInt("id", id);
	             		// The id appears both at the top level and inside params; the service's
	             		// use of each is not shown here.
	             		extra.putInt("id", id);
	             		b.putBundle("params", extra);
	             		b.putString("return", SERVICE_ID);
	             		i.setData(b);
	             		// Send a message to the DownloadService nameId
	             		sendService(i);
	             		// Set only after the message is sent; the handler then dismisses the
	             		// progress dialog and closes the activity when the reply arrives.
	             		msg = 1;
	         		}
	         		catch (NullPointerException e) {Log.e("Null Pointer...", e);}
	         		catch (JSONException e) {Log.e("Fail to parse the JSON string", e);}
	         		catch (UnsupportedEncodingException e) {Log.e("Unsupported", e);}
	         	}
	        }
	        return msg;
	    }
	    
	    protected void onPostExecute(Integer result) {
	    	// Problem on the captcha
	    	if(result == 0) {
	    	    // Dismiss the progress dialog
	    		dismissProgressDialog();
	    		// Close the activity
	    		closeActivity();
	    	}
	    }
	}
}
