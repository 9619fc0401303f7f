/*
 * Extends the platform button so its label can come from a string or a string resource and be
 * shown as plain text or parsed as HTML. It also adds a loading mode that disables the button and
 * shows a loading message. The custom text is kept in a field so that leaving loading mode can put
 * it back. While loading, new text is stored but not shown. XML attributes set the type before the
 * text, so the first display already uses the chosen mode.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;

import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

public class Button extends android.widget.Button
{
    /**
     * Values for type: TEXT shows the stored text as it is, and HTML passes it through
     * Html.fromHtml before display.
     */
    public static final int TEXT = 0;
    public static final int HTML = 1;
    
    private Context context = null;
    private boolean isLoading = false;
    /**
     * Last custom text, kept so that refreshText can redraw it when loading mode ends; it is null
     * until a custom text is set.
     */
    private String text;
    private int type = TEXT;
    
    public Button(Context context)
    {
        super(context);
        this.context = context;
        this.isLoading = false;
    }
    
    public Button(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.isLoading = false;
        parseAttributes(attrs);
    }
    
    public Button(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        this.isLoading = false;
        parseAttributes(attrs);
    }
    
    /**
     * Indicates if this button is in loading mode
     */
    public boolean isLoading()
    {
        return this.isLoading;
    }
    
    public void setCustomText(String string)
    {
        this.text = string;
        // During loading the label shows the loading message, so the new text is only stored here
        // and appears once setLoading(false) calls refreshText.
        if (! this.isLoading)
        {
            refreshText();
        }
    }
    
    public void setCustomText(int id, Object... objects)
    {
        // A zero id means no resource, so nothing changes and any text from the layout stays;
        // parseAttributes relies on this when its text attribute is absent.
        if (id != 0)
        {
            setCustomText(Utilities.getString(this.context, id, objects));
        }
    }
    
    /**
     * Loading mode : display "Loading" message and disable button
     */
    public void setLoading(boolean isLoading)
    {
        this.isLoading = isLoading;
        if (isLoading)
        {
            // Disabling and showing the loading string happen together. Leaving loading mode
            // always re-enables the button, whatever state it had before.
            setEnabled(false);
            setText(Utilities.getString(this.context, R.string.loading));
        }
        else
        {
            setEnabled(true);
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
            .obtainStyledAttributes(attributes, R.styleable.Button, 0, 0);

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
        // The type is set before the text so that refreshText, reached through setCustomText,
        // already formats as HTML when the attribute asks for it.
        setType(type);
        setCustomText(textId);
    }
    
    private void refreshText()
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
