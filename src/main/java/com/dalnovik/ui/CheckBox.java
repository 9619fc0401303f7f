/*
 * Extends the platform checkbox with the same text handling as the custom button: a string or
 * string resource shown plain or as HTML, plus a loading mode that disables the box and shows a
 * loading message. Unlike the button, it saves whether the box was enabled when loading starts and
 * restores that state when loading ends. setCustomText displays the text at once, whether or not
 * loading mode is on.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;

import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

public class CheckBox extends android.widget.CheckBox
{
    public static final int TEXT = 0;
    public static final int HTML = 1;
    
    private Context context = null;
    /**
     * Enabled state saved when loading starts and restored when it ends; the constructors seed it
     * from the view's own state after parsing attributes.
     */
    private boolean isEnabled = false;
    private boolean isLoading = false;
    private String text;
    private int type = TEXT;
    
    public CheckBox(Context context)
    {
        super(context);
        this.context = context;
        this.isLoading = false;
        this.isEnabled = isEnabled();
    }
    
    public CheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.isLoading = false;
        parseAttributes(attrs);
        this.isEnabled = isEnabled();
    }
    
    public CheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        this.isLoading = false;
        parseAttributes(attrs);
        this.isEnabled = isEnabled();
    }
    
    /**
     * Indicates if this checkbox is in loading mode
     */
    public boolean isLoading()
    {
        return this.isLoading;
    }
    
    public void setCustomText(int id, Object... objects)
    {
        // Clearing first means a zero id leaves the text null, and refreshText then keeps whatever
        // label the view already shows, such as one from the layout.
        this.text = null;
        if (id != 0)
        {
            this.text = Utilities.getString(this.context, id, objects);
        }
        refreshText();
    }
    
    public void setCustomText(String string)
    {
        this.text = string;
        refreshText();
    }
    
    /**
     * Loading mode : display "Loading" message and disable checkbox
     */
    public void setLoading(boolean isLoading)
    {
        this.isLoading = isLoading;
        if (this.isLoading)
        {
            // The state is captured before disabling, so a box that was disabled before loading
            // stays disabled after setLoading(false).
            this.isEnabled = isEnabled();
            setEnabled(false);
        }
        else
        {
            setEnabled(this.isEnabled);
        }
        if (this.isLoading)
        {
            setText(Utilities.getString(this.context, R.string.loading));
        }
        else
        {
            refreshText();
        }
    }
    
    public void setType(int type)
    {
        this.type = type;
    }
    
    private void parseAttributes(AttributeSet attributes)
    {
        // obtain the widget's attributes
        TypedArray typedArray = context.getTheme()
            .obtainStyledAttributes(attributes, R.styleable.CheckBox, 0, 0);

        // variable to hold parsed attr. values
        int textId = 0;
        int type;
        try
        {
            // grab attr. values
            textId = typedArray.getResourceId(0, 0);
            type = typedArray.getInteger(1, TEXT);
        }
        finally
        {
            // release the TypedArray for other views to use
            typedArray.recycle();
        }
        // The type is applied before the text so that the first refreshText already uses the HTML
        // or plain mode from the attributes.
        setType(type);
        setCustomText(textId);
    }
    
    private void refreshText()
    {
        // Null text means no custom text was given, so the current label is left untouched.
        if (this.text != null)
        {
            if (this.type == HTML)
            {
                setText(Html.fromHtml(this.text));
            }
            else
            {
                setText(this.text);
            }
        }
    }
    
}
