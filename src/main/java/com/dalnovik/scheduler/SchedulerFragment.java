/*
 * Shows the stored scheduled tasks in a list, lets the user add, edit, delete, run and enable or
 * disable them, and saves or restores the whole set through a background service. A CursorLoader
 * reads the scheduler table ordered by priority and hands each cursor to SchedulerAdapter, which
 * builds a Scheduler for every row and tags the row view with it so the click handlers can reach
 * it. Save and restore start from the options menu: SchedulerAction packs a request bundle for
 * sendService, ServiceScheduler reads the same keys, talks to the server and puts a response code
 * into its return bundle, and parseResponse turns that code into a dialog.
 */
package com.dalnovik.scheduler;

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

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SchedulerFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Response codes the fragment hands to the service, which passes one of them back under the
     * "response" key read by parseResponse.
     */
    public static final int RESPONSE_FAIL = 100;
    public static final int RESPONSE_NOTREGISTERED = 101;
    public static final int RESPONSE_RESTORE = 102;
    public static final int RESPONSE_SAVE = 103;
    /**
     * Action names, sent in the nested service bundle under SERVICE_ACTION and compared again by
     * ServiceScheduler to choose between saving and restoring.
     */
    public static final String SAVE = "save";
    public static final String RESTORE = "restore";
    public static final String SERVICE_DEVICE_ID = "deviceID";
    public static final String SERVICE_ACTION = "action";
    /**
     * Set in onActivityCreated and passed by SchedulerAction to sendService, so it holds the most
     * recently created instance rather than one per task.
     */
    private static SchedulerFragment fragment;

    View.OnClickListener createScheduleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            createSchedule();
        }
    };

    View.OnClickListener updateSchedulerEnable = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Flips the stored flag and then redraws; refreshUI passes null so it falls back to
            // getView(), which is set by this point because the checkbox is already on screen.
            SchedulerFragment.getPreferences().toggle("prefSchedulerEnabled", true);
            refreshUI(null);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before any menu action can run, because SchedulerAction reads this static
        // field when it calls sendService.
        fragment = this;
        // Show menu
        setHasOptionsMenu(true);

        // Setup adapter
        SchedulerAdapter schedulerAdapter = new SchedulerAdapter(context);
        setCursorAdapter(schedulerAdapter);

        // Start loader
        LoaderManager loaderManager = getLoaderManager();
        // Loader id 0 is the only loader here; onCreateLoader ignores the id and args.
        loaderManager.initLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scheduler_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scheduler, container, false);

        // The enable checkbox and the empty-list view are wired here, so tapping the empty
        // placeholder opens the form for a new schedule.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.scheduler_enabled);
        checkBox.setOnClickListener(updateSchedulerEnable);
        View empty = view.findViewById(android.R.id.empty);
        empty.setOnClickListener(createScheduleListener);

        // The inflated view is passed in because getView() still returns null until onCreateView
        // returns.
        refreshUI(view);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.add_scheduler:
            createSchedule();
            break;
        case R.id.save_scheduler:
            // The progress dialog shown here is dismissed either by SchedulerAction.onPostExecute
            // when sending fails, or by parseResponse when the service answers.
            showProgressDialog(R.string.loading);
            new SchedulerAction().execute(SAVE);
            break;
        case R.id.restore_scheduler:
            showProgressDialog(R.string.loading);
            new SchedulerAction().execute(RESTORE);
            break;
        default:
            // Any item not handled here goes to the superclass, and its return value is passed on.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        DataBase.SchedulerTable table = new DataBase.SchedulerTable();
        CursorLoader loader = new CursorLoader(
                getActivity(),
                table.getContentUri(),
                DataBase.SchedulerTable.COLUMNS_LIST,
                null,
                null,
                "priority ASC");

        // The throttle means the adapter is handed a new cursor at most once every 2000 ms,
        // however often the table changes.
        if (loader != null)
            loader.setUpdateThrottle(2000L);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // A null cursor is skipped, so the adapter keeps its previous rows.
        if (cursor != null)
            getCursorAdapter().swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Swapping in null drops the adapter's hold on the old cursor when the loader resets.
        getCursorAdapter().swapCursor(null);
    }

    @Override
    protected void parseResponse(Bundle parameters) {
        // The dialog is dismissed first so that any error dialog below is shown on its own.
        dismissProgressDialog();

        switch (parameters.getInt("response")) {
        case SchedulerFragment.RESPONSE_FAIL:
            showErrorDialog(R.string.server_fail_error, 0);
            break;

        // A successful save or restore only closes the progress dialog; no message is shown.
        case SchedulerFragment.RESPONSE_RESTORE:
        case SchedulerFragment.RESPONSE_SAVE:
            break;

        // Any code other than the three handled above is logged and shown as an undefined error.
        default:
            Log.e("SchedulerFragment[parseResponse]: Invalid response: " + parameters.getInt("response"));
            showErrorDialog(R.string.undefined_error, 0);
        }
    }

    private void createSchedule() {
        Intent intent = new Intent(context, SchedulerForm.class);
        // Passes id 0 instead of an existing row id, which is what separates this from
        // updateSchedule.
        intent.putExtra("id", 0);
        startActivity(intent);
    }

    private void notifySchedulerService() {
        Bundle parameters = new Bundle();
        // Sent after a schedule is deleted so the service can react to the changed set.
        parameters.putInt("action", 100);
        sendService(201, parameters);
    }

    private void refreshUI(View view) {
        if (view == null)
            view = getView();

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.scheduler_enabled);
        // The preference defaults to true, so a user who never touched the checkbox sees it
        // checked with the enabled text.
        if (getPreferences().getBoolean("prefSchedulerEnabled", true)) {
            checkBox.setChecked(true);
            checkBox.setCustomText(R.string.scheduler_enabled);
        } else {
            checkBox.setChecked(false);
            checkBox.setCustomText(R.string.scheduler_disabled);
        }

        // The progress view is hidden on every refresh, including the first one from onCreateView.
        view.findViewById(R.id.progress).setVisibility(View.GONE);
    }

    private void updateSchedule(int id) {
        Intent intent = new Intent(context, SchedulerForm.class);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    /**
     * Runs on a background thread only to build the request and hand it to sendService; the server
     * exchange itself is done by ServiceScheduler.
     */
    private class SchedulerAction extends AsyncTask<String, Void, Integer> {
        /**
         * Local status of the hand-off only, distinct from the RESPONSE_ codes carried back by the
         * service.
         */
        private static final int STATUS_OK = 1;
        private static final int STATUS_FAIL = 2;

        @Override
        protected Integer doInBackground(String... params) {
            int result;
            Bundle actionParameters = new Bundle();
            Bundle serviceParameters = new Bundle();

            // Check if a action parameters has been defined (mandatory)
            if (params.length == 0) {
                Log.e("SchedulerFragment[ControllerAction:doInBackground]: Missing argument");
                result = STATUS_FAIL;
            } else {
                // Get the action from parameters
                if (params[0].equals(SchedulerFragment.RESTORE)) {
                    actionParameters.putInt("action", 115);
                    actionParameters.putInt("responseOK", SchedulerFragment.RESPONSE_RESTORE);
                    serviceParameters.putString(SchedulerFragment.SERVICE_ACTION, SchedulerFragment.RESTORE);
                } else if (params[0].equals(SchedulerFragment.SAVE)) {
                    actionParameters.putInt("action", 115);
                    actionParameters.putInt("responseOK", SchedulerFragment.RESPONSE_SAVE);
                    serviceParameters.putString(SchedulerFragment.SERVICE_ACTION, SchedulerFragment.SAVE);
                } else {
                    Log.e("SchedulerFragment[SchedulerAction:doInBackground]: Invalid argument: " + params[0]);
                    // An unknown action name returns at once, and onPostExecute then shows the
                    // internal error.
                    return STATUS_FAIL;
                }

                actionParameters.putInt("caller", 0);
                // The failure and not-registered codes are passed in so the service can echo
                // whichever one applies; for a save these are 100 or 101, for success 103.
                actionParameters.putInt("responseFail", SchedulerFragment.RESPONSE_FAIL);
                actionParameters.putInt("responseNotRegistered", SchedulerFragment.RESPONSE_NOTREGISTERED);
                actionParameters.putBundle("parameters", serviceParameters);
                // The boolean from sendService tells only whether the request was handed over, not
                // whether the server accepted it.
                result = sendService(200, actionParameters, fragment) ? STATUS_OK : STATUS_FAIL;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only failure is handled here; on success the progress dialog stays open until
            // parseResponse closes it.
            if (result == STATUS_FAIL) {
                dismissProgressDialog();
                showErrorDialog(R.string.internal_error, R.string.contact_url);
            }
        }
    }

    /**
     * Binds each cursor row to a schedule layout and holds the click, long-click and dialog
     * listeners for the rows.
     */
    private class SchedulerAdapter extends CommonAdapter {
        /**
         * These indexes must match the order of the items array built in onLongClickListener: 0
         * update, 1 delete, 2 execute.
         */
        private static final int ITEM_EDIT = 0;
        private static final int ITEM_DELETE = 1;
        private static final int ITEM_EXECUTE = 2;

        /**
         * Set by the long-click handler and read later by onItemClickListener and confirmDelete,
         * so those act on the row last long-pressed.
         */
        private Scheduler scheduler;

        private DialogInterface.OnClickListener confirmDelete = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The service is notified only when delete reports success, so a failed delete
                // sends nothing.
                if (scheduler.delete()) {
                    notifySchedulerService();
                }
            }
        };

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the Scheduler set in setContent, and the message is built as HTML
                // with underlined headings and line breaks for the dialog.
                Scheduler scheduler = (Scheduler) view.getTag();
                String message = "<u>" + Utilities.getString(1, SchedulerFragment.this.context, R.string.condition_s) + "</u><br />";
                message += scheduler.getConditionsSummary() + "<br /><br />";
                message += "<u>" + Utilities.getString(1, SchedulerFragment.this.context, R.string.action_s) + "</u><br />";
                message += scheduler.getActionsSummary();
                showDialog(
                        114,
                        scheduler.getName(),
                        new String[] { message },
                        0L,
                        null,
                        null,
                        null);
            }
        };

        private View.OnClickListener onEnableClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Scheduler is read from the parent's tag, so the enabled checkbox must be a
                // direct child of the RelativeLayout row that setContent tags.
                Scheduler scheduler = (Scheduler) ((RelativeLayout) view.getParent()).getTag();
                scheduler.setEnable(((CheckBox) view).isChecked());
                // The change is saved to the database at once; the loader then delivers a fresh
                // cursor.
                scheduler.save();
            }
        };

        private DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The id is the index of the tapped item in the long-click list, mapped through
                // the ITEM_ constants.
                switch (id) {
                case ITEM_EDIT:
                    updateSchedule(scheduler.getID());
                    break;

                case ITEM_DELETE:
                    // Deletion waits for confirmation; confirmDelete reads the same shared
                    // scheduler field when confirmed.
                    showDialog(
                            120,
                            scheduler.getName(),
                            new String[]{ Utilities.getString(SchedulerFragment.this.context, R.string.delete_confirm) },
                            -1L,
                            null,
                            confirmDelete,
                            null);
                    break;

                case ITEM_EXECUTE:
                    scheduler.execute();
                    break;
                }
            }
        };

        private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String items[] = new String[] {
                    Utilities.getString(1, SchedulerFragment.this.context, R.string.update) + "...",
                    Utilities.getString(1, SchedulerFragment.this.context, R.string.delete) + "...",
                    Utilities.getString(1, SchedulerFragment.this.context, R.string.execute) };
                // Stored before the dialog opens, because the item dialog's listener has no access
                // to the pressed view.
                scheduler = (Scheduler) view.getTag();
                showDialog(113, scheduler.getName(), items, -1L, onItemClickListener, null, null);
                // Returning true consumes the long press so it does not also fire as a normal
                // click.
                return true;
            }
        };

        public SchedulerAdapter(Context context) {
            // The cursor starts as null; onLoadFinished supplies it later through swapCursor.
            super(
                    context,
                    R.layout.schedule,
                    null,
                    DataBase.SchedulerTable.COLUMNS_LIST,
                    null,
                    0);

            setOnClickListener(onClickListener);
            setOnLongClickListener(onLongClickListener);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates or reuses the row, and setContent then rebinds every field,
            // so reused views never show stale data.
            RelativeLayout view = (RelativeLayout) super.getView(position, convertView, parent);

            setContent(view, position);

            return view;
        }

        private void setContent(RelativeLayout view, int position) {
            // Retrieve the task data from the cursor
            Scheduler scheduler = new Scheduler(SchedulerFragment.this.context, getCursor(), position);

            // Child views that must not take focus or clicks
            final int[] listIDs = new int[] {
                    R.id.title,
                    R.id.last };

            // Tag the item view with its scheduler
            view.setId(position);
            view.setTag(scheduler);

            // Let the item view itself handle focus and clicks
            for (int i = 0; i < listIDs.length; i++) {
                view.findViewById(listIDs[i]).setFocusable(false);
                view.findViewById(listIDs[i]).setClickable(false);
            }

            // Display date of last execution
            long lastExec = scheduler.getLast();
            String textLastExec = Utilities.getString(1, SchedulerFragment.this.context, R.string.last_executed) + "<i>";
            // A stored 0 stands for never run and shows the never string in place of a date.
            if (lastExec == 0)
                textLastExec += Utilities.getString(1, SchedulerFragment.this.context, R.string.never);
            else {
                DateFormat formatter = DateFormat.getDateInstance();
                // The stored value is in seconds and Date needs milliseconds, so a stored 60
                // becomes 60000 ms, one minute after the epoch.
                textLastExec += formatter.format(new Date(lastExec * 1000));
                formatter = DateFormat.getTimeInstance();
                textLastExec += " "+ formatter.format(new Date(lastExec * 1000));
            }
            textLastExec += "</i>";

            ((TextView) view.findViewById(R.id.title)).setCustomText(scheduler.getName());
            ((TextView) view.findViewById(R.id.last)).setCustomText(textLastExec);
            ((CheckBox) view.findViewById(R.id.enabled)).setChecked(scheduler.getEnable());
            // The listener is reset on each bind, which is harmless because it is one shared
            // instance.
            view.findViewById(R.id.enabled).setOnClickListener(onEnableClickListener);
        }
    }

    /**
     * Runs inside the download service, performs the save or restore against the server and leaves
     * its outcome in the fields below for the later callbacks.
     */
    public static class ServiceScheduler extends DownloadService.ServiceTask {
        /**
         * Stays null if checkServer fails, which parseNoReturnParameters uses to skip the
         * notification.
         */
        private String action;
        /**
         * The code returned to the fragment; it starts as the failure code and is only replaced
         * once the server's answer is known.
         */
        private int actionResponse;
        private int caller;

        @Override
        protected Integer doInBackground(Bundle... parameters) {
            super.doInBackground(parameters);

            // Inside this task RESPONSE_RESTORE serves as the failure result and RESPONSE_SAVE as
            // the success result, for both actions.
            int result = SchedulerFragment.RESPONSE_RESTORE;
            actionResponse = parameters[0].getInt("responseFail");
            caller = parameters[0].getInt("caller");

            if (checkServer(false)) {
                JSONObject json;
                Bundle servicePatameters = parameters[0].getBundle("parameters");
                String uuid = servicePatameters.getString(SchedulerFragment.SERVICE_DEVICE_ID);
                action = servicePatameters.getString(SchedulerFragment.SERVICE_ACTION);

                // An action that is neither restore nor save returns before the server is called,
                // with the failure result and responseFail left in place.
                if (action.equals(SchedulerFragment.RESTORE))
                    json = serverGetJSON("restoreScheduler", uuid);
                else if (action.equals(SchedulerFragment.SAVE)) {
                    Schedulers schedulers = new Schedulers(getContext());
                    json = serverGetJSON("saveScheduler", schedulers.exportToString());
                } else
                    return SchedulerFragment.RESPONSE_RESTORE;

                // Any status other than RESPONSE_SAVE is returned unchanged, leaving
                // actionResponse at responseFail.
                result = checkStatus(json);
                if (result != SchedulerFragment.RESPONSE_SAVE)
                    return result;

                // Reset to failure so that a missing or unexpected "response" value, or a JSON
                // error, ends as a failure.
                result = SchedulerFragment.RESPONSE_RESTORE;
                try {
                    // Example: a save answered with "OK" gives result RESPONSE_SAVE and
                    // actionResponse 103, which parseResponse treats as success.
                    if (json.has("response") && json.getString("response").equals("OK")) {
                        if (action.equals(SchedulerFragment.RESTORE)) {
                            Schedulers schedulers = new Schedulers(getContext());

                            // Import schedulers if no error occurred
                            if (schedulers.importFromString(json.getString("schedulers"))) {
                                result = SchedulerFragment.RESPONSE_SAVE;
                                actionResponse = parameters[0].getInt("responseOK");
                            } else {
                                result = SchedulerFragment.RESPONSE_RESTORE;
                                actionResponse = parameters[0].getInt("responseFail");
                            }
                        } else {
                            result = SchedulerFragment.RESPONSE_SAVE;
                            actionResponse = parameters[0].getInt("responseOK");
                        }
                    } else if (json.has("response") && json.getString("response").equals("NOTREGISTERED")) {
                        result = SchedulerFragment.RESPONSE_RESTORE;
                        actionResponse = parameters[0].getInt("responseNotRegistered");
                    }
                } catch (JSONException e) {
                    // The exception is only logged; result keeps the failure value and
                    // actionResponse keeps whatever was set before the throw.
                    Log.e("Fail to parse JSON string", e);
                }
            }
            return result;
        }

        @Override
        protected void parseNoReturnParameters(Integer result) {
            // Only restore raises a notification, with success decided by RESPONSE_SAVE. action
            // stays null when checkServer failed, and then no notification is raised.
            if (SchedulerFragment.RESTORE.equals(action)) {
                Notification notification = new Notification(getContext());
                String title = Utilities.getString(getContext(), R.string.application_update);
                String message;

                // Success is judged from the task result, not from actionResponse.
                if (result == SchedulerFragment.RESPONSE_SAVE)
                    message = Utilities.getString(
                            getContext(),
                            R.string.the__have_been_successfuly_,
                            new Object[] { Utilities.getString(getContext(), R.string.scheduled_tasks), Utilities.getString(getContext(), R.string.restored) });
                else
                    message = Utilities.getString(
                            getContext(),
                            R.string.error_happened_during_,
                            new Object[] { Utilities.getString(getContext(), R.string.restoration), Utilities.getString(getContext(), R.string.scheduled_tasks) });

                notification.setTitle(title, message);
                notification.setContent(null);
                notification.setTag("background");
                // Fixed notification id, so a new restore notification replaces the previous
                // one.
                notification.setID(Notification.RESTORE_SCHEDULER_ID);
                notification.setType("restore");
                notification.setURL(null);
                notification.send();
            }
        }

        @Override
        protected Bundle parseParameters() {
            // Set return parameters
            Bundle parameters = super.parseParameters();
            // Keys are added only when the superclass returned a bundle; "response" is the key
            // parseResponse switches on.
            if (parameters != null) {
                parameters.putInt("response", actionResponse);
                parameters.putInt("caller", caller);
            }
            return parameters;
        }
    }
}
