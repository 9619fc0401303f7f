/*
 * Controls a pyLoad download server through its HTTP API from an Android fragment. The static
 * linksAdd and refreshLinks build the base URL from a controller's configuration, log in when no
 * session is stored, and then post that session to API endpoints. refreshLinks rebuilds the stored
 * package and link rows and the server totals, which refreshList and refreshMenu later draw.
 * Buttons, menus and dialogs send their work through PyLoadAction, an AsyncTask that makes one API
 * call off the main thread and reports a status of 0, 1 or 2. The connection fields are filled by
 * initParameters and shared by the task and the listeners, and the package or download chosen by a
 * press is kept in fields until its dialog answers.
 */
package com.dalnovik.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dalnovik.common.ContextFragmentDialog;

import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PyLoadFragment extends ClientFragment
{
  /**
   * Indexes into the download and package long-press menus built in onDownloadLongClickListener
   * and onPackageLongClickListener.
   */
  private static final int ITEM_DELETE =          0;
  private static final int ITEM_RESTART =         1;
  private static final int ITEM_STOP =            2;
  /**
   * Shares the value 2 with ITEM_STOP without clashing, because it indexes the options menu, not
   * the download menu.
   */
  private static final int ITEM_DELETE_FINISHED = 2;
  
  /**
   * Indexes into the options menu built in onOptionsClickListener, in the same order as its items.
   */
  private static final int ITEM_MAX_DOWNLOADS = 0;
  private static final int ITEM_MAX_SPEED =     1;
  
  /**
   * Action names passed to PyLoadAction as params[0]. The pause, start and stop names are also
   * handed to the button setters in onResume, and onActionClickListener reads the action back from
   * the clicked view's tag.
   */
  private static final String ACTION_ADD_LINKS =  "addLinks";
  private static final String ACTION_PAUSE =      "pause";
  private static final String ACTION_RESTART =    "restart";
  private static final String ACTION_SET_CONFIG = "setConfig";
  private static final String ACTION_SHUTDOWN =   "shutdown";
  private static final String ACTION_START =      "start";
  private static final String ACTION_STOP =       "stop";
  private static final String ACTION_DELETE =     "delete";
  
  /**
   * Bundle keys under which the last known download and speed limits are kept as strings, so the
   * options dialogs can show them as their starting text.
   */
  private static final String MAX_DOWNLOAD =      "maxDownload";
  private static final String MAX_SPEED =         "maxSpeed";

  /**
   * The last input dialog shown. The add-link and limit listeners read their typed values from it,
   * so it must be the dialog that opened them.
   */
  private ContextFragmentDialog contextFragmentDialog;
  private String username;
  private String password;
  private String host;
  private int port;
  private boolean useHTTPS;
  /**
   * Login token with its quotes removed. PyLoadAction logs in first whenever it is null.
   */
  private String session;
  /**
   * JIDs of packages the user has expanded. getPackageView reopens these when the list is rebuilt,
   * so expansion survives a refresh.
   */
  private ArrayList<String> openedPackages;
  /**
   * Rows picked by the last long press or package click. The dialog listeners act on these, so
   * they must be set before those dialogs appear.
   */
  private ControllerContent downloadControllerContent;
  private ControllerContent packageControllerContent;
    
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Placeholder connection values. The real ones come from initParameters in onResume, or later
    // when getURL or initSession finds host still null.
    username = null;
    password = null;
    host = null;
    port = -1;
    useHTTPS = false;
    
    openedPackages = new ArrayList<String>();
    openedPackages.clear();
    
    // Seeds empty limits so the options dialogs have text before any refresh fills them.
    bundle = new Bundle();
    bundle.putString(MAX_SPEED, "");
    bundle.putString(MAX_DOWNLOAD, "");
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.add_client:
      {
        // Links collected by getAppendedLinks are prefilled. The returned dialog is kept because
        // onAddLinkClickListener reads the name and the links back from it.
        String links = getAppendedLinks();
        String title = Utilities.getString(context, R.string.add_links_to_, getName());
        contextFragmentDialog = showDialog(102, title, new String[]{Utilities.getString(1, context, R.string.links), null, Utilities.getString(1, context, R.string.name), links, Utilities.getString(context, R.string.mandatory), Utilities.getString(context, R.string.mandatory)}, -1L, null, onAddLinkClickListener, null);
        return true;
      }
      default:
      {
        return super.onOptionsItemSelected(item);
      }
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    
    // Reloads the configuration on every resume, so host or login changes made elsewhere take
    // effect.
    initParameters();
    
    // Every button is unbound first, so a controller without a host shows no active controls.
    // Pause, start and stop then run at once, while restart and shutdown go through a dialog
    // listener.
    setOnOptionsClickListener(null, null);
    setOnPauseClickListener(null, null);
    setOnRestartClickListener(null, null);
    setOnShutdownClickListener(null, null);
    setOnStartClickListener(null, null);
    setOnStopClickListener(null, null);
    
    if (host != null)
    {
      setOnOptionsClickListener(null, onOptionsClickListener);
      setOnPauseClickListener(ACTION_PAUSE, onActionClickListener);
      setOnRestartClickListener(ACTION_RESTART, onActionDialogClickListener);
      setOnShutdownClickListener(ACTION_SHUTDOWN, onActionDialogClickListener);
      setOnStartClickListener(ACTION_START, onActionClickListener);
      setOnStopClickListener(ACTION_STOP, onActionClickListener);
    }
    
    // Passing null makes refreshMenu fall back to the fragment's own view.
    refreshMenu(null);
  }
  
  /**
   * Static, so it can add links with only a Controller and no fragment. It logs in if needed and
   * keeps the session in the configuration. It sends the text to parseURLs, gathers every returned
   * link into one JSON array and posts it to addPackage. It returns true only when addPackage
   * gives a non-null reply, and false with no host, no session, no links found or a failed
   * request.
   */
  public static boolean linksAdd(Context context, Controller controller, String title, String links)
  {
    boolean linksAdded = false;
    String host = null;
    int port = -1;
    String username = null;
    String password = null;
    String session = null;
    boolean useHTTPS = false;
    
    Controller.Configuration configuration = controller.getConfiguration();
    if (configuration != null)
    {
      host = configuration.getHost();
      port = configuration.getPort();
      username = configuration.getUsername();
      password = configuration.getPassword();
      session = configuration.getSession();
      // HTTPS is stored as a string and counts as on only when it equals "true".
      useHTTPS = (configuration.getHTTPS().equals("true"));
    }
    
    if (host != null)
    {
      String url = "http";
      if (useHTTPS)
      {
        url += "s";
      }
      url += "://" + host;
      if (port != -1)
      {
        url += ":" + port;
      }
      
      // Logs in only when no session is stored. The reply is a JSON string, so its quotes are
      // removed before it is saved back through the controller.
      if (session == null || session.equals(""))
      {
        Bundle parameters = new Bundle();
        if (username != null)
        {
          parameters.putString("username", username);
        }
        if (password != null)
        {
          parameters.putString("password", password);
        }
        
        session = postURLContent(context, url + "/api/login", parameters);
        if (session != null)
        {
          session = session.replaceAll("\"", "");
          configuration.setSession(session);
          controller.setConfiguration(configuration);
        }
      }
      
      if (session != null)
      {
        Bundle parameters = new Bundle();
        // A stored session may still carry quotes, so they are stripped again before use.
        session = session.replaceAll("\"", "");
        parameters.putString("session", session);
        // Newlines become spaces and the text is wrapped in quotes, so the pasted list is sent as
        // one JSON string value.
        parameters.putString("html", "\"" + links.replaceAll("\n", " ").trim() + "\"");
        String result = postURLContent(context, url + "/api/parseURLs", parameters);
        if (result != null)
        {
          // Stays null while parseURLs returns no links, which skips addPackage and leaves
          // linksAdded false.
          String jsonParameter = null;
          try
          {
            JSONObject json = new JSONObject(result);
            @SuppressWarnings("rawtypes")
            Iterator iterator = json.keys();
            // Links from every key of the reply go into one array, in key iteration order, e.g.
            // {"A":["u1"],"B":["u2"]} becomes ["u1","u2"].
            while (iterator.hasNext())
            {
              String key = (String) iterator.next();
              JSONArray array = json.getJSONArray(key);
              for (int i = 0; i < array.length(); i++)
              {
                if (jsonParameter == null)
                {
                  jsonParameter = "[";
                }
                else
                {
                  jsonParameter += ",";
                }
                jsonParameter +=  "\"" + array.getString(i) + "\"";
              }
            }
            
            if (jsonParameter != null)
            {
              jsonParameter += "]";
              // The bundle is reused, so the session stays in it while the html text is swapped
              // for the package name and links.
              parameters.remove("html");
              parameters.putString("name", "\"" + title + "\"");
              parameters.putString("links", jsonParameter);
              result = postURLContent(context, url + "/api/addPackage", parameters);
              if (result != null)
              {
                linksAdded = true;
              }
            }
          }
          catch (JSONException e)
          {
            // A reply that isn't the expected JSON clears the stored session, so the next call
            // logs in again.
            Log.e("Fail to parse the JSON string: " + result, e);
            configuration.setSession("");
            controller.setConfiguration(configuration);
          }
        }
      }
    }
    
    return linksAdded;
  }
  
  /**
   * Returns 0 when the controller is not pyLoad or has no host, and 1 when a host is set but a
   * request fails. It returns 2 after the queue is read, and only then are the totals saved with
   * the controller. When bundle is non-null it also loads the download and speed limits into it.
   * Each run that reads the queue replaces the stored package and link rows.
   */
  public static int refreshLinks(Context context, Controller controller, Bundle bundle)
  {
    int status = 0;
    if (controller.getClient().equals("pyLoad"))
    {
      Controller.Configuration configuration = controller.getConfiguration();
      if (configuration != null)
      {
        String username = configuration.getUsername();
        String password = configuration.getPassword();
        String host = configuration.getHost();
        int port = configuration.getPort();
        boolean useHTTPS = (configuration.getHTTPS().equals("true"));
        String session = configuration.getSession();
        
        // Collects the server-wide speed and counts. These are saved only when refresh becomes
        // true.
        Controller.Content content = new Controller.Content(context, "");
        boolean refresh = false;
        if (host != null && !host.equals(""))
        {
          status = 1;
          String url = "http";
          if (useHTTPS)
          {
            url += "s";
          }
          url += "://" + host;
          if (port != -1)
          {
            url += ":" + port;
          }
          
          Bundle parameters = new Bundle();
          
          if (session == null || session.equals(""))
          {
            if (username != null)
            {
              parameters.putString("username", username);
            }
            if (password != null)
            {
              parameters.putString("password", password);
            }
            
            // The raw login reply is stored with its quotes, and a null reply is stored too. The
            // quotes are removed only for the session used below.
            session = postURLContent(context, url + "/api/login", parameters);
            configuration.setSession(session);
            controller.setConfiguration(configuration);
          }
          
          if (session != null)
          {
            parameters = new Bundle();
            session = session.replaceAll("\"", "");
            parameters.putString("session", session);
            
            String result = postURLContent(context, url + "/api/statusServer", parameters);
            if (result != null)
            {
              try
              {
                // If this reply fails to parse, the totals stay unset but the refresh goes on.
                JSONObject json = new JSONObject(result);
                content.setSpeed(String.valueOf(json.getInt("speed")));
                content.setDownloadsCount(String.valueOf(json.getInt("total")));
                content.setRunningDownloadsCount(String.valueOf(json.getInt("active")));
              }
              catch (JSONException e)
              {
              }
              
              // Limits are fetched only for callers that pass a bundle. A failed getConfig request
              // returns 1 before the queue is touched.
              if (bundle != null)
              {
                result = postURLContent(context, url + "/api/getConfig", parameters);
                if (result != null)
                {
                  try
                  {
                    JSONObject json = new JSONObject(result);
            
                    JSONObject download = json.getJSONObject("download");
                    JSONArray array = download.getJSONArray("items");
                    String speed = "";
                    String downloads = "";
                    // A disabled speed limit always ends as "0": if limit_speed=False comes first,
                    // speed is no longer empty and max_speed is skipped; if it comes later, it
                    // overwrites max_speed. The speed dialog treats "0" as no limit.
                    for (int i = 0; i < array.length(); i++)
                    {
                      JSONObject item = array.getJSONObject(i);
                      if (item.getString("name").equals("max_downloads"))
                      {
                        downloads = item.getString("value");
                      }
                      else if (speed.equals("") && item.getString("name").equals("max_speed"))
                      {
                        speed = item.getString("value");
                      }
                      else if (item.getString("name").equals("limit_speed"))
                      {
                        if (item.getString("value").equals("False"))
                        {
                          speed = "0";
                        }
                      }
                    }
                    bundle.putString(MAX_SPEED, speed);
                    bundle.putString(MAX_DOWNLOAD, downloads);
                  }
                  catch (JSONException e)
                  {
                  }
                }
                else
                {
                  return status;
                }
              }
                
              // Live progress of active downloads, keyed by fid so the queue walk below can look
              // it up per link.
              result = postURLContent(context, url + "/api/statusDownloads", parameters);
              if (result != null)
              {
                SparseArray<JSONObject> hash = new SparseArray<JSONObject>();
                try
                {
                  JSONArray array = new JSONArray(result);
                  for (int i = 0; i < array.length(); i++)
                  {
                    JSONObject download = array.getJSONObject(i);
                    hash.put(download.getInt("fid"), download);
                  }
                }
                catch (JSONException e)
                {
                }
                
                result = postURLContent(context, url + "/api/getQueueData", parameters);
                if (result != null)
                {
                  ControllerContents controllerContents = controller.getControllerContents();
                  // Old rows are cleared only once the queue request has succeeded, so a failed
                  // request keeps the last list.
                  controllerContents.clear();
                  try
                  {
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++)
                    {
                      JSONObject item = array.getJSONObject(i);
                      // Packages get parent 0 and links get their package's ID. That ID is read
                      // after save(), so each package must be saved before its links.
                      ControllerContent controllerContent = new ControllerContent(context, 0);
                      controllerContent.setCID(controllerContents.getCID());
                      controllerContent.setParent(0);
                      controllerContent.setJID(String.valueOf(item.getInt("pid")));
                      controllerContent.setName(item.getString("name"));
                      controllerContent.setDownloaded(String.valueOf(item.getLong("sizedone")));
                      controllerContent.setSize(String.valueOf(item.getLong("sizetotal")));
        
                      int runningDownloadsCount = 0;
                      long packageSpeed = 0;
                      JSONArray links = item.getJSONArray("links");
                      controllerContent.setDownloadsCount(String.valueOf(links.length()));
                      controllerContent.save();
                      int packageID = controllerContent.getID();
                      for (int j = 0; j < links.length(); j++)
                      {
                        JSONObject link = links.getJSONObject(j);
                        ControllerContent linkControllerContent = new ControllerContent(context, 0);
                        linkControllerContent.setCID(controllerContents.getCID());
                        linkControllerContent.setParent(packageID);
                        linkControllerContent.setJID(String.valueOf(link.getInt("fid")));
                        linkControllerContent.setName(link.getString("name"));
                        linkControllerContent.setSize(String.valueOf(link.getLong("size")));
                        linkControllerContent.setHost(link.getString("plugin"));
                          
                        // The server's status text is the default. The switch below overrides it
                        // for waiting and downloading links found in the live map.
                        linkControllerContent.setStatus(Utilities.formatString(context, 1, link.getString("statusmsg")));
                          
                        switch (link.getInt("status"))
                        {
                          case 0: // Finished
                          {
                            // Finished links count as fully downloaded, so their bar is full.
                            linkControllerContent.setDownloaded(String.valueOf(link.getLong("size")));
                            break;
                          }
                          case 5: // Waiting
                          {
                            if (hash.get(link.getInt("fid")) != null)
                            {
                              JSONObject linkStatus = hash.get(link.getInt("fid"));
                              linkControllerContent.setStatus(Utilities.formatString(context, 1, linkStatus.getString("statusmsg")) + " " + linkStatus.getString("format_wait"));
                              // Waiting and downloading links count as running only when the live
                              // map has them.
                              runningDownloadsCount++;
                            }
                            break;
                          }
                          case 12: // Downloading
                          {
                            if (hash.get(link.getInt("fid")) != null)
                            {
                              JSONObject linkStatus = hash.get(link.getInt("fid"));
                              // The "~" prefix marks a link as downloading; getDownloadView and
                              // onDownloadLongClickListener test for it to show speed and offer
                              // stop.
                              linkControllerContent.setStatus("~ " + linkStatus.getString("format_eta"));
                              packageSpeed += (long) linkStatus.getDouble("speed");
                              linkControllerContent.setSpeed(String.valueOf((long) linkStatus.getDouble("speed")));
                              // Downloaded bytes are size minus bytes left, e.g. size 1000 and
                              // bleft 250 give 750.
                              linkControllerContent.setDownloaded(String.valueOf(linkStatus.getLong("size") - linkStatus.getLong("bleft")));
                              runningDownloadsCount++;
                            }
                            break;
                          }
                        }
                        linkControllerContent.save();
                      }
                            
                      // The package row is loaded again by its ID to store the running count and
                      // the summed speed, which are known only after all its links are walked.
                      controllerContent = new ControllerContent(context, packageID);
                      controllerContent.setRunningDownloadsCount(String.valueOf(runningDownloadsCount));
                      controllerContent.setSpeed(String.valueOf(packageSpeed));
                      controllerContent.save();
                    }
                  }
                  catch (JSONException e)
                  {
                    // Even after a parse failure, status becomes 2 and the rows saved so far are
                    // kept, while the session is cleared for a fresh login.
                    Log.e("fail to parse string: " + result, e);
                    configuration.setSession("");
                    controller.setConfiguration(configuration);
                  }
                  status = 2;
                  refresh = true;
                }
                else
                {
                  status = 1;
                }
              }
              else
              {
                status = 1;
              }
            }
            else
            {
              return status;
            }
          }
          // Server totals are saved only when the queue was read.
          if (refresh)
          {
            controller.setContent(content);
            controller.save();
          }
        }
      }
    }
    else
    {
      Log.e("PyLoadFragment[refreshContent]: Request has not been sent to the correct instance");
    }
    return status;
  }

  @Override
  protected int refreshContent(Context context, Controller controller, Bundle bundle)
  {
    // Refreshing is the same as the static refreshLinks, so the same logic serves the fragment and
    // callers without one.
    return refreshLinks(context, controller, bundle);
  }

  @Override
  protected void refreshList(LinearLayout list)
  {
    // Only top-level rows from the stored contents get a package view. Their links are added
    // inside each package view.
    Controller.Content content = getContent();
    if (content != null)
    {
      ControllerContents controllerContents = getControllerContents();
      int count = controllerContents.getCount();
      for (int i = 0; i < count; i++)
      {
        RelativeLayout item = getPackageView(controllerContents.getControllerContent(i));
        if (item != null)
        {
          list.addView(item);
          // The last argument sets the spacer size, 12 between packages and 8 between links in
          // getPackageView.
          addSpacer(list, i, count, 12);
        }
      }
    }
  }

  @Override
  protected void refreshMenu(View dialog)
  {
    if (dialog == null)
    {
      dialog = getView();
    }
    
    if (dialog != null)
    {
      // The header shows running over total downloads, e.g. "2 / 5", and the server speed string
      // as stored.
      super.refreshMenu(dialog);
      dialog.findViewById(R.id.downloader_menu_scroller).setVisibility(View.VISIBLE);
      Controller.Content content = getContent();
      if (content != null)
      {
        ((com.dalnovik.ui.TextView)dialog.findViewById(R.id.downloads)).setCustomText(content.getRunningDownloadsCount() + " / " + content.getDownloadsCount());
        ((com.dalnovik.ui.TextView)dialog.findViewById(R.id.speed)).setCustomText(content.getSpeed());
      }
    }
  }

  // Turns "<value> <unit>" into a byte count, or a byte count into a rounded "<value> <unit>" string
  private static String formatNumber(Context context, String size, int unitID)
  {
    // A string with two tokens is read as value and unit; with one token, as a whole byte count,
    // which must be an integer string.
    String[] array = size.split(Pattern.quote(" "));
    if (array.length == 2)
    {
      try
      {
        float sizeFloat = Float.parseFloat(array[0]);
        long sizeLong = 0;
        if (array[1].equals("B"))
        {
          // Each unit step multiplies by 1024, e.g. "1.5 MB" gives 1.5 × 1048576 = 1572864.
          sizeLong = (long) sizeFloat;
        }
        else if (array[1].equals("KB"))
        {
          sizeLong = (long)(sizeFloat * 1024F);
        }
        else if (array[1].equals("MB"))
        {
          sizeLong = (long)(sizeFloat * 1024F * 1024F);
        }
        else if (array[1].equals("GB"))
        {
          sizeLong = (long)(sizeFloat * 1024F * 1024F * 1024F);
        }
        else if (array[1].equals("TB"))
        {
          sizeLong = (long)(sizeFloat * 1024F * 1024F * 1024F * 1024F);
        }
        // An unknown unit leaves sizeLong at 0, so it gives "0".
        size = String.valueOf(sizeLong);
      }
      catch (Exception e)
      {
        // A value that isn't a number is logged and turned into "0".
        Log.e("Can't parse " + array[0] + " as float.", e);
        size = "0";
      }
    }
    else if (array.length == 1)
    {
      long sizeFloat = Long.parseLong(array[0]);
      String[] units = Utilities.getStringArray(context, unitID);
      int index = 0;
      double sizeDouble = sizeFloat;
      // Divides while the value is over 1024 and a larger unit exists, e.g. 1536 becomes 1.5 with
      // units[1]. Exactly 1024 stays in units[0], and very large values stop at the last unit.
      while (sizeDouble > 1024.0 && index < units.length - 1)
      {
        sizeDouble /= 1024.0;
        index++;
      }
            
      // Rounds to two decimals, e.g. 1.23456 becomes 1.23.
      float rounded = Math.round(sizeDouble * 100.0) / 100.0f;
      size = rounded + " " + units[index];
    }
    else
    {
      size = "0";
    }
    return size;
  }

  /**
   * Same conversion as formatNumber, labelled with the size units.
   */
  private static String formatSize(Context context, String size)
  {
    return formatNumber(context, size, R.array.units);
  }

  /**
   * Same conversion as formatNumber, labelled with the speed units.
   */
  private static String formatSpeed(Context context, String size)
  {
    return formatNumber(context, size, R.array.units_speed);
  }

  /**
   * Builds one link row: name, host, a progress bar and the status text. The row carries its
   * ControllerContent as a tag, which the long-press listener reads back.
   */
  private RelativeLayout getDownloadView(ControllerContent controllerContent)
  {
    RelativeLayout download = null;
    if (controllerContent != null)
    {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      download = (RelativeLayout) inflater.inflate(R.layout.download, null);
      ((com.dalnovik.ui.TextView) download.findViewById(R.id.file_name)).setCustomText(controllerContent.getName());
      ((com.dalnovik.ui.TextView) download.findViewById(R.id.file_name)).setSelected(true);
      // The name view takes no focus or clicks, so the row handles presses and its long press
      // opens the menu.
      download.findViewById(R.id.file_name).setFocusable(false);
      download.findViewById(R.id.file_name).setClickable(false); 
      ((com.dalnovik.ui.TextView) download.findViewById(R.id.file_host)).setCustomText(controllerContent.getHost());
            
      long total = Long.valueOf(controllerContent.getSize());
      long downloaded = Long.valueOf(controllerContent.getDownloaded());
      // ProgressBar takes ints, so totals over 1,000,000 are scaled down by 1000 along with the
      // downloaded amount, e.g. 5,000,000,000 of 2,500,000,000 becomes 5,000,000 of 2,500,000.
      if (total > 1000000)
      {
        total /= 1000;
        downloaded /= 1000;
      }
      ((ProgressBar) download.findViewById(R.id.progress)).setMax((int)total);
      ((ProgressBar) download.findViewById(R.id.progress)).setProgress((int)downloaded);
            
      String status = controllerContent.getStatus();
      // The status text takes the place of the size text. Speed is shown only for rows marked "~"
      // by refreshLinks.
      if (!status.equals(""))
      {
        ((com.dalnovik.ui.TextView) download.findViewById(R.id.file_size)).setCustomText(status);
        if (status.matches("~.*"))
        {
          ((com.dalnovik.ui.TextView) download.findViewById(R.id.file_speed)).setCustomText(formatSpeed(context, controllerContent.getSpeed()));
        }
      }
            
      download.setTag(controllerContent);
      download.setOnLongClickListener(onDownloadLongClickListener);
    }
    return download;
  }

  /**
   * Builds one package row with its running/total link count, name, speed, progress bar and size
   * text, or returns null for a null row. A click on the row toggles its link list, and a long
   * press opens its menu. Packages whose JID is in openedPackages get their link rows built at
   * once.
   */
  private RelativeLayout getPackageView(ControllerContent controllerContent)
  {
    if (controllerContent != null)
    {
      // Child views give up focus and clicks so the whole row receives the click and long click.
      int[] ids = new int[]{R.id.file_count, R.id.file_name, R.id.file_speed, R.id.progress, R.id.package_list, R.id.file_size};
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      RelativeLayout jpackage = (RelativeLayout) inflater.inflate(R.layout.jpackage, null);
      for (int i = 0; i < ids.length; i++)
      {
        jpackage.findViewById(ids[i]).setFocusable(false);
        jpackage.findViewById(ids[i]).setClickable(false);
      }
      
      // Shows running over total links, e.g. "[1/4]".
      String fileCount = "[" + controllerContent.getRunningDownloadsCount() + "/" + controllerContent.getDownloadsCount() + "]";
      ((com.dalnovik.ui.TextView) jpackage.findViewById(R.id.file_count)).setCustomText(fileCount);
      
      ((com.dalnovik.ui.TextView) jpackage.findViewById(R.id.file_name)).setCustomText(controllerContent.getName());
      ((com.dalnovik.ui.TextView) jpackage.findViewById(R.id.file_name)).setSelected(true);
      
      ((ProgressBar) jpackage.findViewById(R.id.progress)).setMax(10000);
      ((ProgressBar) jpackage.findViewById(R.id.progress)).setProgress(0);
      // Speed is shown only while some link in the package is running.
      if (!controllerContent.getRunningDownloadsCount().equals("0"))
      {
        ((com.dalnovik.ui.TextView) jpackage.findViewById(R.id.file_speed)).setCustomText(formatSpeed(context, controllerContent.getSpeed()));
      }
      try
      {
        long total = Long.valueOf(controllerContent.getSize());
        long downloaded = Long.valueOf(controllerContent.getDownloaded());
        if (total > 0)
        {
          // The bar counts in hundredths of a percent, e.g. 750 of 1000 bytes gives 7500 of 10000.
          // The long product avoids int overflow.
          int percent = (int)((10000L * downloaded) / total);
          ((ProgressBar) jpackage.findViewById(R.id.progress)).setProgress(percent);
        }
      }
      catch (Exception e)
      {
        // An unparseable size leaves the bar at 0.
        Log.e("Fail to parse integer", e);
      }
      
      String sizeDownloaded = formatSize(context, controllerContent.getDownloaded()) + "/" + formatSize(context, controllerContent.getSize());
      ((com.dalnovik.ui.TextView) jpackage.findViewById(R.id.file_size)).setCustomText(sizeDownloaded);
            
      jpackage.setTag(controllerContent);
      jpackage.setOnClickListener(onPackageClickListener);
      jpackage.setOnLongClickListener(onPackageLongClickListener);
      // Restores a package the user had expanded before the refresh by building its link rows now.
      if (openedPackages.contains(controllerContent.getJID()))
      {
        LinearLayout packageList = (LinearLayout) jpackage.findViewById(R.id.package_list);
        packageList.setVisibility(View.VISIBLE);
        ControllerContents controllerContents = controllerContent.getChilds();
        int count = controllerContents.getCount();
        for (int i = 0; i < count; i++)
        {
          RelativeLayout download = getDownloadView(controllerContents.getControllerContent(i));
          if (download != null)
          {
            packageList.addView(download);
            addSpacer(packageList, i, count, 8);
          }
        }
      }
      return jpackage;
    }
    return null;
  }
  
  /**
   * Returns the base URL for the fragment's controller, loading the parameters first if host is
   * unset. It returns null when no host is configured.
   */
  private String getURL()
  {
    String url = null;
    if (host == null)
    {
      initParameters();
    }
    if (host != null)
    {
      url = "http";
      if (useHTTPS)
      {
        url += "s";
      }        
      url += "://" + host;
      if (port != -1)
      {
        url += ":" + port;
      }
    }
    return url;
  }
  
  /**
   * Copies the connection settings from the current configuration into the fields. It does nothing
   * when there is no configuration, and the session is stored without quotes.
   */
  private void initParameters()
  {
    Controller.Configuration configuration = getConfiguration();
    if (configuration != null)
    {
      host = configuration.getHost();
      port = configuration.getPort();
      username = configuration.getUsername();
      password = configuration.getPassword();
      useHTTPS = (configuration.getHTTPS().equals("true"));
      session = configuration.getSession();
      if (session != null)
      {
        session = session.replaceAll("\"", "");
      }
    }
  }
  
  /**
   * Logs in with whichever credentials are set and saves the session, without quotes, in the
   * configuration. On failure session stays null, which PyLoadAction checks before each request.
   */
  private void initSession()
  {
    Bundle parameters = new Bundle();
    
    if (host == null)
    {
      initParameters();
    }
    
    if (username != null)
    {
      parameters.putString("username", username);
    }
    if (password != null)
    {
      parameters.putString("password", password);
    }
    
    session = postURLContent(context, getURL() + "/api/login", parameters);
    if (session != null)
    {
      Controller.Configuration configuration = getConfiguration();
      session = session.replaceAll("\"", "");
      configuration.setSession(session);
      setConfiguration(configuration);
    }
  }
  
  /**
   * Runs one API call in the background from string parameters whose first entry is the action. It
   * returns 0 without a host or with a wrong parameter count, 1 when no session could be had or
   * the request failed, and 2 on success. It reads and may replace the fragment's session field.
   */
  private class PyLoadAction extends AsyncTask<String, Void, Integer>
  {
    private String action;
    
    @Override protected Integer doInBackground(String... params)
    {
      int status = 0;
      // Kept in a field because onPostExecute needs it to choose how to finish.
      action = params[0];
      if (host == null)
      {
        return 0;
      }
      else
      {
        status = 1;
      }
      
      // This logs in only when no session is loaded at all. A stored empty-string session reads
      // as null, so it logs in too.
      if (session == null)
      {
        initSession();
      }
      
      String url = null;
      
      // Expects action, package name and the link text.
      if (action.equals(ACTION_ADD_LINKS))
      {
        if (params.length != 3)
        {
          return 0;
        }
        if (session != null)
        {
          Bundle parameters = new Bundle();
          parameters.putString("session", session);
          parameters.putString("html", "\"" + params[2].replaceAll("\n", " ") + "\"");
          
          String result = postURLContent(context, getURL() + "/api/parseURLs", parameters);
          if (result != null)
          {
            String jsonParameter = null;
            try
            {
              JSONObject json = new JSONObject(result);
              @SuppressWarnings("rawtypes")
              Iterator iterator = json.keys();
              while (iterator.hasNext())
              {
                String key = (String) iterator.next();
                JSONArray array = json.getJSONArray(key);
                for (int i = 0; i < array.length(); i++)
                {
                  if (jsonParameter == null)
                  {
                    jsonParameter = "[";
                  }
                  else
                  {
                    jsonParameter += ",";
                  }
                  jsonParameter +=  "\"" + array.getString(i) + "\"";
                }
              }
              
              if (jsonParameter != null)
              {
                jsonParameter += "]";
                parameters.remove("html");
                parameters.putString("name", "\"" + params[1] + "\"");
                parameters.putString("links", jsonParameter);
                result = postURLContent(context, getURL() + "/api/addPackage", parameters);
                if (result != null)
                {
                  // Pending links are cleared only once the package has been added.
                  clearLinks();
                  status = 2;
                }
              }
            }
            catch (JSONException e)
            {
              Log.e("Fail to parse the JSON string", e);
            }
          }
        }
      }
      else if (action.equals(ACTION_SET_CONFIG))
      {
        // Expects action, option name and value, all sent as quoted JSON strings in the core
        // download section, e.g. max_downloads 3 is sent as option "max_downloads" with value "3".
        if (params.length != 3)
        {
          return 0;
        }
        if (session != null)
        {
          Bundle parameters = new Bundle();
          parameters.putString("session", session);
      
          parameters.putString("category", "\"download\"");
          parameters.putString("option", "\"" + params[1] + "\"");
          parameters.putString("value", "\"" + params[2] + "\"");
          parameters.putString("section", "\"core\"");
      
          url = "/api/setConfigValue";
          String result = postURLContent(context, getURL() + url, parameters);
          if (result != null)
          {
            status = 2;
          }
        }        
      }
      else
      {
        if (session != null)
        {
          Bundle parameters = new Bundle();
          parameters.putString("session", session);
          // Shutdown and pause use fixed endpoints. Stop, restart and delete name their endpoint
          // in params[1].
          if (action.equals(ACTION_SHUTDOWN))
          {
            url = "/api/kill";
          }
          else if (action.equals(ACTION_PAUSE))
          {
            url = "/api/pauseServer";
          }
          else if (action.equals(ACTION_STOP) || action.equals(ACTION_RESTART) || action.equals(ACTION_DELETE))
          {
            // params[1] names the API method. The optional params[2] and params[3] give one
            // argument name and value, and a delete or stop wraps the value in a JSON array, e.g.
            // fids=[12].
            if (params.length < 2)
            {
              return 0;
            }
            url = "/api/" + params[1];
            // Delete and stop wrap their id in an array; restart sends it bare, e.g.
            // restartPackage with pid=7.
            if (params.length == 4 && (action.equals(ACTION_DELETE) || action.equals(ACTION_STOP)))
            {
              parameters.putString(params[2], "[" + params[3] + "]");
            }
            else if (params.length == 4)
            {
              parameters.putString(params[2], params[3]);
            }
          }
          else 
          {
            // Any other action, including ACTION_START, resumes the server.
            url = "/api/unpauseServer";
          }
          
          String result = postURLContent(context, getURL() + url, parameters);
          if (result != null)
          {
            status = 2;
          }
        }
      }
      return status;
    }
  
    @Override
    protected void onPostExecute(Integer status)
    {
      // A successful add or delete changes the list, so the content is refreshed. Other results go
      // to postExecute with their status.
      if (status == 2 && (action.equals(ACTION_ADD_LINKS) || action.equals(ACTION_DELETE)))
      {
        refreshContent(false, false);
      }
      else
      {
        postExecute(status);
      }
    }
  }

  private View.OnClickListener onActionClickListener = new View.OnClickListener()
  {
    @Override public void onClick(View v)
    {
      showProgressDialog(R.string.loading);
      // The tag gives the action. "stopAllDownloads" becomes the endpoint only for stop; pause and
      // start ignore it.
      new PyLoadAction().execute(v.getTag().toString(), "stopAllDownloads");
    }
  };
  
  private DialogInterface.OnClickListener onActionDialogClickListener = new DialogInterface.OnClickListener()
  {
    @Override public void onClick(DialogInterface dialog, int which)
    {
      showProgressDialog(R.string.loading);
      // getAction() gives the confirmed action. For restart, ACTION_RESTART becomes the endpoint
      // name ("/api/restart"), while shutdown ignores it and calls kill.
      new PyLoadAction().execute(getAction(), ACTION_RESTART);
    }
  };
  
  private DialogInterface.OnClickListener onAddLinkClickListener = new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      // Edit text 0 holds the package name and edit text 1 the links, matching the add dialog
      // opened in onOptionsItemSelected.
      String title = contextFragmentDialog.getEditText0Value();
      String links = contextFragmentDialog.getEditText1Value();
      showProgressDialog(R.string.loading);
      new PyLoadAction().execute(ACTION_ADD_LINKS, title, links);
    }
  };
  
  private DialogInterface.OnClickListener onDeleteDownloadClickListener = new DialogInterface.OnClickListener()
  {
    @Override public void onClick(DialogInterface dialog, int which)
    {
      showProgressDialog(R.string.loading);
      // Deletes the download picked by the last long press, sending fids=[its JID].
      new PyLoadAction().execute(ACTION_DELETE, "deleteFiles", "fids", downloadControllerContent.getJID());
    }
  };
  
  private DialogInterface.OnClickListener onDeletePackageClickListener = new DialogInterface.OnClickListener()
  {
    @Override public void onClick(DialogInterface dialog, int which)
    {
      showProgressDialog(R.string.loading);
      // Deletes the package picked by the last long press, sending pids=[its JID].
      new PyLoadAction().execute(ACTION_DELETE, "deletePackages", "pids", packageControllerContent.getJID());
    }
  };
  
  private DialogInterface.OnClickListener onDownloadItemClickListener = new DialogInterface.OnClickListener()
  {
    @Override public void onClick(DialogInterface dialog, int which)
    {
      // The indexes follow the items built in onDownloadLongClickListener. ITEM_STOP exists only
      // for downloading rows.
      switch (which)
      {
        case ITEM_DELETE:
        {
          showDialog(120, downloadControllerContent.getName(), new String[]{Utilities.getString(context, R.string.delete_confirm)}, -1L, null, onDeleteDownloadClickListener, null);
          break;
        }
        case ITEM_RESTART:
        {
          showProgressDialog(R.string.loading);
          new PyLoadAction().execute(ACTION_RESTART, "restartFile", "fid", downloadControllerContent.getJID());
          break;
        }
        case ITEM_STOP:
        {
          showProgressDialog(R.string.loading);
          new PyLoadAction().execute(ACTION_STOP, "stopDownloads", "fids", downloadControllerContent.getJID());
          break;
        }
      }
    }
  };
  
  private View.OnLongClickListener onDownloadLongClickListener = new View.OnLongClickListener()
  {
    @Override public boolean onLongClick(View v)
    {
      downloadControllerContent = (ControllerContent) v.getTag();
      String[] items;
      // Stop is offered only for downloading links, which carry the "~" status. Other links get a
      // two-item menu.
      if (downloadControllerContent.getStatus().matches("~.*"))
      {
        items = new String[3];
        items[ITEM_STOP] = Utilities.getString(1, context, R.string.stop);
      }
      else
      {
        items = new String[2];
      }
      items[ITEM_DELETE] = Utilities.getString(1, context, R.string.delete) + "...";
      items[ITEM_RESTART] = Utilities.getString(1, context, R.string.restart);
      showDialog(113, downloadControllerContent.getName(), items, -1L, onDownloadItemClickListener, null, null);
      return true;
    }
  };
  
  private DialogInterface.OnClickListener onMaxDownloadsClickListener = new DialogInterface.OnClickListener()
  {
    @Override public void onClick(DialogInterface dialog, int which)
    {
      showProgressDialog(R.string.loading);
      // The new value is kept at once, so the dialog shows it next time even before a refresh.
      bundle.putString(MAX_DOWNLOAD, contextFragmentDialog.getEditTextValue());
      new PyLoadAction().execute(ACTION_SET_CONFIG, "max_downloads", bundle.getString(MAX_DOWNLOAD));
    }
  };
  
  private DialogInterface.OnClickListener onMaxSpeedClickListener = new DialogInterface.OnClickListener()
  {
    @Override public void onClick(DialogInterface dialog, int which)
    {
      showProgressDialog(R.string.loading);
      String speed = contextFragmentDialog.getEditTextValue();
      bundle.putString(MAX_SPEED, speed);
      // An empty value or "0" turns the limit off. Any other value turns the limit on and sets the
      // speed, using two separate tasks.
      if (speed.equals("") || speed.equals("0"))
      {
        new PyLoadAction().execute(ACTION_SET_CONFIG, "limit_speed", "False");
      }
      else
      {
        new PyLoadAction().execute(ACTION_SET_CONFIG, "limit_speed", "True");
        new PyLoadAction().execute(ACTION_SET_CONFIG, "max_speed", bundle.getString(MAX_SPEED));
      }
    }
  };
  
  private View.OnClickListener onOptionsClickListener = new View.OnClickListener()
  {
    @Override public void onClick(View v)
    {
      // The order must match ITEM_MAX_DOWNLOADS, ITEM_MAX_SPEED and ITEM_DELETE_FINISHED.
      String[] items = new String[]{Utilities.getString(1, context, R.string.max_downloads) + "...", Utilities.getString(1, context, R.string.max_speed) + "...", Utilities.getString(1, context, R.string.delete_finished)};
      showDialog(113, R.string.options, items, -1L, onOptionsItemClickListener, null, null);
    }
  };
  
  private DialogInterface.OnClickListener onOptionsItemClickListener = new DialogInterface.OnClickListener()
  {
    @Override public void onClick(DialogInterface dialog, int which)
    {
      switch (which)
      {
        case ITEM_MAX_DOWNLOADS:
        {
          // The dialog is stored because the limit listeners read the typed value from it.
          contextFragmentDialog = showDialog(109, R.string.max_downloads, new String[]{bundle.getString(MAX_DOWNLOAD)}, 0L, null, onMaxDownloadsClickListener, null);
          break;
        }
        case ITEM_MAX_SPEED:
        {
          contextFragmentDialog = showDialog(109, R.string.max_speed, new String[]{bundle.getString(MAX_SPEED)}, 0L, null, onMaxSpeedClickListener, null);
          break;
        }
        case ITEM_DELETE_FINISHED:
        {
          showProgressDialog(R.string.loading);
          // With no id arguments this calls deleteFinished and then refreshes the list, as for any
          // delete.
          new PyLoadAction().execute(ACTION_DELETE, "deleteFinished");
        }
      }
    }
  };
  
  private View.OnClickListener onPackageClickListener = new View.OnClickListener()
  {
    @Override public void onClick(View v)
    {
      // Remembers the package so its menu and delete listeners know the target.
      packageControllerContent = (ControllerContent) v.getTag();
      LinearLayout packageList = (LinearLayout) v.findViewById(R.id.package_list);
      if (packageList.getVisibility() == View.GONE)
      {
        packageList.setVisibility(View.VISIBLE);
        // Records the JID so getPackageView keeps the package open after the list is rebuilt.
        openedPackages.add(packageControllerContent.getJID());
        
        // Link rows are built only the first time a package opens; after that the list is just
        // shown or hidden.
        if (packageList.getChildCount() == 0)
        {
          ControllerContents controllerContents = packageControllerContent.getChilds();
          int count = controllerContents.getCount();
          for (int i = 0; i < count; i++)
          {
            RelativeLayout item = getDownloadView(controllerContents.getControllerContent(i));
            if (item != null)
            {
              packageList.addView(item);
              addSpacer(packageList, i, count, 8);
            }
          }
        }
      }
      else
      {
        packageList.setVisibility(View.GONE);
        if (openedPackages.contains(packageControllerContent.getJID()))
        {
          openedPackages.remove(packageControllerContent.getJID());
        }
      }
    }
  };
  
  private DialogInterface.OnClickListener onPackageItemClickListener = new DialogInterface.OnClickListener()
  {
    @Override public void onClick(DialogInterface dialog, int which)
    {
      switch (which)
      {
        // The indexes follow the two items built in onPackageLongClickListener. Delete asks for
        // confirmation first.
        case ITEM_DELETE:
        {
          showDialog(120, packageControllerContent.getName(), new String[]{Utilities.getString(context, R.string.delete_confirm)}, -1L, null, onDeletePackageClickListener, null);
          break;
        }
        case ITEM_RESTART:
        {
          showProgressDialog(R.string.loading);
          // Restarts the package picked by the last long press, sending pid=its JID.
          new PyLoadAction().execute(ACTION_RESTART, "restartPackage", "pid", packageControllerContent.getJID());
          break;
        }
      }
    }
  };
  
  private View.OnLongClickListener onPackageLongClickListener = new View.OnLongClickListener()
  {
    @Override public boolean onLongClick(View v)
    {
      // Stores the pressed package for onPackageItemClickListener and the delete confirmation.
      // Returning true stops the press from also counting as a click.
      packageControllerContent = (ControllerContent) v.getTag();
      String[] items = new String[] {Utilities.getString(1, context, R.string.delete) + "...", Utilities.getString(1, context, R.string.restart)};
      showDialog(113, packageControllerContent.getName(), items, -1L, onPackageItemClickListener, null, null);
      return true;
    }
  };
}
