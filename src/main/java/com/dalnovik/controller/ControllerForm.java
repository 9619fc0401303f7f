/*
 * Runs a three-step Android form that creates or edits a Controller: general (name and client
 * type), parameters (host, port, credentials, refresh times, HTTPS) and a summary. onCreate builds
 * the Controller from an optional id extra and sets the layout, and initUI wires the tab views and
 * buttons and then renders the first step. Every step change goes through refreshTabs, which first
 * copies the inputs of the step shown last (remembered as the form layout's tag) into the shared
 * configuration and controller, then inflates the new step's layout and fills it from them. Saving
 * happens only from the summary step's OK button, and back or home asks for confirmation when the
 * controller reports changes.
 */
package com.dalnovik.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dalnovik.common.FragmentActivity;
import com.dalnovik.ui.Button;
import com.dalnovik.ui.CheckBox;
import com.dalnovik.ui.EditText;
import com.dalnovik.ui.TextView;

import fr.obrinor.jdcaptcha.JdCaptcha;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

public class ControllerForm extends FragmentActivity
{
    /**
     * Key of the int extra that carries the controller id; without extras onCreate uses id 0,
     * which is treated as a new controller.
     */
    public static final String ID = "id";
    
    /**
     * Step indexes match the positions in tabs set in initUI and the values refreshTabs stores as
     * the form layout's tag.
     */
    private static final int STEP_GENERAL    = 0;
    private static final int STEP_PARAMETERS = 1;
    private static final int STEP_SUMMARY    = 2;
    
    private Button             leftButton;
    private Button             rightButton;
    private LinearLayout       buttonsList;
    
    private LinearLayout[]     tabs;
    private HorizontalScrollView scrollView;
    
    /**
     * Index of the step being shown; the next and previous listeners keep it within
     * 0..tabs.length-1.
     */
    private int                step;
    
    private Controller         controller;
    /**
     * Fetched once in onCreate, changed field by field in refreshTabs and handed back through
     * controller.setConfiguration after each step's inputs are read.
     */
    private Controller.Configuration configuration;
    
    private LayoutInflater     layoutInflater;
    private LinearLayout       layoutForm;
    
    /**
     * Used by the left button on the general step; it finishes directly, without the hasChanged
     * check that back and home go through.
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
    
    /**
     * Passed to the confirmation dialog in cancelController, so confirming closes the screen and
     * drops the unsaved edits.
     */
    DialogInterface.OnClickListener closeClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            finish();
        }
    };
    
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Pressing next on the summary step moves step from 2 to 3 and clamps it back to 2;
            // refreshTabs still runs, storing nothing and re-rendering the summary.
            step ++;
            if (step > tabs.length - 1) {
                step = tabs.length - 1;
            }
            
            refreshTabs();
        }
    };
    
    View.OnClickListener okClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // If save returns false the screen stays open on the summary; on success the main
            // screen is reloaded before this one closes.
            if (controller.save())
            {
                JdCaptcha.reloadMain();
                finish();
            }
        }
    };
    
    View.OnClickListener previousClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            step --;
            if (step < 0) {
                step = 0;
            }
            
            refreshTabs();
        }
    };
    
    View.OnClickListener tabsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag is the Integer index set in initUI, turned to text and parsed back; tabs can
            // be picked in any order because refreshTabs always stores the inputs of the step it
            // leaves.
            step = Integer.valueOf(v.getTag().toString());
            refreshTabs();
        }
    };
    
    @Override
    public void initUI()
    {
        // Array order must match STEP_GENERAL, STEP_PARAMETERS and STEP_SUMMARY, since step
        // indexes this array directly.
        tabs           = new LinearLayout[3];
        tabs[0]        = (LinearLayout)findViewById(R.id.general_tab);
        tabs[1]        = (LinearLayout)findViewById(R.id.parameters_tab);
        tabs[2]        = (LinearLayout)findViewById(R.id.summary_tab);
        
        for (int i = 0; i < tabs.length; i++)
        {
            tabs[i].setTag(i);
            tabs[i].setOnClickListener(tabsClickListener);
            
            // Both children are made non-focusable and non-clickable so a touch on them reaches
            // the tab's own listener; child 1 is the marker refreshTabs shows only on the current
            // tab.
            tabs[i].getChildAt(0).setFocusable(false);
            tabs[i].getChildAt(0).setClickable(false);
            tabs[i].getChildAt(1).setFocusable(false);
            tabs[i].getChildAt(1).setClickable(false);
        }
        
        buttonsList    = (LinearLayout)findViewById(R.id.buttons);
        leftButton     = (Button)findViewById(R.id.button0);
        rightButton    = (Button)findViewById(R.id.button1);
        layoutForm     = (LinearLayout)findViewById(R.id.form);
        scrollView     = (HorizontalScrollView)findViewById(R.id.tabs);
        scrollView.setFillViewport(true);
        
        // On this first call the form layout has no tag, so no inputs are stored and step 0
        // renders the general page.
        refreshTabs();
    }
    
    @Override
    public void onBackPressed()
    {
        cancelController();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Bundle extras  = getIntent().getExtras();
        
        // Without extras the id falls back to 0, the same value the title check below treats as
        // creation.
        if (extras != null)
        {
            controller = new Controller(context, extras.getInt(ControllerForm.ID));
        }
        else
        {
            controller = new Controller(context, 0);
        }
        
        // Id 0 selects the create title; any other id selects the update title.
        if (controller.getID() == 0)
        {
            this.setTitle(Utilities.getString(context, R.string.create_controller));
        }
        else
        {
            this.setTitle(Utilities.getString(context, R.string.update_controller));
        }
        
        configuration = controller.getConfiguration();
        step          = 0;
        
        layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        setContentView(R.layout.controller_form);
        
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home and is routed to
        // cancelController, like the back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;
        
        switch (item.getItemId())
        {
            case android.R.id.home:
                cancelController();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        
        return ret;
    }
    
    /**
     * Shows a confirmation dialog only when the controller reports unsaved changes; otherwise the
     * screen closes at once.
     */
    private void cancelController()
    {
        if (controller.hasChanged())
        {
            showDialog(120, R.string.cancel,
                       new String[] { Utilities.getString(context, R.string.controller_cancel) },
                       -1l,
                       null,
                       closeClickListener,
                       null);
        }
        else
        {
            finish();
        }
    }
    
    /**
     * The order of work matters: read the old step's views, clear the form, inflate and fill the
     * new step, record it as the tag, then scroll its tab into view.
     */
    private void refreshTabs()
    {
        buttonsList.setVisibility(View.VISIBLE);
        
        for (int i = 0; i < tabs.length; i++)
        {
            // All markers are hidden first so exactly one, the current step's, is left visible.
            tabs[i].getChildAt(1).setVisibility(View.INVISIBLE);
        }
        
        tabs[step].getChildAt(1).setVisibility(View.VISIBLE);
        
        // The tag holds the step rendered by the previous call; it is null on the first call and
        // becomes -1, which matches neither storing case.
        Integer lastStep = (Integer) layoutForm.getTag();
        
        lastStep = lastStep == null ? -1 : lastStep;
        
        // Store the values entered on the previously displayed step
        switch (lastStep)
        {
            case STEP_GENERAL:
                // These reads must come before removeAllViews below; after that the old step's
                // views are gone and the typed values would be lost.
                controller.setTitle(((EditText)layoutForm.findViewById(R.id.name)).getText().toString());
                
                Spinner spinner = (Spinner)layoutForm.findViewById(R.id.client);
                
                configuration.setClient((String)spinner.getSelectedItem());
                controller.setConfiguration(configuration);
                
                break;
            case STEP_PARAMETERS:
                configuration.setHost(((EditText)layoutForm.findViewById(R.id.host)).getText().toString());
                
                // Port and refresh times are passed as the raw field text; the configuration
                // receives a string rather than a number here.
                configuration.setPort(((EditText)layoutForm.findViewById(R.id.port)).getText().toString());
                configuration.setUsername(((EditText)layoutForm.findViewById(R.id.username)).getText().toString());
                configuration.setPassword(((EditText)layoutForm.findViewById(R.id.password)).getText().toString());
                
                configuration.setMobileRefreshTime(((EditText)layoutForm.findViewById(R.id.mobile_refresh)).getText().toString());
                configuration.setWiFiRefreshTime(((EditText)layoutForm.findViewById(R.id.wifi_refresh)).getText().toString());
                
                // HTTPS is kept as the text "true" or "false", and both render paths compare it
                // with equals("true").
                if (((CheckBox)layoutForm.findViewById(R.id.https)).isChecked())
                {
                    configuration.setHTTPS("true");
                }
                else
                {
                    configuration.setHTTPS("false");
                }
                
                controller.setConfiguration(configuration);
                
                break;
            default:
                break;
        }
        
        // Clears the previous step's views so each step's layout is inflated fresh into the same
        // container.
        layoutForm.removeAllViews();
        
        switch (step)
        {
            case STEP_PARAMETERS:
                leftButton.setCustomText(R.string.previous);
                leftButton.setOnClickListener(previousClickListener);
                
                rightButton.setCustomText(R.string.next);
                rightButton.setEnabled(true);
                rightButton.setOnClickListener(nextClickListener);
                
                layoutInflater.inflate(R.layout.controller_parameters, layoutForm, true);
                
                ((EditText)layoutForm.findViewById(R.id.host)).setText(configuration.getHost());
                
                // A negative port is shown as an empty field rather than as the number.
                if (configuration.getPort() < 0)
                {
                    ((EditText)layoutForm.findViewById(R.id.port)).setText("");
                }
                else
                {
                    ((EditText)layoutForm.findViewById(R.id.port)).setText(String.valueOf(configuration.getPort()));
                }
                
                ((EditText)layoutForm.findViewById(R.id.username)).setText(configuration.getUsername());
                ((EditText)layoutForm.findViewById(R.id.password)).setText(configuration.getPassword());
                
                ((CheckBox)layoutForm.findViewById(R.id.https)).setChecked(configuration.getHTTPS().equals("true"));
                
                ((EditText)layoutForm.findViewById(R.id.mobile_refresh)).setText(String.valueOf(configuration.getMobileRefreshTime()));
                ((EditText)layoutForm.findViewById(R.id.wifi_refresh)).setText(String.valueOf(configuration.getWiFiRefreshTime()));
                
                break;
            case STEP_SUMMARY:
                layoutInflater.inflate(R.layout.controller_summary, layoutForm, true);
                
                leftButton.setCustomText(R.string.previous);
                leftButton.setOnClickListener(previousClickListener);
                
                rightButton.setCustomText(R.string.ok);
                // OK is enabled only when the controller reports itself fully defined, so an
                // incomplete controller cannot be saved from here.
                rightButton.setEnabled(controller.isFullyDefined());
                rightButton.setOnClickListener(okClickListener);
                
                ((TextView)layoutForm.findViewById(R.id.name_value)).setCustomText(controller.getTitle());
                ((TextView)layoutForm.findViewById(R.id.client_value)).setCustomText(configuration.getClient());
                ((TextView)layoutForm.findViewById(R.id.host_value)).setCustomText(configuration.getHost());
                
                if (configuration.getPort() < 0)
                {
                    ((TextView)layoutForm.findViewById(R.id.port_value)).setCustomText("");
                }
                else
                {
                    ((TextView)layoutForm.findViewById(R.id.port_value)).setCustomText(String.valueOf(configuration.getPort()));
                }
                
                ((TextView)layoutForm.findViewById(R.id.username_value)).setCustomText(configuration.getUsername());
                ((TextView)layoutForm.findViewById(R.id.password_value)).setCustomText(configuration.getPassword(false));
                
                // A refresh time of 0 is shown as the disabled label instead of the number.
                if (configuration.getMobileRefreshTime() == 0)
                {
                    ((TextView)layoutForm.findViewById(R.id.mobile_refresh_value)).setCustomText(Utilities.getString(1, context, R.string.disabled));
                }
                else
                {
                    ((TextView)layoutForm.findViewById(R.id.mobile_refresh_value)).setCustomText(String.valueOf(configuration.getMobileRefreshTime()));
                }
                
                if (configuration.getWiFiRefreshTime() == 0)
                {
                    ((TextView)layoutForm.findViewById(R.id.wifi_refresh_value)).setCustomText(Utilities.getString(1, context, R.string.disabled));
                }
                else
                {
                    ((TextView)layoutForm.findViewById(R.id.wifi_refresh_value)).setCustomText(String.valueOf(configuration.getWiFiRefreshTime()));
                }
                
                if (configuration.getHTTPS().equals("true"))
                {
                    ((TextView)layoutForm.findViewById(R.id.https_value)).setCustomText(Utilities.getString(context, R.string.yes));
                }
                else
                {
                    ((TextView)layoutForm.findViewById(R.id.https_value)).setCustomText(Utilities.getString(context, R.string.no));
                }
                
                break;
            default:
                leftButton.setCustomText(R.string.cancel);
                leftButton.setOnClickListener(cancelClickListener);
                
                rightButton.setCustomText(R.string.next);
                rightButton.setEnabled(true);
                rightButton.setOnClickListener(nextClickListener);
                
                layoutInflater.inflate(R.layout.controller_general, layoutForm, true);
                
                ((EditText)layoutForm.findViewById(R.id.name)).setText(controller.getTitle());
                
                // This spinner variable is declared in the same switch scope as the one in the
                // storing switch above, but each sits in its own switch statement, so they do not
                // clash.
                Spinner spinner = (Spinner)layoutForm.findViewById(R.id.client);
                
                String[] clients = Utilities.getStringArray(context, R.array.controller_types);
                
                // If no entry equals the stored client, the spinner keeps its default selection;
                // with no break, a repeated entry leaves the last match selected.
                for (int i = 0; i < clients.length; i++)
                {
                    if (clients[i].equals(configuration.getClient()))
                    {
                        spinner.setSelection(i);
                    }
                }
                
                break;
        }
        
        // Records the step just rendered, so the next call knows which layout's inputs to store.
        layoutForm.setTag(step);
        
        Rect scrollBounds = new Rect();
        
        scrollView.getHitRect(scrollBounds);
        // getLocalVisibleRect overwrites scrollBounds with the part of the current tab that is
        // visible. If that part is missing or narrower than the tab, the strip scrolls one tab
        // width in the direction of travel. For example, moving from step 0 to step 1 with tab 1
        // cut off scrolls right by tab 1's width. When lastStep is -1 or equal to step, nothing
        // scrolls.
        if (!tabs[step].getLocalVisibleRect(scrollBounds) || scrollBounds.width() < tabs[step].getWidth())
        {
            if (lastStep >= 0 && lastStep < step)
            {
                scrollView.smoothScrollBy(tabs[step].getWidth(), 0);
            }
            else if (lastStep >= 0 && lastStep > step)
            {
                scrollView.smoothScrollBy(-tabs[step].getWidth(), 0);
            }
        }
    }
}
