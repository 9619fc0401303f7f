/*
 * Wraps each call the app makes to its web API as an HTTP request built from a Bundle of form
 * fields. Each action method starts a Bundle with an "action" entry from getParameters, adds its
 * own fields and hands it to serverPost. serverPost sends the Bundle as a multipart POST to the
 * fixed API endpoint, together with the device id, app version and language values, and returns
 * the response body as text. Some methods instead issue GET requests to a URL the caller supplies,
 * through serverGet, which appends the same identifying values as query parameters. All requests
 * use the timeouts held in the instance, so setTimeout or setPreferencesTimeout must run before a
 * request for those values to apply.
 */
package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Server {
	private static final String SERVER_HOST = "www.captcha-api.example";
	private static final String SERVER_PORT = "";
	private static final String SERVER_ROOT = "/jdcaptcha/";
	private static final String SERVER_BASE = "https://"+SERVER_HOST + SERVER_PORT + SERVER_ROOT;
	private static final String SERVER_API = SERVER_BASE + "appapi.php";
	
	/**
	 * Describes one file upload: name is the multipart part name and mime is its content type;
	 * serverPost skips the entry when the file does not exist.
	 */
	class MyFile {
		String name;
		File file;
		String mime;
		
		public MyFile(String n, File f, String m) {
			name = n;
			file = f;
			mime = m;
		}
	}
	
	private Context context;
	private String deviceId;
	/**
	 * Connect and socket-read timeouts in milliseconds; both start at 0, which Apache HttpClient
	 * treats as no timeout, until setTimeout changes them.
	 */
	private int dataTimeout, timeout;
	/**
	 * Read once from string resources in the constructor and sent with every request as version,
	 * lang and vlang; appVersion also forms the User-Agent.
	 */
	private String appVersion, appLang, appVersionLang;
	
	public Server(Context c) {
		this(c, null);
	}
	
	/**
	 * deviceId may be null; serverPost then replaces it with an empty string in the field itself,
	 * so later requests from this instance send an empty did.
	 */
	public Server(Context c, String deviceId) {
		this.deviceId = deviceId;
		context = c;
		
		timeout = 0;
		dataTimeout = 0;
		
		appVersion = Utilities.getString(context, R.string.app_version);
		appLang = Utilities.getString(context, R.string.lang);
		appVersionLang = Utilities.getString(context, R.string.version_lang);
	}
	
	public String acceptCommunity(String uid) {
		Bundle b = getParameters("communityaccept");
		b.putString("uid", uid);
				
		return serverPost(SERVER_API, b);
	}
	
	public String declineCommunity(String uid) {
		Bundle b = getParameters("communitydecline");
		b.putString("uid", uid);
		
		return serverPost(SERVER_API, b);
	}

	public String deleteCommunity(String uid) {
		Bundle b = getParameters("communitydelete");
		b.putString("uid", uid);
		
		return serverPost(SERVER_API, b);
	}
	
	public String getAnonymous() {
		return serverPost(SERVER_API, getParameters("getanonymous"));
	}
	
	public String getCommunity() {
		return serverPost(SERVER_API, getParameters("getcommunity"));
	}
	
	public String getConfig() {
		Time now = new Time();
		now.setToNow();
		now.normalize(true);
		
		Bundle b = getParameters("getconfig");
		// Sends the current time in whole seconds; for example 12,345 ms becomes "12" after the
		// integer division.
		b.putString("timestamp", String.valueOf(now.toMillis(true)/1000));
		
		return serverPost(SERVER_API, b);
	}
	
	public String getDevice() {
		return serverPost(SERVER_API, getParameters("getdevice"));
	}
	
	
	public String getFilestube() {
		return serverPost(SERVER_API, getParameters("filestube"));
	}

	public String getMessage(String url) {
		Time now = new Time();
		now.setToNow();
		
		// The added parameters begin with '&', so they join a query already present in the URL;
		// serverGet then adds its own separator before the identifying fields.
		return serverGet(url + "&message=1&timestamp=" + now.toMillis(true)/1000);
	}
	
	/**
	 * Unlike the text methods, failures here propagate as exceptions, and the caller receives the
	 * open response stream and must close it.
	 */
	public InputStream getStream(String url) throws ClientProtocolException, IOException {
		return serverGet(url, true);
	}
	
	public String inviteUsername(String username) {
		Bundle b = getParameters("communityinvite");
		b.putString("username", username);
		
		return serverPost(SERVER_API, b);
	}
	
	public String limitCommunity(String uid, String limit) {
		Bundle b = getParameters("communitylimit");
		b.putString("uid", uid);
		b.putString("limit", limit);
				
		return serverPost(SERVER_API, b);
	}
	
	public String priorityCommunity(String uid, String priority) {
		Bundle b = getParameters("communitypriority");
		b.putString("uid", uid);
		b.putString("priority", priority);
				
		return serverPost(SERVER_API, b);
	}
	
	public String read(String uid) {
		Bundle b = getParameters("read");
		b.putString("uid", uid);
		
		return serverPost(SERVER_API, b);
	}
	
	/**
	 * Restore the current device controllers' status.
	 */
	public String restoreController(String deviceID) {
		Bundle b = getParameters("controller");
		b.putString("mode", "get");
		
		// The optional deviceID selects which device's data to read; the sending device is still
		// identified by the separate "did" part that serverPost always adds.
		if(deviceID != null) {
			b.putString("deviceID", deviceID);
		}
		
		return serverPost(SERVER_API, b);
	}
	
	public String restorePreferences(String deviceID) {
		Bundle b = getParameters("preferences");
		b.putString("mode", "get");
		
		if(deviceID != null) {
			b.putString("deviceID", deviceID);
		}
		
		return serverPost(SERVER_API, b);
	}
	
	/**
	 * Restore the device scheduler
	 */
	public String restoreScheduler(String deviceID) {
		Bundle b = getParameters("scheduler");
		b.putString("mode", "get");

		if(deviceID != null) {
			b.putString("deviceID", deviceID);
		}
		
		return serverPost(SERVER_API, b);
	}
	
	public String saveController(String b) {
		Bundle c = getParameters("controller");
		c.putString("mode", "save");
		// The argument b is sent unchanged as the "controller" field with mode "save", the
		// counterpart of restoreController's "get".
		c.putString("controller", b);
		
		return serverPost(SERVER_API, c);
	}
	
	public String savePreferences(String b) {
		Bundle c = getParameters("preferences");
		c.putString("mode", "save");
		c.putString("preferences", b);

		
		return serverPost(SERVER_API, c);
	}
	
	public String saveScheduler(String b) {
		Bundle c = getParameters("scheduler");
		c.putString("mode", "save");
		c.putString("scheduler", b);

		
		return serverPost(SERVER_API, c);
	}
	
	public String sendCodeRegistration(String code, String registrationID) {
		Bundle b = getParameters("code_registration");
		b.putString("code", code);
		b.putString("name", getDeviceName());
		b.putString("registration_id", registrationID);
		
		return serverPost(SERVER_API, b);
	}
	
	public String sendLog(File logFile) {
		// Sends the log as a text/plain part named "log"; if the file is missing the request still
		// goes out without it.
		MyFile f = new MyFile("log", logFile, "text/plain");
		return serverPost(SERVER_API, getParameters("log"), new MyFile[] { f });
	}
	
	public String sendRegistration(String action, String username, String password, String registrationID) {
		// The action name comes from the caller, so this one method serves any registration action
		// that takes a username, password, device name and registration id.
		Bundle b = getParameters(action);
		b.putString("username", username);
		b.putString("password", password);
		b.putString("name", getDeviceName());
		b.putString("registration_id", registrationID);
		
		return serverPost(SERVER_API, b);
	}

	public String sendUpdateStatus(String url, int response) {
		// The response code goes out as a query value, and serverGet appends the identifying
		// parameters after it.
		return serverGet(url + "&response=" + String.valueOf(response));
	}
	
	public String sendUsernameRegistration(String username, String password, String registrationID) {
		Bundle b = getParameters("username_registration");
		b.putString("username", username);
		b.putString("password", password);
		b.putString("name", getDeviceName());
		b.putString("registration_id", registrationID);
		
		return serverPost(SERVER_API, b);
	}
	
	/**
	 * The first argument is skipped; the rest holds all field names followed by all values.
	 */
	public String setAnonymous(String... params) {
		// The first argument is ignored. For params ("x","a","b","1","2"), the length 5 gives
		// (5-1)/2 = 2 pairs: keys a and b, and values 1 and 2. An extra trailing element is
		// dropped by the integer division.
		String[] keys = new String[(params.length-1)/2], values = new String[(params.length-1)/2];
		
		for(int i=0; i<keys.length; i++) {
			keys[i] = params[i+1];
			values[i] = params[i+1+keys.length];
		}
		
		Bundle b = getParameters("setanonymous");
		
		// The "[]" suffix makes serverPost send each array element as its own part under that
		// name.
		b.putStringArray("fields[]", keys);
		b.putStringArray("values[]", values);
		
		return serverPost(SERVER_API, b);
	}
	
	public String setCommunity(String uid, String field, String value) {
		Bundle b = getParameters("setcommunity");
		b.putString("uid", uid);
		b.putString("field", field);
		b.putString("value", value);
		
		return serverPost(SERVER_API, b);
	}
	
	public String setConfig(String... params) {
		// Reads its arguments like setAnonymous: the first is skipped, then come all field names,
		// then all values in the same order.
		String[] keys = new String[(params.length-1)/2], values = new String[(params.length-1)/2];
		
		for(int i=0; i<keys.length; i++) {
			keys[i] = params[i+1];
			values[i] = params[i+1+keys.length];
		}
		
		Bundle b = getParameters("setconfig");
		
		b.putStringArray("fields[]", keys);
		b.putStringArray("values[]", values);
		
		return serverPost(SERVER_API, b);
	}
	
	public String setDevice(String id, String field, String value) {
		Bundle b = getParameters("setdevice");
		b.putString("id", id);
		b.putString("field", field);
		b.putString("value", value);
		
		return serverPost(SERVER_API, b);
	}
	
	public String setDevices(String... params) {
		// For 7 arguments there are (7-1)/3 = 2 entries: ids from positions 1 and 2, fields from 3
		// and 4, and values from 5 and 6, with position 0 ignored.
		String[] ids = new String[(params.length-1)/3], fields = new String[(params.length-1)/3], values = new String[(params.length-1)/3];
		
		for(int i=0; i<fields.length; i++) {
			ids[i] = params[i+1];
			fields[i] = params[i+1+ids.length];
			values[i] = params[i+1+ids.length+fields.length];
		}
		
		Bundle b = getParameters("setdevices");
		
		b.putStringArray("ids[]", ids);
		b.putStringArray("fields[]", fields);
		b.putStringArray("values[]", values);
		
		return serverPost(SERVER_API, b);
	}
	
	public String setMixed(String... params) {
		// Uses the same layout with four blocks: for 9 arguments, types, ids, fields and values
		// each get 2 items, read from positions 1–2, 3–4, 5–6 and 7–8.
		String[] types = new String[(params.length-1)/4],
				ids = new String[(params.length-1)/4],
				fields = new String[(params.length-1)/4],
				values = new String[(params.length-1)/4];
		
		for(int i=0; i<fields.length; i++) {
			types[i] = params[i+1];
			ids[i] = params[i+1+types.length];
			fields[i] = params[i+1+types.length+ids.length];
			values[i] = params[i+1+types.length+ids.length+fields.length];
		}
		
		Bundle b = getParameters("setmixed");
		
		b.putStringArray("types[]", types);
		b.putStringArray("ids[]", ids);
		b.putStringArray("fields[]", fields);
		b.putStringArray("values[]", values);
		
		return serverPost(SERVER_API, b);
	}
	
	public void setPreferencesTimeout() {
		Preferences p = new Preferences(context);
		// Stored preferences hold seconds as strings and default to "3" and "5", which become 3000
		// and 5000 ms.
		setTimeout(p.getString("prefTimeout", "3"), p.getString("prefDataTimeout", "5"));
	}
	
	public void setTimeout(String timeout, String dataTimeout) {
		try {
			// If the first value parses and the second does not, timeout keeps its new value while
			// dataTimeout stays as it was; if the first value fails, both stay unchanged.
			this.timeout = Integer.parseInt(timeout) * 1000;
			this.dataTimeout = Integer.parseInt(dataTimeout) * 1000;
		} catch(Exception e) {
			Log.e("Invalid timeout value", e);
		}
	}
	
	public String unregisterDevice() {
		return serverPost(SERVER_API, getParameters("unregister"));
	}
	
	public String unregisterDevice(String registrationID) {
		Bundle b = getParameters("unregister");
		b.putString("id", registrationID);
		
		return serverPost(SERVER_API, b);
	}
	
	public String updateRegistration(String registrationID) {
		Bundle b = getParameters("update_registration");
		b.putString("name", getDeviceName());
		b.putString("registration_id", registrationID);
		
		return serverPost(SERVER_API, b);
	}
	
	/**
	 * Return the device model name.
	 */
	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		
		// For manufacturer "maker" and model "maker X1" the result is "Maker X1"; for model "X1"
		// it is also "Maker X1", built from both parts.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	private Bundle getParameters(String action) {
		Bundle b = new Bundle();
		// Every request Bundle starts here, so "action" is the one field that all API calls carry.
		b.putString("action", action);
		
		return b;
	}
	
	/**
	 * Capitalize the first letter if necessary.
	 */
	private String capitalize(String s) {
		// Null and empty input both give "", and only the first character changes; "phone" becomes
		// "Phone".
		if(s == null || s.length() == 0) {
			return "";
		}
		
		char first = s.charAt(0);
		
		if(!Character.isUpperCase(first)) {
			return Character.toUpperCase(first) + s.substring(1);
		}
		
		return s;
	}
	
	/**
	 * Send a post request to the server.
	 */
	private String serverPost(String url, Bundle data) {
		return serverPost(url, data, null);
	}
	
	private String serverPost(String url, Bundle data, MyFile[] files) {
		// line stays null unless at least one line of the body is read, so callers get null both
		// on an I/O failure and on an empty response.
		String line = null;
		
		// s collects a key=value summary of the sent fields only for the error log, with any
		// "password" value masked as ***.
		String s = "";
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, dataTimeout);
		
		HttpProtocolParams.setUserAgent(httpParameters, "jdCaptcha v"+appVersion);
		
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost post = new HttpPost(url);
		
		try {
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			// The null defaults here are written back to the fields, so they persist for later
			// requests on this instance.
			if(deviceId == null) {
				deviceId = "";
			}
			
			multipartEntity.addPart("did", new StringBody(deviceId, "text/plain", Charset.forName("UTF-8")));
			
			if(appVersion == null) {
				appVersion = "";
			}
			
			multipartEntity.addPart("version", new StringBody(appVersion, "text/plain", Charset.forName("UTF-8")));
			
			if(appLang == null) {
				appLang = "";
			}
			
			multipartEntity.addPart("lang", new StringBody(appLang, "text/plain", Charset.forName("UTF-8")));
			multipartEntity.addPart("vlang", new StringBody(appVersionLang, "text/plain", Charset.forName("UTF-8")));
			
			Set<String> keys = data.keySet();
			Iterator<String> iterator = keys.iterator();
			String key;
			
			while(iterator.hasNext()) {
				key = iterator.next();
				
				// Keys ending with "[]" hold string arrays, sent as repeated parts
				if(key.matches(".*\\[\\]$")) {
					String[] values = data.getStringArray(key);
					
					for(int i=0; i<values.length; i++) {
						// A null array element is skipped entirely, while a null single value is
						// sent as an empty string.
						if(values[i] == null) continue;
						
						multipartEntity.addPart(key, new StringBody(values[i], "text/plain", Charset.forName("UTF-8")));

						if(!s.equals("")) {
							s += ", ";
						}

						s += key + "=" + values[i];
					}
				} else {
					String value = data.getString(key);
						 
					if(value == null) {
						value = "";
					}
					
					multipartEntity.addPart(key, new StringBody(value, "text/plain", Charset.forName("UTF-8")));

					if(!s.equals("")) {
						s += ", ";
					}

					s += key + "=" + (key.equals("password") ? "***" : value);
				}
			}
			
			// Files are added after all form fields, and missing files are left out without any
			// log.
			if(files != null) {
				for(int i=0; i<files.length; i++) {
					if(files[i].file.exists() == false) {
						continue;
					}
					
					multipartEntity.addPart(files[i].name, new FileBody(files[i].file, files[i].mime));
				}
			}
			
	        post.setEntity(multipartEntity);
	        
	        HttpResponse response = httpClient.execute(post);
	        
	        // Lines are rejoined with "\n", so line endings such as "\r\n" and any final newline
	        // are not kept.
	        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        String nextLine;
	        
	        while((nextLine = rd.readLine()) != null) {
	        	if(line == null) {
	        		line = nextLine;
	        	} else {
	        		line += "\n" + nextLine;
	        	}
	        }
		} catch (IOException e) {
			// Only IOException is caught, which also covers ClientProtocolException from execute;
			// the method then returns line, which is null unless reading failed partway through.
			Log.e("Fail posting URL '"+url+"' to server ("+s+")", e);
		}
		
		return line;
	}
	
	/**
	 * Retrieve the content of a server url.
	 * 
	 * @param url server url.
	 * @return Content of the given URL
	 */
	private String serverGet(String url) {
		String line = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, dataTimeout);
		
		HttpProtocolParams.setUserAgent(httpParameters, "jdCaptcha v"+appVersion);
		
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		
		// A '?' after the first character means the URL already has a query, so '&' joins the new
		// parameters; otherwise '?' starts one.
		if(url.indexOf("?") > 0) {
			url += "&";
		} else {
			url += "?";
		}
		
		try {
			// When deviceId is null the did parameter is left out, and the next parameter still
			// begins with '&'.
			if(deviceId != null) {
				url += "did=" + URLEncoder.encode(deviceId, "UTF-8");
			}
			
			url += "&version=" + appVersion + "&lang=" + appLang + "&vlang=" + appVersionLang;
			
			HttpGet post = new HttpGet(url);
	        
	        HttpResponse response = httpClient.execute(post);
	        
	        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        String nextLine;
	        
	        while((nextLine = rd.readLine()) != null) {
	        	if(line == null) {
	        		line = nextLine;
	        	} else {
	        		line += "\n" + nextLine;
	        	}
	        }
		} catch (UnsupportedEncodingException e) {
			// Either failure is logged, and the method returns null unless part of the body had
			// already been read.
			Log.e("Fail to encode the deviceID value", e);
		} catch (IOException e) {
			Log.e("Fail getting URL '"+url+"' from server.", e);
		}
		
		return line;
	}
	
	
	/**
	 * The stream flag only distinguishes this overload. It returns the raw response stream without
	 * reading it, and deviceId is concatenated without encoding, so a null id appears as
	 * "did=null".
	 */
	private InputStream serverGet(String url, boolean stream) throws ClientProtocolException, IOException {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, dataTimeout);
		
		HttpProtocolParams.setUserAgent(httpParameters, "jdCaptcha v"+appVersion);
		
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		
		if(url.indexOf("?") > 0) {
			url += "&";
		} else {
			url += "?";
		}
		
		url += "did=" + deviceId + "&version=" + appVersion + "&lang=" + appLang + "&vlang=" + appVersionLang;
		
		HttpGet post = new HttpGet(url);
        
        HttpResponse response = httpClient.execute(post);
        
        return response.getEntity().getContent();
		
	}
}
