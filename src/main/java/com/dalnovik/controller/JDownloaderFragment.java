/*
 * Shows and controls a remote download client through its web interface, in one of two modes
 * chosen by whether a username is configured. Without a username it calls plain /action and /get
 * URLs. With one it posts forms to template pages and scrapes the HTML that comes back.
 * refreshLinks fetches the state and stores packages as top-level ControllerContent records, with
 * their downloads as children that point to the parent's saved ID; refreshList, getPackageView and
 * getDownloadView turn those records into rows. Menus and long-presses store the chosen item in
 * fields, then run JDownloaderAction, whose result codes 0, 1 and 2 go to postExecute. The shared
 * bundle carries the current max downloads and speed limit from parsing to later form posts.
 */
package com.dalnovik.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dalnovik.common.ContextFragmentDialog;
import com.dalnovik.ui.TextView;

import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JDownloaderFragment extends ClientFragment {
  /**
   * Download row last long-pressed. It is set before its menu opens and read by
   * onDownloadItemClickListener and by the adder and download branches of doInBackground.
   */
  private ControllerContent downloadControllerContent;
  /**
   * Package row last long-pressed; the adder "all" actions send every child of this package.
   */
  private ControllerContent packageControllerContent;
  /**
   * Dialog whose edit text or check box the confirm listeners read. It is replaced each time one
   * of the input dialogs is shown.
   */
  private ContextFragmentDialog contextFragmentDialog;
  /**
   * Connection settings filled by initParameters. A null host leaves the control buttons unbound
   * and makes doInBackground do nothing, port -1 leaves the port out of the URL, and a null
   * username selects plain URL mode.
   */
  private String host;
  private int port;
  private boolean useHTTPS;
  private String username;
  private String password;
  /**
   * Row hidden as soon as an adder add or remove is chosen, so it disappears before the next
   * refresh rebuilds the list.
   */
  private View layoutGone;
  /**
   * JIDs of expanded packages. getPackageView reopens these when the list is rebuilt, so expansion
   * survives refreshes.
   */
  private ArrayList<String> openedPackages;

  private static final String ACTION_ADD_LINKS = "addLinks";
  private static final String ACTION_MAX_DOWNLOAD = "maxDownloads";
  private static final String ACTION_PAUSE = "pause";
  private static final String ACTION_RESTART = "restart";
  private static final String ACTION_SHUTDOWN = "shutdown";
  private static final String ACTION_START = "start";
  private static final String ACTION_STOP = "stop";
  private static final String ACTION_UPDATE_ADDER = "updateAdder";
  private static final String ACTION_UPDATE_DOWNLOAD = "updateDownload";
  private static final String MAX_DOWNLOAD = "maxDownload";
  private static final String MAX_SPEED = "maxSpeed";
  /**
   * Positions in the download long-press menu built in onDownloadLongClickListener. The chosen
   * index is sent as args[1] and switched on, so these must follow that array's order.
   */
  private static final int ITEM_ACTIVATE = 0;
  private static final int ITEM_DEACTIVATE = ITEM_ACTIVATE + 1;
  private static final int ITEM_RESET = ITEM_DEACTIVATE + 1;
  private static final int ITEM_ABORT = ITEM_RESET + 1;
  private static final int ITEM_REMOVE = ITEM_ABORT + 1;
  /**
   * Positions in the options menu and in the adder menus (add, then remove); the same ordering
   * rule applies.
   */
  private static final int ITEM_MAX_DOWNLOADS = 0;
  private static final int ITEM_MAX_SPEED = ITEM_MAX_DOWNLOADS + 1;
  private static final int ITEM_ADDER_ADD = 0;
  private static final int ITEM_ADDER_REMOVE = ITEM_ADDER_ADD + 1;

  /**
   * The start, stop and pause buttons carry their action name as the view tag, which is passed
   * straight to JDownloaderAction.
   */
  private View.OnClickListener onActionClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      showProgressDialog(R.string.loading);
      new JDownloaderAction().execute(v.getTag().toString());
    }
  };

  /**
   * Used for restart and shutdown, which go through a confirmation dialog first; the action name
   * comes from getAction().
   */
  private DialogInterface.OnClickListener onActionDialogClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      showProgressDialog(R.string.loading);
      new JDownloaderAction().execute(getAction());
    }
  };

  /**
   * Sends the typed text with "container" or "links" as args[1]; doInBackground extracts the URLs
   * from the text.
   */
  private DialogInterface.OnClickListener onAddLinkClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
      String links = contextFragmentDialog.getEditText1Value();
      boolean isContainer = contextFragmentDialog.checkBoxIsChecked();

      showProgressDialog(R.string.loading);
      new JDownloaderAction().execute(ACTION_ADD_LINKS, isContainer ? "container" : "links", links);
    }
  };

  private DialogInterface.OnClickListener onDownloadItemClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
      // Adder rows (JID prefixed add_) offer add and remove and use the adder branch; other rows
      // use the download branch. In both cases which is the menu position that is matched against
      // ITEM_* there. An adder row is hidden at once whichever item was chosen.
      String action = ACTION_UPDATE_DOWNLOAD;

      if(downloadControllerContent.getJID().matches("add_.*")) {
        if(layoutGone != null) {
          layoutGone.setVisibility(View.GONE);
        }
        action = ACTION_UPDATE_ADDER;
      }

      showProgressDialog(R.string.loading);
      new JDownloaderAction().execute(action, String.valueOf(which));
    }
  };

  private View.OnLongClickListener onDownloadLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      // Remember the pressed row for the item listener. Only adder rows record layoutGone, because
      // only they are hidden afterwards.
      downloadControllerContent = (ControllerContent)v.getTag();

      String items[] = null;
      if(downloadControllerContent.getJID().matches("add_.*")) {
        items = new String[] {Utilities.getString(1, context, R.string.add), Utilities.getString(1, context, R.string.remove)};
        layoutGone = v;
      }
      else {
        // Order must match ITEM_ACTIVATE through ITEM_REMOVE.
        items = new String[] {
          Utilities.getString(1, context, R.string.activate), Utilities.getString(1, context, R.string.deactivate), Utilities.getString(1, context, R.string.reset),
          Utilities.getString(1, context, R.string.abort), Utilities.getString(1, context, R.string.remove)
        };
      }

      showDialog(113, downloadControllerContent.getName(), items, -1, onDownloadItemClickListener, null, null);

      // Returning true consumes the long-press, so no click fires on the same row.
      return(true);
    }
  };

  private DialogInterface.OnClickListener onMaxDownloadsClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
      showProgressDialog(R.string.loading);
      // The typed value is stored first so that later form posts, which always resend maxdls,
      // reuse it; "max" tells doInBackground which field changed.
      bundle.putString(MAX_DOWNLOAD, contextFragmentDialog.getEditTextValue());
      new JDownloaderAction().execute(ACTION_MAX_DOWNLOAD, "max", bundle.getString(MAX_DOWNLOAD));
    }
  };

  private DialogInterface.OnClickListener onMaxSpeedClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
      showProgressDialog(R.string.loading);
      // Same as above for the speed limit, flagged with "limit".
      bundle.putString(MAX_SPEED, contextFragmentDialog.getEditTextValue());
      new JDownloaderAction().execute(ACTION_MAX_DOWNLOAD, "limit", bundle.getString(MAX_SPEED));
    }
  };

  private View.OnClickListener onOptionsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Order must match ITEM_MAX_DOWNLOADS and ITEM_MAX_SPEED.
      String items[] = new String[] {
        Utilities.getString(1, JDownloaderFragment.this.context, R.string.max_downloads) + "...",
        Utilities.getString(1, JDownloaderFragment.this.context, R.string.max_speed) + "..."
      };

      showDialog(113, R.string.options, items, -1, onOptionsItemClickListener, null, null);
    }
  };

  private DialogInterface.OnClickListener onOptionsItemClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
      switch(which) {
        case ITEM_MAX_DOWNLOADS :
          // The input dialog is prefilled with the value last parsed or entered, or with an empty
          // string when none is known.
          contextFragmentDialog = showDialog(109, R.string.max_downloads, new String[] {bundle.getString(MAX_DOWNLOAD)}, 0, null, onMaxDownloadsClickListener, null);
          break;
        case ITEM_MAX_SPEED :
          contextFragmentDialog = showDialog(109, R.string.max_speed, new String[] {bundle.getString(MAX_SPEED)}, 0, null, onMaxSpeedClickListener, null);
          break;
      }
    }
  };

  private View.OnClickListener onPackageClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Toggles the package's child list and records the state in openedPackages under the package
      // JID.
      ControllerContent controllerContent = (ControllerContent)v.getTag();
      LinearLayout linearLayout = (LinearLayout)v.findViewById(R.id.package_list);

      if(linearLayout.getVisibility() == View.GONE) {
        linearLayout.setVisibility(View.VISIBLE);
        openedPackages.add(controllerContent.getJID());

        // Children are inflated only on the first expansion. Later toggles only change the
        // visibility of the rows already there.
        if(linearLayout.getChildCount() == 0) {
          ControllerContent subControllerContent;
          ControllerContents controllerContents = controllerContent.getChilds();
          RelativeLayout rLayout;

          // With no stored children, a refresh-in-progress placeholder is shown instead.
          if(controllerContents.getCount() == 0) {
            linearLayout.addView(getRefreshInProgressView());
          }

          int count = controllerContents.getCount();
          for(int i = 0; i < count; i++) {
            subControllerContent = controllerContents.getControllerContent(i);
            rLayout = getDownloadView(subControllerContent);
            if(rLayout != null) {
              linearLayout.addView(rLayout);
              addSpacer(linearLayout, i, count, 8);
            }
          }
        }
      }
      else {
        linearLayout.setVisibility(View.GONE);
        if(openedPackages.contains(controllerContent.getJID())) {
          openedPackages.remove(controllerContent.getJID());
        }
      }
    }
  };

  private DialogInterface.OnClickListener onPackageItemClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
      // The package leaves the adder list whichever item is chosen, so its row is hidden
      // immediately.
      if(layoutGone != null) {
        layoutGone.setVisibility(View.GONE);
      }

      showProgressDialog(R.string.loading);
      // The third argument only makes args.length 3. doInBackground reads that as all children of
      // packageControllerContent rather than the single downloadControllerContent.
      new JDownloaderAction().execute(ACTION_UPDATE_ADDER, String.valueOf(which), "1");
    }
  };

  private View.OnLongClickListener onPackageLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      // Only adder packages get this listener, as set in getPackageView.
      packageControllerContent = (ControllerContent)v.getTag();
      layoutGone = v;
      String items[] = new String[] {Utilities.getString(1, context, R.string.add_all), Utilities.getString(1, context, R.string.remove_all)};

      showDialog(113, packageControllerContent.getName(), items, -1, onPackageItemClickListener, null, null);

      return(true);
    }
  };

  /**
   * Starts with no connection settings; the real values are read in onResume through
   * initParameters. The bundle is seeded with empty limits so that getString returns an empty
   * string instead of null before the first parse.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    username = null;
    password = null;
    host = null;
    port = -1;
    useHTTPS = false;
    openedPackages = new ArrayList<String>();
    openedPackages.clear();
    bundle = new Bundle();
    bundle.putString(MAX_SPEED, "");
    bundle.putString(MAX_DOWNLOAD, "");
  }

  /**
   * The add-links entry opens an input dialog prefilled with getAppendedLinks(). The "add as
   * container" label is passed only when there is no username, because the credentialed post
   * ignores the container choice.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    switch(item.getItemId()) {
      case R.id.add_client :
        String defaultTextLink = getAppendedLinks();
        String title = Utilities.getString(context, R.string.add_links_to_, getName());
        String items[] = new String[] {
          Utilities.getString(1, context, R.string.links_container),
          (username == null || username.equals("")) ? Utilities.getString(1, context, R.string.add_as_container) : null,
          null,
          defaultTextLink,
          Utilities.getString(context, R.string.mandatory)
        };
        contextFragmentDialog = showDialog(102, title, items, -1, null, onAddLinkClickListener, null);
        result = true;
        break;
      default :
        result = super.onOptionsItemSelected(item);
        break;
    }

    return(result);
  }

  /**
   * Reloads the settings, unbinds every button, then rebinds them only when a host is configured.
   * Pause is bound only in plain URL mode, which matches doInBackground skipping pause when
   * credentials are set. The options button needs no action name because its listener opens a
   * menu.
   */
  @Override
  public void onResume() {
    super.onResume();

    initParameters();

    setOnPauseClickListener(null, null);
    setOnOptionsClickListener(null, null);
    setOnRestartClickListener(null, null);
    setOnShutdownClickListener(null, null);
    setOnStartClickListener(null, null);
    setOnStopClickListener(null, null);

    if(host != null) {
      if(username == null) {
        setOnPauseClickListener(ACTION_PAUSE, onActionClickListener);
      }
      setOnOptionsClickListener(null, onOptionsClickListener);
      setOnRestartClickListener(ACTION_RESTART, onActionDialogClickListener);
      setOnShutdownClickListener(ACTION_SHUTDOWN, onActionDialogClickListener);
      setOnStartClickListener(ACTION_START, onActionClickListener);
      setOnStopClickListener(ACTION_STOP, onActionClickListener);
    }

    refreshView();
  }

  /**
   * Delegates to the static refreshLinks so the same fetch can also run without a fragment.
   */
  @Override
  protected int refreshContent(Context context, Controller controller, Bundle bundle) {
    return(refreshLinks(context, controller, bundle));
  }

  /**
   * Adds one row per top-level package, and getPackageView adds each package's downloads itself.
   * addSpacer gets 12 between package rows here and 8 between download rows.
   */
  @Override
  protected void refreshList(LinearLayout linearLayout) {
    RelativeLayout relativeLayout;

    ControllerContents controllerContents = getControllerContents();
    if(controllerContents != null) {
      int count = controllerContents.getCount();
      for(int i = 0; i < count; i++) {
        relativeLayout = getPackageView(controllerContents.getControllerContent(i));
        if(relativeLayout != null) {
          linearLayout.addView(relativeLayout);
          addSpacer(linearLayout, i, count, 12);
        }
      }
    }
  }

  /**
   * Shows the running and total download counts and the overall speed from the Controller.Content
   * saved by refreshLinks; the speed string is displayed as stored.
   */
  @Override
  protected void refreshMenu(View v) {
    if(v == null) {
      v = getView();
    }

    if(v != null) {
      super.refreshMenu(v);

      v.findViewById(R.id.downloader_menu_scroller).setVisibility(View.VISIBLE);

      Controller.Content content = getContent();
      if(content != null) {
        ((TextView)v.findViewById(R.id.downloads)).setCustomText(content.getRunningDownloadsCount() + " / " + content.getDownloadsCount());
        ((TextView)v.findViewById(R.id.speed)).setCustomText(content.getSpeed());
      }
    }
  }

  /**
   * Converts in either direction depending on the shape of the input: "number unit" becomes a
   * plain byte count, and a bare number becomes readable text with a unit taken from the unitID
   * array. Any other shape yields "0".
   */
  private static String formatNumber(Context context, String size, int unitID) {
    String elts[] = size.split(Pattern.quote(" "));

    if(elts.length == 2) {
      try {
        float byteSize = Float.parseFloat(elts[0]);
        long finalSize;

        // The number is scaled by its unit into whole bytes, for example "1.5 MB" gives
        // 1.5*1024*1024 = 1572864, stored as "1572864". An unknown unit gives 0, and a number that
        // cannot be parsed is logged and gives "0".
        if(elts[1].equals("B")) {
          finalSize = (long)byteSize;
        }
        else if(elts[1].equals("KB")) {
          finalSize = (long)(byteSize * 1024);
        }
        else if(elts[1].equals("MB")) {
          finalSize = (long)(byteSize * 1024 * 1024);
        }
        else if(elts[1].equals("GB")) {
          finalSize = (long)(byteSize * 1024 * 1024 * 1024);
        }
        else if(elts[1].equals("TB")) {
          finalSize = (long)(byteSize * 1024 * 1024 * 1024 * 1024);
        }
        else {
          finalSize = 0;
        }

        size = String.valueOf(finalSize);
      }
      catch(Exception e) {
        Log.e("Can't parse " + elts[0] + " as float.", e);
        size = "0";
      }
    }
    else if(elts.length == 1) {
      // Divides by 1024 while the value is above 1024 and units remain. For example 1572864
      // becomes 1536 and then 1.5 with i = 2, giving "1.5 " plus the third entry of the unit
      // array.
      long byteSize = Long.parseLong(elts[0]);
      int i = 0;
      double finalSize = byteSize;
      String units[] = Utilities.getStringArray(context, unitID);

      // The loop stops at the last unit, so a very large value keeps that unit with a number above
      // 1024.
      while((finalSize > 1024) && (i < (units.length - 1))) {
        finalSize = finalSize / 1024;
        i++;
      }

      // Math.round(x * 100) / 100f keeps two decimals; for example 1.23456 becomes 123, then 1.23.
      size = (Math.round(finalSize * 100) / 100.f) + " " + units[i];
    }
    else {
      size = "0";
    }

    return(size);
  }

  /**
   * Parsers store sizes as byte counts through this call, and rows call it again to display them,
   * so one value passes through both branches of formatNumber.
   */
  private static String formatSize(Context context, String size) {
    return(formatNumber(context, size, R.array.units));
  }

  /**
   * Same two-way use as formatSize, with the speed unit array for display.
   */
  private static String formatSpeed(Context context, String speed) {
    return(formatNumber(context, speed, R.array.units_speed));
  }

  /**
   * Builds one download row. The progress bar uses downloaded against size as the parser stored
   * them: a percentage out of 100 from the HTML pages, or hundredths out of 10000 from the XML
   * list.
   */
  private RelativeLayout getDownloadView(ControllerContent controllerContent) {
    RelativeLayout relativeLayout;

    if(controllerContent != null) {
      LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      relativeLayout = (RelativeLayout)li.inflate(R.layout.download, null);
      ((TextView)relativeLayout.findViewById(R.id.file_name)).setCustomText(controllerContent.getName());
      ((TextView)relativeLayout.findViewById(R.id.file_name)).setSelected(true);
      relativeLayout.findViewById(R.id.file_name).setFocusable(false);
      relativeLayout.findViewById(R.id.file_name).setClickable(false);
      ((TextView)relativeLayout.findViewById(R.id.file_host)).setCustomText(controllerContent.getHost());
      ((ProgressBar)relativeLayout.findViewById(R.id.progress)).setMax(Integer.valueOf(controllerContent.getSize()));
      ((ProgressBar)relativeLayout.findViewById(R.id.progress)).setProgress(Integer.valueOf(controllerContent.getDownloaded()));
      // A status containing "ETA x @" is treated as running, so the row shows "~ x" and the stored
      // speed; for example "ETA 05:12 @ ..." shows "~ 05:12". Any other non-empty status is shown
      // as it is.
      String status = controllerContent.getStatus();
      if(!status.equals("")) {
        Pattern p = Pattern.compile("ETA ([^ ]+) @");
        Matcher m = p.matcher(status);
        if(m.find()) {
          ((TextView)relativeLayout.findViewById(R.id.file_size)).setCustomText("~ " + m.group(1));
          ((TextView)relativeLayout.findViewById(R.id.file_speed)).setCustomText(formatSpeed(context, controllerContent.getSpeed()));
        }
        else {
          ((TextView)relativeLayout.findViewById(R.id.file_size)).setCustomText(status);
        }
      }
      relativeLayout.setTag(controllerContent);
      // Row actions need the credentialed form interface, so in plain URL mode rows get no
      // long-press menu.
      if(username != null) {
        relativeLayout.setOnLongClickListener(onDownloadLongClickListener);
      }
    }
    else {
      relativeLayout = null;
    }

    return(relativeLayout);
  }

  /**
   * Placeholder row shown in an expanded package that has no children yet.
   */
  private View getRefreshInProgressView() {
    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    return(layoutInflater.inflate(R.layout.refresh, null));
  }

  private String getURL() {
    String url = null;
    if(host == null)
      initParameters();

    if(host != null) {
      url = "http";
      if(useHTTPS) {
        url += "s";
      }
      url += "://" + host;
      if(port != -1) {
        url += ":" + port;
      }
    }

    return(url);
  }

  /**
   * Builds a package row with its counts, speed and progress and, if the package was expanded
   * before the rebuild, its download rows.
   */
  private RelativeLayout getPackageView(ControllerContent controllerContent) {
    RelativeLayout relativeLayout;

    if(controllerContent != null) {
      int ids[] = new int[] {R.id.file_count, R.id.file_name, R.id.file_speed, R.id.progress, R.id.package_list, R.id.file_size};
      LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      relativeLayout = (RelativeLayout)layoutInflater.inflate(R.layout.jpackage, null);
      // Child views are made non-focusable and non-clickable so that taps and long-presses reach
      // the row's own listeners.
      for(int i = 0; i < ids.length; i++) {
        relativeLayout.findViewById(ids[i]).setFocusable(false);
        relativeLayout.findViewById(ids[i]).setClickable(false);
      }
      String packageID = controllerContent.getJID();
      // Shown as "[running/total]", for example "[2/5]".
      String packageCount = "[" + controllerContent.getRunningDownloadsCount() + "/" + controllerContent.getDownloadsCount() + "]";
      ((TextView)relativeLayout.findViewById(R.id.file_count)).setCustomText(packageCount);
      ((TextView)relativeLayout.findViewById(R.id.file_name)).setCustomText(controllerContent.getName());
      ((TextView)relativeLayout.findViewById(R.id.file_name)).setSelected(true);
      ((ProgressBar)relativeLayout.findViewById(R.id.progress)).setMax(10000);
      ((ProgressBar)relativeLayout.findViewById(R.id.progress)).setProgress(0);
      // Speed is shown only while some download is running; the stored value is a byte rate and is
      // formatted here for display.
      if(!controllerContent.getRunningDownloadsCount().equals("0") && !controllerContent.getRunningDownloadsCount().equals("")) {
        ((TextView)relativeLayout.findViewById(R.id.file_speed)).setCustomText(formatSpeed(context, controllerContent.getSpeed()));
      }
      // Progress uses a 0 to 10000 scale for finer steps; for example 250 of 1000 bytes gives
      // 10000*250/1000 = 2500. A zero size leaves the bar at 0, and a value that cannot be parsed
      // is logged and also leaves it at 0.
      try {
        long size = Long.valueOf(controllerContent.getSize());
        long downloaded = Long.valueOf(controllerContent.getDownloaded());

        if(size > 0) {
          int progress = (int)(10000 * downloaded / size);
          ((ProgressBar)relativeLayout.findViewById(R.id.progress)).setProgress(progress);
        }
      }
      catch (Exception e) {
        Log.e("Fail to parse integer", e);
      }
      // Sizes are stored as byte counts and are turned into readable text here. Adder packages
      // (JID add_) get no size text because parseAddHTML stores no sizes for them.
      packageCount = formatSize(context, controllerContent.getDownloaded()) + "/" + formatSize(context, controllerContent.getSize());
      if(!packageID.matches("add_.*")) {
        ((TextView)relativeLayout.findViewById(R.id.file_size)).setCustomText(packageCount);
      }
      relativeLayout.setTag(controllerContent);
      relativeLayout.setOnClickListener(onPackageClickListener);
      // Only adder packages get the add-all and remove-all menu.
      if(packageID.matches("add_.*")) {
        relativeLayout.setOnLongClickListener(onPackageLongClickListener);
      }

      // Reopens packages that were expanded before the rebuild. Unlike the click handler, this
      // fills in the rows at once and adds no placeholder when the package has no children.
      if(openedPackages.contains(controllerContent.getJID())) {
        LinearLayout linearLayout = (LinearLayout)relativeLayout.findViewById(R.id.package_list);
        linearLayout.setVisibility(View.VISIBLE);

        ControllerContent subControllerContent;
        ControllerContents controllerContents = controllerContent.getChilds();
        RelativeLayout rLayout;

        int count = controllerContents.getCount();
        for(int i = 0; i < count; i++) {
          subControllerContent = controllerContents.getControllerContent(i);
          rLayout = getDownloadView(subControllerContent);
          if(rLayout != null) {
            linearLayout.addView(rLayout);
            addSpacer(linearLayout, i, count, 8);
          }
        }
      }
    }
    else {
      relativeLayout = null;
    }

    return(relativeLayout);
  }

  /**
   * Copies the settings from the configuration; without a configuration the fields keep their
   * previous values. An empty username counts as none and also turns HTTPS off, and an empty
   * password becomes null.
   */
  private void initParameters() {
    Controller.Configuration configuration = getConfiguration();
    if(configuration != null) {
      host = configuration.getHost();
      port = configuration.getPort();
      useHTTPS = configuration.getHTTPS().equals("true");
      username = configuration.getUsername();
      if((username != null) && username.equals("")) {
        username = null;
        useHTTPS = false;
      }
      password = configuration.getPassword();
      if((password != null) && password.equals("")) {
        password = null;
      }
    }
  }

  /**
   * Scrapes the link adder page into records. Each <tr class="package row starts a package, and
   * the text from that row's end to the next package row holds its <tr class="download rows. JIDs
   * get the prefix add_ so rows and actions can tell adder items from download items. The content
   * argument is returned unchanged.
   */
  private static Controller.Content parseAddHTML(Context context, String result, Controller.Content content, ControllerContents controllerContents) {
    if(result != null) {
      // Packages
      int index = result.indexOf("<tr class=\"package");
      int end;
      int count;
      while(index >= 0) {
        end = result.indexOf("</tr>", index);
        String tempResult = result.substring(index, end);

        ControllerContent controllerContent = new ControllerContent(context, 0);
        controllerContent.setCID(controllerContents.getCID());
        controllerContent.setParent(0);
        Pattern pattern = Pattern.compile("<INPUT[^>]* name=\"package_all_add\"[^>]* value=\"([^\"]+)\"");
        Matcher matcher = pattern.matcher(tempResult);
        if(matcher.find()) {
          controllerContent.setJID("add_" + matcher.group(1));
        }
        pattern = Pattern.compile("<INPUT[^>]* name=\"adder_package_name_[^\"]+\"[^>]* value=\"([^\"]+)\"");
        matcher = pattern.matcher(tempResult);
        if(matcher.find()) {
          controllerContent.setName(matcher.group(1));
        }

        count = 0;

        // Downloads
        index = result.indexOf("<tr class=\"package", end);
        // The last package takes its downloads from the rest of the page.
        if(index < 0) {
          tempResult = result.substring(end);
        }
        else {
          tempResult = result.substring(end, index);
        }
        int downloadIndex = tempResult.indexOf("<tr class=\"download");
        controllerContent.setRunningDownloadsCount("0");
        // The package is saved before its downloads so that getID() gives the parent ID they point
        // to.
        controllerContent.save();
        int parentID = controllerContent.getID();
        while(downloadIndex >= 0) {
          int downloadEnd = tempResult.indexOf("</tr>", downloadIndex);
          String tempDownload = tempResult.substring(downloadIndex, downloadEnd);
          controllerContent = new ControllerContent(context, 0);
          controllerContent.setCID(controllerContents.getCID());
          controllerContent.setParent(parentID);
          pattern = Pattern.compile("<INPUT[^>]* name=\"package_single_add\"[^>]* value=\"([^\"]+)\"");
          matcher = pattern.matcher(tempDownload);
          if(matcher.find()) {
            controllerContent.setJID("add_" + matcher.group(1));
          }
          // The first styled cell is taken as the name and the first plain cell as the host.
          pattern = Pattern.compile("<td style[^>]*>([^<]+)<\\/TD>");
          matcher = pattern.matcher(tempDownload);
          if(matcher.find()) {
            controllerContent.setName(matcher.group(1));
          }
          pattern = Pattern.compile("<td>([^<]+)<\\/TD>");
          matcher = pattern.matcher(tempDownload);
          if(matcher.find()) {
            controllerContent.setHost(matcher.group(1));
          }
          // Adder links have no progress; the status only records whether the row contains
          // "downloadonline".
          controllerContent.setSpeed("0");
          if(tempDownload.indexOf("downloadonline") > 0) {
            controllerContent.setStatus(Utilities.getString(1, context, R.string.online));
          }
          else {
            controllerContent.setStatus(Utilities.getString(1, context, R.string.offline));
          }
          controllerContent.save();

          downloadIndex = tempResult.indexOf("<tr class=\"download", downloadEnd);
          count++;
        }
        // The download count is known only after the loop, so it is stored afterwards on the
        // package record addressed by parentID.
        controllerContent = new ControllerContent(context, parentID);
        controllerContent.setDownloadsCount(String.valueOf(count));
        controllerContent.save();
      }
    }

    return(content);
  }

  /**
   * Scrapes the main page. It puts the limits into the bundle and the overall speed into content,
   * then reads packages with their download rows in the same way as parseAddHTML, and finally
   * stores the totals of all and running downloads in content. Packages store sizes as byte
   * counts; downloads store a percentage with size "100".
   */
  private static Controller.Content parseDownloadHTML(Context context, String result, Controller.Content content, ControllerContents controllerContents, Bundle bundle) {
    // The limits are cleared first so that a page without those fields does not leave old values
    // for later form posts.
    if(bundle != null) {
      bundle.putString(MAX_SPEED, "");
      bundle.putString(MAX_DOWNLOAD, "");
    }

    if(result != null) {
      int downloads = 0;
      int runningDownloads = 0;
      Pattern pattern;
      Matcher matcher;

      if(bundle != null) {
        pattern = Pattern.compile("<INPUT[^>]* name=\"speed\"[^>]* value=\"([0-9]+)\"");
        matcher = pattern.matcher(result);
        if(matcher.find()) {
          bundle.putString(MAX_SPEED, matcher.group(1));
        }
        pattern = Pattern.compile("<INPUT[^>]* name=\"maxdls\"[^>]*value=\"([0-9]+)\"");
        matcher = pattern.matcher(result);
        if(matcher.find()) {
          bundle.putString(MAX_DOWNLOAD, matcher.group(1));
        }
      }

      // For example "(Current: 512 KB/s)" gives "512 KB", which is stored as 524288; when there is
      // no match, "0" is stored.
      pattern = Pattern.compile("<INPUT[^>]* name=\"speed\"[^>]+>.*\\(Current: ([A-z0-9 ]+)/s\\)");
      matcher = pattern.matcher(result);
      if(matcher.find()) {
        content.setSpeed(formatSpeed(context, matcher.group(1)));
      }
      else {
        content.setSpeed("0");
      }

      // Packages
      int index = result.indexOf("<tr class=\"package");
      while(index >= 0) {
        int end = result.indexOf("</tr>", index);
        String tempResult = result.substring(index, end);

        ControllerContent controllerContent = new ControllerContent(context, 0);
        controllerContent.setCID(controllerContents.getCID());
        controllerContent.setParent(0);

        pattern = Pattern.compile("<INPUT[^>]* name=\"package_all_downloads\"[^>]* value=\"([^\"]+)\"");
        matcher = pattern.matcher(tempResult);
        if(matcher.find()) {
          controllerContent.setJID(matcher.group(1));
        }
        pattern = Pattern.compile("<A[^>]* name=\"PackageInfo\"[^>]*>([^<]+)<");
        matcher = pattern.matcher(tempResult);
        if(matcher.find()) {
          controllerContent.setName(matcher.group(1));
        }
        // Captures "loaded / total" from the package status, for example "(1.5 MB / 3 MB)" gives
        // "1572864" and "3145728".
        pattern = Pattern.compile("<span class=\"ladestatus\">[^\\(]*\\(([A-z0-9 .]+) / ([A-z0-9 .]+)\\)</span>");
        matcher = pattern.matcher(tempResult);
        if(matcher.find()) {
          controllerContent.setDownloaded(formatSize(context, matcher.group(1)));
          controllerContent.setSize(formatSize(context, matcher.group(2)));
        }
        controllerContent.save();

        long speed = 0;
        int count = 0;
        int running = 0;
        int parentID = controllerContent.getID();

        // Downloads
        index = result.indexOf("<tr class=\"package", end);
        if(index < 0) {
          tempResult = result.substring(end);
        }
        else {
          tempResult = result.substring(end, index);
        }
        int downloadIndex = tempResult.indexOf("<tr class=\"download");
        while(downloadIndex >= 0) {
          int downloadEnd = tempResult.indexOf("</tr>", downloadIndex);
          String tempDownload = tempResult.substring(downloadIndex, downloadEnd);

          controllerContent = new ControllerContent(context, 0);
          controllerContent.setCID(controllerContents.getCID());
          controllerContent.setParent(parentID);

          pattern = Pattern.compile("<INPUT[^>]* name=\"package_single_download\"[^>]* value=\"([^\"]+)\"");
          matcher = pattern.matcher(tempDownload);
          if(matcher.find()) {
            controllerContent.setJID(matcher.group(1));
          }
          pattern = Pattern.compile("<A[^>]* name=\"LinkInfo\"[^>]*>([^<]+)<");
          matcher = pattern.matcher(tempDownload);
          if(matcher.find()) {
            controllerContent.setName(matcher.group(1));
          }
          pattern = Pattern.compile("<td>([^<]+)<\\/TD>");
          matcher = pattern.matcher(tempDownload);
          if(matcher.find()) {
            controllerContent.setHost(matcher.group(1));
          }
          controllerContent.setSpeed("0");
          pattern = Pattern.compile("<span class=\"ladestatus\">([0-9]+)% +([^<]*)<\\/span>");
          matcher = pattern.matcher(tempDownload);
          if(matcher.find()) {
            controllerContent.setSize("100");
            controllerContent.setDownloaded(matcher.group(1));
            String status = matcher.group(2);
            controllerContent.setStatus(status);
            // A status with "ETA" counts as running for both the package and the page. Its "@
            // rate" part becomes a byte rate that is added to the package speed.
            if(status.matches(".*ETA .*")) {
              running++;
              runningDownloads++;
              pattern = Pattern.compile("@ ([0-9 A-z.]+)");
              matcher = pattern.matcher(status);
              if(matcher.find()) {
                controllerContent.setSpeed(formatSpeed(context, matcher.group(1)));
                speed = speed + Long.valueOf(controllerContent.getSpeed());
              }
            }
          }
          count++;
          downloads++;
          controllerContent.save();

          downloadIndex = tempResult.indexOf("<tr class=\"download", downloadEnd);
        }
        // The package speed, total and running counts are known only after its downloads are read,
        // so they are saved afterwards on the record addressed by parentID.
        controllerContent = new ControllerContent(context, parentID);
        controllerContent.setSpeed(String.valueOf(speed));
        controllerContent.setDownloadsCount(String.valueOf(count));
        controllerContent.setRunningDownloadsCount(String.valueOf(running));
        controllerContent.save();
      }
      content.setDownloadsCount(String.valueOf(downloads));
      content.setRunningDownloadsCount(String.valueOf(runningDownloads));
    }

    return(content);
  }

  /**
   * Runs one user action in the background. args[0] is the action name, and the further arguments
   * depend on it. Responses from index.tmpl list the downloads, so those branches rebuild the
   * stored contents from them and keep content for postExecute.
   */
  private class JDownloaderAction extends AsyncTask<String, Void, Integer> {
    private String action;
    private Controller.Content content;

    @Override
    protected Integer doInBackground(String... args) {
      // 0: nothing done, 1: request failed, 2: request sent
      int code = 0;
      // action is kept for onPostExecute, and content stays null unless a branch fetches it.
      action = args[0];
      content = null;

      if(host != null) {
        String result;
        // Should add the links
        if(action.equals(ACTION_ADD_LINKS)) {
          if(args.length != 3) {
            return(code);
          }

          // Get the links
          Pattern p = Pattern.compile("(http|https|ftp|ftps)([^\\s\"]+)");
          String links = "";
          Matcher m = p.matcher(args[2]);
          while(m.find()) {
            if(!links.equals("")) {
              links += " ";
            }
            links += m.group(0);
          }

          // Without credentials
          if(username == null) {
            code = 2;
            // Plain mode puts the encoded links in the path after the container or links choice.
            // clearLinks runs only when a response arrived.
            result = getURLContent(context, getURL() + "/action/add/" + args[1] + "/grabber1/start1/" + Uri.encode(links));
            if(result == null) {
              code = 1;
            }
            else {
              clearLinks();
            }
          }
          // With credentials
          else {
            code = 2;
            Bundle postValues = new Bundle();
            // The credentialed form takes only the links, so the container choice in args[1] is
            // not used here.
            postValues.putString("do", "Add");
            postValues.putString("addlinks", links);
            result = postURLContent(context, getURL() + "/link_adder.tmpl", postValues, username, password);
            if(result == null) {
              code = 1;
            }
            else {
              clearLinks();
            }
          }
        }
        // Should edit max downloads or speed
        else if(action.equals(ACTION_MAX_DOWNLOAD)) {
          if(args.length != 3) {
            return(code);
          }

          // Without credentials
          if(username == null) {
            code = 2;
            result = getURLContent(context, getURL() + "/action/set/download/" + args[1] + "/" + args[2]);
            if(result == null) {
              code = 1;
            }
          }
          // With credentials
          else {
            code = 2;

            Bundle postValues = new Bundle();
            postValues.putString("do", "submit");
            // The form always carries both limits, so the one not being changed is resent from the
            // bundle to keep it as it was.
            if(args[1].equals("max")) {
              postValues.putString("maxdls", args[2]);
            }
            else {
              postValues.putString("maxdls", bundle.getString(MAX_DOWNLOAD));
            }
            if(args[1].equals("limit")) {
              postValues.putString("speed", args[2]);
            }
            else {
              postValues.putString("speed", bundle.getString(MAX_SPEED));
            }
            postValues.putString("selected_dowhat_index", "activate");

            result = postURLContent(context, getURL() + "/index.tmpl", postValues, username, password);
            if(result == null) {
              code = 1;
            }
            else {
              content = getContent();
              ControllerContents controllerContents = getControllerContents();
              controllerContents.clear();
              // The response page lists the downloads, so the stored contents are rebuilt from it.
              parseDownloadHTML(context, result, content, controllerContents, bundle);
            }
          }
        }
        // Adder actions
        else if(action.equals(ACTION_UPDATE_ADDER)) {
          // Only when there are credentials
          if(username == null) {
            return(code);
          }

          code = 2;

          Bundle postValues = new Bundle();
          postValues.putString("do", "Submit");

          // Length 3 comes from the package menu: every child of packageControllerContent is sent,
          // and the local child records are deleted first. Length 2 sends the single long-pressed
          // download and deletes its record. The add_ prefix is stripped to get back the form
          // value.
          if(args.length != 2) {
            ControllerContents controllerContents = packageControllerContent.getChilds();
            String addAll[] = new String[controllerContents.getCount()];
            for(int i = 0; i < controllerContents.getCount(); i++) {
              addAll[i] = controllerContents.getControllerContent(i).getJID().replaceAll("add_", "");
            }

            controllerContents.deleteAll();
            postValues.putStringArray("package_single_add[]", addAll);
          }
          else {
            postValues.putString("package_single_add", downloadControllerContent.getJID().replaceAll("add_", ""));
            downloadControllerContent.delete();
          }

          // Adding posts to index.tmpl, whose response lists the downloads and is parsed again.
          // Removing stays on link_adder.tmpl, and its response is not parsed.
          String rawURL = "link_adder.tmpl";
          switch(Integer.valueOf(args[1])) {
            case ITEM_ADDER_ADD :
              postValues.putString("selected_dowhat_link_adder", "add");
              rawURL = "index.tmpl";
              break;
            case ITEM_ADDER_REMOVE :
              postValues.putString("selected_dowhat_link_adder", "remove");
              break;
          }

          result = postURLContent(context, getURL() + "/" + rawURL, postValues, username, password);
          if(result == null) {
            code = 1;
          }
          else {
            content = getContent();
            if((Integer.valueOf(args[1]) == ITEM_ADDER_ADD) && (content != null)) {
              ControllerContents controllerContents = getControllerContents();
              controllerContents.clear();
              parseDownloadHTML(context, result, content, controllerContents, bundle);
            }
          }
        }
        // Download actions
        else if(action.equals(ACTION_UPDATE_DOWNLOAD)) {
          // Only when there are credentials
          if(username == null) {
            return(code);
          }

          code = 2;

          Bundle postValues = new Bundle();
          postValues.putString("do", "submit");
          // The current limits are resent so the form leaves them unchanged; the chosen menu index
          // picks the operation for this one download.
          postValues.putString("maxdls", bundle.getString(MAX_DOWNLOAD));
          postValues.putString("speed", bundle.getString(MAX_SPEED));
          postValues.putString("package_single_download", downloadControllerContent.getJID());
          switch(Integer.valueOf(args[1])) {
            case ITEM_ACTIVATE :
              postValues.putString("selected_dowhat_index", "activate");
              break;
            case ITEM_DEACTIVATE :
              postValues.putString("selected_dowhat_index", "deactivate");
              break;
            case ITEM_RESET :
              postValues.putString("selected_dowhat_index", "reset");
              break;
            case ITEM_ABORT :
              postValues.putString("selected_dowhat_index", "abort");
              break;
            case ITEM_REMOVE :
              postValues.putString("selected_dowhat_index", "remove");
              break;
          }
          result = postURLContent(context, getURL() + "/index.tmpl", postValues, username, password);
          if(result == null) {
            code = 1;
          }
          else {
            content = getContent();
            ControllerContents controllerContents = getControllerContents();
            controllerContents.clear();
            parseDownloadHTML(context, result, content, controllerContents, bundle);
          }
        }
        // Action related to a button
        else {
          // Names that match no branch below fall back to pause.
          String suffix = ACTION_PAUSE;

          // Restart JDownloader
          if(action.equals(ACTION_RESTART)) {
            suffix = ACTION_RESTART;
          }
          // Shutdown JDownloader
          else if(action.equals(ACTION_SHUTDOWN)) {
            suffix = ACTION_SHUTDOWN;
          }
          // Start JDownloader
          else if(action.equals(ACTION_START)) {
            suffix = ACTION_START;
          }
          // Stop JDownloader
          else if(action.equals(ACTION_STOP)) {
            suffix = ACTION_STOP;
          }

          // No credentials
          if(username == null) {
            code = 2;
            // Plain mode maps each action to /action/<name>.
            result = getURLContent(context, getURL() + "/action/" + suffix);
            if(result == null) {
              code = 1;
            }
          }
          // With credentials
          else {
            // Pause not available
            if(!action.equals(ACTION_PAUSE)) {
              // Reached for every action except pause, which has no form equivalent and leaves
              // code at 0.
              code = 2;

              Bundle postValues = new Bundle();
              String suffixURL = "/action/" + suffix;

              // Credentialed mode posts to template pages instead. Restart and shutdown have their
              // own pages, while start and stop use index.tmpl with the current limits resent.
              if(action.equals(ACTION_RESTART)) {
                postValues.putString("do", "restart");
                suffixURL = "/restart.tmpl";
              }
              else if(action.equals(ACTION_SHUTDOWN)) {
                postValues.putString("do", "close");
                suffixURL = "/bye.tmpl";
              }
              else if(action.equals(ACTION_START)) {
                postValues.putString("do", "start");
                suffixURL = "/index.tmpl";
              }
              else if(action.equals(ACTION_STOP)) {
                postValues.putString("do", "stop");
                suffixURL = "/index.tmpl";
              }
              postValues.putString("maxdls", bundle.getString(MAX_DOWNLOAD));
              postValues.putString("speed", bundle.getString(MAX_SPEED));
              postValues.putString("selected_dowhat_index", "activate");

              result = postURLContent(context, getURL() + suffixURL, postValues, username, password);
              if(result == null) {
                code = 1;
              }
              else if(action.equals(ACTION_START) || action.equals(ACTION_STOP)) {
                // Only start and stop post to index.tmpl, so only their responses are parsed
                // again.
                content = getContent();
                ControllerContents controllerContents = getControllerContents();
                controllerContents.clear();
                parseDownloadHTML(context, result, content, controllerContents, bundle);
              }
            }
          }
        }
      }

      return(code);
    }

    @Override
    protected void onPostExecute(Integer code) {
      // Pause only closes the progress dialog; the other actions pass their code and content to
      // postExecute.
      if(action.equals(ACTION_PAUSE)) {
        dismissProgressDialog();
      }
      else {
        postExecute(code, content);
      }
    }
  }

  /**
   * Static form of the add-links action that reads the controller's configuration directly, for
   * callers without a fragment. Returns true only when the request got a response. A container
   * value of "true" selects the container path in plain mode.
   */
  public static boolean linksAdd(Context context, Controller controller, String links, String container) {
    String host = null;
    int port = -1;
    String username = null;
    String password = null;
    boolean useHTTPS = false;
    boolean vData = false;

    Controller.Configuration configuration = controller.getConfiguration();
    if(configuration != null) {
      host = configuration.getHost();
      port = configuration.getPort();
      username = configuration.getUsername();
      password = configuration.getPassword();
      useHTTPS = configuration.getHTTPS().equals("true");
    }

    if(host != null) {
      String url = "http";
      if(useHTTPS) {
        url += "s";
      }
      url += "://" + host;
      if(port != -1) {
        url += ":" + port;
      }

      // Get the links
      Pattern p = Pattern.compile("(http|https|ftp|ftps)([^\\s\"]+)");
      // Same URL extraction as in doInBackground.
      String links2 = "";
      Matcher m = p.matcher(links);
      while(m.find()) {
        if(!links2.equals("")) {
          links2 += " ";
        }
        links2 += m.group(0);
      }

      // Without credentials
      if(username == null) {
        String tmpContainer = "links";
        if(container.equals("true")) {
          tmpContainer = "container";
        }
        if(getURLContent(context, url + "/action/add/" + tmpContainer + "/grabber1/start1/" + Uri.encode(links2)) != null) {
          vData = true;
        }
      }
      // With credentials
      else {
        Bundle postValues = new Bundle();
        postValues.putString("do", "Add");
        postValues.putString("addlinks", links2);

        if(postURLContent(context, url + "/link_adder.tmpl", postValues, username, password) != null) {
          vData = true;
        }
      }
    }

    return(vData);
  }

  /**
   * Fetches the current state and rewrites the controller's stored contents. It returns 0 when
   * nothing was tried (wrong client, no configuration, no host), 1 when no data came back, and 2
   * when it did. The controller is saved only if some data came back.
   */
  public static int refreshLinks(Context context, Controller controller, Bundle bundle) {
    // 0: nothing done, 1: request failed, 2: updated
    int code = 0;

    // Only the matching client name is handled; any other is logged and returns 0.
    if(controller.getClient().equals("jDownloader")) {
      String username;
      String password;
      String url;
      String host;
      int port;
      boolean https;
      boolean vData = false;

      Controller.Configuration configuration = controller.getConfiguration();
      if(configuration != null) {
        username = configuration.getUsername();
        password = configuration.getPassword();

        host = configuration.getHost();
        port = configuration.getPort();
        https = configuration.getHTTPS().equals("true");

        Controller.Content content = new Controller.Content(context, "");

        // Is there a host ?
        if(!((host == null) || host.equals(""))) {
          url = "http";
          if(https) {
            url += "s";
          }
          url += "://" + host;
          if(port != -1) {
            url += ":" + port;
          }

          // With credentials
          if(!((username == null) || username.equals(""))) {
            code = 1;
            ControllerContents controllerContents = controller.getControllerContents();

            String result = getURLContent(context, url + "/link_adder.tmpl", username, password);
            String result2 = getURLContent(context, url + "/index.tmpl", username, password);

            // Getting results
            if((result != null) || (result2 != null)) {
              controllerContents.clear();
              code = 2;
              vData = true;
            }
            if(result != null) {
              content = parseAddHTML(context, result, content, controllerContents);
            }
            if(result2 != null) {
              content = parseDownloadHTML(context, result2, content, controllerContents, bundle);
            }
          }
          // Without credentials
          else {
            code = 1;

            // Plain mode reads single values from /get URLs, and everything after this depends on
            // the speed request succeeding.
            String result = getURLContent(context, url + "/get/speed");
            if(bundle != null) {
              bundle.putString(MAX_SPEED, "");
              bundle.putString(MAX_DOWNLOAD, "");
            }
            if(result != null) {
              vData = true;
              // The speed value is multiplied by 1024 to store a byte rate; for example "300"
              // gives 307200.
              content.setSpeed(String.valueOf(Integer.valueOf(result) * 1024));

              result = getURLContent(context, url + "/get/downloads/currentcount");
              if(result != null) {
                vData = true;
                content.setRunningDownloadsCount(result);
              }
              result = getURLContent(context, url + "/get/downloads/allcount");
              if(result != null) {
                vData = true;
                content.setDownloadsCount(result);
              }
              if(bundle != null) {
                result = getURLContent(context, url + "/get/speedlimit");
                // A missing limit is stored as an empty string, never as null.
                if(result == null) {
                  result = "";
                }
                bundle.putString(MAX_SPEED, result);
              }

              // Getting the result and parsing it
              InputStream inputStream = getURL(context, url + "/get/downloads/alllist");
              if(inputStream != null) {
                vData = true;
                ControllerContents controllerContents = controller.getControllerContents();
                controllerContents.clear();
                try {
                  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                  // Entity references are not expanded while parsing.
                  factory.setExpandEntityReferences(false);
                  DocumentBuilder builder = factory.newDocumentBuilder();
                  Document document = builder.parse(inputStream);
                  // organise l'arbre DOM du document
                  document.getDocumentElement().normalize();
                  // Each package element becomes a top-level record, and its element children
                  // become its downloads; attribute names select which field each value fills.
                  NodeList packages = document.getElementsByTagName("package");
                  for(int i = 0; i < packages.getLength(); i++) {
                    Node currentPackage = packages.item(i);
                    if(currentPackage.getNodeType() == Node.ELEMENT_NODE) {
                      NamedNodeMap packageAttributes = currentPackage.getAttributes();
                      ControllerContent controllerContent = new ControllerContent(context, 0);
                      controllerContent.setCID(controllerContents.getCID());
                      controllerContent.setParent(0);
                      for(int j = 0; j < packageAttributes.getLength(); j++) {
                        String nodeName = packageAttributes.item(j).getNodeName();
                        String nodeValue = packageAttributes.item(j).getNodeValue();
                        if(nodeName.equals("package_loaded")) {
                          controllerContent.setDownloaded(formatSize(context, nodeValue));
                        }
                        else if(nodeName.equals("package_name")) {
                          controllerContent.setName(nodeValue);
                          // The name also serves as the JID, which is what openedPackages stores
                          // in this mode.
                          controllerContent.setJID(nodeValue);
                        }
                        else if(nodeName.equals("package_size")) {
                          controllerContent.setSize(formatSize(context, nodeValue));
                        }
                        else if(nodeName.equals("package_speed")) {
                          controllerContent.setSpeed(formatSpeed(context, nodeValue));
                        }
                        else if(nodeName.equals("package_linkstotal")) {
                          controllerContent.setDownloadsCount(nodeValue);
                        }
                        else if(nodeName.equals("package_linksinprogress")) {
                          controllerContent.setRunningDownloadsCount(nodeValue);
                        }
                      }
                      controllerContent.save();
                      int parentID = controllerContent.getID();
                      NodeList downloads = currentPackage.getChildNodes();
                      for(int k = 0; k < downloads.getLength(); k++) {
                        Node currentDownload = downloads.item(k);
                        if(currentDownload.getNodeType() == Node.ELEMENT_NODE) {
                          controllerContent = new ControllerContent(context, 0);
                          controllerContent.setCID(controllerContents.getCID());
                          controllerContent.setParent(parentID);
                          NamedNodeMap downloadAttributes = currentDownload.getAttributes();
                          for(int l = 0; l < downloadAttributes.getLength(); l++) {
                            String nodeName = downloadAttributes.item(l).getNodeName();
                            String nodeValue = downloadAttributes.item(l).getNodeValue();
                            if(nodeName.equals("file_hoster")) {
                              controllerContent.setHost(nodeValue);
                            }
                            else if(nodeName.equals("file_name")) {
                              controllerContent.setName(nodeValue);
                              controllerContent.setJID(nodeValue);
                            }
                            else if(nodeName.equals("file_speed")) {
                              controllerContent.setSpeed(nodeValue);
                            }
                            else if(nodeName.equals("file_status")) {
                              controllerContent.setStatus(nodeValue);
                            }
                            else if(nodeName.equals("file_percent")) {
                              // The percentage is stored out of 10000 with commas removed; for
                              // example "45,67" gives 4567.
                              controllerContent.setSize("10000");
                              controllerContent.setDownloaded(nodeValue.replaceAll(",", ""));
                            }
                          }
                          controllerContent.save();
                        }
                      }
                    }
                  }
                }
                catch(Exception e) {
                  Log.e("Fail to parse the XML content", e);
                }
              }
              // Reached whenever the speed request worked, even if the list could not be read.
              code = 2;
            }
          }

          if(vData) {
            controller.setContent(content);
            controller.save();
          }
        }
      }
    }
    else {
      Log.e("JDownloaderFragment[refreshContent]: Request has not been sent to the correct instance");
    }

    return(code);
  }
}
