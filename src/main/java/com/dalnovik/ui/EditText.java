/*
 * Extends the platform text field so that its hint is built from XML attributes: a hint string
 * resource, a language code passed to the shared string lookup, and a mandatory flag. The hint
 * gets a parenthesized mandatory or optional suffix and a matching hint color. Only the
 * constructors that take attributes do this.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

public class EditText extends android.widget.EditText
{
    private Context context = null;
    
    public EditText(Context context)
    {
        super(context);
        this.context = context;
    }
    
    public EditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        // The two-argument form passes 0 as the default style, while the three-argument form
        // passes its own defStyle to the styled-attribute lookup.
        parseAttributes(attrs, 0);
    }
    
    public EditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        parseAttributes(attrs, defStyle);
    }
    
    private void parseAttributes(AttributeSet attributes, int defStyle)
    {
        // obtain the widget's attributes
        TypedArray typedArray = context.getTheme()
            .obtainStyledAttributes(attributes, R.styleable.EditText, defStyle, 0);

        // variable to hold parsed attr. values
        int language = 0;
        int hintId = 0;
        boolean mandatory = false;
        try
        {
            // grab attr. values
            hintId = typedArray.getResourceId(0, 0);
            language = typedArray.getInteger(1, 0);
            mandatory = typedArray.getBoolean(2, false);
        }
        finally
        {
            // release the TypedArray for other views to use
            typedArray.recycle();
        }
        
        // Prepare hint text
        String text = Utilities.getString(language, context, hintId)+" ";
        // The trailing space separates the hint from the suffix, so "Name" becomes "Name
        // (mandatory)" if the strings resolve to those words. For language codes 1 and 3 the hint
        // text uses that code, but the suffix falls back to code 0.
        if (language == 1 || language == 3)
        {
            language = 0;
        }
        
        // Display (mandatory / optional)
        if (mandatory)
        {
            text += "("+Utilities.getString(language, context, R.string.mandatory)+")";
            // The hint color follows the flag, coming from text_required here and from
            // text_optional otherwise.
            this.setHintTextColor(getResources()
                .getColor(R.color.text_required));
        }
        else
        {
            text += "("+Utilities.getString(language, context, R.string.optional)+")";
            this.setHintTextColor(getResources()
                .getColor(R.color.text_optional));
        }
        
        // Set hint text
        setHint(text);
    }
    
}
