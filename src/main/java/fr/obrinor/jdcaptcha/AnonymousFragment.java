/*
 * Shows an anonymous account screen with a title, credits and a limit read from the "anonymous"
 * settings, plus a subscribe button and a collapsible intro. AnonymousAction sends requests as
 * service bundles in the background. Results come back through the static
 * parseResponseFromActivity, which reaches the latest instance through a static field and redraws
 * it with refreshUI. Views enter loading mode when a request starts and leave it only when a
 * response tells refreshUI to clear it.
 */
package fr.obrinor.jdcaptcha;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalnovik.common.ContextFragmentDialog;
import com.dalnovik.common.Fragment;
import com.dalnovik.ui.Button;
import com.dalnovik.ui.TextView;

public class AnonymousFragment extends Fragment {
    private static final String ACTION_REFRESH = "refresh";
    private static final String ACTION_UPDATE = "update";
    /**
     * Most recently created instance, set in onCreate; the static response handler does nothing
     * until one exists.
     */
    private static AnonymousFragment fragment;

    /**
     * Dialog opened by updateLimit and read by updateLimitListener when the user confirms.
     */
    private ContextFragmentDialog contextDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        fragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.anonymous, container, false);
        TextView credits = (TextView) view.findViewById(R.id.credits);
        credits.setCustomText("-");
        TextView max = (TextView) view.findViewById(R.id.max);
        max.setCustomText("-");
        Button subscribe = (Button) view.findViewById(R.id.subscribe);
        subscribe.setEnabled(false);
        view.findViewById(R.id.anonymous_intro).setOnClickListener(introClickListener);
        view.findViewById(R.id.max).setOnClickListener(updateLimitClickListener);
        view.findViewById(R.id.subscribe).setOnClickListener(subscribeClickListener);
        // The new view is passed in because getView() returns null until onCreateView returns.
        refreshUI(view, true, true, true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.anonymous_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
         case R.id.refresh_anonymous:
            refreshData();
            returnValue = true;
            break;
        default:
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    View.OnClickListener introClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the preference back after toggling it and applies the same expanded or
            // one-line ellipsized form that refreshUI uses.
            getPreferences().toggle("prefAnonymousIntro", true);
            if (getPreferences().getBoolean("prefAnonymousIntro", true)) {
                ((TextView) v).setEllipsize(null);
                ((TextView) v).setSingleLine(false);
            } else {
                ((TextView) v).setEllipsize(TextUtils.TruncateAt.END);
                ((TextView) v).setSingleLine(true);
            }
        }
    };

    View.OnClickListener subscribeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((Button) v).setLoading(true);
            updateSubscribe();
        }
    };

    View.OnClickListener updateLimitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((TextView) v).setLoading(true);
            updateLimit();
        }
    };

    DialogInterface.OnClickListener updateLimitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String value = contextDialog.getEditTextValue();
            // An empty entry is sent as "0", which refreshUI shows as the unlimited text.
            if (value.equals("")) {
                value = "0";
            }
            updateLimit(value);
        }
    };

    /**
     * The first argument picks the action; for an update, the second and third arguments are one
     * setting name and its value.
     */
    private class AnonymousAction extends AsyncTask<String, Void, Integer> {
        private static final int STATUS_OK = 1;
        private static final int STATUS_FAIL = 2;

        @Override
        protected Integer doInBackground(String... objects) {
            Bundle serviceBundle = new Bundle();
            Bundle parameters = new Bundle();
            String action = objects[0];
            // Refresh and update differ in responseOK (0 versus 4) and in their parameters, and
            // parseResponseFromActivity handles responses 0 and 4 differently.
            serviceBundle.putInt("action", 101);
            serviceBundle.putInt("caller", 0);
            serviceBundle.putInt("responseFail", 1);
            serviceBundle.putInt("responseNotRegistered", 2);
            if (action.equals(ACTION_REFRESH)) {
                serviceBundle.putInt("responseOK", 0);
                parameters.putInt("action", 1);
            } else if (action.equals(ACTION_UPDATE)) {
                serviceBundle.putInt("responseOK", 4);
                parameters.putStringArray("names", new String[]{objects[1]});
                parameters.putStringArray("values", new String[]{objects[2]});
                parameters.putInt("action", 2);
            } else {
                // An unknown action fails without sending anything.
                return STATUS_FAIL;
            }
            serviceBundle.putBundle("parameters", parameters);
            if (sendService(200, serviceBundle)) {
                // After a successful refresh request, a second request follows with parameter
                // action 0 and responseOK 4; once the first send succeeds, the task reports
                // STATUS_OK whatever the second returns.
                if (action.equals(ACTION_REFRESH)) {
                    serviceBundle = new Bundle();
                    parameters = new Bundle();
                    serviceBundle.putInt("action", 101);
                    serviceBundle.putInt("caller", 0);
                    serviceBundle.putInt("responseOK", 4);
                    serviceBundle.putInt("responseFail", 1);
                    serviceBundle.putInt("responseNotRegistered", 2);
                    parameters.putInt("action", 0);
                    serviceBundle.putBundle("parameters", parameters);
                    if (sendService(200, serviceBundle)) {
                        return STATUS_OK;
                    }
                }
                return STATUS_OK;
            }
            return STATUS_FAIL;
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Success changes nothing here; the views change only when a response reaches
            // parseResponseFromActivity.
            if (status == STATUS_FAIL) {
                showErrorDialog(R.string.internal_error, R.string.contact_url);
            }
        }
    }

    public static void parseResponseFromActivity(Bundle bundle) {
        if (fragment != null) {
            fragment.dismissProgressDialog();
            // Response 0 keeps credits and limit in loading, so the values refreshUI sets are
            // stored but hidden until a response that clears loading, such as 3 or 4, shows them.
            switch (bundle.getInt("response")) {
                case 0:
                    fragment.refreshUI(null, false, true, false);
                    break;
                case 1:
                    // Errors are shown only for caller 0, the value AnonymousAction sends; for any
                    // other caller only the progress dialog is dismissed.
                    if (bundle.getInt("caller") == 0) {
                        fragment.refreshUI(null, false, true, true);
                        fragment.showErrorDialog(R.string.server_fail_error, R.string.contact_url);
                    }
                    break;
                case 2:
                    if (bundle.getInt("caller") == 0) {
                        fragment.refreshUI(null, false, true, true);
                        fragment.showErrorDialog(R.string.unregistered_error, R.string.contact_url);
                    }
                    break;
                case 3:
                    fragment.refreshUI(null, false, true, true);
                    break;
                case 4:
                    fragment.refreshUI(null, false, false, true);
                    break;
                // Response 5 only dismisses the progress dialog.
                case 5:
                    break;
                // Unknown responses show an error dialog with 0 as its second resource and are
                // logged.
                default:
                    fragment.showErrorDialog(R.string.undefined_error, 0);
                    Log.e("AnonymousFragment[parseResponseFromActivity]: Undefined response: " +
                            bundle.getInt("response"));
            }
        }
    }

    /**
     * The refresh starts even without a view; only the loading display is skipped then.
     */
    private void refreshData() {
        View view = getView();
        if (view != null) {
            ((TextView) view.findViewById(R.id.credits)).setLoading(true);
            ((TextView) view.findViewById(R.id.max)).setLoading(true);
        }
        new AnonymousAction().execute(ACTION_REFRESH);
    }

    /**
     * A null view falls back to getView(); nothing is updated when the view no longer exists.
     */
    private void refreshUI(View view, boolean refreshData, boolean updateConfig, boolean
            updateAnonymous) {
        if (view == null) {
            view = getView();
        }
        if (view == null) {
            return;
        }
        // The intro preference defaults to true, so the text starts expanded.
        if (getPreferences().getBoolean("prefAnonymousIntro", true)) {
            ((TextView) view.findViewById(R.id.anonymous_intro)).setEllipsize(null);
            ((TextView) view.findViewById(R.id.anonymous_intro)).setSingleLine(false);
        } else {
            ((TextView) view.findViewById(R.id.anonymous_intro)).setEllipsize(TextUtils.TruncateAt
                    .END);
            ((TextView) view.findViewById(R.id.anonymous_intro)).setSingleLine(true);
        }
        Config config = new Config(context, "anonymous");
        // Credits and limit are then reset to "-"; while those views are loading, this only
        // replaces their stored text.
        String title = config.getKeyAsString("title");
        ((TextView) view.findViewById(R.id.credits)).setCustomText("-");
        ((TextView) view.findViewById(R.id.max)).setCustomText("-");
        // Loading is cleared before the listener choice below, because setLoading(false)
        // re-attaches the view's remembered listener and would otherwise undo that choice.
        if (updateAnonymous) {
            ((TextView) view.findViewById(R.id.credits)).setLoading(false);
            ((TextView) view.findViewById(R.id.max)).setLoading(false);
            ((Button) view.findViewById(R.id.subscribe)).setLoading(false);
        }
        // A missing or empty title starts a fetch only when refreshData is true. Response handlers
        // pass false, so an empty title after a response starts no new request and the stored
        // values are shown.
        if ((title == null || title.equals("")) && refreshData) {
            refreshData();
        } else {
            ((TextView) view.findViewById(R.id.title)).setCustomText(title);
            String credits = config.getKeyAsString("credits");
            ((TextView) view.findViewById(R.id.credits)).setCustomText(credits);
            String max = config.getKeyAsString("max");
            // A stored limit of "0" is shown as the unlimited text.
            if (max != null && max.equals("0")) {
                max = Utilities.getString(context, R.string.unlimited);
            }
            ((TextView) view.findViewById(R.id.max)).setCustomText(max);
            String subscribedValue = config.getKeyAsString("subscribed");
            // Only the exact string "true", which updateSubscribe writes, counts as subscribed,
            // and null counts as not subscribed. Subscribed users can tap the limit to edit it;
            // others see "-" for both fields and can subscribe.
            if ("true".equals(subscribedValue)) {
                view.findViewById(R.id.subscribe).setEnabled(false);
                view.findViewById(R.id.max).setOnClickListener(updateLimitClickListener);
            } else {
                view.findViewById(R.id.subscribe).setEnabled(true);
                view.findViewById(R.id.max).setOnClickListener(null);
                ((TextView) view.findViewById(R.id.credits)).setCustomText("-");
                ((TextView) view.findViewById(R.id.max)).setCustomText("-");
            }
        }
    }

    private void updateLimit() {
        Config config = new Config(context, "anonymous");
        // The current limit fills in the dialog, and the returned dialog is kept so
        // updateLimitListener can read the edited value.
        contextDialog = showDialog(112, R.string.change_limit, new
                String[]{config.getKeyAsString("max")}, -1L, null,
                updateLimitListener, null);
    }

    private void updateLimit(String value) {
        // Sends the limit as the "max" setting.
        new AnonymousAction().execute(ACTION_UPDATE, "max", value);
    }

    private void updateSubscribe() {
        // Sets the "subscribed" setting to "true", the value refreshUI checks for.
        new AnonymousAction().execute(ACTION_UPDATE, "subscribed", "true");
    }
}
