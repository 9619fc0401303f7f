/*
 * Shows the stored controllers in a list fed by a CursorLoader and lets the user add, edit, enable
 * or delete them, and save or restore the whole set through a server. The save and restore menu
 * items start a ControllerAction task, which packs the request into a Bundle and hands it to
 * sendService along with the static fragment reference. ServiceController reads the same keys,
 * talks to the server in the background and stores the chosen response code, which parseParameters
 * writes under "response" and parseResponse switches on. Each row view carries its Controller as a
 * tag so click handlers can find it, and the adapter remembers the last long-pressed controller
 * for the edit and delete dialogs.
 */
package com.dalnovik.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalnovik.common.ListFragment;
import com.dalnovik.common.Notification;
import com.dalnovik.ui.CheckBox;
import com.dalnovik.ui.TextView;

import fr.obrinor.jdcaptcha.CommonAdapter;
import fr.obrinor.jdcaptcha.DataBase;
import fr.obrinor.jdcaptcha.DownloadService;
import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class ControllerFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
  {
  // Constantes
  public final static String DEVICE_ID = "deviceID";
  public final static String ACTION = "action";
  /**
   * Values for the nested action Bundle; ServiceController switches on them to choose between the
   * restoreController and saveController requests.
   */
  public static final int ACTION_RESTORE = 0;
  public static final int ACTION_SAVE = 1;
  /**
   * Codes put into the request Bundle by ControllerAction; ServiceController picks one of them and
   * parseResponse acts on it.
   */
  public static final int RESPONSE_FAIL = 100;
  public static final int RESPONSE_NOTREGISTERED = 101;
  public static final int RESPONSE_RESTORE = 102;
  public static final int RESPONSE_SAVE = 103;
  /**
   * Task arguments that ControllerAction.doInBackground compares against to build its request.
   */
  private static final String SAVE = "save";
  private static final String RESTORE = "restore";
  // Variables membres
  private static ControllerFragment fragment;

  // Métodes Interfaces
  DialogInterface.OnClickListener confirmSave = new DialogInterface.OnClickListener()
    {
    @Override
    public void onClick(DialogInterface dialog, int which)
      {
      // The progress dialog is closed in parseResponse, or in ControllerAction.onPostExecute if
      // the request could not be sent.
      showProgressDialog(R.string.loading);
      new ControllerAction().execute(SAVE);
      }

    };

  View.OnClickListener createControllerListener = new View.OnClickListener()
    {
    @Override
    public void onClick(View view)
      {
      createController();
      }

    };

  // Métodes Activity, ListFragment, Loader
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
    {
    super.onActivityCreated(savedInstanceState);
    // Kept in a static field so ControllerAction can pass the fragment to sendService as the
    // receiver of the reply; each new instance overwrites it.
    fragment = this;
    setHasOptionsMenu(true);
    ControllerAdapter adapter = new ControllerAdapter(context);
    setCursorAdapter(adapter);
    // Loader id 0 is the only one used, and onCreateLoader ignores the id.
    getLoaderManager().initLoader(0, null, this);
    }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    inflater.inflate(R.menu.controller_menu, menu);
    }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    View view = inflater.inflate(R.layout.controllers, container, false);
    // Tapping the empty view opens the creation form, just like the add menu item.
    view.findViewById(android.R.id.empty).setOnClickListener(createControllerListener);
    // The new view is passed in because getView() still returns null until onCreateView has
    // returned.
    refreshUI(view);
    return view;
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
    {
    boolean returnValue;
    switch (item.getItemId())
      {
      case R.id.add_controller:
        createController();
        returnValue = true;
        break;
      case R.id.save_controller:
        // Save asks for confirmation first and confirmSave starts the task, whereas restore below
        // starts at once.
        showDialog(120, Utilities.getString(context, R.string.save), new String[] { Utilities.getString(
                context,
                R.string.controller_export_confirm) }, -1, null, confirmSave, null);
        returnValue = true;
        break;
      case R.id.restore_controller:
        showProgressDialog(R.string.loading);
        new ControllerAction().execute(RESTORE);
        returnValue = true;
        break;
      default:
        returnValue = super.onOptionsItemSelected(item);
        break;
      }
    return returnValue;
    }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
    DataBase.ControllerTable controller = new DataBase.ControllerTable();
    CursorLoader returnValue = new CursorLoader(this.getActivity(), controller.getContentUri(),
            DataBase.ControllerTable.COLUMNS_LIST, null, null, "title ASC");
    // Content changes trigger a new query at most once every 2000 ms.
    if (returnValue != null) returnValue.setUpdateThrottle(2000);
    return returnValue;
    }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
    // A null cursor is ignored, so the adapter keeps its previous one.
    if (data != null) getCursorAdapter().swapCursor(data);
    }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
    {
    // Drops the adapter's reference so the loader can release the old cursor.
    getCursorAdapter().swapCursor(null);
    }

  // Métodes de la super classe
  @Override
  protected void parseResponse(Bundle response)
    {
    dismissProgressDialog();
    switch (response.getInt("response"))
      {
      // A successful save needs nothing beyond dismissing the progress dialog.
      case RESPONSE_SAVE:

        break;
      case RESPONSE_RESTORE:
        // Restored rows replace local data, so the list is reloaded.
        reloadAll();
        break;
      case RESPONSE_FAIL:
        showErrorDialog(R.string.server_fail_error, 0);
        break;
      // RESPONSE_NOTREGISTERED has no case of its own and ends up in this branch.
      default:
        Log.e("ControllerFragment[parseResponse]: Invalid response: " + response.getInt("response"));
        showErrorDialog(R.string.undefined_error, 0);
      }
    }

  // Métodes privées
  private class ControllerAction extends AsyncTask<String, Void, Integer>
    {
    /**
     * Only STATUS_FAIL is acted on in onPostExecute; STATUS_OK means sendService accepted the
     * request and the outcome comes back through parseResponse.
     */
    private static final int STATUS_FAIL = 2;
    private static final int STATUS_OK = 1;

    @Override
    protected Integer doInBackground(String... params)
      {
      Integer returnValue;
      Bundle parameters = new Bundle();
      Bundle action_parameters = new Bundle();

      // With no argument nothing is sent.
      if (params.length == 0)
        {
        Log.e("ControllerFragment[ControllerAction:doInBackground]: Missing argument");
        returnValue = STATUS_FAIL;
        }
      else
        {
        if (params[0].equals(RESTORE))
          {
          // Both actions use the same outer action value 102. The nested Bundle says whether
          // restore or save is meant, and responseOK sets the code reported on success.
          parameters.putInt(ACTION, 102);
          parameters.putInt("responseOK", RESPONSE_RESTORE);
          action_parameters.putInt(ACTION, ACTION_RESTORE);
          }
        else if (params[0].equals(SAVE))
          {
          parameters.putInt(ACTION, 102);
          parameters.putInt("responseOK", RESPONSE_SAVE);
          action_parameters.putInt(ACTION, ACTION_SAVE);
          }
        else
          {
          Log.e("ControllerFragment[ControllerAction:doInBackground]: Invalid argument: " + params[0]);
          // Returns before sendService for any string other than SAVE or RESTORE.
          return STATUS_FAIL;
          }
        parameters.putInt("caller", 0);
        parameters.putInt("responseFail", RESPONSE_FAIL);
        parameters.putInt("responseNotRegistered", RESPONSE_NOTREGISTERED);
        parameters.putBundle("parameters", action_parameters);
        // The keys set above match the ones ServiceController reads: caller, responseFail,
        // responseOK, responseNotRegistered and the nested parameters Bundle.
        if (sendService(200, parameters, fragment)) returnValue = STATUS_OK;
        else returnValue = STATUS_FAIL;
        }
      return returnValue;
      }

    @Override
    protected void onPostExecute(Integer result)
      {
      // Runs on the UI thread, where it closes the progress dialog opened before execute and
      // reports the failure.
      if (result == STATUS_FAIL)
        {
        dismissProgressDialog();
        showErrorDialog(R.string.internal_error, R.string.contact_url);
        }
      }

    }

  /**
   * Binds each cursor row to a row view and wires the enable checkbox and the long-press menu.
   */
  private class ControllerAdapter extends CommonAdapter
    {
    // Constantes
    private final static int ITEM_DELETE = 1;
    private final static int ITEM_EDIT = 0;

    // Variables membres
    private DialogInterface.OnClickListener confirmDelete = new DialogInterface.OnClickListener()
      {
      @Override
      public void onClick(DialogInterface dialog, int which)
        {
        // Deletes whichever controller was last long-pressed, as held in the controller field.
        controller.delete();
        ControllerFragment.this.reloadAll();
        }

      };
    /**
     * Set by onLongClickListener before the edit/delete dialog opens; both dialog handlers read
     * it.
     */
    private Controller controller;

    // Métodes Interfaces
    private View.OnClickListener onEnableClickListener = new View.OnClickListener()
      {
      @Override
      public void onClick(View checkBox)
        {
        // The checkbox's parent must be the row RelativeLayout whose tag setContent set to its
        // Controller.
        Controller controller = (Controller) ((RelativeLayout) checkBox.getParent()).getTag();
        controller.setEnable(((CheckBox) checkBox).isChecked());
        controller.save();
        // Reloads so the list shows the saved enable state.
        ControllerFragment.this.reloadAll();
        }
      };

    private DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener()
      {
      @Override
      public void onClick(DialogInterface dialog, int index)
        {
        // The index follows the order of the items built in onLongClickListener: 0 is update, 1 is
        // delete.
        switch (index)
          {
          case ITEM_EDIT:
            updateController(controller.getID());
            break;
          case ITEM_DELETE:
            ControllerFragment.this.showDialog(120, controller.getTitle(), new String[] { Utilities.getString(
                    ControllerFragment.this.context,
                    R.string.delete_confirm) }, -1, null, confirmDelete, null);
            break;
          default:
            break;
          }
        }
      };
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener()
      {
      @Override
      public boolean onLongClick(View v)
        {
        String[] items = { Utilities.getString(1, ControllerFragment.this.context, R.string.update) + "...", Utilities.getString(
                1,
                ControllerFragment.this.context,
                R.string.delete) + "..." };
        // Row views carry their Controller as a tag, set in setContent.
        controller = (Controller) v.getTag();
        ControllerFragment.this.showDialog(113, controller.getTitle(), items, -1, onItemClickListener, null, null);
        // Returning true consumes the long click.
        return true;
        }
      };

    // Constructeur
    public ControllerAdapter(Context context)
      {
      super(context, R.layout.controller, null, DataBase.ControllerTable.COLUMNS_LIST, null, 0);
      setOnLongClickListener(onLongClickListener);
      }

    // Métodes de la super classe
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
      {
      RelativeLayout returnValue = (RelativeLayout) super.getView(position, convertView, parent);
      // Contents are filled on every call, so a recycled view always shows the controller for its
      // current position.
      setContent(returnValue, position);

      return returnValue;
      }

    // Métodes privées
    private void setContent(RelativeLayout layout, int position)
      {
      // Builds a fresh Controller from the adapter's cursor at this position on each bind.
      Controller ctrl = new Controller(ControllerFragment.this.context, getCursor(), position);
      Controller.Configuration configuration = ctrl.getConfiguration();

      // The row id is its list position; the tag lets the click listeners recover the Controller.
      layout.setId(position);
      layout.setTag(ctrl);
      // The title is made non-focusable and non-clickable so it does not take the row's clicks.
      layout.findViewById(R.id.title).setFocusable(false);
      layout.findViewById(R.id.title).setClickable(false);
      ((TextView) layout.findViewById(R.id.title)).setCustomText(ctrl.getTitle());
      ((TextView) layout.findViewById(R.id.description)).setCustomText(Utilities.getString(
              ControllerFragment.this.context,
              R.string._on_,
              configuration.getClient(),
              configuration.getHost()));
      ((CheckBox) layout.findViewById(R.id.enabled)).setChecked(ctrl.getEnable());
      // One listener serves all rows and finds the controller through the parent's tag.
      layout.findViewById(R.id.enabled).setOnClickListener(onEnableClickListener);
      }

    }

  private void createController()
    {
    Intent intent = new Intent(context, ControllerForm.class);
    // Id 0 is passed here, where updateController passes a stored row id.
    intent.putExtra("id", 0);
    startActivity(intent);
    }

  private void refreshUI(View view)
    {
    // Falls back to getView() when called without a view; in both cases the progress indicator is
    // hidden.
    View v = view != null ? view : getView();
    v.findViewById(R.id.progress).setVisibility(View.GONE);
    }

  private void updateController(int id)
    {
    Intent intent = new Intent(context, ControllerForm.class);
    intent.putExtra("id", id);
    startActivity(intent);
    }

  /**
   * Runs the server exchange for ControllerAction's request and turns the outcome into the
   * response code and caller that parseParameters returns.
   */
  public static class ServiceController extends DownloadService.ServiceTask
    {
    // Variables membres
    private int action;
    private int actionResponse;
    private int caller;

    // Métodes de la super classe
    @Override
    protected Integer doInBackground(Bundle... parameters)
      {
      // Starting values: 102 is returned and responseFail is reported unless a later step changes
      // them, for instance when checkServer fails.
      Integer returnValue = 102;
      super.doInBackground(parameters);
      actionResponse = parameters[0].getInt("responseFail");
      caller = parameters[0].getInt("caller");
      if (checkServer(false))
        {
        JSONObject json = null;
        Bundle action_parameters = parameters[0].getBundle("parameters");

        String deviceID = action_parameters.getString(DEVICE_ID);
        action = action_parameters.getInt(ACTION);
        switch (action)
          {
          case ACTION_RESTORE:
            // Restore sends the device id string; save sends every stored controller exported as
            // one JSON array string.
            json = serverGetJSON("restoreController", deviceID);
            break;
          case ACTION_SAVE:
            Controllers controllers = new Controllers(getContext());

            json = serverGetJSON("saveController", controllers.exportToString());
            break;
          default:
            // An unknown action returns early while actionResponse is still the fail code.
            return 102;
          }

        returnValue = checkStatus(json);
        // Only a checkStatus result of 103 leads to reading the response field; any other value is
        // returned as it is, with the fail code kept.
        if (returnValue == 103)
          {
          try
            {
            if (json.has("response") && json.getString("response").equals("OK"))
              {
              if (action == ACTION_RESTORE)
                {
                Controllers controllers = new Controllers(getContext());
                // importFromString returns false if any entry fails, and then the fail code and
                // 102 are reported.
                if (controllers.importFromString(json.getString("controllers")))
                  {
                  returnValue = 103;
                  actionResponse = parameters[0].getInt("responseOK");
                  }
                else
                  {
                  actionResponse = parameters[0].getInt("responseFail");
                  returnValue = 102;
                  }
                }
              else
                {
                returnValue = 103;
                actionResponse = parameters[0].getInt("responseOK");
                }
              }
            else if (json.has("response") && json.getString("response").equals("NOTREGISTERED"))
              {
              // Reports the not-registered code together with result 102.
              actionResponse = parameters[0].getInt("responseNotRegistered");
              returnValue = 102;
              }

            }
          catch (JSONException e)
            {
            // On a parse error the checkStatus result is kept, and actionResponse stays as set so
            // far.
            Log.e("Fail to parse JSON string", e);
            }
          }
        }
      return returnValue;
      }

    @Override
    protected void parseNoReturnParameters(Integer parameter)
      {
      // Only restore posts a notification; a result of 103 selects the success text and any other
      // result the error text.
      if (action == ACTION_RESTORE)
        {
        Notification notification = new Notification(getContext());
        String title = Utilities.getString(getContext(), R.string.application_update);
        String message;
        if (parameter == 103) message = Utilities.getString(
                getContext(),
                R.string.the__have_been_successfuly_,
                Utilities.getString(getContext(), R.string.controller),
                Utilities.getString(getContext(), R.string.restored));
        else message = Utilities.getString(
                getContext(),
                R.string.error_happened_during_,
                Utilities.getString(getContext(), R.string.restoration),
                Utilities.getString(getContext(), R.string.controller));
        notification.setTitle(title, message);
        notification.setContent(null);
        notification.setTag("background");
        notification.setID(Notification.RESTORE_CONTROLLER_ID);
        notification.setType("restore");
        notification.setURL(null);
        notification.send();
        }
      }

    @Override
    protected Bundle parseParameters()
      {
      // The superclass Bundle may be null, and then no codes are added.
      Bundle returnValue = super.parseParameters();
      if (returnValue != null)
        {
        // The fragment's parseResponse switches on this "response" value.
        returnValue.putInt("response", actionResponse);
        returnValue.putInt("caller", caller);
        }
      return returnValue;
      }

    }

  }
