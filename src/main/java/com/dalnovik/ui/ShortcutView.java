/*
 * A list row that shows an optional title, summary and icon above a separator line, inflating the
 * shortcut_item layout into itself. Its values come either from XML attributes, read once in the
 * two-argument constructor, or from the setters. setView copies them into the child views only
 * once, so a setter only shows if it is called before setView. When the row comes from XML,
 * onFinishInflate calls setView, except in the layout editor. A stored boolean preference can hide
 * the row, and isLast shows or hides the separator.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dalnovik.common.FragmentActivity;

import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Shortcuts;
import fr.obrinor.jdcaptcha.Utilities;

public class ShortcutView extends LinearLayout {

	/**
	 * Values for type; a row built from XML with no type attribute gets SHORTCUT (1).
	 */
	public static final int APPLICATION = 0;
	public static final int SHORTCUT = 1;
	public static final int SCHEDULED_TASK = 2;
	public static final int ACTIVITY = 3;

	private Context context;
	private String extra;
	private int iconID;
	private boolean isGone;
	private Preferences preferences;
	private String summary, title;
	private int type;
	private View view;

	public ShortcutView(Context context) {
		super(context);
		this.context = context;
		preferences = Shortcuts.getPreferences();
		isGone = false;
		title = null;
		summary = null;
	}

	public ShortcutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		preferences = Shortcuts.getPreferences();
		isGone = false;
		title = null;
		summary = null;

		parseAttributes(attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isInEditMode()) {
			setView();
		}
	}

	public String getExtra() {
		return extra;
	}

	public int getIconID() {
		return iconID;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}
	
	public boolean isGone() {
        return isGone;
    }

	/**
	 * Hides the separator line for the last row and shows it otherwise; before setView has run
	 * there is no line yet, so only the redraw request happens.
	 */
	public void isLast(boolean isLast) {
		if (view != null) {
			if (isLast) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
		}
		super.invalidate();
	}

	public void setExtra(String data) {
		this.extra = data;
	}

	public void setIcon(int resID) {
		this.iconID = resID;
	}

	public void setSummary(String text) {
		this.summary = text;
	}

	public void setTitle(String text) {
		this.title = text;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setView() {
		// The context must be a FragmentActivity, or the cast throws.
		LayoutInflater inflater = ((FragmentActivity) context).getLayoutInflater();
		inflater.inflate(R.layout.shortcut_item, this);

		TextView t = (TextView) this.findViewById(R.id.title);
		t.setFocusable(false);
		t.setClickable(false);
		TextView s = (TextView) this.findViewById(R.id.summary);
		s.setFocusable(false);
		s.setClickable(false);
		android.widget.ImageView i = (android.widget.ImageView) this.findViewById(R.id.icon);
		i.setFocusable(false);
		i.setClickable(false);
		view = this.findViewById(R.id.line);
		
		// A null text or a zero icon ID hides that child, so a row with only a title shows just
		// the title.
		if (summary != null) {
			s.setText(summary);
		} else {
			s.setVisibility(View.GONE);
		}
		if (title != null) {
			t.setText(title);
		} else {
			t.setVisibility(View.GONE);
		}
		if (iconID != 0) {
			i.setImageResource(iconID);
		} else {
			i.setVisibility(View.GONE);
		}
	}

	private void parseAttributes(AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Shortcut, 0, 0);

		// These locals shadow the fields and hold resource IDs, with 0 meaning unset; the fields
		// are set through this.
		int summary = 0, summaryArg = 0, title = 0;
		boolean defaultDisplay;
		String preferenceToCheck;

		try {
			defaultDisplay = a.getBoolean(0, false);
			preferenceToCheck = a.getString(1);
			extra = a.getString(2);
			iconID = a.getResourceId(3, 0);
			summary = a.getResourceId(4, 0);
			summaryArg = a.getResourceId(5, 0);
			title = a.getResourceId(6, 0);
			this.type = a.getInteger(7, 1);
		} finally {
			a.recycle();
		}

		if (summary != 0) {
			if (summaryArg != 0) {
				// When both IDs are set, the summary resource is formatted with the second
				// resource's string as its argument.
				this.summary = Utilities.getString(context, summary, Utilities.getString(context, summaryArg));
			} else {
				this.summary = Utilities.getString(context, summary);
			}
		} else {
			this.summary = null;
		}
		
		if (title != 0) {
			this.title = Utilities.getString(context, title);
		} else {
			this.title = null;
		}

		// Example: a preference key with a display default of false and no stored value reads
		// false, so the row is hidden; the check is skipped in the layout editor.
		if (preferenceToCheck != null && !isInEditMode()) {
			if (!preferences.getBoolean(preferenceToCheck, defaultDisplay)) {
				isGone = true;
			}
		}
		if (isGone) {
			setVisibility(View.GONE);
		}
	}
}
