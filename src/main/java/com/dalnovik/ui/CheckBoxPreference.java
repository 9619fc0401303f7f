/*
 * A preference row that holds a boolean and shows it with a checkbox; a click toggles the value
 * and a long click resets it to the default. Storage, title, summary and the values line come from
 * the ItemPreference base class. After each change, refresh sets the checkbox, rewrites the
 * summary and rebuilds the values line with the current and default states. The listeners are
 * attached and the first refresh runs once inflation finishes.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import java.util.Locale;

public class CheckBoxPreference extends ItemPreference
{
    public CheckBoxPreference(Context context)
    {
        super(context);
        setType(TYPE_CHECKBOX);
    }
    
    public CheckBoxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setType(TYPE_CHECKBOX);
    }
    
    /**
     * Set dynamic string
     */
    @Override
    public void setValues(String string)
    {
        // Ignores its argument and builds the text itself by formatting the current and default
        // state labels into preference_values. With sub type 202, the visible and hidden strings
        // replace enabled and disabled.
        int enabled = R.string.enabled;
        int disabled = R.string.disabled;
        if (getSubType() == 202)
        {
            enabled = R.string.visible;
            disabled = R.string.hidden;
        }
        //
        String currentValue;
        if (getBoolean())
        {
            currentValue = Utilities.getString(1, getContext(), enabled);
        }
        else
        {
            currentValue = Utilities.getString(1, getContext(), disabled);
        }
        //
        String defaultValue;
        // The default is stored as a string, so only the exact text "true" counts as on; anything
        // else, such as "True", shows the off label.
        if (getDefaultValue().equals("true"))
        {
            defaultValue = Utilities.getString(1, getContext(), enabled);
        }
        else
        {
            defaultValue = Utilities.getString(1, getContext(), disabled);
        }
        //
        super.setValues(Utilities.getString(getContext(), R.string.preference_values, new Object[]{currentValue, defaultValue}));
    }
    
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // visibility + actions
        setCheckBoxVisible(true);
        setOnClickListener(this.onClickListener);
        setOnLongClickListener(this.onLongClickListener);
        // display
        refresh();
    }
    
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Toggle, then refresh, so that the checkbox, the summary and the values line all
            // match the new value.
            setBoolean(! getBoolean());
            refresh();
        }
    };
    
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            // Resets to the default, which is read the same way as in setValues: only "true" means
            // on.
            setBoolean(getDefaultValue().equals("true"));
            refresh();
            return true;
        }
    };
    
    private void refresh()
    {
        // string values
        String string = "";
        if (getBoolean())
        {
            setCheckBoxChecked(true);
            string = Utilities.getString(getContext(), R.string.enabled);
        }
        else
        {
            setCheckBoxChecked(false);
            string = Utilities.getString(getContext(), R.string.disabled);
        }
        
        // text to display
        if (getSummary() != 0)
        {
            // A nonzero summary resource is used as a format string, with the enabled or disabled
            // label as its argument.
            setSummary(Utilities.getString(getContext(), getSummary(), string));
        }
        else
        {
            // Without a summary resource the label itself is shown with its first letter
            // upper-cased, so "enabled" would become "Enabled".
            setSummary(string.substring(0, 1).toUpperCase(Locale.US) + string.substring(1));
        }
        
        // values
        setValues("");
    }
    
}
