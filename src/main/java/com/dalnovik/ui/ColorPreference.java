/*
 * A preference row holding a color stored as dot-separated decimal red, green and blue components.
 * A click opens a color dialog through the preferences activity's shared instance and, when the
 * dialog reports an update, stores the dialog's color value. A long click restores the default.
 * The values line shows the current and default colors, each as a word rendered in that color
 * through an HTML font tag. That tag is built by the static colorize and getRGB methods, which
 * other classes can also call.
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

public class ColorPreference extends ItemPreference
{
    /**
     * Dialog from the last click, read back by onUpdateListener. It stays null until a click
     * happens while the activity instance exists, and while it is null the update listener does
     * nothing.
     */
    private ContextFragmentDialog contextFragmentDialog;
    
    public ColorPreference(Context context)
    {
        super(context);
        setType(TYPE_COLOR);
    }
    
    public ColorPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setType(TYPE_COLOR);
    }
    
    /**
     * Set dynamic string
     */
    @Override
    public void setValues(String string)
    {
        String currentValue = colorize(getContext(), getString());
        String defaultValue = colorize(getContext(), getDefaultValue());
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
            // Without a live activity instance there is nowhere to show the dialog, so the click
            // does nothing.
            if (activity != null)
            {
                // The stored value is the dialog's only initial value, and onUpdateListener is
                // registered as the callback that copies the chosen color back.
                contextFragmentDialog = activity.showDialog(103, getTitle(), new String[]{getString()}, -1, null, onUpdateListener, null);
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
                setString(contextFragmentDialog.getColorValue());
                refresh();
            }
        }
    };
    
    /**
     * For example, "255.0.16" becomes the color label wrapped in <font color="#FF0010">.
     */
    public static String colorize(Context context, String colorString)
    {
        String[] rgb = getRGB(colorString);
        String coloredText = "<font color=\"#"+rgb[0]+rgb[1]+rgb[2]+"\">"+Utilities.getString(1, context, R.string.color)+"</font>";
        return coloredText;
    }
    
    public static String[] getRGB(String colorString)
    {
        // Pattern.quote is needed because split takes a regex, in which a bare dot matches any
        // character. The first three parts must each parse as an integer.
        String[] RGB = colorString.split(Pattern.quote("."));
        //
        String r = Integer.toHexString(Integer.valueOf(RGB[0])).toUpperCase(Locale.getDefault());
        String g = Integer.toHexString(Integer.valueOf(RGB[1])).toUpperCase(Locale.getDefault());
        String b = Integer.toHexString(Integer.valueOf(RGB[2])).toUpperCase(Locale.getDefault());
        //
        if (r.length() == 1)
        {
            // Single hex digits are padded so that each component takes two characters; 0 + r
            // concatenates the digit zero, so 10 gives "a", then "A", then "0A".
            r = 0+r;
        }
        if (g.length() == 1)
        {
            g = 0+g;
        }
        if (b.length() == 1)
        {
            b = 0+b;
        }
        //
        return (new String[]{r, g, b});
    }
    
    /**
     * The summary resource is formatted with the raw stored string, and setValues then rebuilds
     * the colored values line.
     */
    private void refresh()
    {
        // summary field (title and value)
        setSummary(Utilities.getString(getContext(), getSummary(), getString()));
        // values
        setValues("");
    }
    
}
