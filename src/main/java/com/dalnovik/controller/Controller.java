package com.dalnovik.controller;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalnovik.common.DataBaseObject;
import com.dalnovik.common.ExtendedColumn;

import fr.obrinor.jdcaptcha.DataBase;
import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represent a controller
 * 
 * A controller has:
 * - id
 * - title
 * - configuration
 * - enable
 * - content
 */
public class Controller extends DataBaseObject
{
  /**
   * Set only by the cursor constructor; init() reads the row at this position instead of the
   * defaults when the cursor is non-null and the position is not negative.
   */
  private Cursor cursor;
  private int position;


  /**
   * Constructor
   *
   * @param context The application context
   */
  public Controller(Context context, int id)
  {
    super(context);

    DataBase.ControllerTable database = new DataBase.ControllerTable();

    // The controller is loaded through setTable with this id.
    super.setTable(database, id);
  }


  /**
   * Constructor
   *
   * @param context The application context
   */
  public Controller(Context context, Cursor cursor, int position)
  {
    super(context);

    this.cursor = cursor;
    this.position = position;

    DataBase.ControllerTable database = new DataBase.ControllerTable();

    // The ID passed here is 0; init() then reads the real _id from the cursor row and stores it
    // with setID.
    super.setTable(database, 0);
  }


  @Override
  protected void init()
  {
    // A missing cursor or a negative position gives an empty, enabled controller whose
    // configuration and content are built from empty strings.
    if (cursor == null || position < 0)
    {
      setTitle("");
      setEnable(true);
      setConfiguration(new Configuration("", super.getPreferences()));
      setContent(new Content(super.getContext(), ""));
    }
    else
    {
      // The cursor is moved to the stored position before reading, so several Controllers can
      // share one cursor.
      cursor.moveToPosition(position);

      setID(cursor.getInt(cursor.getColumnIndex("_id")));
      setTitle(cursor.getString(cursor.getColumnIndex("title")));
      // The enabled column is read as text; only the exact value "1" counts as enabled.
      setEnable(cursor.getString(cursor.getColumnIndex("enabled")).equals("1"));
      setConfiguration(new Configuration(cursor.getString(cursor.getColumnIndex("configuration")), super.getPreferences()));
      setContent(new Content(super.getContext(), cursor.getString(cursor.getColumnIndex("content"))));
    }

    // The fields are set first and super.init() runs after them.
    super.init();
  }

  
  /**
   * Create a JSONObject from current object
   *
   * @return a JSONObject or null on failure
   */
  public JSONObject exportToJSONObject()
  {
    // On a JSONException the result is null, never a partly filled object.
    JSONObject object = null;
    
    try
    {
      object = new JSONObject();

      object.put("_id",           super.getID());
      object.put("title",         getTitle());
      object.put("enabled",       getEnable());
      // The last known content is not part of the export, so an import leaves it as it was.
      object.put("configuration", getConfiguration().exportToJSONObject());
    }
    catch (JSONException e)
    {
      Log.e("Fail to create the JSON Object", e);
      object = null;
    }
    
    return object;
  }
  
  
  /**
   * Get the client ID
   * 
   * @return The client ID
   */
  public String getClient()
  {
    Controller.Configuration configuration = getConfiguration();

    if (configuration != null)
    {
      return configuration.getClient();
    }

    return Controller.Configuration.JDOWNLOADER;
  }


  /**
   * Get the controller configuration
   * 
   * @return A Configuration object
   */
  public Controller.Configuration getConfiguration()
  {
    // A new Configuration is parsed from the stored string on every call, so changes to the
    // returned object are kept only after setConfiguration().
    return new Controller.Configuration(super.getString("configuration", ""), super.getPreferences());
  }


  /**
   * Get the controller last known content
   * 
   * @return A Content object
   */
  public Content getContent()
  {
    return new Content(super.getContext(), super.getString("content", ""));
  }


  /**
   * Get the contents of this controller
   * 
   * @return A ControllerContents object
   */
  public ControllerContents getControllerContents()
  {
    return new ControllerContents(super.getContext(), super.getID());
  }


  /**
   * Get the enable state
   * 
   * @return true if enable
   */
  public boolean getEnable()
  {
    return super.getBoolean("enabled", false);
  }


  /**
   * Get the controller's title
   * 
   * @return The title
   */
  public String getTitle()
  {
    return super.getString("title", "");
  }
  
  
  /**
   * Get the controller's content in a raw form
   * 
   * @return The raw content or an empty string if non-existent
   */
  public String getRawContent()
  {
    return super.getString("content", "");
  }

  
  /**
   * Get the refresh delay
   * 
   * @return The refresh delay in ms or 0 if no Internet
   */
  public int getRefreshDelay()
  {
    Controller.Configuration configuration = getConfiguration();
    // The refresh delay follows the active network: no network gives 0, Wi-Fi uses the Wi-Fi time,
    // and any other type uses the mobile time.
    ConnectivityManager connManager = (ConnectivityManager) super.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

    if (networkInfo == null)
    {
      return 0;
    }
    else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
    {
      // The time is stored in seconds and returned in milliseconds, for example 30 s gives 30000
      // ms.
      return configuration.getWiFiRefreshTime() * 1000;
    }

    return configuration.getMobileRefreshTime() * 1000;
  }


  /**
   * Restore from a JSONObject
   *
   * @return true if succeed
   */
  public boolean importFromJSONObject(JSONObject object)
  {
    try
    {
      setTitle(object.getString("title"));
      setEnable(object.getBoolean("enabled"));

      // The configuration starts from an empty string, so the import replaces it entirely instead
      // of merging with the stored one.
      Configuration configuration = new Configuration("", super.getPreferences());
      JSONObject configurationObject = object.getJSONObject("configuration");

      // The keys that every export writes are read first, so a missing one ends the import here.
      // An empty username or password is left out of the export, so those two stay optional.
      configurationObject.getString(Configuration.EXPORT_CLIENT);
      configurationObject.getString(Configuration.EXPORT_HOST);
      configurationObject.getInt(Configuration.EXPORT_PORT);
      configurationObject.getString(Configuration.EXPORT_HTTPS);

      configuration.importFromJSONObject(configurationObject);
      setConfiguration(configuration);
      
      // An ID that differs from the JSON one is adopted and written with saveWithID(); a matching
      // ID goes through save(), and a row missing here is inserted under the JSON ID.
      if (super.getID() != object.getInt("_id"))
      {
        super.setID(object.getInt("_id"));

        super.saveWithID();
      }
      else if (!super.save())
      {
        super.saveWithID();
      }

      return true;
    }
    catch (JSONException e)
    {
      // A JSONException from a missing required key returns false. Setters that already ran keep
      // their values in memory, but nothing is saved.
      Log.e("Fail to parse the JSON Object", e);
    }
    
    return false;
  }


  /**
   * Get the enable state
   * 
   * @return true if enable
   */
  public boolean isEnabled()
  {
    return getEnable();
  }


  /**
   * Indicate if the controller is usable or not (title and configuration defined)
   *
   * @return true if so
   */
  public boolean isFullyDefined()
  {
    boolean state = false;

    // A controller counts as usable only with a non-empty title, a host, and a port other than the
    // -1 sentinel.
    if (!super.getString("title", "").equals(""))
    {
      Controller.Configuration configuration = getConfiguration();

      if (configuration.getHost() != null && configuration.getPort() != -1)
      {
        state = true;
      }
    }

    return state;
  }


  /**
   * Set the controller's configuration
   *
   * @param configuration A Configuration object
   */
  public void setConfiguration(Controller.Configuration configuration)
  {
    // The configuration is stored as its string form in a single column.
    super.set("configuration", configuration.toString());
  }


  /**
   * Set the controller's last known content
   *
   * @param content A Content object
   */
  public void setContent(Content content)
  {
    super.set("content", content.toString());
  }


  /**
   * Set the controller's enable state
   *
   * @param state true if enabled
   */
  public void setEnable(boolean state)
  {
    super.set("enabled", state);
  }


  /**
   * Set the controller's title
   *
   * @param title The new title
   */
  public void setTitle(String title)
  {
    super.set("title", title);
  }


  /**
  * Class that represent the controller's configuration
  */
  public static class Configuration extends ExtendedColumn
  {
    public static final String JDOWNLOADER = "jDownloader";
    public static final String PYLOAD      = "pyLoad";

    private static final String EXPORT_CLIENT        = "client";
    private static final String EXPORT_HOST          = "host";
    private static final String EXPORT_PORT          = "port";
    private static final String EXPORT_USERNAME      = "username";
    private static final String EXPORT_PASSWORD      = "password";
    private static final String EXPORT_HTTPS         = "https";
    private static final String EXPORT_SESSION       = "session";
    private static final String EXPORT_MOBILE_REFRESH = "mobileRefresh";
    private static final String EXPORT_WIFI_REFRESH   = "wifiRefresh";

    /**
     * Position indexes of each field inside the serialised configuration string. The on-disk
     * format depends on them, so they must not be renumbered.
     */
    private static final int CLIENT  = 0;
    private static final int HOST    = 1;
    private static final int PORT    = 2;
    private static final int USERNAME  = 3;
    private static final int PASSWORD  = 4;
    private static final int HTTPS     = 5;
    private static final int SESSION   = 6;
    private static final int MOBILE_REFRESH = 7;
    private static final int WIFI_REFRESH   = 8;

    private Preferences preferences;


    /**
     * Constructor
     *
     * @param configuration The string that define the configuration
     * @param preferences The preferences used for default values
     */
    public Configuration(String configuration, Preferences preferences)
    {
      super(configuration);
      
      this.preferences = preferences;
    }
    
    
    /**
     * Create a JSONObject from current object
     *
     * @return a JSONObject or null on failure
     */
    public JSONObject exportToJSONObject()
    {
      JSONObject object = null;
      
      try
      {
        object = new JSONObject();

        object.put(EXPORT_CLIENT, getClient());
        object.put(EXPORT_HOST, getHost());
        object.put(EXPORT_PORT, getPort());
        object.put(EXPORT_USERNAME, getUsername());
        object.put(EXPORT_PASSWORD, getPassword());
        object.put(EXPORT_HTTPS, getHTTPS());
        object.put(EXPORT_SESSION, getSession());
        object.put(EXPORT_MOBILE_REFRESH, getMobileRefreshTime());
        object.put(EXPORT_WIFI_REFRESH, getWiFiRefreshTime());
      }
      catch (JSONException e)
      {
        Log.e("Fail to create the JSON Object", e);
        object = null;
      }
      
      return object;
    }
    

    /**
     * Return the client identifier
     *
     * @return The client identifier
     */
    public String getClient()
    {
      return super.getElement(CLIENT, JDOWNLOADER);
    }

    
    /**
     * Return the host address
     *
     * @return The host address
     */
    public String getHost()
    {
      return super.getElement(HOST);
    }

    
    /**
     * Return HTTPS state
     *
     * @return The state
     */
    public String getHTTPS()
    {
      return super.getElement(HTTPS, "false");
    }


    /**
     * Return the mobile refresh time
     * 
     * @return the mobile refresh time (in seconds)
     */
    public int getMobileRefreshTime()
    {
      // A value stored in the configuration wins; otherwise the preference is used, and 60 seconds
      // when that is unset.
      return super.getElementAsInt(MOBILE_REFRESH, preferences.getInt("prefControllerMobileRefresh", 60));
    }


    /**
     * Return the password
     *
     * @return The password
     */
    public String getPassword()
    {
      return super.getElement(PASSWORD);
    }


    /**
     * Return the password in clear or masked with asterisks
     *
     * @param show Indicate if it must be return in clear
     * @return The password
     */
    public String getPassword(boolean show)
    {
      String password = getPassword();

      // Every character is replaced, so the masked form shows the password's length; null is
      // returned unchanged.
      if (!show && password != null)
      {
        password = password.replaceAll(".", "*");
      }

      return password;
    }


    /**
     * Return the server port
     *
     * @return The server port
     */
    public int getPort()
    {
      // -1 marks an unset or unparsable port; isFullyDefined() tests for it.
      return super.getElementAsInt(PORT, -1);
    }


    /**
     * Return a session
     *
     * @return A session
     */
    public String getSession()
    {
      return super.getElement(SESSION);
    }
    
    
    /**
     * Restore from a JSONObject
     */
    public void importFromJSONObject(JSONObject object)
    {
      try
      {
        // Client, host, port, username, password and https are required. Session and the refresh
        // times are optional and keep their current values when absent.
        setClient(object.getString(EXPORT_CLIENT));
        setHost(object.getString(EXPORT_HOST));
        setPort(object.getInt(EXPORT_PORT));
        setUsername(object.getString(EXPORT_USERNAME));
        setPassword(object.getString(EXPORT_PASSWORD));
        setHTTPS(object.getString(EXPORT_HTTPS));
        
        if (object.has(EXPORT_SESSION))
        {
          setSession(object.getString(EXPORT_SESSION));
        }
        
        if (object.has(EXPORT_MOBILE_REFRESH))
        {
          setMobileRefreshTime(object.getInt(EXPORT_MOBILE_REFRESH));
        }
        
        if (object.has(EXPORT_WIFI_REFRESH))
        {
          setWiFiRefreshTime(object.getInt(EXPORT_WIFI_REFRESH));
        }
      }
      catch (JSONException e)
      {
        // The error is only logged, so the caller cannot tell a failed import; fields set before
        // the failure stay changed.
        Log.e("Fail to create the JSON Object", e);
      }
    }
    
    
    /**
     * Return the refresh time for Wi-Fi connection
     * 
     * @return the refresh time for Wi-Fi connection (in seconds)
     */
    public int getWiFiRefreshTime()
    {
      // A value stored in the configuration wins; otherwise the preference is used, and 30 seconds
      // when that is unset.
      return super.getElementAsInt(WIFI_REFRESH, preferences.getInt("prefControllerWifiRefresh", 30));
    }


    /**
     * Return the username
     *
     * @return The username
     */
    public String getUsername()
    {
      return super.getElement(USERNAME);
    }


    /**
     * Set the client identifier
     *
     * @param client The client identifier
     */
    public void setClient(String client)
    {
      super.setElement(CLIENT, client);
    }

    
    /**
     * Set the host address
     *
     * @param host the host address
     */
    public void setHost(String host)
    {
      super.setElement(HOST, host);
    }


    /**
     * Set the HTTPS state
     *
     * @param state The state
     */
    public void setHTTPS(String state)
    {
      super.setElement(HTTPS, state);
    }


    /**
     * Set the mobile refresh time
     * 
     * @param seconds The refresh time of the list in seconds
     */
    public void setMobileRefreshTime(int seconds)
    {
      super.setElement(MOBILE_REFRESH, seconds);
    }


    /**
     * Set the mobile refresh time
     * 
     * @param seconds The refresh time of the list in seconds
     */
    public void setMobileRefreshTime(String seconds)
    {
      try
      {
        setMobileRefreshTime(Integer.valueOf(seconds).intValue());
      }
      catch (Exception e)
      {
        // Text that does not parse as an integer is stored as 0.
        setMobileRefreshTime(0);
      }
    }


    /**
     * Set the password
     *
     * @param password The password
     */
    public void setPassword(String password)
    {
      super.setElement(PASSWORD, password);
    }


    /**
     * Set the server port
     *
     * @param port The server port
     */
    public void setPort(int port)
    {
      super.setElement(PORT, port);
    }


    /**
     * Set the server port
     *
     * @param port The server port
     */
    public void setPort(String port)
    {
      try
      {
        setPort(Integer.valueOf(port).intValue());
      }
      catch (Exception e)
      {
        // Text that does not parse as an integer becomes -1, which is the "unset" port value.
        setPort(-1);
      }
    }


    /**
     * Set the session
     *
     * @param session The session
     */
    public void setSession(String session)
    {
      super.setElement(SESSION, session);
    }

    
    /**
     * Set the username
     *
     * @param username The username
     */
    public void setUsername(String username)
    {
      super.setElement(USERNAME, username);
    }


    /**
     * Set the refresh time for Wi-Fi connection
     *
     * @param seconds The refresh time of the list in seconds
     */
    public void setWiFiRefreshTime(int seconds)
    {
      super.setElement(WIFI_REFRESH, seconds);
    }


    /**
     * Set the Wi-Fi refresh time
     * 
     * @param seconds The refresh time of the list in seconds
     */
    public void setWiFiRefreshTime(String seconds)
    {
      try
      {
        setWiFiRefreshTime(Integer.valueOf(seconds).intValue());
      }
      catch (Exception e)
      {
        // Text that does not parse as an integer is stored as 0.
        setWiFiRefreshTime(0);
      }
    }
  }


  /**
   * Class that represent the last known controller's content
   */
  public static class Content extends ExtendedColumn
  {
    private static final int DOWNLOADS         = 0;
    private static final int RUNNING_DOWNLOADS = 1;
    private static final int SPEED             = 2;

    private Context context;


    /**
     * Constructor
     *
     * @param context The application context
     * @param line The string that define the last known controller's content
     */
    public Content(Context context, String line)
    {
      super(line);

      this.context = context;
    }


    /**
     * Return the downloads count
     *
     * @return The downloads count
     */
    public String getDownloadsCount()
    {
      return super.getElement(DOWNLOADS, "0");
    }


    /**
     * Return the running downloads count
     *
     * @return The running downloads count
     */
    public String getRunningDownloadsCount()
    {
      return super.getElement(RUNNING_DOWNLOADS, "0");
    }


    /**
     * Return the speed
     *
     * @return The speed
     */
    public String getSpeed()
    {
      // The stored speed must be numeric text; Double.valueOf throws on anything else.
      double value = Double.valueOf(super.getElement(SPEED, "0"));
      String[] units = Utilities.getStringArray(context, R.array.units_speed);
      int index = 0;

      // The value is divided by 1024 until it is at most 1024 or the last unit is reached. For
      // example, 1536000 becomes about 1500 with index 1.
      while (value > 1024 && index < units.length - 1)
      {
        value /= 1024;
        index++;
      }

      // The value is rounded to two decimals, for example 1.23456 becomes "1.23". The unit is
      // taken from the resource array.
      return Float.toString((float) Math.round(value*100)/100) + " " + units[index];
    }


    /**
     * Set the downloads count
     *
     * @param downloadCount The downloads count
     */
    public void setDownloadsCount(String downloadCount)
    {
      super.setElement(DOWNLOADS, downloadCount);
    }


    /**
     * Set the running downloads count
     *
     * @param runningDownloadsCount The running downloads count
     */
    public void setRunningDownloadsCount(String runningDownloadsCount)
    {
      super.setElement(RUNNING_DOWNLOADS, runningDownloadsCount);
    }


    /**
     * Set the speed
     *
     * @param speed The speed
     */
    public void setSpeed(String speed)
    {
      super.setElement(SPEED, speed);
    }
  }
}
