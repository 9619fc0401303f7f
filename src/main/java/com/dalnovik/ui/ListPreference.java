/*
 * A list preference row: a click opens a selection dialog listing the entry labels through the
 * shared PreferencesActivity. The chosen index is mapped to the paired entry value and stored, and
 * a long click restores the default. refresh then shows the selected label in the summary and the
 * current and default labels in the values line.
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

public class ListPreference extends ItemPreference
{
    private ContextFragmentDialog contextFragmentDialog;

    /**
     * These field handlers are created after the super constructor returns but before
     * onFinishInflate registers them, which replaces the base class's saved handlers.
     */
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
       public void onClick(View view)
       {
           PreferencesActivity activity = PreferencesActivity.getInstance();
           if (activity != null)
           {
             // The dialog is kept so that onUpdateListener can tell a reply to a dialog this row
             // opened.
             contextFragmentDialog = activity.showDialog(113, getTitle(), getEntries(), -1L, onUpdateListener, null, null);
             setInputParams(contextFragmentDialog);
           }
       }
    };

    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener()
    {
       public boolean onLongClick(View view)
       {
           // Storing the default and refreshing updates the summary and values line at once.
           setString(getDefaultValue());
           refresh();
           return true;
       }
    };

    DialogInterface.OnClickListener onUpdateListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        if (contextFragmentDialog != null)
        {
          String[] values = getEntryValues();

          // which is the index chosen in a dialog that lists getEntries, so it relies on the
          // labels and values having the same order and length.
          if (values != null) setString(values[which]);
          refresh();
        }
      }
    };

    public ListPreference(Context context) { super(context); setType(TYPE_LIST); }

    public ListPreference(Context context, AttributeSet attrs) { super(context, attrs); setType(TYPE_LIST); }

    /**
     *  Set the values text
     *  @param val values text
     */
    @Override
    public void setValues(String val)
    {
      // The argument is ignored, and the text is rebuilt from the stored and default values.
      String[] values       = getEntryValues();
      String[] entries      = getEntries();
      String   currentValue = getString();
      String   defaultValue = getDefaultValue();

      if (values != null)
        for (int i = 0; i < values.length; ++i)
        {
           // Each stored code is replaced by its label. With values {"0","1"}, entries
           // {"Off","On"}, stored "1" and default "0", the line shows "On" and "Off".
           if (values[i].equals(currentValue) && i < entries.length) currentValue = entries[i];
           if (values[i].equals(defaultValue) && i < entries.length) defaultValue = entries[i];
        }

      // A value of "-1" is shown as the localized default text rather than as a raw code.
      if (currentValue.equals("-1")) currentValue = Utilities.getString(1, this.getContext(), R.string.default_);
      if (defaultValue.equals("-1")) defaultValue = Utilities.getString(1, this.getContext(), R.string.default_);

      super.setValues(Utilities.getString(this.getContext(), R.string.preference_values, currentValue, defaultValue));
    }

    @Override
    protected void onFinishInflate()
    {
         super.onFinishInflate();
         this.setIconVisible(true);
         this.setOnClickListener(this.onClickListener);
         this.setOnLongClickListener(this.onLongClickListener);

         refresh();
    }

    public void refresh()
    {
       String[] values       = getEntryValues();

       if (values != null)
       {
         String   currentValue = getString();
         int position = 0;

         // Linear search for the stored value; if it is not found, position equals values.length
         // and the summary is left unchanged.
         for (position = 0; position < values.length; ++position)
             if (values[position].equals(currentValue)) break;

         if (position < values.length)
         {
           // show the selected entry in the summary
           String[] entries = getEntries();

           if (entries != null && position < entries.length)
           {
             currentValue = entries[position];
             // A summary resource acts as a format that takes the label; without one, the label
             // itself is shown with its first letter capitalised under Locale.US, so "low" becomes
             // "Low". This needs a non-empty label.
             if (this.getSummary() != 0) this.setSummary(Utilities.getString(this.getContext(), this.getSummary(), currentValue));
             else                        this.setSummary(currentValue.substring(0, 1).toUpperCase(Locale.US) + currentValue.substring(1));
           }
         }
       }

       this.setValues("");
    }
}
