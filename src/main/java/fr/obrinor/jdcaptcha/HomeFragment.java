/*
 * Drives the home screen where the user picks where captchas are sent to and where they are
 * received from, plus two option checkboxes. SendToAdapter and ReceiveFromAdapter build the
 * spinner items from stored config, community and device data. The click and dialog listeners turn
 * a selection into UpdateItem lists, which update() or updateConfig() flatten into string arrays
 * for HomeActionBackground; that task packs them into Bundles and hands them to
 * JdCaptcha.sendService. Server replies come back through the static parseResponseFromActivity,
 * which reaches the live screen through the static fragment field, reloads both adapters and
 * redraws. ServiceUpdateMixed is the background side that posts the four parallel arrays and
 * applies the returned devices and configuration.
 */
package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;

import com.dalnovik.common.ContextFragmentDialog;
import com.dalnovik.common.Fragment;
import com.dalnovik.ui.CheckBox;
import com.dalnovik.ui.Spinner;
import com.dalnovik.ui.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen fragment that owns both spinners and their adapters. It also keeps the transient state
 * shared between a spinner click and the dialog that click may open. Static helpers are reachable
 * without an instance, so service callbacks can trigger config writes and refreshes.
 */
public class HomeFragment extends Fragment {
    /* Actions */
    public static final String ACTION_REFRESH = "refresh";
    /**
     * First element of every string array passed to HomeActionBackground. It selects how the rest
     * is parsed: update-all arrays carry four strings per item (type, id, name, value), config
     * arrays carry two (name, value).
     */
    public static final String ACTION_UPDATE_ALL = "updateAll";
    public static final String ACTION_UPDATE_CONFIG = "updateConfig";
    /**
     * Keys of the parallel string arrays put in the "parameters" Bundle. ServiceUpdateMixed reads
     * the same literal keys "types", "ids", "names" and "values", so the two sides must be changed
     * together.
     */
    public static final String IDS = "ids";
    public static final String NAMES = "names";
    public static final String TYPES = "types";
    public static final String VALUES = "values";
    /* Fragment singleton */
    private static HomeFragment fragment;
    /* WiFi lock held while this device receives captchas; kept so that disabling releases it */
    private static WifiManager.WifiLock wifiLock;
    /* Fragment data */
    private ContextFragmentDialog contextFragmentDialog;
    /**
     * Spinner position that was selected before the current click. Both spinners write it, and a
     * dialog's negative button reads it to put the selection back. It therefore assumes only one
     * of the two dialogs is open at a time.
     */
    private int oldPosition;
    /**
     * Send item being replaced by the current click; it is null when the same position was picked
     * again. sendToExecute then turns off only the entries of a non-null old item.
     */
    private SendToItem oldSendToItem;
    /**
     * Item chosen at click time and kept until the dialog's positive button stores the ticked mask
     * into it.
     */
    private ReceiveFromItem receiveFromItem;
    private SendToItem sendToItem;
    /* Adapters */
    private ReceiveFromAdapter receiveFromAdapter;
    /**
     * Created anew in each onCreateView; the static parseResponseFromActivity reaches them through
     * the fragment singleton.
     */
    private SendToAdapter sendToAdapter;
    /* Listeners */
    View.OnClickListener onCheckBoxChangeListener = new View.OnClickListener() {
        // The checkbox tag is set to its config key ("others" or "waiting") in refreshUI(View).
        // The click therefore sends one config entry whose value is the box's new checked state.
        @Override
        public void onClick(View checkBox) {
            /* The tag of the checkbox is the configuration key */
            updateConfig(context, new UpdateItem(UpdateItem.CONFIG, checkBox.getTag().toString(),
                    ((CheckBox) checkBox).isChecked()));
        }
    };
    /**
     * Shared by the negative and positive buttons of the receive-side multi-choice dialog; which
     * tells them apart.
     */
    DialogInterface.OnClickListener onReceiveFromItemClickListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            switch(which) {
                case DialogInterface.BUTTON_NEGATIVE: {
                    /* Cancelled: restore the previous selection */
                    Spinner spinner = (Spinner) getView().findViewById(R.id.receive_captcha_from);
                    // Only the spinner selection is restored here; no config update is sent from
                    // this branch.
                    spinner.setSelection(oldPosition);
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE: {
                    // The dialog returns the ticked choices as a bit mask, bit i meaning value i.
                    // A mask of 0, nothing ticked, leaves the item and the stored config as they
                    // were.
                    long selectedValues = contextFragmentDialog.getMultiChoiceValue();
                    if(selectedValues > 0) {
                        receiveFromItem.setSelectedValues((int) selectedValues);
                        // Writes true for each ticked community key and false for the others, then
                        // notifies observers so the closed spinner text shows the new selection.
                        receiveFromExecute(context, receiveFromItem, true);
                        receiveFromAdapter.refreshData();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Send-side counterpart of the receive dialog listener. On confirm it also re-feeds the
     * receive spinner, because the receive list depends on the send item.
     */
    DialogInterface.OnClickListener onSendToItemClickListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            switch(which) {
                case DialogInterface.BUTTON_NEGATIVE: {
                    /* Cancelled: restore the previous selection */
                    Spinner spinner = (Spinner) getView().findViewById(R.id.send_captcha_to);
                    spinner.setSelection(oldPosition);
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE: {
                    // Same mask rule as the receive dialog: bit i selects value i (device or
                    // community), and 0 means nothing is applied.
                    long selectedValues = contextFragmentDialog.getMultiChoiceValue();
                    if(selectedValues > 0) {
                        sendToItem.setSelectedValues((int) selectedValues);
                        // Sends one request that turns off all entries of the previous send item
                        // and turns on the ticked entries of the new one.
                        sendToExecute(context, oldSendToItem, sendToItem);
                        sendToAdapter.refreshData();
                        // The receive adapter hides its community item for send items without a
                        // receive choice. Its count may change here, so the receive spinner is
                        // reset to the selection saved by refreshUI.
                        receiveFromAdapter.setSendToItem(sendToItem);
                        Spinner spinner = (Spinner) getView().findViewById(R.id.receive_captcha_from);
                        spinner.setSelection(spinner.getOriginalSelection());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Handles a pick in the receive spinner. When the position changed, the previously selected
     * item's config is turned off first. SINGLE items are then applied at once, while MULTI_PLUS
     * items open a multi-choice dialog whose result is applied by onReceiveFromItemClickListener.
     */
    View.OnClickListener receiveCaptchaFromClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Spinner spinner = (Spinner) getView().findViewById(R.id.receive_captcha_from);
            int position = spinner.getSelectedItemPosition();
            oldPosition = spinner.getLastSelectedItemPosition();
            /* Disable the previously selected item */
            if(oldPosition != position) {
                // receiveFromExecute with false writes false for the old item's keys. For position
                // 0 ("my downloads") the config type is NONE, so nothing is sent.
                receiveFromExecute(context, (ReceiveFromItem) receiveFromAdapter.getItem(
                        spinner.getLastSelectedItemPosition()), false);
            }
            receiveFromItem = (ReceiveFromItem) receiveFromAdapter.getItem(position);
            // The two showDialog calls differ only in their numeric dialog id and arguments.
            // Position 1 passes just the current mask and both button listeners; other positions
            // also pass the value labels and only a positive listener.
            if(receiveFromItem.getType() == ReceiveFromItem.MULTI_PLUS) {
                switch(position) {
                    case 1:
                        contextFragmentDialog = showDialog(104, receiveFromItem.getTitle(),
                                receiveFromItem.getSelectedValues(), onReceiveFromItemClickListener,
                                onReceiveFromItemClickListener);
                        break;
                    default:
                        contextFragmentDialog = showDialog(115, receiveFromItem.getTitle(),
                                receiveFromItem.getValues(), receiveFromItem.getSelectedValues(), null,
                                onReceiveFromItemClickListener, null);
                        break;
                }
            } else {
                // A SINGLE item is applied straight away with true; item 0 has config type NONE,
                // so picking it sends nothing.
                receiveFromExecute(context, receiveFromItem, true);
            }
        }
    };
    /**
     * Handles a pick in the send spinner. Single items are sent at once; MULTI_OR and MULTI_AND
     * items open a dialog first. In the list built by SendToAdapter, position 1 is the device
     * entry and position 2 is the community entry when one exists.
     */
    View.OnClickListener sendCaptchaToClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View view = getView();
            Spinner spinner = (Spinner) view.findViewById(R.id.send_captcha_to);
            // Cleared on every click so an item from an earlier click is never turned off again.
            oldSendToItem = null;
            int position = spinner.getSelectedItemPosition();
            oldPosition = spinner.getLastSelectedItemPosition();
            if(oldPosition != position) {
                oldSendToItem = (SendToItem) sendToAdapter.getItem(spinner.getLastSelectedItemPosition());
            }
            sendToItem = (SendToItem) sendToAdapter.getItem(position);
            // Single items (computer, single device, single community, email) skip the dialog.
            if(sendToItem.getType() != SendToItem.MULTI_OR && sendToItem.getType() != SendToItem.MULTI_AND) {
                sendToExecute(context, oldSendToItem, sendToItem);
                receiveFromAdapter.setSendToItem(sendToItem);
                spinner = (Spinner) view.findViewById(R.id.receive_captcha_from);
                // After setSendToItem the receive list may have shrunk or grown, so the saved
                // original selection is re-applied.
                spinner.setSelection(spinner.getOriginalSelection());
            } else {
                // Position 1 is the device list and 2 the community list; each opens a dialog with
                // its own numeric id. Any other multi item falls back to the generic dialog with
                // value labels.
                switch(position) {
                    case 1:
                        contextFragmentDialog = showDialog(108, sendToItem.getTitle(),
                                sendToItem.getSelectedValues(), onSendToItemClickListener,
                                onSendToItemClickListener);
                        break;
                    case 2:
                        contextFragmentDialog = showDialog(104, sendToItem.getTitle(),
                                sendToItem.getSelectedValues(), onSendToItemClickListener,
                                onSendToItemClickListener);
                        break;
                    default:
                        contextFragmentDialog = showDialog(115, sendToItem.getTitle(),
                                sendToItem.getValues(), sendToItem.getSelectedValues(), null,
                                onSendToItemClickListener, null);
                        break;
                }
            }
        }
    };

    /**
     * Registers this instance in the static field so static response handling can reach it. Each
     * new instance overwrites the previous one, and nothing shown here clears it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Participate to the creation of the option menu */
        setHasOptionsMenu(true);
        /* Assign fragment to singleton */
        fragment = this;
    }

    /**
     * Builds the view, wires both spinners and both checkboxes, then fills the controls. With no
     * "captcha" key stored yet, the data is fetched from the server first: refreshUI() shows a
     * progress dialog, and the controls are filled when parseResponseFromActivity later calls
     * refreshUI(null). Otherwise they are drawn from stored data straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        /* Used to check if the configuration has already been retrieved */
        Config config = new Config(context, "config");
        /* Initialize adapters */
        sendToAdapter = new SendToAdapter(context);
        receiveFromAdapter = new ReceiveFromAdapter(context);
        /* Inflate layout from xml */
        View view = inflater.inflate(R.layout.home, container, false);
        /* Add listener to checkboxes */
        view.findViewById(R.id.others).setOnClickListener(onCheckBoxChangeListener);
        view.findViewById(R.id.waiting).setOnClickListener(onCheckBoxChangeListener);
        /* Setup send_captcha_to spinner */
        Spinner spinner = (Spinner) view.findViewById(R.id.send_captcha_to);
        spinner.setAdapter(sendToAdapter);
        // Adapters report zero items until load() runs, so this loading layout shows in the
        // meantime.
        spinner.setEmptyView(inflater.inflate(R.layout.loading, container, false));
        spinner.setPrompt(Utilities.getString(1, context, R.string.send_captcha_to));
        spinner.setOnClickListener(sendCaptchaToClickListener);
        /* Setup receive_captcha_from spinner */
        spinner = (Spinner) view.findViewById(R.id.receive_captcha_from);
        spinner.setAdapter(receiveFromAdapter);
        spinner.setEmptyView(inflater.inflate(R.layout.loading, container, false));
        spinner.setPrompt(Utilities.getString(1, context, R.string.receive_captcha_from));
        spinner.setOnClickListener(receiveCaptchaFromClickListener);
        /* First refresh the UI with user settings */
        if(config.getKeyAsString("captcha") == null) {
            refreshUI();
        } else {
            refreshUI(view);
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_menu, menu);
    }

    /**
     * The refresh menu entry forces a full server round trip, the same as the first launch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh_home:
                refreshUI();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Maps a receive item onto the config keys "anonymous" and "community" and sends them in one
     * config update. A SINGLE item writes setConfig to its one key. A multi item writes setConfig
     * for each ticked bit and false for the rest. Items whose config type is not CONFIG, such as
     * "my downloads", produce no request.
     */
    public static void receiveFromExecute(Context context, ReceiveFromItem receiveFromItem,
                                          boolean setConfig) {
        switch(receiveFromItem.getConfigType()) {
            case ReceiveFromItem.CONFIG:
                if(receiveFromItem.getType() == ReceiveFromItem.SINGLE) {
                    switch(receiveFromItem.getConfigParameter()) {
                        case ReceiveFromItem.ANONYMOUS_COMMUNITY:
                            updateConfig(context, new UpdateItem(UpdateItem.CONFIG, "anonymous",
                                    (setConfig)));
                            break;
                        case ReceiveFromItem.MY_COMMUNITY:
                            updateConfig(context, new UpdateItem(UpdateItem.CONFIG, "community",
                                    (setConfig)));
                            break;
                    }
                } else {
                    /* Compute the different data */
                    UpdateItem updateItem[] =
                            new UpdateItem[receiveFromItem.getValues().length];
                    int selectedValues = receiveFromItem.getSelectedValues();
                    int configParameters[] = receiveFromItem.getConfigParameters();
                    for(int i = 0; i < updateItem.length; i++) {
                        String configName = null;
                        switch(configParameters[i]) {
                            case ReceiveFromItem.ANONYMOUS_COMMUNITY:
                                configName = "anonymous";
                                break;
                            case ReceiveFromItem.MY_COMMUNITY:
                                configName = "community";
                                break;
                        }
                        if(configName != null) {
                            // Example: configParameters {ANONYMOUS_COMMUNITY, MY_COMMUNITY}, mask
                            // 2 and setConfig true give anonymous=false and community=true.
                            if(((1 << i) & selectedValues) != 0) {
                                updateItem[i] = new UpdateItem(UpdateItem.CONFIG, configName,
                                        (setConfig ? setConfig : false));
                            } else {
                                updateItem[i] = new UpdateItem(UpdateItem.CONFIG, configName,
                                        false);
                            }
                        }
                    }
                    // All keys go in one request, so the server receives the whole community
                    // choice at once rather than key by key.
                    updateConfig(context, updateItem);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns a send-spinner change into one update request. Every entry of the old item is set to
     * false, and the new item's entries are set to true or false according to its mask. The old
     * entries come first in the array, so a key present in both lists appears with its new value
     * last.
     */
    public static void sendToExecute(Context context, SendToItem oldSendToItem,
                                     SendToItem newSendToItem) {
        update(context, ((oldSendToItem != null) ? getUpdateItem(oldSendToItem, false) : null),
                ((newSendToItem != null) ? getUpdateItem(newSendToItem, true) : null));
    }

    /**
     * Entry point for service replies. It does nothing when no fragment has been created.
     * Otherwise it dismisses the progress dialog and acts on the "response" code. Codes 0, 3 and 5
     * reload both adapters and redraw; 1 and 2 show an error only when "caller" is 2, the value
     * HomeAction puts in its requests; 4 is ignored; any other code shows a generic error and is
     * logged.
     */
    public static void parseResponseFromActivity(Bundle bundle) {
        if(fragment != null) {
            fragment.dismissProgressDialog();
            switch(bundle.getInt("response")) {
                case 0:
                case 3:
                case 5:
                    // Both adapters are reloaded before refreshUI(null), which reads their new
                    // default positions through load().
                    fragment.sendToAdapter.reload();
                    fragment.receiveFromAdapter.reload();
                    fragment.refreshUI(null);
                    break;
                case 1:
                    // Bundle.getInt returns 0 for a missing key, so replies to requests without a
                    // "caller" entry, such as HomeActionBackground's, show no dialog here.
                    if(bundle.getInt("caller") == 2) {
                        fragment.refreshUI(null);
                        fragment.showErrorDialog(R.string.server_fail_error, R.string.contact_url);
                    }
                    break;
                case 2:
                    if(bundle.getInt("caller") == 2) {
                        fragment.refreshUI(null);
                        fragment.showErrorDialog(R.string.unregistered_error, R.string.contact_url);
                    }
                    break;
                case 4:
                    break;
                default:
                    fragment.refreshUI(null);
                    fragment.showErrorDialog(R.string.undefined_error, 0);
                    Log.e("HomeFragment[parseResponseFromActivity]: Undefined response: " +
                            bundle.getInt("response"));
                    break;
            }
        }
    }

    /**
     * Return all UpdateItem from a SendToItem depending of their config
     *
     * @param sendToItem SendToItem returns values from
     * @param value      New value to bind
     * @return UpdateItem[] which all UpdateItems from this SendToItem
     */
    private static UpdateItem[] getUpdateItem(SendToItem sendToItem, boolean value) {
        UpdateItem updateItem[] = null;
        switch(sendToItem.getConfigType()) {
            case SendToItem.CONFIG:
                // A SINGLE CONFIG item yields one entry; if its parameter matches none of the
                // cases, the slot stays null.
                if(sendToItem.getType() == SendToItem.SINGLE) {
                    updateItem = new UpdateItem[1];
                    switch(sendToItem.getConfigParameter()) {
                        case SendToItem.ANONYMOUS_COMMUNITY:
                            updateItem[0] = new UpdateItem(UpdateItem.CONFIG,
                                    "anonymous_community", value);
                            break;
                        case SendToItem.EMAIL:
                            updateItem[0] = new UpdateItem(UpdateItem.CONFIG,
                                    "email", value);
                            break;
                        case SendToItem.MY_COMMUNITY:
                            updateItem[0] = new UpdateItem(UpdateItem.CONFIG,
                                    "my_community", value);
                            break;
                    }
                } else {
                    // Multi community item: one entry per value, with bit i of the mask choosing
                    // between value and false for configParameters[i].
                    updateItem = new UpdateItem[sendToItem.getValues().length];
                    /* Compute the different data */
                    int selectedValues = sendToItem.getSelectedValues();
                    int configParameters[] = sendToItem.getConfigParameters();
                    for(int i = 0; i < updateItem.length; i++) {
                        String configName = null;
                        switch(configParameters[i]) {
                            case SendToItem.ANONYMOUS_COMMUNITY:
                                configName = "anonymous_community";
                                break;
                            case SendToItem.EMAIL:
                                configName = "email";
                                break;
                            case SendToItem.MY_COMMUNITY:
                                configName = "my_community";
                                break;
                        }
                        if(configName != null) {
                            if(((1 << i) & selectedValues) != 0) {
                                updateItem[i] = new UpdateItem(UpdateItem.CONFIG, configName,
                                        (value ? value : false));
                            } else {
                                updateItem[i] = new UpdateItem(UpdateItem.CONFIG, configName,
                                        false);
                            }
                        }
                    }
                }
                break;
            case SendToItem.DEVICE:
                if(sendToItem.getType() == SendToItem.SINGLE) {
                    updateItem = new UpdateItem[1];
                    int deviceIds[];
                    switch(sendToItem.getConfigParameter()) {
                        // Device items are created with config parameter SendToItem.CONFIG by the
                        // adapter's load and reload, so this is the branch they take.
                        case SendToItem.CONFIG:
                            deviceIds = sendToItem.getDeviceIds();
                            updateItem[0] = new UpdateItem(UpdateItem.DEVICE,
                                    deviceIds[0], "captcha", value);
                            break;
                    }
                } else {
                    int deviceIds[];
                    switch(sendToItem.getConfigParameter()) {
                        case SendToItem.CONFIG:
                            deviceIds = sendToItem.getDeviceIds();
                            /* Compute the different data */
                            int selectedValues = sendToItem.getSelectedValues();
                            // Example: device ids {7, 9}, mask 1 and value true give device 7
                            // captcha=true and device 9 captcha=false.
                            updateItem = new UpdateItem[deviceIds.length];
                            for(int i = 0; i < deviceIds.length; i++) {
                                if(((1 << i) & selectedValues) != 0) {
                                    updateItem[i] = new UpdateItem(UpdateItem.DEVICE, deviceIds[i],
                                            "captcha", (value ? value : false));
                                } else {
                                    updateItem[i] = new UpdateItem(UpdateItem.DEVICE, deviceIds[i],
                                            "captcha", false);
                                }
                            }
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // Null when the config type matched no case; otherwise an array that may contain null
        // slots for unknown parameters.
        return updateItem;
    }

    /**
     * Ask server to refresh UI and to change some properties
     */
    private void refreshUI() {
        // The progress dialog stays up until parseResponseFromActivity dismisses it, or until
        // HomeAction reports a failure.
        showProgressDialog(R.string.loading);
        new HomeAction().execute(ACTION_REFRESH);
    }

    /**
     * Refresh UI absolutely
     *
     * @param view View to update user setting displaying
     */
    private void refreshUI(View view) {
        // Called with null from the static response path, in which case the fragment's current
        // view is used.
        if(view == null) {
            view = getView();
        }
        /* Nothing to update once the view no longer exists */
        if(view == null) {
            // A reply can arrive after the view is gone; then there are no controls to update.
            return;
        }
        /* Stored user configuration */
        Config config = new Config(context, "config");
        CheckBox button = null;
        boolean others = false;
        /* Others checkbox */
        button = (CheckBox) view.findViewById(R.id.others);
        button.setTag("others");
        // Both branches enable the box; the only difference is the checked state taken from the
        // stored "others" flag.
        if(config.getKeyAsBoolean("others", false) == true) {
            button.setEnabled(true);
            button.setChecked(true);
            others = true;
        } else {
            button.setEnabled(true);
            button.setChecked(false);
        }
        /* Waiting checkbox */
        button = (CheckBox) view.findViewById(R.id.waiting);
        button.setTag("waiting");
        if(config.getKeyAsBoolean("waiting", false) == true) {
            button.setEnabled(true);
            button.setChecked(true);
        } else {
            button.setEnabled(true);
            button.setChecked(false);
        }
        // "waiting" can only be ticked while "others" is on. This changes the display only and
        // sends no config update.
        if(others == false) {
            button.setEnabled(false);
            button.setChecked(false);
        }
        /* Is plugin activated? */
        if(config.getKeyAsBoolean("plugin", false) == true) {
            view.findViewById(R.id.plugin).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.plugin).setVisibility(View.GONE);
        }
        /* Load content of send_captcha_to spinner */
        Spinner spinner = (Spinner) view.findViewById(R.id.send_captcha_to);
        // load() builds the items once and afterwards returns the cached default position. After a
        // reload() that position has been recomputed, so this re-selects the right entry.
        spinner.setSelection(sendToAdapter.load());
        // The receive adapter needs the selected send item before load(), because its item count
        // depends on it.
        receiveFromAdapter.setSendToItem((SendToItem) spinner.getSelectedItem());
        /* Load content of receive_captcha_from spinner */
        spinner = (Spinner) view.findViewById(R.id.receive_captcha_from);
        // Stored as the spinner's original selection so the send listeners can return to it after
        // the receive list changes.
        spinner.setOriginalSelection(receiveFromAdapter.load());
    }

    /**
     * Use to change entirely values on server
     *
     * @param context CONTEXT
     * @param oldItem UpdateItem to remove
     * @param newItem UpdateItem to add
     */
    private static void update(Context context, UpdateItem oldItem[], UpdateItem newItem[]) {
        int size = 0;
        if(oldItem != null) {
            size += oldItem.length;
        }
        if(newItem != null) {
            size += newItem.length;
        }
        // A shared running index means the new items continue right after the old ones, with no
        // gap when one list is null.
        String values[] = new String[size*4 + 1];
        int index = 0;
        values[index] = ACTION_UPDATE_ALL;
        if(oldItem != null) {
            for(int i = 0; i < oldItem.length; i++) {
                values[index*4 + 1] = String.valueOf(oldItem[i].getType());
                values[index*4 + 2] = String.valueOf(oldItem[i].getId());
                values[index*4 + 3] = oldItem[i].getName();
                values[index*4 + 4] = (oldItem[i].getValue() ? "true" : "false");
                index++;
            }
        }
        if(newItem != null) {
            for(int i = 0; i < newItem.length; i++) {
                values[index*4 + 1] = String.valueOf(newItem[i].getType());
                values[index*4 + 2] = String.valueOf(newItem[i].getId());
                values[index*4 + 3] = newItem[i].getName();
                values[index*4 + 4] = (newItem[i].getValue() ? "true" : "false");
                index++;
            }
        }
        // Runs on a background thread; this method returns before the request is sent.
        new HomeActionBackground(context).execute(values);
    }

    /**
     * Use to update configurations values
     *
     * @param context  CONTEXT
     * @param newItems Table which contains each key with the new value
     */
    private static void updateConfig(Context context, UpdateItem... newItems) {
        String values[] = new String[newItems.length*2 + 1];
        values[0] = ACTION_UPDATE_CONFIG;
        for(int i = 0; i < newItems.length; i++) {
            values[i*2 + 1] = newItems[i].getName();
            values[i*2 + 2] = (newItems[i].getValue() ? "true" : "false");
        }
        new HomeActionBackground(context).execute(values);
    }

    /**
     * Static task, so it holds only the given context and not the fragment. It rebuilds Bundles
     * from the flat string array and calls the service. It also toggles the static WiFi lock when
     * this device's own captcha flag is in the update. No onPostExecute is defined, so its status
     * is not used here.
     */
    private static class HomeActionBackground extends AsyncTask<String, Void, Integer> {
        /* Different status after execution */
        private static final int STATUS_OK = 1;
        private static final int STATUS_FAIL = 2;
        /* Context */
        private Context context;

        /**
         * Constructor
         *
         * @param context CONTEXT
         */
        public HomeActionBackground(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(String... events) {
            Bundle bundle = new Bundle();
            Bundle parameters = new Bundle();
            /* Check which action is requested */
            if(events[0].equals(ACTION_UPDATE_ALL)) {
                // Integer division reverses update()'s layout; a trailing group of fewer than four
                // strings is dropped.
                final String types[] = new String[(events.length - 1) / 4];
                String ids[] = new String[types.length];
                String names[] = new String[types.length];
                String values[] = new String[types.length];
                // The lock is handled only when the device id is registered and the "prefWiFiLock"
                // preference is on; otherwise did is nulled and the check below never matches.
                String did = new Config(context, "register").getKeyAsString("device_did");
                Preferences preferences = new Preferences(context);
                /* Check if we need to change WiFi lock state */
                if(did == null || preferences.getBoolean("prefWiFiLock", false) == false) {
                    did = null;
                }
                for(int i = 0; i < names.length; i++) {
                    types[i] = events[i*4 + 1];
                    ids[i] = events[i*4 + 2];
                    names[i] = events[i*4 + 3];
                    values[i] = events[i*4 + 4];
                    // Only a DEVICE entry named "captcha" whose id string equals this device's
                    // stored id touches the lock. The ids came from String.valueOf of an int, so
                    // the comparison is textual.
                    if(types[i].equals(String.valueOf(UpdateItem.DEVICE)) && did != null && did.equals(ids[i]) &&
                            names[i].equals("captcha")) {
                        WifiManager wifiManager = (WifiManager) context.
                                getSystemService(Context.WIFI_SERVICE);
                        // Created lazily once and kept in a static field, so a later task can
                        // release the lock an earlier one acquired.
                        if(wifiLock == null) {
                            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                                    "JdCaptcha");
                        }
                        /* Yes we need... Switch */
                        if(values[i].equals("true")) {
                            if(wifiLock.isHeld() == false) {
                                wifiLock.acquire();
                            }
                        } else {
                            if(wifiLock.isHeld() == true) {
                                wifiLock.release();
                            }
                        }
                    }
                }
                // Each action code goes with a matching code inside "parameters": update-all uses
                // 118 with no inner action, while config updates use 101 with inner action 3.
                bundle.putInt("action", 118);
                parameters.putStringArray(TYPES, types);
                parameters.putStringArray(IDS, ids);
                parameters.putStringArray(NAMES, names);
                parameters.putStringArray(VALUES, values);
            } else if(events[0].equals(ACTION_UPDATE_CONFIG)) {
                // Reverses updateConfig's layout of name/value pairs.
                String names[] = new String[(events.length - 1) / 2];
                String values[] = new String[names.length];
                for(int i = 0; i < names.length; i++) {
                    names[i] = events[i*2 + 1];
                    values[i] = events[i*2 + 2];
                }
                bundle.putInt("action", 101);
                parameters.putStringArray(NAMES, names);
                parameters.putStringArray(VALUES, values);
                parameters.putInt("action", 3);
            } else {
                return Integer.valueOf(STATUS_FAIL);
            }
            /* Add response flags */
            bundle.putInt("responseOK", 0);
            bundle.putInt("responseFail", 1);
            bundle.putInt("responseNotRegistered", 2);
            /* Add parameters */
            bundle.putBundle("parameters", parameters);
            // The request goes to service 200; the status only says whether handing it over
            // worked.
            return JdCaptcha.sendService(context, 200, bundle) ? STATUS_OK : STATUS_FAIL;
        }
    }

    /**
     * Inner task, so it can use the fragment's sendService and dialogs. It sends two refresh
     * requests in order, and the second only if the first was handed over. Both mark caller 2 so
     * failures show dialogs. Their success codes 0 and 5 both lead to a reload in
     * parseResponseFromActivity.
     */
    private class HomeAction extends AsyncTask<String, Void, Integer> {
        /* Different status after execution */
        private static final int STATUS_OK = 1;
        private static final int STATUS_FAIL = 2;

        @Override
        protected Integer doInBackground(String... events) {
            /* Check if client can refresh UI */
            if(events[0].equals(ACTION_REFRESH)) {
                Bundle bundle = new Bundle();
                Bundle parameters = new Bundle();
                bundle.putInt("action", 101);
                bundle.putInt("caller", 2);
                bundle.putInt("responseOK", 0);
                bundle.putInt("responseFail", 1);
                bundle.putInt("responseNotRegistered", 2);
                parameters.putInt("action", 1);
                bundle.putBundle("parameters", parameters);
                // Stops at the first request that could not be handed over; onPostExecute then
                // shows the error.
                if(sendService(200, bundle) == false) {
                    return Integer.valueOf(STATUS_FAIL);
                }
                bundle = new Bundle();
                parameters = new Bundle();
                bundle.putInt("action", 103);
                bundle.putInt("caller", 2);
                bundle.putInt("responseOK", 5);
                bundle.putInt("responseFail", 1);
                bundle.putInt("responseNotRegistered", 2);
                parameters.putInt("action", 0);
                bundle.putBundle("parameters", parameters);
                if(sendService(200, bundle) == false) {
                    return Integer.valueOf(STATUS_FAIL);
                }
                return Integer.valueOf(STATUS_OK);
            }
            return Integer.valueOf(STATUS_FAIL);
        }

        /**
         * Success is left alone here because the progress dialog is dismissed when the reply
         * reaches parseResponseFromActivity.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if(result.intValue() != STATUS_OK) {
                dismissProgressDialog();
                showErrorDialog(R.string.internal_error, R.string.contact_url);
            }
        }
    }

    /**
     * Adapter for the receive spinner. Position 0 is always "my downloads", and position 1 exists
     * only when the user is in at least one community. receiveFrom is the default position derived
     * from stored config, and sendToItem decides whether position 1 is exposed.
     */
    public static class ReceiveFromAdapter implements ListAdapter, SpinnerAdapter {
        /* View type */
        public static final int TYPE_MINE = 0;
        public static final int TYPE_COMMUNITY = 1;
        /* List of DataSetObserver */
        private ArrayList<DataSetObserver> dataSetObserver;
        /* Context */
        private Context context;
        /* Loaded? */
        private boolean loaded;
        /* Items displayed in receive_captcha_from spinner */
        private ReceiveFromItem[] receiveFromItems;
        /* SendToItem from send_captcha_to spinner */
        private SendToItem sendToItem;
        /* Saved default selection */
        private int receiveFrom;
        /* Layout for creating views */
        private LayoutInflater layoutInflater;
        /* Communities data */
        private Communities communities;

        /**
         * Constructor
         *
         * @param context CONTEXT
         */
        public ReceiveFromAdapter(Context context) {
            // Items stay null until load(), so getCount is 0 and the spinner shows its loading
            // view.
            this.context = context;
            this.dataSetObserver = new ArrayList<DataSetObserver>();
            this.dataSetObserver.clear();
            this.receiveFromItems = null;
            this.loaded = false;
            this.receiveFrom = 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Hides the community item when the current send item offers no receive choice. Only
         * device entries are built with that choice on. Example: two items and the computer
         * selected give a count of 1, so position 1 cannot be selected or fetched.
         */
        @Override
        public int getCount() {
            if(receiveFromItems != null) {
                /* Does selection contains "With choice" */
                int isChoice = 0;
                if(receiveFromItems.length > 1 && sendToItem != null &&
                        sendToItem.hasReceiveCaptchaFromChoice() == false) {
                    isChoice = 1;
                }
                return receiveFromItems.length - isChoice;
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a hidden or out-of-range position; the getView overload then leaves
            // the row blank.
            return ((position < 0) || (position >= getCount())) ? null : receiveFromItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_MINE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent, false);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Returns false whatever the item count, so the spinner decides emptiness from getCount.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Load all receive items from its source
         *
         * @return The receive item to select
         */
        public int load() {
            /* Load only if it's not be done yet */
            if(loaded == false) {
                /* Initialise return value */
                receiveFrom = 0;
                /* On which configuration load data */
                Config anonymous = new Config(context, "anonymous");
                /* How many items */
                int itemNumber = 0;
                /* Is user is member of one community at least (anonymous or personal) */
                boolean isAnonymous = false, isMyCommunity = false;
                /* Get list… */
                communities = new Communities(context);
                /* All user's community */
                if(communities.getCount() > 0) {
                    // itemNumber is at most 1: being in both kinds of community still yields a
                    // single combined item.
                    itemNumber = 1;
                    isMyCommunity = true;
                }
                if(anonymous.getKeyAsBoolean("subscribed") == true) {
                    itemNumber = 1;
                    isAnonymous = true;
                }
                /* Create data: "from my downloads" action + all community followed */
                layoutInflater = (LayoutInflater) context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // One slot for "my downloads" plus one optional community slot.
                receiveFromItems = new ReceiveFromItem[itemNumber + 1];
                int item = 0;
                /* From my downloads */
                receiveFromItems[item] = new ReceiveFromItem(Utilities.getString(context,
                        R.string.my_downloads), null, ReceiveFromItem.SINGLE);
                // Config type NONE makes receiveFromExecute ignore this item.
                receiveFromItems[item].setConfigParameters(ReceiveFromItem.NONE,
                        ReceiveFromItem.NONE);
                item++;
                /* Next all communities */
                if(itemNumber > 0) {
                    /* Check all communities */
                    Config config = new Config(context, "config");
                    /* From downloads */
                    if(isMyCommunity == true && isAnonymous == true) {
                        // Member of both: one MULTI_PLUS item whose two values are the anonymous
                        // and the personal community; setValues ticks both, and the mask is
                        // replaced below.
                        receiveFromItems[item] = new ReceiveFromItem(Utilities.getString(context,
                                R.string.my_downloads), Utilities.getString(context,
                                R.string.community_s), ReceiveFromItem.MULTI_PLUS);
                        receiveFromItems[item].setValues(
                                Utilities.getString(context, R.string.anonymous_community),
                                Utilities.getString(context, R.string.my_community));
                        receiveFromItems[item].setConfigParameters(ReceiveFromItem.CONFIG,
                                new int[] { ReceiveFromItem.ANONYMOUS_COMMUNITY,
                                        ReceiveFromItem.MY_COMMUNITY });
                        /* Which?! */
                        int selectedValues = 0;
                        // Bit 0 stands for "anonymous" and bit 1 for "community". Example: only
                        // community on gives mask 2 and default position 1. Neither on gives mask
                        // 3, both shown ticked, while the default stays 0.
                        if(config.getKeyAsBoolean("anonymous") == true) {
                            selectedValues++;
                            receiveFrom = 1;
                        }
                        if(config.getKeyAsBoolean("community") == true) {
                            selectedValues += 2;
                            receiveFrom = 1;
                        }
                        if(selectedValues == 0) {
                            selectedValues = 3;
                        }
                        receiveFromItems[item].setSelectedValues(selectedValues);
                    } else if(isMyCommunity == true) {
                        // Only the personal community: a SINGLE item whose subtitle names it.
                        receiveFromItems[item] = new ReceiveFromItem(Utilities.getString(context,
                                R.string.my_downloads), Utilities.getString(context,
                                R.string.my_community), ReceiveFromItem.SINGLE);
                        receiveFromItems[item].setConfigParameters(ReceiveFromItem.CONFIG,
                                ReceiveFromItem.MY_COMMUNITY);
                        if(config.getKeyAsBoolean("community") == true) {
                            receiveFrom = 1;
                        }
                    } else {
                        // Only the anonymous community.
                        receiveFromItems[item] = new ReceiveFromItem(Utilities.getString(context,
                                R.string.my_downloads), Utilities.getString(context,
                                R.string.anonymous_community), ReceiveFromItem.SINGLE);
                        receiveFromItems[item].setConfigParameters(ReceiveFromItem.CONFIG,
                                ReceiveFromItem.ANONYMOUS_COMMUNITY);
                        if(config.getKeyAsBoolean("anonymous") == true) {
                            receiveFrom = 1;
                        }
                    }
                }
                /* Refresh UI if needed */
                refreshData();
                // Later load() calls skip the rebuild and return the cached receiveFrom; reload()
                // is the way to rebuild.
                loaded = true;
            }
            return receiveFrom;
        }

        /**
         * Refresh informations displayed if it's needed
         */
        public void refreshData() {
            // Notifies every registered observer so the spinner re-reads the count and views.
            for(int i = 0; i < dataSetObserver.size(); i++) {
                dataSetObserver.get(i).onChanged();
            }
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Removing first keeps an observer from being registered twice and notified twice.
            unregisterDataSetObserver(observer);
            dataSetObserver.add(observer);
        }

        /**
         * Just reload the content
         */
        public void reload() {
            // Rebuilds the list after new server data while reusing existing item objects where
            // their kind is unchanged. Falls back to a full load() when nothing was loaded yet.
            if(loaded == false) {
                load();
            } else {
                /* Initialise return value */
                receiveFrom = 0;
                /* On which configuration load data */
                Config anonymous = new Config(context, "anonymous");
                /* Is it a choice and how many items */
                int originalItemNumber = ((receiveFromItems.length == 2) ? 1 : 0);
                int itemNumber = 0;
                /* Is user is member of one community at least (anonymous or personal) */
                boolean isAnonymous = false, isMyCommunity = false;
                /* Get list… */
                communities = new Communities(context);
                /* All user's community */
                if(communities.getCount() > 0) {
                    itemNumber = 1;
                    isMyCommunity = true;
                }
                if(anonymous.getKeyAsBoolean("subscribed") == true) {
                    itemNumber = 1;
                    isAnonymous = true;
                }
                /* Create data: "from my downloads" action + all community followed */
                ReceiveFromItem[] newReceiveFromItems = new ReceiveFromItem[itemNumber + 1];
                int originalItem = 0;
                int item = 0;
                // The "my downloads" item is reused as is.
                newReceiveFromItems[item] = receiveFromItems[originalItem];
                item++;
                originalItem++;
                /* Next all communities */
                if(itemNumber > 0) {
                    /* Check all communities */
                    Config config = new Config(context, "config");
                    /* From downloads */
                    if(originalItemNumber > 0) {
                        /* Have we changed the choice? */
                        boolean originalIsAnonymous = false, originalIsMyCommunity = false;
                        // Infers the old community kind: a non-SINGLE item stands for both; a
                        // SINGLE item stands for the personal community when its parameter is
                        // MY_COMMUNITY, and for the anonymous one otherwise.
                        if(receiveFromItems[originalItem].getType() != ReceiveFromItem.SINGLE) {
                            originalIsAnonymous = originalIsMyCommunity = true;
                        } else {
                            if(receiveFromItems[originalItem].getConfigParameter() ==
                                    ReceiveFromItem.MY_COMMUNITY) {
                                originalIsMyCommunity = true;
                            } else {
                                originalIsAnonymous = true;
                            }
                        }
                        // Same kind as before: the object is kept and only the mask and default
                        // position are recomputed. The mask is stored only on the combined
                        // MULTI_PLUS item.
                        if(originalIsAnonymous == isAnonymous &&
                                originalIsMyCommunity == isMyCommunity) {
                            newReceiveFromItems[item] = receiveFromItems[originalItem];
                            /* Which?! */
                            int selectedValues = 0;
                            if(config.getKeyAsBoolean("anonymous") == true) {
                                selectedValues++;
                                // originalItem is 1 here, so the default becomes the community
                                // item as in load().
                                receiveFrom = originalItem;
                            }
                            if(config.getKeyAsBoolean("community") == true) {
                                selectedValues += 2;
                                receiveFrom = originalItem;
                            }
                            if(selectedValues == 0) {
                                selectedValues = 3;
                            }
                            if(isMyCommunity == true && isAnonymous == true) {
                                newReceiveFromItems[item].setSelectedValues(selectedValues);
                            }
                        } else {
                            // The kind changed, so a fresh item is built the same way load()
                            // builds it.
                            if(isMyCommunity == true && isAnonymous == true) {
                                newReceiveFromItems[item] = new ReceiveFromItem(
                                        Utilities.getString(context, R.string.my_downloads), Utilities.
                                        getString(context, R.string.community_s),
                                        ReceiveFromItem.MULTI_PLUS);
                                newReceiveFromItems[item].setValues(
                                        Utilities.getString(context, R.string.anonymous_community),
                                        Utilities.getString(context, R.string.my_community));
                                newReceiveFromItems[item].setConfigParameters(
                                        ReceiveFromItem.CONFIG,
                                        new int[] { ReceiveFromItem.ANONYMOUS_COMMUNITY,
                                                ReceiveFromItem.MY_COMMUNITY });
                                /* Which?! */
                                int selectedValues = 0;
                                if(config.getKeyAsBoolean("anonymous") == true) {
                                    selectedValues++;
                                    receiveFrom = originalItem;
                                }
                                if(config.getKeyAsBoolean("community") == true) {
                                    selectedValues += 2;
                                    receiveFrom = originalItem;
                                }
                                if(selectedValues == 0) {
                                    selectedValues = 3;
                                }
                                newReceiveFromItems[item].setSelectedValues(selectedValues);
                            } else if(isMyCommunity == true) {
                                newReceiveFromItems[item] = new ReceiveFromItem(
                                        Utilities.getString(context, R.string.my_downloads), Utilities.
                                        getString(context, R.string.my_community),
                                        ReceiveFromItem.SINGLE);
                                newReceiveFromItems[item].setConfigParameters(
                                        ReceiveFromItem.CONFIG, ReceiveFromItem.MY_COMMUNITY);
                                if(config.getKeyAsBoolean("community") == true) {
                                    receiveFrom = originalItem;
                                }
                            } else {
                                newReceiveFromItems[item] = new ReceiveFromItem(
                                        Utilities.getString(context, R.string.my_downloads), Utilities.
                                        getString(context, R.string.anonymous_community),
                                        ReceiveFromItem.SINGLE);
                                newReceiveFromItems[item].setConfigParameters(
                                        ReceiveFromItem.CONFIG, ReceiveFromItem.ANONYMOUS_COMMUNITY);
                                if(config.getKeyAsBoolean("anonymous") == true) {
                                    receiveFrom = originalItem;
                                }
                            }
                        }
                    } else {
                        // There was no community item before; it is built from scratch.
                        if(isMyCommunity == true && isAnonymous == true) {
                            newReceiveFromItems[item] = new ReceiveFromItem(
                                    Utilities.getString(context, R.string.my_downloads), Utilities.
                                    getString(context, R.string.community_s),
                                    ReceiveFromItem.MULTI_PLUS);
                            newReceiveFromItems[item].setValues(
                                    Utilities.getString(context, R.string.anonymous_community),
                                    Utilities.getString(context, R.string.my_community));
                            newReceiveFromItems[item].setConfigParameters(
                                    ReceiveFromItem.CONFIG,
                                    new int[] { ReceiveFromItem.ANONYMOUS_COMMUNITY,
                                            ReceiveFromItem.MY_COMMUNITY });
                            /* Which?! */
                            int selectedValues = 0;
                            if(config.getKeyAsBoolean("anonymous") == true) {
                                selectedValues++;
                                receiveFrom = originalItem;
                            }
                            if(config.getKeyAsBoolean("community") == true) {
                                selectedValues += 2;
                                receiveFrom = originalItem;
                            }
                            if(selectedValues == 0) {
                                selectedValues = 3;
                            }
                            newReceiveFromItems[item].setSelectedValues(selectedValues);
                        } else if(isMyCommunity == true) {
                            newReceiveFromItems[item] = new ReceiveFromItem(
                                    Utilities.getString(context, R.string.my_downloads), Utilities.
                                    getString(context, R.string.my_community),
                                    ReceiveFromItem.SINGLE);
                            newReceiveFromItems[item].setConfigParameters(ReceiveFromItem.CONFIG,
                                    ReceiveFromItem.MY_COMMUNITY);
                            if(config.getKeyAsBoolean("community") == true) {
                                receiveFrom = originalItem;
                            }
                        } else {
                            newReceiveFromItems[item] = new ReceiveFromItem(
                                    Utilities.getString(context, R.string.my_downloads), Utilities.
                                    getString(context, R.string.anonymous_community),
                                    ReceiveFromItem.SINGLE);
                            newReceiveFromItems[item].setConfigParameters(ReceiveFromItem.CONFIG,
                                    ReceiveFromItem.ANONYMOUS_COMMUNITY);
                            if(config.getKeyAsBoolean("anonymous") == true) {
                                receiveFrom = originalItem;
                            }
                        }
                        item++;
                    }
                }
                /* Refresh UI if needed */
                refreshData();
                receiveFromItems = newReceiveFromItems;
                loaded = true;
            }
        }

        /**
         * Define which send item the user has selected
         *
         * @param item SendToItem concerning
         */
        public void setSendToItem(SendToItem item) {
            // getCount depends on this item, so observers are told once the list exists.
            this.sendToItem = item;
            if(loaded == true) {
                refreshData();
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Observers that were never registered are ignored.
            if(dataSetObserver.contains(observer) == true) {
                dataSetObserver.remove(observer);
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows use the same builder with the drop-down flag set.
            return getView(position, convertView, parent, true);
        }

        /**
         * Inflates a fresh row on each call and ignores convertView. Drop-down rows show the item
         * title, with a marker and the community icon for MULTI_PLUS. The closed spinner shows
         * getValuesString, the user's current selection.
         */
        public View getView(int position, View convertView, ViewGroup parent, boolean dropDown) {
            LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.receiving_from,
                    parent, false);
            /* Get all views */
            TextView titleView = (TextView) linearLayout.findViewById(R.id.title);
            ImageView iconView = (ImageView) linearLayout.findViewById(R.id.icon);
            /* Make them unselectable and "un-clickable" */
            titleView.setFocusable(false);
            titleView.setClickable(false);
            ReceiveFromItem item = (ReceiveFromItem) getItem(position);
            if(item != null) {
                if(dropDown == true && item.getType() == ReceiveFromItem.MULTI_PLUS) {
                    titleView.setAppend(1);
                    iconView.setImageResource(R.drawable.download_community);
                } else {
                    titleView.setAppend(0);
                    iconView.setImageResource(R.drawable.download);
                }
                if(dropDown == true) {
                    titleView.setCustomText(item.getTitle());
                } else {
                    titleView.setCustomText(item.getValuesString());
                }
            }
            if(dropDown == true) {
                // Opaque dark grey background, applied only to drop-down rows.
                linearLayout.setBackgroundColor(0xFF222222);
            }
            return linearLayout;
        }
    }

    /**
     * Receive spinner entry. values and the selectedValues bit mask are parallel: bit i ticks
     * values[i]. SINGLE items use configParameter and multi items configParameters. Its constant
     * values differ from SendToItem's, for example SINGLE is 1 here and 2 there, so the two sets
     * must not be mixed.
     */
    public static class ReceiveFromItem {
        /* Type */
        public static final int MULTI_PLUS = 0;
        public static final int SINGLE = 1;
        /* Config type */
        public static final int CONFIG = 1;
        /* Config parameters */
        public static final int NONE = 0;
        public static final int ANONYMOUS_COMMUNITY = 1;
        public static final int MY_COMMUNITY = 2;
        /* Data */
        private String title, subTitle;
        private int type;
        private String[] values;
        private int selectedValues;
        /* Configuration */
        private int configType;
        private int configParameter;
        private int[] configParameters;

        /**
         * Constructor
         *
         * @param title    First title
         * @param subTitle Second title
         * @param type     Type of receive item
         */
        public ReceiveFromItem(String title, String subTitle, int type) {
            // Config type stays 0 until setConfigParameters is called; 0 is not CONFIG, so
            // receiveFromExecute ignores such an item.
            this.title = title;
            this.subTitle = subTitle;
            this.type = type;
        }

        /**
         * Add a community to selected values
         *
         * @param bitmask Bitmask which contains community id to add
         * @return True if community added
         */
        public boolean addSelectedCommunityId(int bitmask) {
            // Adds the bits only when none of them is set yet. Example: mask 1, add 2 gives 3 and
            // true; adding 3 then returns false because bit 0 is already set.
            if((selectedValues & bitmask) == 0) {
                selectedValues += bitmask;
                return true;
            }
            return false;
        }

        /**
         * Return config parameter associated with the item
         *
         * @return Config parameter
         */
        public int getConfigParameter() {
            return configParameter;
        }

        /**
         * Return config parameters associated with the item
         *
         * @return All config parameters
         */
        public int[] getConfigParameters() {
            return configParameters;
        }

        /**
         * Return config type of the item
         *
         * @return Config type
         */
        public int getConfigType() {
            return configType;
        }

        /**
         * Get selected values
         *
         * @return Selected values
         */
        public int getSelectedValues() {
            return selectedValues;
        }

        /**
         * Return the title
         *
         * @return Title, followed by the second title if any
         */
        public String getTitle() {
            // Example: title "A" and subtitle "B" give "A + B".
            return ((subTitle != null) ? title + " + " + subTitle : title);
        }

        /**
         * Return type of this item
         *
         * @return Item type
         */
        public int getType() {
            return type;
        }

        /**
         * Return all choice value of the received item
         *
         * @return All values
         */
        public String[] getValues() {
            return values;
        }

        /**
         * Return user friendly values
         *
         * @return User selection in string format
         */
        public String getValuesString() {
            // Starts from the title, adds the subtitle for SINGLE items, then appends each ticked
            // value joined by " + ". Example: title "A", a MULTI_PLUS item with values {X, Y} and
            // mask 2 give "A + Y".
            String valuesString = title;
            if(subTitle != null && getType() == ReceiveFromItem.SINGLE) {
                valuesString += " + " + subTitle;
            }
            if(values != null) {
                for(int i = 0; i < values.length; i++) {
                    int bitmask = 1 << i;
                    if((selectedValues & bitmask) != 0) {
                        /* Add plus if string is not initial */
                        if(valuesString.equals("") == false) {
                            valuesString += " + ";
                        }
                        valuesString += values[i];
                    }
                }
            }
            return valuesString;
        }

        /**
         * Remove a community from selected values
         *
         * @param bitmask Bitmask which contains community id to remove
         * @return True if community removed
         */
        public boolean removeSelectedCommunityId(int bitmask) {
            // For a single-bit argument, clears that bit and returns true, or returns false when
            // it was already clear.
            if((selectedValues & bitmask) != 0) {
                selectedValues -= bitmask;
                return true;
            }
            return false;
        }

        /**
         * Set config parameters of the item
         *
         * @param configType      Config type
         * @param configParameter Config parameter linked
         */
        public void setConfigParameters(int configType, int configParameter) {
            this.configType = configType;
            this.configParameter = configParameter;
        }

        /**
         * Set config parameters of the item
         *
         * @param configType       Config type
         * @param configParameters Config parameters linked
         */
        public void setConfigParameters(int configType, int[] configParameters) {
            this.configType = configType;
            this.configParameters = configParameters;
        }

        /**
         * Set the selected values
         *
         * @param ids Bitmask of selected values, ordered from lowest to highest bit
         */
        public void setSelectedValues(int ids) {
            this.selectedValues = ids;
        }

        /**
         * Set choice values and select all of them
         *
         * @param values Values to set
         */
        public void setValues(String... values) {
            // Ticks every value: the loop sets the low n bits, so two values give mask 3. Callers
            // that want another selection call setSelectedValues afterwards.
            this.values = values;
            this.selectedValues = 0;
            for(int i = 0; i < values.length; i++) {
                selectedValues = (selectedValues << 1) + 1;
            }
        }
    }

    /**
     * Adapter for the send spinner, laid out by position: 0 computer, 1 device entry, 2 community
     * entry when the user is in a community, and email last. sendTo is the default position
     * computed from device states and stored config.
     */
    public static class SendToAdapter implements ListAdapter, SpinnerAdapter {
        /* View type */
        public static final int TYPE_COMPUTER = 0;
        public static final int TYPE_DEVICE = 1;
        public static final int TYPE_COMMUNITY = 2;
        public static final int TYPE_EMAIL = 3;
        /* List of DataSetObserver */
        private ArrayList<DataSetObserver> dataSetObserver;
        /* Context */
        private Context context;
        /* Loaded? */
        private boolean loaded;
        /* Items displayed in send_captcha_to spinner */
        private SendToItem[] sendToItems;
        /* Saved default selection */
        private int sendTo;
        /* Layout for creating views */
        private LayoutInflater layoutInflater;
        /* Devices data */
        private Devices devices;
        /* Communities data */
        private Communities communities;

        /**
         * Constructor
         *
         * @param context CONTEXT
         */
        public SendToAdapter(Context context) {
            // Items stay null until load(), so getCount is 0 and the loading view shows.
            this.context = context;
            this.dataSetObserver = new ArrayList<DataSetObserver>();
            this.dataSetObserver.clear();
            this.sendToItems = null;
            this.loaded = false;
            this.sendTo = 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getCount() {
            // Unlike the receive adapter, no item is ever hidden.
            return (sendToItems != null) ? sendToItems.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return ((position < 0) || (position >= getCount())) ? null : sendToItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // A single view type is reported, matching getViewTypeCount.
            return TYPE_COMPUTER;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent, false);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Load all send items from its source
         *
         * @return The send item to select
         */
        public int load() {
            /* Load only if it's not be done yet */
            if(loaded == false) {
                /* First initialise return value */
                sendTo = 0;
                /* On which configuration load data */
                Config anonymous = new Config(context, "anonymous");
                // "anonymous" holds the subscription flag and "config" holds the per-destination
                // flags.
                Config config = new Config(context, "config");
                /* How many items */
                int itemNumber = 0;
                /* Is user is member of one community at least (anonymous or personal) */
                boolean isAnonymous = false, isMyCommunity = false;
                /* Get list… */
                communities = new Communities(context);
                /* All user's community */
                if(communities.getCount() > 0) {
                    // As on the receive side, both memberships together still add only one item.
                    itemNumber = 1;
                    isMyCommunity = true;
                }
                if(anonymous.getKeyAsBoolean("subscribed") == true) {
                    itemNumber = 1;
                    isAnonymous = true;
                }
                /* Create data: computer + device(s) + community + email */
                layoutInflater = (LayoutInflater) context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Computer, device and email always exist, plus an optional community item.
                // Example: a member of both communities gets four items, with email at position 3.
                sendToItems = new SendToItem[itemNumber + 3];
                int item = 0;
                /* Computer */
                sendToItems[item] = new SendToItem(context, R.drawable.computer,
                        Utilities.getString(context, R.string.computer), SendToItem.SINGLE, false);
                // Config type NONE makes getUpdateItem return null, so choosing the computer only
                // turns off the previous destination.
                sendToItems[item].setConfigParameters(SendToItem.NONE, SendToItem.NONE);
                item++;
                /* Device(s) */
                devices = new Devices(context);
                // Any count other than exactly one, zero included, gives a MULTI_AND list; with
                // zero devices it has no values and mask 0. Device entries are the only ones built
                // with the receive choice on.
                if(devices.getCount() != 1) {
                    /* Not exactly one device */
                    sendToItems[item] = new SendToItem(context, R.drawable.phablet,
                            Utilities.getString(context, R.string.device_s), SendToItem.MULTI_AND,
                            true);
                    String[] values = new String[devices.getCount()];
                    int[] deviceIds = new int[devices.getCount()];
                    int selectedValues = 0;
                    for(int i = 0; i < devices.getCount(); i++) {
                        Device device = devices.getDevice(i);
                        // Devices in state 1 are ticked and make the device entry the default.
                        // Example: three devices with devices 0 and 2 in that state give mask 5.
                        if(device.hasState(1)) {
                            selectedValues += (1 << i);
                            sendTo = 1;
                        }
                        values[i] = device.getName();
                        deviceIds[i] = device.getUID();
                    }
                    // Device items use config type DEVICE with parameter CONFIG, the combination
                    // getUpdateItem checks for.
                    sendToItems[item].setConfigParameters(SendToItem.DEVICE, SendToItem.CONFIG);
                    sendToItems[item].setDeviceIds(deviceIds);
                    sendToItems[item].setValues(values);
                    // Set after setValues, which would otherwise tick every device.
                    sendToItems[item].setSelectedValues(selectedValues);
                    item++;
                } else {
                    /* Only one device */
                    Device device = devices.getDevice(0);
                    // A lone device is shown with its own icon and name instead of the generic
                    // device label.
                    sendToItems[item] = new SendToItem(context, device.getIcon(), device.getName(),
                            SendToItem.SINGLE, true);
                    sendToItems[item].setConfigParameters(SendToItem.DEVICE, SendToItem.CONFIG);
                    sendToItems[item].setDeviceIds(new int[] { device.getUID() });
                    if(sendTo == 0 && device.hasState(1)) {
                        sendTo = 1;
                    }
                    item++;
                }
                /* Then communities */
                if(itemNumber > 0) {
                    // The default moves to the community entry only if no device claimed it; the
                    // priority is device, then community, then email.
                    if(isAnonymous == true && isMyCommunity == true) {
                        int selectedValues = 0;
                        sendToItems[item] = new SendToItem(context, R.drawable.community,
                                Utilities.getString(context, R.string.community_s),
                                SendToItem.MULTI_OR, false);
                        sendToItems[item].setValues(Utilities.getString(context,
                                R.string.anonymous_community), Utilities.getString(context,
                                R.string.my_community));
                        sendToItems[item].setConfigParameters(SendToItem.CONFIG,
                                new int[] { SendToItem.ANONYMOUS_COMMUNITY, SendToItem.MY_COMMUNITY });
                        // Bit 0 stands for "anonymous_community" and bit 1 for "my_community".
                        // Unlike the receive side, an empty mask stays 0.
                        if(config.getKeyAsBoolean("anonymous_community", false) == true) {
                            if(sendTo == 0) {
                                sendTo = 2;
                            }
                            selectedValues++;
                        }
                        if(config.getKeyAsBoolean("my_community", false) == true) {
                            if(sendTo == 0) {
                                sendTo = 2;
                            }
                            selectedValues += 2;
                        }
                        sendToItems[item].setSelectedValues(selectedValues);
                        item++;
                    } else if(isAnonymous == true) {
                        sendToItems[item] = new SendToItem(context, R.drawable.community,
                                Utilities.getString(context, R.string.anonymous_community),
                                SendToItem.SINGLE, false);
                        sendToItems[item].setConfigParameters(SendToItem.CONFIG,
                                SendToItem.ANONYMOUS_COMMUNITY);
                        if(sendTo == 0 &&
                                config.getKeyAsBoolean("anonymous_community", false) == true) {
                            sendTo = 2;
                        }
                        item++;
                    } else {
                        sendToItems[item] = new SendToItem(context, R.drawable.community,
                                Utilities.getString(context, R.string.my_community),
                                SendToItem.SINGLE, false);
                        sendToItems[item].setConfigParameters(SendToItem.CONFIG,
                                SendToItem.MY_COMMUNITY);
                        if(sendTo == 0 && config.getKeyAsBoolean("my_community", false) == true) {
                            sendTo = 2;
                        }
                        item++;
                    }
                }
                /* Then email */
                sendToItems[item] = new SendToItem(context, R.drawable.email,
                        Utilities.getString(context, R.string.email), SendToItem.SINGLE, false);
                sendToItems[item].setConfigParameters(SendToItem.CONFIG, SendToItem.EMAIL);
                // Email's position depends on whether a community item exists: 3 with one, 2
                // without.
                if(sendTo == 0 && config.getKeyAsBoolean("email", false) == true) {
                    if(itemNumber > 0) {
                        sendTo = 3;
                    } else {
                        sendTo = 2;
                    }
                }
                /* Refresh UI if needed */
                refreshData();
                // Later load() calls return the cached sendTo until reload() recomputes it.
                loaded = true;
            }
            return sendTo;
        }

        /**
         * Refresh informations displayed if it's needed
         */
        public void refreshData() {
            for(int i = 0; i < dataSetObserver.size(); i++) {
                dataSetObserver.get(i).onChanged();
            }
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Removing first keeps an observer from being registered twice.
            unregisterDataSetObserver(observer);
            dataSetObserver.add(observer);
        }

        /**
         * Just reload the content
         */
        public void reload() {
            // Rebuilds the list after new server data, reusing item objects whose kind is
            // unchanged, and recomputes sendTo with the same priority as load().
            if(loaded == false) {
                load();
            } else {
                /* Is there changes in communities */
                int originalItemNumber = ((sendToItems.length > 3) ? 1 : 0);
                /* First initialise return value */
                sendTo = 0;
                /* On which configuration load data */
                Config anonymous = new Config(context, "anonymous");
                Config config = new Config(context, "config");
                /* Is it a choice and how many items */
                int itemNumber = 0;
                /* Is user is member of one community at least (anonymous or personal) */
                boolean isAnonymous = false, isMyCommunity = false;
                /* Get list… */
                communities = new Communities(context);
                /* All user's community */
                if(communities.getCount() > 0) {
                    itemNumber = 1;
                    isMyCommunity = true;
                }
                if(anonymous.getKeyAsBoolean("subscribed") == true) {
                    itemNumber = 1;
                    isAnonymous = true;
                }
                /* Create data: computer + device(s) + community + email */
                SendToItem[] newSendToItems = new SendToItem[itemNumber + 3];
                int originalItem = 0;
                int item = 0;
                /* Computer */
                newSendToItems[item] = sendToItems[originalItem];
                item++;
                originalItem++;
                /* Device(s) */
                devices = new Devices(context);
                // The device entry is rebuilt only when its kind changes between single and multi.
                // Otherwise the existing object is kept and its devices and mask are refreshed.
                if(sendToItems[originalItem].getType() == SendToItem.SINGLE) {
                    // The entry was single and now is not: a new MULTI_AND list is built as in
                    // load().
                    if(devices.getCount() != 1) {
                        /* Not exactly one device */
                        newSendToItems[item] = new SendToItem(context, R.drawable.phablet,
                                Utilities.getString(context, R.string.device_s),
                                SendToItem.MULTI_AND, true);
                        String[] values = new String[devices.getCount()];
                        int[] deviceIds = new int[devices.getCount()];
                        int selectedValues = 0;
                        for(int i = 0; i < devices.getCount(); i++) {
                            Device device = devices.getDevice(i);
                            if(device.hasState(1)) {
                                selectedValues += (1 << i);
                                if(sendTo == 0) {
                                    sendTo = 1;
                                }
                            }
                            values[i] = device.getName();
                            deviceIds[i] = device.getUID();
                        }
                        newSendToItems[item].setConfigParameters(SendToItem.DEVICE,
                                SendToItem.CONFIG);
                        newSendToItems[item].setDeviceIds(deviceIds);
                        newSendToItems[item].setValues(values);
                        newSendToItems[item].setSelectedValues(selectedValues);
                    } else {
                        /* Only one device */
                        Device device = devices.getDevice(0);
                        // Still a single device: the old object is kept together with its icon,
                        // name and id.
                        newSendToItems[item] = sendToItems[originalItem];
                        if(sendTo == 0 && device.hasState(1)) {
                            sendTo = 1;
                        }
                    }
                } else {
                    if(devices.getCount() != 1) {
                        /* Not exactly one device */
                        newSendToItems[item] = sendToItems[originalItem];
                        String[] values = new String[devices.getCount()];
                        int[] deviceIds = new int[devices.getCount()];
                        int selectedValues = 0;
                        for(int i = 0; i < devices.getCount(); i++) {
                            Device device = devices.getDevice(i);
                            if(device.hasState(1)) {
                                selectedValues += (1 << i);
                                if(sendTo == 0) {
                                    sendTo = 1;
                                }
                            }
                            values[i] = device.getName();
                            deviceIds[i] = device.getUID();
                        }
                        newSendToItems[item].setDeviceIds(deviceIds);
                        newSendToItems[item].setValues(values);
                        newSendToItems[item].setSelectedValues(selectedValues);
                    } else {
                        /* Only one device */
                        Device device = devices.getDevice(0);
                        // The list shrank to one device: a new single entry is built from it.
                        newSendToItems[item] = new SendToItem(context, device.getIcon(),
                                device.getName(), SendToItem.SINGLE, true);
                        newSendToItems[item].setConfigParameters(SendToItem.DEVICE,
                                SendToItem.CONFIG);
                        newSendToItems[item].setDeviceIds(new int[] { device.getUID() });
                        if(sendTo == 0 && device.hasState(1)) {
                            sendTo = 1;
                        }
                    }
                }
                item++;
                originalItem++;
                /* Then communities */
                if(originalItemNumber > 0 && itemNumber == 0) {
                    originalItem++;
                } else if(originalItemNumber == 0 && itemNumber > 0) {
                    if(isAnonymous == true && isMyCommunity == true) {
                        int selectedValues = 0;
                        newSendToItems[item] = new SendToItem(context, R.drawable.community,
                                Utilities.getString(context, R.string.community_s),
                                SendToItem.MULTI_OR, false);
                        newSendToItems[item].setValues(Utilities.getString(context,
                                R.string.anonymous_community), Utilities.getString(context,
                                R.string.my_community));
                        newSendToItems[item].setConfigParameters(SendToItem.CONFIG,
                                new int[] { SendToItem.ANONYMOUS_COMMUNITY, SendToItem.MY_COMMUNITY });
                        if(config.getKeyAsBoolean("anonymous_community", false) == true) {
                            if(sendTo == 0) {
                                sendTo = 2;
                            }
                            selectedValues++;
                        }
                        if(config.getKeyAsBoolean("my_community", false) == true) {
                            if(sendTo == 0) {
                                sendTo = 2;
                            }
                            selectedValues += 2;
                        }
                        newSendToItems[item].setSelectedValues(selectedValues);
                        item++;
                    } else if(isAnonymous == true) {
                        newSendToItems[item] = new SendToItem(context, R.drawable.community,
                                Utilities.getString(context, R.string.anonymous_community),
                                SendToItem.SINGLE, false);
                        newSendToItems[item].setConfigParameters(SendToItem.CONFIG,
                                SendToItem.ANONYMOUS_COMMUNITY);
                        if(sendTo == 0 &&
                                config.getKeyAsBoolean("anonymous_community", false) == true) {
                            sendTo = 2;
                        }
                        item++;
                    } else {
                        newSendToItems[item] = new SendToItem(context, R.drawable.community,
                                Utilities.getString(context, R.string.my_community),
                                SendToItem.SINGLE, false);
                        newSendToItems[item].setConfigParameters(SendToItem.CONFIG,
                                SendToItem.MY_COMMUNITY);
                        if(sendTo == 0 && config.getKeyAsBoolean("my_community", false) == true) {
                            sendTo = 2;
                        }
                        item++;
                    }
                } else if(originalItemNumber > 0) {
                    // A community item existed before and still exists: its old kind is compared
                    // with the current memberships.
                    boolean originalIsAnonymous = false, originalIsMyCommunity = false;
                    if(sendToItems[originalItem].getType() != SendToItem.SINGLE) {
                        originalIsAnonymous = originalIsMyCommunity = true;
                    } else {
                        int configParameter = sendToItems[originalItem].getConfigParameter();
                        if(configParameter == SendToItem.MY_COMMUNITY) {
                            originalIsMyCommunity = true;
                        }
                        if(configParameter == SendToItem.ANONYMOUS_COMMUNITY) {
                            originalIsAnonymous = true;
                        }
                    }
                    // Same kind: the object is kept, and the recomputed mask is stored only on the
                    // combined item.
                    if(originalIsAnonymous == isAnonymous &&
                            originalIsMyCommunity == isMyCommunity) {
                        int selectedValues = 0;
                        newSendToItems[item] = sendToItems[originalItem];
                        if(config.getKeyAsBoolean("anonymous_community", false) == true) {
                            if(sendTo == 0) {
                                sendTo = 2;
                            }
                            selectedValues++;
                        }
                        if(config.getKeyAsBoolean("my_community", false) == true) {
                            if(sendTo == 0) {
                                sendTo = 2;
                            }
                            selectedValues += 2;
                        }
                        if(isAnonymous == true && isMyCommunity == true) {
                            newSendToItems[item].setSelectedValues(selectedValues);
                        }
                    } else {
                        if(isAnonymous == true && isMyCommunity == true) {
                            int selectedValues = 0;
                            newSendToItems[item] = new SendToItem(context, R.drawable.community,
                                    Utilities.getString(context, R.string.community_s),
                                    SendToItem.MULTI_OR, false);
                            newSendToItems[item].setValues(Utilities.getString(context,
                                    R.string.anonymous_community), Utilities.getString(context,
                                    R.string.my_community));
                            newSendToItems[item].setConfigParameters(SendToItem.CONFIG,
                                    new int[] { SendToItem.ANONYMOUS_COMMUNITY,
                                            SendToItem.MY_COMMUNITY });
                            if(config.getKeyAsBoolean("anonymous_community", false) == true) {
                                if(sendTo == 0) {
                                    sendTo = 2;
                                }
                                selectedValues++;
                            }
                            if(config.getKeyAsBoolean("my_community", false) == true) {
                                if(sendTo == 0) {
                                    sendTo = 2;
                                }
                                selectedValues += 2;
                            }
                            newSendToItems[item].setSelectedValues(selectedValues);
                        } else if(isAnonymous == true) {
                            newSendToItems[item] = new SendToItem(context, R.drawable.community,
                                    Utilities.getString(context, R.string.anonymous_community),
                                    SendToItem.SINGLE, false);
                            newSendToItems[item].setConfigParameters(SendToItem.CONFIG,
                                    SendToItem.ANONYMOUS_COMMUNITY);
                            if(sendTo == 0 &&
                                    config.getKeyAsBoolean("anonymous_community", false) == true) {
                                sendTo = 2;
                            }
                        } else {
                            newSendToItems[item] = new SendToItem(context, R.drawable.community,
                                    Utilities.getString(context, R.string.my_community),
                                    SendToItem.SINGLE, false);
                            newSendToItems[item].setConfigParameters(SendToItem.CONFIG,
                                    SendToItem.MY_COMMUNITY);
                            if(sendTo == 0 && config.getKeyAsBoolean("my_community", false) == true) {
                                sendTo = 2;
                            }
                        }
                    }
                    // Moves both indexes past the community slot.
                    item++;
                    originalItem++;
                }
                /* Then email */
                newSendToItems[item] = sendToItems[originalItem];
                if(sendTo == 0 && config.getKeyAsBoolean("email", false) == true) {
                    if(itemNumber > 0) {
                        sendTo = 3;
                    } else {
                        sendTo = 2;
                    }
                }
                /* Refresh UI if needed */
                sendToItems = newSendToItems;
                refreshData();
                loaded = true;
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Observers that were never registered are ignored.
            if(dataSetObserver.contains(observer) == true) {
                dataSetObserver.remove(observer);
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent, true);
        }

        /**
         * Inflates a fresh row on each call. Which text views are made visible depends on the
         * mode: drop-down multi rows show the title line with a marker; closed multi rows show the
         * title plus the selected values as a description; all other cases show the title line
         * alone. The texts and icon are set in every case.
         */
        public View getView(int position, View convertView, ViewGroup parent, boolean dropDown) {
            RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.sendto_item,
                    parent, false);
            /* Get all views */
            TextView titleView = (TextView) relativeLayout.findViewById(R.id.title);
            TextView titleOneView = (TextView) relativeLayout.findViewById(R.id.title_one);
            TextView descriptionView = (TextView) relativeLayout.findViewById(R.id.description);
            ImageView iconView = (ImageView) relativeLayout.findViewById(R.id.icon);
            /* Make them unselectable and "un-clickable" */
            titleView.setFocusable(false);
            titleView.setClickable(false);
            titleOneView.setFocusable(false);
            titleOneView.setClickable(false);
            descriptionView.setFocusable(false);
            descriptionView.setClickable(false);
            iconView.setFocusable(false);
            iconView.setClickable(false);
            SendToItem item = (SendToItem) getItem(position);
            if(item != null) {
                if(dropDown == true && (item.getType() == SendToItem.MULTI_OR ||
                        item.getType() == SendToItem.MULTI_AND)) {
                    titleOneView.setAppend(1);
                    titleOneView.setVisibility(View.VISIBLE);
                } else if(dropDown == false && item.getType() != SendToItem.SINGLE) {
                    titleView.setVisibility(View.VISIBLE);
                    descriptionView.setVisibility(View.VISIBLE);
                } else {
                    titleOneView.setVisibility(View.VISIBLE);
                }
                titleOneView.setCustomText(item.getTitle());
                titleView.setCustomText(item.getTitle());
                descriptionView.setCustomText(item.getValuesString());
                iconView.setImageResource(item.getIconId());
            }
            if(dropDown == true) {
                relativeLayout.setBackgroundColor(0xFF222222);
            }
            return relativeLayout;
        }
    }

    /**
     * Send spinner entry. values, deviceIds and the selectedValues bit mask are parallel for
     * device lists: bit i ticks values[i] and deviceIds[i]. receiveCaptchaFromChoice tells the
     * receive adapter whether to expose its community item.
     */
    public static class SendToItem {
        /* Type */
        public static final int MULTI_OR = 0;
        public static final int MULTI_AND = 1;
        public static final int SINGLE = 2;
        /* Config type */
        public static final int CONFIG = 1;
        public static final int DEVICE = 2;
        /* Config parameters */
        public static final int NONE = 0;
        public static final int EMAIL = 1;
        public static final int ANONYMOUS_COMMUNITY = 2;
        public static final int MY_COMMUNITY = 3;
        /* Context */
        private Context context;
        /* Data */
        private int iconId;
        private String title;
        private int type;
        private String[] values;
        private int selectedValues;
        /* Configuration */
        private int configType;
        private int configParameter;
        private int[] configParameters;
        /* Specific */
        private boolean receiveCaptchaFromChoice;
        private int[] deviceIds;

        /**
         * Constructor
         *
         * @param context                  CONTEXT
         * @param iconId                   ID of icon resource to associate with
         * @param title                    Title of the item
         * @param type                     Type of send item
         * @param receiveCaptchaFromChoice True if the receive choice has to be shown
         */
        public SendToItem(Context context, int iconId, String title, int type,
                          boolean receiveCaptchaFromChoice) {
            // Config type stays 0 until setConfigParameters; getUpdateItem returns null for such
            // an item.
            this.context = context;
            this.iconId = iconId;
            this.title = title;
            this.type = type;
            this.receiveCaptchaFromChoice = receiveCaptchaFromChoice;
        }

        /**
         * Add a community to selected values
         *
         * @param bitmask Bitmask which contains community id to add
         * @return True if community added
         */
        public boolean addSelectedCommunityId(int bitmask) {
            // Adds the bits only when none of them is set yet; otherwise returns false.
            if((selectedValues & bitmask) == 0) {
                selectedValues += bitmask;
                return true;
            }
            return false;
        }

        /**
         * Add a device to selected values
         *
         * @param deviceID ID of the device to add
         * @return True if device is added
         */
        public boolean addSelectedDeviceId(int deviceID) {
            // Finds the device's index by linear search and sets that bit. Example: ids {4, 8},
            // mask 0 and adding 8 give mask 2. An unknown id leaves i equal to the array length
            // and returns false.
            int i;
            for(i = 0; i < deviceIds.length; i++) {
                if(deviceIds[i] == deviceID) {
                    break;
                }
            }
            if(i != deviceIds.length && (selectedValues & (1 << i)) == 0) {
                selectedValues += (1 << i);
                return true;
            }
            return false;
        }

        /**
         * Return config parameter associated with the item
         *
         * @return Config parameter
         */
        public int getConfigParameter() {
            return configParameter;
        }

        /**
         * Return config parameters associated with the item
         *
         * @return All config parameters
         */
        public int[] getConfigParameters() {
            return configParameters;
        }

        /**
         * Return config type of the item
         *
         * @return Config type
         */
        public int getConfigType() {
            return configType;
        }

        /**
         * Return all device ID linked to the type
         *
         * @return Device IDs
         */
        public int[] getDeviceIds() {
            return deviceIds;
        }

        /**
         * Return the icon
         *
         * @return ID of icon resource associate with
         */
        public int getIconId() {
            return iconId;
        }

        /**
         * Get selected values
         *
         * @return Selected values
         */
        public int getSelectedValues() {
            return selectedValues;
        }

        /**
         * Return the title
         *
         * @return Title of the item
         */
        public String getTitle() {
            return title;
        }

        /**
         * Return type of this item
         *
         * @return Item type
         */
        public int getType() {
            return type;
        }

        /**
         * Return all choice value of the send item
         *
         * @return All values
         */
        public String[] getValues() {
            return values;
        }

        /**
         * Return user friendly values
         *
         * @return User selection in string format
         */
        public String getValuesString() {
            // Joins the ticked values with ", " and then turns the last comma into an italic "or"
            // or "and" in HTML, depending on the type. Example: values {A, B, C}, mask 7 and
            // MULTI_AND give "A, B <i>and</i> C". With one ticked value no conjunction is added,
            // and without values the result is "".
            boolean docoma = false;
            String valuesString = "";
            if(values != null) {
                for(int i = 0; i < values.length; i++) {
                    int bitmask = 1 << i;
                    if((selectedValues & bitmask) != 0) {
                        /* Add comma if string is not initial */
                        if(valuesString.equals("") == false) {
                            valuesString += ", ";
                            docoma = true;
                        }
                        valuesString += values[i];
                    }
                }
                /* Replace the last comma with "or" or "and" */
                String html;
                if(getType() == SendToItem.MULTI_OR) {
                    html = " <i>" + Utilities.getString(context, R.string.or) + "</i>";
                } else {
                    html = " <i>" + Utilities.getString(context, R.string.and) + "</i>";
                }
                if(docoma == true) {
                    // The text before the last comma, the conjunction, then the rest after the
                    // comma, whose leading space is kept.
                    valuesString = valuesString.substring(0, valuesString.lastIndexOf(",")) + html +
                            valuesString.substring(valuesString.lastIndexOf(",") + 1);
                }
            }
            return valuesString;
        }

        /**
         * Have to show receive choice?
         *
         * @return True if have to show receive choice
         */
        public boolean hasReceiveCaptchaFromChoice() {
            return receiveCaptchaFromChoice;
        }

        /**
         * Remove a community from selected values
         *
         * @param bitmask Bitmask which contains community id to remove
         * @return True if community removed
         */
        public boolean removeSelectedCommunityId(int bitmask) {
            if((selectedValues & bitmask) != 0) {
                selectedValues -= bitmask;
                return true;
            }
            return false;
        }

        /**
         * Remove a device to selected values
         *
         * @param deviceID ID of the device to remove
         * @return True if device is remove
         */
        public boolean removeSelectedDeviceId(int deviceID) {
            // Same lookup as addSelectedDeviceId; clears the bit when it was set, and returns
            // false for unknown ids or bits already clear.
            int i;
            for(i = 0; i < deviceIds.length; i++) {
                if(deviceIds[i] == deviceID) {
                    break;
                }
            }
            if(i != deviceIds.length && (selectedValues & (1 << i)) != 0) {
                selectedValues -= (1 << i);
                return true;
            }
            return false;
        }

        /**
         * Set config parameters of the item
         *
         * @param configType      Config type
         * @param configParameter Config parameter linked
         */
        public void setConfigParameters(int configType, int configParameter) {
            this.configType = configType;
            this.configParameter = configParameter;
        }

        /**
         * Set config parameters of the item
         *
         * @param configType       Config type
         * @param configParameters Config parameters linked
         */
        public void setConfigParameters(int configType, int[] configParameters) {
            this.configType = configType;
            this.configParameters = configParameters;
        }

        /**
         * Set all device IDs link to the type
         *
         * @param deviceIds IDs to set
         */
        public void setDeviceIds(int[] deviceIds) {
            this.deviceIds = deviceIds;
        }

        /**
         * Set the selected values
         *
         * @param ids Bitmask of selected values, ordered from lowest to highest bit
         */
        public void setSelectedValues(int ids) {
            this.selectedValues = ids;
        }

        /**
         * Set choice values and select all of them
         *
         * @param values Values to set
         */
        public void setValues(String... values) {
            this.values = values;
            this.selectedValues = 0;
            // Sets the low n bits, ticking every value; callers override it with setSelectedValues
            // when needed.
            for(int i = 0; i < values.length; i++) {
                selectedValues = (selectedValues << 1) + 1;
            }
        }
    }

    /**
     * Service-side task that runs only when the base task returns 101. It posts the four parallel
     * arrays as an "updateMixed" request and applies the devices and configuration in the reply.
     * The status starts at 102, and the response code starts as the caller's failure code until an
     * OK or NOTREGISTERED reply replaces it.
     */
    public static class ServiceUpdateMixed extends DownloadService.ServiceTask {
        private int actionResponse, caller;

        @Override
        protected Integer doInBackground(Bundle... parameters) {
            int status = 102;
            if(super.doInBackground(parameters).intValue() == 101) {
                /* User want to update something */
                actionResponse = parameters[0].getInt("responseFail");
                caller = parameters[0].getInt("caller");
                Bundle bundle = parameters[0].getBundle("parameters");
                // Nothing is sent when checkServer fails, and status 102 is returned.
                if(checkServer(false)) {
                    JSONObject jsonObject = serverGetJSON("updateMixed",
                            bundle.getStringArray("types"), bundle.getStringArray("ids"),
                            bundle.getStringArray("names"), bundle.getStringArray("values"));
                    status = checkStatus(jsonObject);
                    // Any status other than 103 is returned as is, without reading the reply.
                    if(status != 103) {
                        return status;
                    }
                    try {
                        // An OK reply with neither "devices" nor "config" keeps status 103 but
                        // leaves the response code at the failure value.
                        if(jsonObject.has("response") && jsonObject.getString("response").equals("OK")) {
                            /* Update devices */
                            if(jsonObject.has("devices")) {
                                JSONArray list = jsonObject.getJSONArray("devices");
                                // A single Device object built with id 0 is reused for every entry
                                // in the reply.
                                Device device = new Device(getContext(), 0);
                                for(int i = 0; i < list.length(); i++) {
                                    device.updateFromServer(list.getJSONObject(i));
                                }
                                status = 103;
                                actionResponse = parameters[0].getInt("responseOK");
                            }
                            /* Update configuration */
                            if(jsonObject.has("config") &&
                                    Config.update(getContext(), "config", jsonObject.getString("config"))) {
                                status = 103;
                                actionResponse = parameters[0].getInt("responseOK");
                            }
                        } else if(jsonObject.has("response") &&
                                jsonObject.getString("response").equals("NOTREGISTERED")) {
                            actionResponse = parameters[0].getInt("responseNotRegistered");
                        }
                    } catch(JSONException e) {
                        // A parse error is only logged; the status and response code keep whatever
                        // values they had reached.
                        Log.e("Fail to parse JSON string", e);
                    }
                }
            }
            return status;
        }

        @Override
        protected Bundle parseParameters() {
            // Adds the response code and caller so parseResponseFromActivity can switch on them.
            Bundle parameters = super.parseParameters();
            if(parameters != null) {
                parameters.putInt("response", actionResponse);
                parameters.putInt("caller", caller);
            }
            return parameters;
        }
    }

    /**
     * One key and value to send. CONFIG entries are sent with id 0, while DEVICE entries carry a
     * device id. Sent as text, DEVICE becomes "1", which HomeActionBackground compares against
     * when deciding on the WiFi lock.
     */
    private static class UpdateItem {
        /* Types */
        public static final int CONFIG = 0;
        public static final int DEVICE = 1;
        /* Attributes */
        private int configType;
        private int configId;
        private String configName;
        private boolean configValue;

        /**
         * Constructor
         *
         * @param type  Type of the update (CONFIG, DEVICE)
         * @param name  String format name
         * @param value New value
         */
        public UpdateItem(int type, String name, boolean value) {
            // The id is fixed to 0 for config entries.
            this.configType = type;
            this.configName = name;
            this.configValue = value;
            this.configId = 0;
        }

        /**
         * Constructor
         *
         * @param type  Type of the update (CONFIG, DEVICE)
         * @param id    Identification name of the item
         * @param name  String format name
         * @param value New value
         */
        public UpdateItem(int type, int id, String name, boolean value) {
            this.configType = type;
            this.configId = id;
            this.configName = name;
            this.configValue = value;
        }

        /**
         * Return item id
         *
         * @return Item id value
         */
        public int getId() {
            return configId;
        }

        /**
         * Return item name
         *
         * @return Item name value
         */
        public String getName() {
            return configName;
        }

        /**
         * Return update type
         *
         * @return Update type
         */
        public int getType() {
            return configType;
        }

        /**
         * Return item value
         *
         * @return Item value value
         */
        public boolean getValue() {
            return configValue;
        }
    }
}
