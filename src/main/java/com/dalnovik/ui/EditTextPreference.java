/*
 * A preference row holding a text value, edited in a dialog opened through the preferences
 * activity and reset to its default by a long click. Double fields keep two entries in one string
 * joined by a dot. A click splits that string into the dialog's first and fourth initial values,
 * and the update listener joins the dialog's two fields back with a dot. Each change ends in
 * refresh, which rewrites the summary and rebuilds a values line whose units depend on the sub
 * type.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.dalnovik.common.ContextFragmentDialog;

import fr.obrinor.jdcaptcha.PreferencesActivity;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import java.util.Locale;
import java.util.regex.Pattern;

public class EditTextPreference extends ItemPreference
{
    /**
     * Dialog from the last click, kept so onUpdateListener can read its fields; it is null until a
     * dialog has been shown.
     */
    private ContextFragmentDialog contextFragmentDialog;
    
    public EditTextPreference(Context context)
    {
        super(context);
        setType(TYPE_EDITTEXT);
    }
    
    public EditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setType(TYPE_EDITTEXT);
    }
    
    /**
     * Set dynamic string
     */
    @Override
    public void setValues(String string)
    {
        String currentValue = getString();
        String defaultValue = getDefaultValue();
        // Units are added to both values according to the sub type. Sub type 203 appends " s", 205
        // turns "100.250" into "100 ms / 250 ms", and 204 appends the days string. Any other sub
        // type shows the raw values.
        if (getSubType() == 203)
        {
            currentValue = currentValue + " s";
            defaultValue = defaultValue + " s";
        }
        else if (getSubType() == 205)
        {
            currentValue = currentValue.replace(".", " ms / ") + " ms";
            defaultValue = defaultValue.replace(".", " ms / ") + " ms";
        }
        else if (getSubType() == 204)
        {
            currentValue = currentValue + " " + Utilities.getString(getContext(), R.string.days_);
            defaultValue = defaultValue + " " + Utilities.getString(getContext(), R.string.days_);
        }
        super.setValues(Utilities.getString(getContext(), R.string.preference_values, currentValue, defaultValue));
    }
    
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // visibility + actions
        setIconVisible(true);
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
            PreferencesActivity activity = PreferencesActivity.getInstance();
            if (activity != null)
            {
                if (isDoubleField())
                {
                    // The -1 limit keeps a trailing empty part, so "5." still yields the two
                    // entries "5" and "". The second entry goes in the fourth slot, and the middle
                    // slots stay null.
                    String[] values = getString().split(Pattern.quote("."), -1);
                    contextFragmentDialog = activity.showDialog(109, getTitle(), new String[]{values[0], null, null, values[1]}, -1, null, onUpdateListener, null);
                }
                else
                {
                    contextFragmentDialog = activity.showDialog(109, getTitle(), new String[]{getString()}, -1, null, onUpdateListener, null);
                }
                setInputParams(contextFragmentDialog);
            }
        }
    };
    
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            setString(getDefaultValue());
            refresh();
            return true;
        }
    };
    
    DialogInterface.OnClickListener onUpdateListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (contextFragmentDialog != null)
            {
                if (isDoubleField())
                {
                    // The dot rebuilds the single stored string, with the value from
                    // getEditTextValue before it and the value from getEditText0Value after it,
                    // which is the layout the click splits on.
                    setString(contextFragmentDialog.getEditTextValue() + "." + contextFragmentDialog.getEditText0Value());
                }
                else
                {
                    setString(contextFragmentDialog.getEditTextValue());
                }
                refresh();
            }
        }
    };
    
    private void refresh()
    {
        // text field (title)
        if (getSummary() != 0)
        {
            // A nonzero summary resource is used as a format string with the stored value as its
            // argument; otherwise the value itself is shown.
            setSummary(Utilities.getString(getContext(), getSummary(), getString()));
        }
        else
        {
            String value = getString();
            // The first letter is upper-cased when the value is not empty.
            setSummary(value.isEmpty() ? value : value.substring(0, 1).toUpperCase(Locale.US) + value.substring(1));
        }
        // values
        setValues("");
    }
    
}
