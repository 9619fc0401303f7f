/*
 * Extends the platform text view so its text can come from a string or a resource, get a trailing
 * separator and a case change, and then show as plain text or parsed HTML. It can also hold a URL
 * that opens on click, and it has a loading mode. setCustomText and setLink keep the built text
 * and the click listener in fields, so setLoading can swap in a loading message in the disabled
 * color and later restore both. The two attribute constructors run XML attributes through the same
 * setters via parseAttributes.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import java.util.Locale;

public class TextView extends android.widget.TextView {
    /**
     * Values for setType; refreshText treats only HTML specially, and any other value shows plain
     * text.
     */
    public static final int HTML = 1;
    public static final int TEXT = 0;
    /**
     * Values for setAppend, applied in setCustomText; NONE and unknown values add nothing.
     */
    public static final int NONE = 0, DOTS = 1, SPACE = 2, COMMA = 3, COLON = 4;
    /**
     * Values for setCase, applied after the separator, so the case change also sees the appended
     * text.
     */
    public static final int AS_IS = 0, UPCASE_FIRST = 1, UPCASE = 2, LOWCASE_FIRST = 3, LOWCASE = 4;

    private Context context;
    private int append;
    private int textCase;
    private OnClickListener onClickListener;
    private boolean isLoading;
    private int textDisableColor, textColor;
    private String link;
    private String text;
    /**
     * Text on screen when loading began, restored when loading ends if no custom text was ever
     * set.
     */
    private CharSequence textBeforeLoading;
    private int type;

    public TextView(Context context) {
        super(context);
        this.context = context;
        this.isLoading = false;
        this.append = NONE;
        this.textCase = AS_IS;
        // With this constructor the loading color stays equal to the normal color, since no
        // attribute overrides it.
        this.textColor = getCurrentTextColor();
        this.textDisableColor = getCurrentTextColor();
    }

    public TextView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.isLoading = false;
        // Read after super has applied the XML styling, so textColor is the color the layout asked
        // for; parseAttributes then overrides textDisableColor.
        this.textColor = getCurrentTextColor();
        this.textDisableColor = getCurrentTextColor();
        parseAttributes(attrs, 0);
    }

    public TextView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.isLoading = false;
        this.textColor = getCurrentTextColor();
        this.textDisableColor = getCurrentTextColor();
        parseAttributes(attrs, defStyle);
    }

    /**
     * Opens the current link with an ACTION_VIEW intent; field initializers run before the
     * constructor bodies, so this exists when parseAttributes calls setLink.
     */
    OnClickListener urlClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            context.startActivity(intent);
        }
    };

    public boolean isLoading() {
        return isLoading;
    }

    public void setAppend(int append) {
        this.append = append;
    }

    public void setCase(int textCase) {
        this.textCase = textCase;
    }

    /**
     * The built result is kept in text; while loading it is only stored, and setLoading(false)
     * shows it later.
     */
    public void setCustomText(String text) {
        Locale locale = getResources().getConfiguration().locale;
        this.text = text;
        switch (append) {
            // COMMA falls through to SPACE, so it appends a comma and a space, e.g. "Name" becomes
            // "Name, ".
            case COMMA:
                this.text += ",";
            case SPACE:
                this.text += " ";
                break;
            case COLON:
                // Locales whose country is French get a space before the colon, e.g. "Total" gives
                // "Total : " rather than "Total: ".
                if (locale.getCountry().toLowerCase(locale).equals("fr")) {
                    this.text += " ";
                }
                this.text += ":";
                this.text += " ";
                break;
            case DOTS:
                this.text += "...";
                break;
            default:
                break;
        }
        // Empty text skips the case change because substring(0, 1) would throw on it.
        if (this.text != null && !this.text.equals("")) {
            switch (textCase) {
                case AS_IS:
                    break;
                case UPCASE_FIRST:
                    // Only the first character changes, e.g. "loading..." becomes "Loading...".
                    this.text = this.text.substring(0, 1).toUpperCase(locale) +
                            this.text.substring(1);
                    break;
                case UPCASE:
                    this.text = this.text.toUpperCase(locale);
                    break;
                case LOWCASE_FIRST:
                    this.text = this.text.substring(0, 1).toLowerCase(locale) +
                            this.text.substring(1);
                    break;
                case LOWCASE:
                    this.text = this.text.toLowerCase(locale);
                    break;
            }
        }
        if (!isLoading) {
            refreshText();
        }
    }

    /**
     * Resource id 0 is ignored and the current text stays.
     */
    public void setCustomText(int id, Object... objects) {
        if (id != 0) {
            setCustomText(Utilities.getString(context, id, objects));
        }
    }

    /**
     * The field is set before calling setOnClickListener, because the override below records only
     * non-null listeners, so null has to be stored here.
     */
    public void setLink(String link) {
        this.link = link;
        if (link != null && !link.equals("")) {
            this.onClickListener = urlClickListener;
        } else {
            this.onClickListener = null;
        }
        setOnClickListener(this.onClickListener);
    }

    /**
     * Unlike setCustomText(int, ...), id 0 clears the link and its click handling.
     */
    public void setLink(int id, Object... objects) {
        if (id != 0) {
            setLink(Utilities.getString(context, id, objects));
        } else {
            setLink(null);
        }
    }

    /**
     * The shown text is saved only on the transition into loading, so a repeated setLoading(true)
     * never saves the loading message itself.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading && !this.isLoading) {
            textBeforeLoading = getText();
        }
        this.isLoading = isLoading;
        if (isLoading) {
            // Clicks are detached while loading; the remembered listener survives because the
            // override ignores null.
            setOnClickListener(null);
            setTextColor(this.textDisableColor);
            setText(Utilities.getString(context, R.string.loading));
        } else {
            setOnClickListener(this.onClickListener);
            setTextColor(this.textColor);
            // Custom text wins over the saved text, so text passed to setCustomText during loading
            // appears now.
            if (text != null) {
                refreshText();
            } else if (textBeforeLoading != null) {
                setText(textBeforeLoading);
            }
        }
    }

    /**
     * Keeps only non-null listeners, which is what lets setLoading(false) re-attach the last real
     * listener.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        if (onClickListener != null) {
            this.onClickListener = onClickListener;
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Indices are positions in the R.styleable.TextView array and must match its order.
     */
    private void parseAttributes(AttributeSet attrs, int defStyle) {
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable
                .TextView, defStyle, 0);
        int type;
        int textFormat;
        int text;
        int textFormatCase;
        int link;
        try {
            append = array.getInteger(0, 0);
            textCase = array.getInteger(3, 0);
            // Without the color attribute, the loading color falls back to R.color.text_disabled.
            textDisableColor = getResources().getColor(array.getResourceId(4, R.color
                    .text_disabled));
            type = array.getInteger(7, 0);
            textFormat = array.getResourceId(1, 0);
            text = array.getResourceId(6, 0);
            textFormatCase = array.getInteger(2, 0);
            link = array.getResourceId(5, 0);
        } finally {
            array.recycle();
        }
        // The type is set before the text, so the first refreshText already parses HTML when
        // needed.
        setType(type);
        if (textFormat != 0) {
            // With a format resource, the text resource acts as the format and the string
            // Utilities builds from textFormat and textFormatCase is its single argument.
            setCustomText(text, Utilities.getString(textFormatCase, context, textFormat));
        } else {
            setCustomText(text);
        }
        // Link id 0 goes through setLink(null) and leaves no click listener.
        setLink(link);
    }

    private void refreshText() {
        if (type == HTML) {
            setText(Html.fromHtml(text));
        } else {
            setText(text);
        }
    }
}
