/*
 * Handles incoming push messages delivered as Intents, dispatching on the "type" extra.
 * Notification types are saved as Log rows, then prefetched, handed to the service for expiry
 * handling, or shown at once. Other types update config, device, community or registration data,
 * or forward a request to DownloadService. Each service request goes through sendService, which
 * binds, waits for the ServiceConnection callback to fill the shared messenger field, sends one
 * Message and unbinds. notifyApp is the common way to tell the application that its data changed.
 * ServiceNotifyAppli is a DownloadService task that maps the base task's action code into a
 * response.
 */
package fr.obrinor.jdcaptcha;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import com.dalnovik.common.Notification;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

class Notify {
	/**
	 * Values of the "restore" extra that restoreContent matches to choose what to restore.
	 */
	private static final String RESTORE_PREFERENCES = "preferences";
	private static final String RESTORE_CONTROLLER = "controller";
	private static final String RESTORE_SCHEDULER = "scheduler";
	/**
	 * Set by the connection callback on bind and cleared on an unexpected disconnect; sendService
	 * polls it.
	 */
	private Messenger messenger = null;
	private Context context;
	
	public Notify(Context context) {
		this.context = context;
	}
	
	public void parse(Intent intent) {
		// The Intent must carry a type extra; each branch below reads only the extras it needs.
		String type = intent.getStringExtra("type");
		
		// These types and captcha take the same path, with the whole extras bundle passed to
		// createNotification.
		if(type.equals("message") || type.equals("form") ||
				type.equals("links")) {
			createNotification(intent.getExtras());
		}
		else if(type.equals("captcha")) {
			createNotification(intent.getExtras());
		}
		else if(type.equals("read")) {
			readNotification(intent.getStringExtra("uid"),
				intent.getStringExtra("content"),
				intent.getStringExtra("content_merged"));
		}
		else if(type.equals("alive")) {
			// alive and lang only forward the given url to the service and differ only in their
			// action code.
			Message message = Message.obtain();
			Bundle data = new Bundle();
			data.putInt("action", 105);
			data.putString("url", intent.getStringExtra("url"));
			data.putString("return", null);
			data.putBundle("params", null);
			message.setData(data);
			sendService(message);
		}
		else if(type.equals("lang")) {
			Message message = Message.obtain();
			Bundle data = new Bundle();
			data.putInt("action", 117);
			data.putString("url", intent.getStringExtra("url"));
			data.putString("return", null);
			data.putBundle("params", null);
			message.setData(data);
			sendService(message);
		}
		else if(type.equals("config")) {
			// Each key already known to the config must be a boolean in the JSON. A missing or
			// non-boolean key throws JSONException, which ends the loop before save, so nothing is
			// saved. The app is notified only when save reports success.
			Config config = new Config(context, "config");
			String[] keys = config.getKeys();
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(intent.getStringExtra("config"));
				for(int i = 0; i < keys.length; i++) {
					config.setKey(keys[i], jsonObject.getBoolean(keys[i]));
				}
				if(config.save()) {
					notifyApp();
				}
			} catch (JSONException e) {
				Log.e("Fail to parse the JSON string", e);
			}
		}
		else if(type.equals("device")) {
			Device device  = new Device(context, 0);
			
			// A non-zero result from updateFromServer is treated as a change and triggers
			// notifyApp.
			if(device.updateFromServer(intent.getStringExtra("device")) != 0) {
				notifyApp();
			}
		}
		else if(type.equals("devices")) {
			Bundle data = intent.getExtras();
			
			// An absent key counts as success, so the app is notified only when every present part
			// updates, and also when neither key is present. If the devices update fails, the
			// config update is not attempted.
			if((!data.containsKey("devices") ||
				Devices.updateFromServer(context, data.getString("devices"))) &&
				(!data.containsKey("config") ||
				Config.update(context, "config", data.getString("config")))) {
				notifyApp();
			}
		}
		else if(type.equals("acommunity")) {
			Community community = new Community(context, 0);
			
			// The notification is built only after the community entry is stored. It reuses
			// createNotification with a community type, localized title and message, and the
			// entry's url, which createNotification requires.
			if(community.updateFromServer(intent.getStringExtra("entry"))) {
				try {
					JSONObject jsonObject = new JSONObject(intent.getStringExtra("entry"));
					Bundle data = new Bundle();
				    data.putString("type", "community");
					data.putString("username", community.getUsername());
					data.putString("url", jsonObject.getString("url"));
					if(jsonObject.has("content")) {
						data.putString("content", jsonObject.getString("content"));
					}
					data.putString("title", Utilities.getString(context, R.string.community_invitation));
				    data.putString("message", Utilities.getString(context, R.string.community_message));
				    createNotification(data);
				} catch (JSONException e) {
					Log.e("Fail to parse the JSON string.", e);
				}
			}
		}
		else if(type.equals("dcommunity") || type.equals("ucommunity")) {
			Community community = new Community(context, 0);
			// A delete extra takes precedence over entry; with neither present, nothing happens.
			if(intent.getStringExtra("delete") != null) {
				// Deletion
				community.delete(intent.getStringExtra("delete"));
			}
			else if(intent.getStringExtra("entry") != null) {
				// Update
				community.updateFromServer(intent.getStringExtra("entry"));
			}
		}
		else if(type.equals("uanonymous")) {
			if(Config.update(context, "anonymous", intent.getStringExtra("anonymous"))) {
				notifyApp();
			}
		}
		else if(type.equals("unregister")) {
			Config register = new Config(context, "register");
			// Clearing device_id in the register config is the only step taken for unregistration
			// here.
			register.setKey("device_id", "");
			register.save();
		}
		else if(type.equals("restore")) {
			restoreContent(intent.getExtras());
		}
	}
	
	private void sendService(Message message) {
		try {
		    // BIND_AUTO_CREATE starts the service if needed. The calling thread then sleeps in 100
		    // ms steps, up to 100 times or about ten seconds, waiting for onServiceConnected to
		    // set messenger.
		    context.bindService(new Intent(context, DownloadService.class),
			    connection, Context.BIND_AUTO_CREATE);
		    
		    int counter = 0;
            while(messenger == null && counter < 100 /* 10s */) {
    	    	Thread.sleep(100);
    	    	counter++;
            }
            
		    // If no connection arrived in time, the message is dropped and only logged.
		    if(messenger != null) {
		    	messenger.send(message);
		    }
		    else {
		    	Log.e("Notify[sendService]: Fail to connect to the service");
		    }
		    
		    context.unbindService(connection);
		} catch (RemoteException e) {
			Log.e("Fail to contact the service", e);
		} catch (InterruptedException e) {
			Log.e("Fail to wait", e);
		}
	}
	
	/**
	 * Returns the saved log id, or 0 when the notification was already expired or the save failed.
	 */
	private int createNotification(Bundle data) {
		Time now = new Time();
		boolean prefetch = false;
		int expire = 0, id = 0;
		String content = null;
		now.setToNow();
    	Time expireTime = new Time();
		expireTime.setToNow();
		boolean checkExpire = false;
		
		// Check if the notification has not expired yet.
		if(data.getString("expiration") != null) {
			// expiration is a relative number of seconds added to the current time in seconds.
			// Example: "3600" gives expire = now + 3600 and puts expireTime one hour ahead.
			// Without it, expire stays 0, meaning no expiry, and expireTime equals now, so the
			// check below passes.
			expire = (int)((now.toMillis(true) / 1000) +
				Integer.parseInt(data.getString("expiration")));
	        expireTime.set(expire * 1000L);
	        checkExpire = true;
		}
		
        // Only a negative expiration puts expireTime before now; in that case nothing is saved and
        // 0 is returned.
        if(Time.compare(expireTime, now) >= 0) {
        	String title = null, message = null, subtitle = null;
        	try {
        		// Text fields arrive URL-encoded as UTF-8 and stay null when absent.
        		if(data.getString("title") != null) {
                    title = URLDecoder.decode(data.getString("title"), "UTF-8");
        		}
        		if(data.getString("message") != null) {
        			message = URLDecoder.decode(data.getString("message"), "UTF-8");
        		}
        		if(data.getString("subtitle") != null) {
                    subtitle = URLDecoder.decode(data.getString("subtitle"), "UTF-8");
        		}
        	}
			catch (UnsupportedEncodingException e) {
				Log.e("Unsupported charset", e);
			}
        	
		    // Save the notification.
		    Log log = new Log(context, 0);
		    log.setTitle(title);
		    log.setSubtitle(subtitle);
		    log.setMessage(message);
		    // url is required. %26 is turned back into & only in the stored copy; the service
		    // requests and the notification below get the raw url.
		    log.setURL(data.getString("url").replace("%26", "&"));
	        // Times are stored in seconds.
	        log.setReceived(now.toMillis(true) / 1000);
		    log.setExpire(expire);
		    log.setType(data.getString("type"));
		    if(data.getString("uid") != null) {
	        	log.setUID(data.getString("uid"));
		    }
		    // A missing count is stored as "0".
		    if(data.getString("count") != null) {
		    	log.setCount(data.getString("count"));
		    }
		    else {
		    	log.setCount("0");
		    }
            if(data.containsKey("download") &&
        		data.getString("download").equals("true")) {
		    	prefetch = true;
		    }
            boolean isAnonymous = false;
            if(data.containsKey("isAnonymous") &&
            		data.getString("isAnonymous").equals("true")) {
                isAnonymous = true;
            }
            try {
                // Inline content overrides a download request: prefetch is cleared because the
                // content is already here.
                if(data.containsKey("content") &&
    					data.getString("content") != null) {
		            prefetch = false;
		            log.setContent(URLDecoder.decode(data.getString("content"), "UTF-8"));
		            content = log.getContent();
            	}
			}
			catch (UnsupportedEncodingException e) {
				Log.e("Unsupported charset", e);
			}
            
		    // Save the notification in the database and retrieve its ID.
		    if(log.save()) {
		        id = log.getID();
		    }
		    
		    // Prefetch the content if necessary or fire the notification.
		    if(prefetch) {
        		Message message2 = Message.obtain();
        		Bundle data2 = new Bundle();
        		data2.putInt("id", (int)id);
        		data2.putBoolean("isAnonymous", isAnonymous);
        		data2.putInt("action", 104);
        		if(data.containsKey("phone_url")) {
        			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    // phone_url is used instead whenever the call state is not idle.
                    switch(manager.getCallState()) {
	                case TelephonyManager.CALL_STATE_IDLE:
		                data2.putString("url", data.getString("url") + "&prefetch=1");
		                break;
	                default:
		                data2.putString("url", data.getString("phone_url"));
		                break;
        			}
        		}
        		else {
        			data2.putString("url", data.getString("url") + "&prefetch=1");
        		}
	            data2.putString("return", "");
	            message2.setData(data2);
	            sendService(message2);
	        }
	        else if(checkExpire) {
	        	Message message2 = Message.obtain();
        		Bundle data2 = new Bundle();
	            data2.putInt("id", (int)id);
	            data2.putBoolean("isAnonymous", isAnonymous);
	            data2.putInt("action", 107);
	            data2.putString("url", data.getString("url"));
	            data2.putString("return", "");
		        message2.setData(data2);
		        sendService(message2);
	        }
	        else {
	            // For a log already marked read, computeRead is called and no Notification is
	            // sent.
	            if(log.isRead()) {
	            	log.computeRead();
	            }
	            else {
	    	    	// Enqueue this notification to the notifications list.
	                Notification notification = new Notification(context);
	                notification.setContent(content);
	    		    notification.setID((int)id);
	    		    // Title and message are set together; type, url and decoded content are passed
	    		    // unchanged.
	    		    notification.setTitle(title, message);
	    		    notification.setType(data.getString("type"));
	    		    notification.setURL(data.getString("url"));
	    		    notification.send();
	    	    }
		    }
	    }
	    
	    return id;
	}
	
	private void notifyApp() {
		Message message = Message.obtain();
		Bundle data = new Bundle();
		Bundle params = new Bundle();
		params.putInt("fragmentID", -1);
	    // fragmentID -1 and returnId JdCaptcha travel with action 110. Because this goes through
	    // sendService, it blocks until the service binds or the wait runs out.
	    data.putInt("action", 110);
	    data.putString("returnId", "JdCaptcha");
	    data.putBundle("parameters", params);
	    message.setData(data);
	    sendService(message);
	}
	
	/**
	 * Read status of the notification has been received. Set the notification
	 * as read in the database and update the notification in the notification
	 * bar.
	 */
	private void readNotification(String uid, String content, String content_merged) {
		// Looks the log up by uid; an ID of 0 means no matching row, so the read state is stored
		// through saveRead instead.
		Log log = new Log(context, "uid", uid);
		
		if(log.getID() == 0) {
			log.saveRead(uid, content, content_merged);
		}
		else {
			// served is read before the content changes, so the decision below uses the stored
			// value.
			int served = log.getServed();
			// Set the content and merge it depending if the content is not null.
			if(content != null) {
				log.setContent(content);
			}
			if(content_merged != null) {
			    log.mergeContent(content_merged);
			}
			// Reset the served field to disable the notifications in the notifications bar
			// and in the notifications list
			if(served > 0) {
			    // Cancels the status-bar notification whose id equals the log id, the same id
			    // createNotification gives its Notification.
			    log.resetServed();
			    NotificationManager notificationManager = 
			    	(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			    notificationManager.cancel((int)log.getID());
			}
			else {
				// In normal case, serve = 0
				log.save();
			}
		}
	}
	
	/**
	 * Restore the application depending the request
	 * @param data
	 */
	private void restoreContent(Bundle data) {
		// A missing or unknown restore value does nothing. deviceID must parse as an integer;
		// otherwise Integer.valueOf throws NumberFormatException out of this method.
		String restore = data.getString("restore");
		
		if(restore != null) {
			if(restore.equals(RESTORE_PREFERENCES)) {
				PreferencesActivity.restoreExecute(context, Integer.valueOf(data.getString("deviceID")));
			}
			else if(restore.equals(RESTORE_CONTROLLER)) {
				JdCaptcha.restoreExecute(context, "controllers", Integer.valueOf(data.getString("deviceID")));
			}
			else if(restore.equals(RESTORE_SCHEDULER)) {
				JdCaptcha.restoreExecute(context, "scheduler", Integer.valueOf(data.getString("deviceID")));
			}
		}
	}
	
    /**
     * Callbacks called by the Binder class 
     */
    private ServiceConnection connection = new ServiceConnection() {
        /**
         * Callback called with the result of the binding.
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
    	    // Wraps the binder so sendService can post Messages to the service.
    	    messenger = new Messenger(service);
        }

        /**
         * Callblack called with the crash or the non-binding.
         */
        public void onServiceDisconnected(ComponentName className) {
        // Cette méthode n'est appelée que quand le service s'arrête de manière inattendue
    	    // et ne s'appelle pas quand le client se détache.
            messenger = null;
        }
    };
	
	/**
	 * Tâche du service notifiant l'application.
	 */
	public static class ServiceNotifyAppli extends DownloadService.ServiceTask {
		/**
		 * Both fields are set in doInBackground and read by parseParameters.
		 */
		private int actionResponse;
		private int caller;
		
		@Override
	    protected Integer doInBackground(Bundle... bundles) {
	    	// When the base task returns 101, the caller from the first bundle is kept, the
	    	// response is set to 3 and 103 is returned; any other result becomes 102.
	    	int action = super.doInBackground(bundles);
	    	if(action == 101) {
		        caller = ((Bundle)bundles[0]).getInt("caller");
	    		actionResponse = 3;
	    		action = 103;
	    	}
	    	else {
	    		action = 102;
	    	}
	        
	    	return action;
	    }
		
		@Override
		protected Bundle parseParameters() {
			// A null bundle from the superclass is returned unchanged, without response or caller.
			Bundle params = super.parseParameters();
			if(params != null) {
			    params.putInt("response", actionResponse);
			    params.putInt("caller", caller);
			}
			return params;
		}
	}
}
