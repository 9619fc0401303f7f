/*
 * A settings row that binds one stored preference, named by a key, to a title, summary, values
 * line, optional checkbox and icon. The XML constructor reads its configuration from the
 * Preference styleable, and onFinishInflate then inflates the row layout and fills in the title
 * and summary. setEnabled saves or restores the click and long-click handlers and switches text
 * colours, and it mirrors the handlers onto the checkbox. Values are read and written through the
 * shared Preferences object with the attribute default as fallback. PreferenceTag bundles a
 * snapshot of the row's settings, labels and values for code that handles a click.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalnovik.common.ContextFragmentDialog;

import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.PreferencesActivity;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

public class ItemPreference extends RelativeLayout
{
    /**
     * Vibration pattern codes; PATTERN_NONE is also the default when the XML gives no pattern.
     */
    public static final int PATTERN_NONE      = -1;
    public static final int PATTERN_VIBRATOR  = 0;

    /**
     * Display subtype codes in the 200 range, kept apart from the 100-range type codes so the two
     * cannot be confused.
     */
    public static final int SUBTYPE_ENABLED_DISABLED = 201;
    public static final int SUBTYPE_NONE             = 200;
    public static final int SUBTYPE_TIME_DAYS        = 204;
    public static final int SUBTYPE_TIME_MILLISECONDS = 205;
    public static final int SUBTYPE_TIME_SECONDS     = 203;
    public static final int SUBTYPE_VISIBLE_HIDDEN   = 202;
 
    /**
     * Preference type codes; TYPE_UNKNOWN is set by both constructors and stays unless a subclass
     * calls setType.
     */
    public static final int TYPE_CHECKBOX    = 101;
    public static final int TYPE_COLOR       = 105;
    public static final int TYPE_EDITTEXT    = 103;
    public static final int TYPE_LIST        = 102;
    public static final int TYPE_RINGTONE    = 104;
    public static final int TYPE_UNKNOWN     = 100;

    private CheckBox       checkBoxView;
    /**
     * Raw XML default, kept as a string so the same field serves boolean, string and list rows.
     */
    private String         defaultValue;
    private String         digits;
    private boolean        doubleField;
    /**
     * String-array resource ids for the display labels and their stored values; 0 means none was
     * given, and the two arrays are paired by index.
     */
    private int            entries;
    private int            entryValues;
    private android.widget.ImageView imageView;
    private int            inputType;
    private String         key;
    /**
     * Last non-null handlers, kept so that setEnabled(true) can restore them after
     * setEnabled(false) cleared them on the view.
     */
    private OnClickListener    onClickListener;
    private OnLongClickListener onLongClickListener;

    private int            patternType;
    private int            ringtoneType;
    /**
     * String resource whose text replaces each literal "$s" in the title and summary; 0 turns the
     * substitution off.
     */
    private int            substituteID;
    private TextView       summaryView;
    /**
     * Resource ids from XML, applied only once the child views exist in onFinishInflate; 0 means
     * none.
     */
    private int            summaryID;
    private TextView       titleView;
    private int            titleID;
    private int            type;
    private TextView       valuesView;
    /**
     * Separator line under the row, shown or hidden by isLast.
     */
    private View           view;
    private int            subType;

    private Preferences    preferences;
    private Context        context;

    public ItemPreference(Context context)
    {
         super(context);
         this.context = context;
         this.type    = TYPE_UNKNOWN;
         this.subType = SUBTYPE_NONE;
         // Every row of the screen shares the same Preferences object; it may be null, and the
         // getters then fall back to the XML default.
         this.preferences = PreferencesActivity.getPreferences();
    }

    public ItemPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.type    = TYPE_UNKNOWN;
        // subType is not set here because parseAttributes assigns it, with SUBTYPE_NONE as the
        // fallback.
        this.parseAttributes(attrs);
        this.preferences = PreferencesActivity.getPreferences();
    }

    @Override
    protected void onFinishInflate()
    {
         super.onFinishInflate();
         LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // Inflating with this as root attaches the layout's children directly to the row.
         layoutInflator.inflate(R.layout.preference_item, this);
         this.titleView = (TextView) this.findViewById(R.id.title);
         // The child views are made neither clickable nor focusable so that touches fall through
         // to the row and its own listeners.
         this.titleView.setClickable(false);
         this.titleView.setFocusable(false);
         this.summaryView = (TextView) this.findViewById(R.id.summary);
         this.summaryView.setClickable(false);
         this.summaryView.setFocusable(false);
         this.checkBoxView = (CheckBox) this.findViewById(R.id.checkbox);
         this.imageView = (android.widget.ImageView) this.findViewById(R.id.icon);
         this.imageView.setClickable(false);
         this.imageView.setFocusable(false);
         this.valuesView = (TextView) this.findViewById(R.id.values);
         this.valuesView.setClickable(false);
         this.valuesView.setFocusable(false);
         this.view = this.findViewById(R.id.line);

         // This must follow the view lookups because setEnabled writes text colours to titleView,
         // summaryView and valuesView.
         this.setEnabled(true);

         // Title and summary are applied here and not in the constructor, because their views do
         // not exist until the layout is inflated.
         if (this.summaryID != 0) this.setSummary(this.summaryID);
         if (this.titleID   != 0) this.setTitle(this.titleID);
    }

    /**
     * Set if the control is enabled
     * @param enabled is the control enabled ?
     */
    @Override
    public void setEnabled(boolean enabled)
    {
         super.setEnabled(enabled);

         // setup default text colors for display
         if (enabled)
         {
             // Re-attaches the saved handlers; passing null in the disabled branch does not
             // overwrite them, because the overrides below store only non-null listeners.
             this.setOnClickListener(this.onClickListener);
             this.setOnLongClickListener(this.onLongClickListener);
             this.titleView.setTextColor(this.getResources().getColor(R.color.text_gray));
             this.summaryView.setTextColor(this.getResources().getColor(R.color.text_blue));
             this.valuesView.setTextColor(this.getResources().getColor(R.color.text_disabled));
         }
         else
         {
             this.setOnClickListener(null);
             this.setOnLongClickListener(null);
             this.titleView.setTextColor(this.getResources().getColor(R.color.text_disabled));
             this.summaryView.setTextColor(this.getResources().getColor(R.color.text_optional));
             this.valuesView.setTextColor(this.getResources().getColor(R.color.text_optional));
         }

         // The checkbox follows the row so that it cannot be toggled while the row is disabled.
         this.checkBoxView.setEnabled(enabled);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener)
    {
         // A null listener detaches the handler but keeps the remembered one. The checkbox gets
         // the same handler, so pressing it acts like pressing the row, and the null check covers
         // calls made before inflation.
         if (listener != null) this.onLongClickListener = listener;
         super.setOnLongClickListener(listener);
         if (this.checkBoxView != null) this.checkBoxView.setOnLongClickListener(listener);
    }

    @Override
    public void setOnClickListener(OnClickListener listener)
    {
         if (listener != null) this.onClickListener = listener;
         super.setOnClickListener(listener);
         if (this.checkBoxView != null) this.checkBoxView.setOnClickListener(listener);
    }

    /**
     * Set the preference type
     * @param type preference type
     */
    protected void setType(int type) { this.type = type; }

    /**
     * Get the boolean value
     * @return boolean value
     */
    public boolean getBoolean()
    {
      boolean val = false;

      // Only the exact strings "true", "1" and "TRUE" count as true, so "True" or "yes" gives
      // false. For example, defaultValue "1" with no stored entry yields true.
      if (this.defaultValue != null) val = (this.defaultValue.equals("true") || this.defaultValue.equals("1") || this.defaultValue.equals("TRUE"));
      // The parsed default is passed as the fallback for the stored lookup under the key.
      if (this.preferences != null) val = this.preferences.getBoolean(this.key, val);

      return val;
    }

    public String getDefaultValue() { return this.defaultValue; }

    /**
     * Return the list of entries
     * @return entries
     */
    public String[] getEntries() { return (this.entries > 0? Utilities.getStringArray(context, this.entries) : null); }

    /**
     * Return the list of entry values
     * @return entry values
     */
    public String[] getEntryValues() { return (this.entryValues > 0? Utilities.getStringArray(context, this.entryValues) : null); }

    /**
     * Get the vibration pattern to play
     * @return pattern identifier
     */
    public int getPatternType() { return this.patternType; }

    /**
     * Return the preference object
     * @return preference object
     */
    public PreferenceTag getPreferencesTag()
    {
      // Checkbox rows carry an empty current value, and only ringtone rows carry their ringtone
      // type, with others getting 0. The labels go in as stringValues and the stored values go in
      // as values, so the tag's two arrays stay paired by index.
      return new PreferenceTag((this.type == TYPE_CHECKBOX? "" : getString()), this.key, (this.type == TYPE_RINGTONE? getRingtoneType() : 0), getPatternType(), getEntries(), getTitleText(), this.type, getEntryValues());
    }

    /**
     * Get the ringtone type to play
     * @return ringtone type to play
     */
    public int getRingtoneType() { return this.ringtoneType; }

    /**
     * Return the string value
     * @return string value
     */
    public String getString() { return (this.preferences != null ? this.preferences.getString(this.key, this.defaultValue) : this.defaultValue); }

    /**
     * Get the preference subtype for display
     * @return subtype
     */
    public int getSubType() { return this.subType; }

    /**
     * Gets the preference summary (description)
     * @return preference summary identifier
     */
    public int getSummary() { return this.summaryID; }

    /**
     * Gets the preference title
     * @return preference title identifier
     */
    public int getTitle() { return this.titleID; }

    /**
     * Return the preference title
     * @return preference title
     */
    public String getTitleText()
    {
      // String.replace swaps every literal "$s", with no regex involved. A title "Play $s" with a
      // substitute text "sound" becomes "Play sound".
      return (this.substituteID != 0?
             Utilities.getString(this.context, this.titleID).replace("$s", Utilities.getString(this.context,this.substituteID))
           : Utilities.getString(this.context, this.titleID));
    }

    /**
     * Is it an input (double field) ?
     * @return true if it's an input
     */
    public boolean isDoubleField() { return this.doubleField; }

    /**
     * Is that item the last one ?
     * @param visible is that item the last one ?
     */
    public void isLast(boolean visible)
    {
       // A true argument hides the separator with GONE, so it also takes no layout space; a false
       // argument shows it again.
       if (visible)  this.view.setVisibility(GONE);
       else          this.view.setVisibility(VISIBLE);
       invalidate();
    }

    /**
     * Set the boolean value
     * @param value boolean value
     */
    public void setBoolean(boolean value) { this.preferences.setBoolean(this.key, value); }

    /**
     * Set the check box checked value (display information on attached checkbox)
     * @param checked is the check box checked checkbox ?
     */
    public void setCheckBoxChecked(boolean checked) { if (this.checkBoxView != null) this.checkBoxView.setChecked(checked); }

    /**
     * Set the check box visible/hidden (display information on attached checkbox)
     * @param visible is the check box visible/hidden checkbox ?
     */
    public void setCheckBoxVisible(boolean visible)
    {
         if (this.checkBoxView != null)
         {
             if (visible) this.checkBoxView.setVisibility(VISIBLE);
             else         this.checkBoxView.setVisibility(GONE);
         }
    }

    /**
     * Set the default icon visible
     * @param visible is the icon visible ?
     */
    public void setIconVisible(boolean visible)
    {
         if (this.imageView != null)
         {
             if (visible) this.imageView.setVisibility(VISIBLE);
             else         this.imageView.setVisibility(GONE);
         }
    }

    /**
     * Set the input parameters
     * @param contextFragmentDialog input dialog
     */
    public void setInputParams(ContextFragmentDialog contextFragmentDialog)
    { if (contextFragmentDialog != null) contextFragmentDialog.setParams(this.digits, this.inputType); }

    /**
     * Set the string value
     * @param value string value
     */
    public void setString(String value)   { this.preferences.setString(this.key, value); }

    /**
     * Sets the summary (description)
     * @param summaryID summary to be displayed
     */
    public void setSummary(int summaryID) { this.setSummary(Utilities.getString(this.context, summaryID)); }

    /**
     * Sets the summary (description)
     * @param summary summary to be displayed
     */
    public void setSummary(String summary)
    {
        if (this.summaryView != null)
        {
          // Substitution happens on the text itself, so both overloads get the same "$s" handling.
          String localSummary = (this.substituteID != 0? summary.replace("$s", Utilities.getString(context, substituteID)) : summary);
          // Before inflation summaryView is null and the text is dropped; onFinishInflate applies
          // summaryID again afterwards.
          this.summaryView.setCustomText(localSummary);
        }
    }

    public void setTitle(int titleID)
    {
        if (this.titleView != null)
        {
          if (this.substituteID != 0) this.titleView.setCustomText(Utilities.getString(this.context, titleID).replace("$s", Utilities.getString(this.context,this.substituteID)));
          else                        this.titleView.setCustomText(Utilities.getString(this.context, titleID));
        }
    }

    /**
     *  Set the values text
     *  @param values values text
     */
    public void setValues(String values) { this.valuesView.setCustomText(values); }

    private void parseAttributes(AttributeSet attrs)
    {
        // The numeric indices below are positions in the R.styleable.Preference array, so they
        // must match the order of the attributes in that declaration; reordering the attributes
        // there silently shifts every field.
        TypedArray values = this.context.getTheme().obtainStyledAttributes(attrs, R.styleable.Preference, 0, 0);
 
        try
        {
            this.defaultValue = values.getString(1);
            this.digits       = values.getString(2);
            this.doubleField  = values.getBoolean(4, false);
            this.entries      = values.getResourceId(5, 0);
            this.entryValues  = values.getResourceId(6, 0);
            // Defaults to plain text input when the XML gives no input type.
            this.inputType    = values.getInteger(8, InputType.TYPE_CLASS_TEXT);
            this.key          = values.getString(7);
            this.patternType  = values.getInteger(10, PATTERN_NONE);
            this.ringtoneType = values.getInteger(11, 0);
            this.substituteID = values.getResourceId(13, 0);
            this.subType      = values.getInteger(14, SUBTYPE_NONE);
            this.summaryID    = values.getResourceId(15, 0);
            this.titleID      = values.getResourceId(16, 0);
        }
        finally { values.recycle(); }
    }

    /**
     * An immutable snapshot taken by getPreferencesTag; as an inner class, each instance also
     * holds a reference to its row.
     */
    public class PreferenceTag
    {
      private String   currentValue;
      private int      patternType;
      private String   preference;
      private int      ringtoneType;
      private String[] stringValues;
      private String   title;
      private int      type;
      private String[] values;

      public PreferenceTag(String currentValue, String preference, int ringtoneType, int patternType, String[] stringValues, String title, int type, String[] values)
      {
        this.currentValue = currentValue;
        this.patternType  = patternType;
        this.preference   = preference;
        this.ringtoneType = ringtoneType;
        this.stringValues = stringValues;
        this.title        = title;
        this.type         = type;
        this.values       = values;
      }

      public String   getCurrentValue()        { return this.currentValue; }
      public int      getPatternType()         { return this.patternType; }
      public String   getPreference()          { return this.preference; }
      public int      getRingtoneType()        { return this.ringtoneType; }
      public String[] getStringValues()        { return this.stringValues; }
      /**
       * Out-of-range or negative indices and missing arrays give null instead of throwing;
       * getValue below follows the same rule.
       */
      public String   getStringValue(int i)    { return (this.stringValues != null && i >= 0 && i < this.stringValues.length ? this.stringValues[i] : null); }
      public String   getTitle()               { return this.title; }
      public int      getType()                { return this.type; }
      public String   getValue(int i)          { return (this.values != null && i >= 0 && i < this.values.length ? this.values[i] : null); }
    }
}
