/*
 * Builds a collapsible section whose child 0 is a title TextView built from the same attributes,
 * and whose later children are ItemPreference rows. The expanded state is read from Preferences
 * under the key attribute, with the default-value attribute as fallback. Clicking the title flips
 * that state and swaps the expander icon. On the first expand with a layout attribute, it inflates
 * that layout on a background thread and moves the rows into this group on the UI thread, passing
 * each one to the OnInitListener. Measuring hides the rows while collapsed, and layout stacks the
 * visible children top to bottom. A false dependency preference hides the whole category.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.PreferencesActivity;
import fr.obrinor.jdcaptcha.R;

public class PreferenceCategory extends ViewGroup {
	private int mLeftWidth;
	private int mRightWidth;
	/**
	 * Scratch rects reused for every child in onLayout, so layout allocates nothing per pass.
	 */
	private final Rect mTmpContainerRect = new Rect();
	private final Rect mTmpChildRect = new Rect();

	private Context context;
	private Preferences preferences;

	/**
	 * When true, measure and layout skip every child and parseAttributes sets the view GONE.
	 */
	private boolean isGone;

	private String defaultValue;
	private String key;

	private int layoutID;
	private int textID;

	private OnInitListener onInitListener = null;

	View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			// The toggle goes through Preferences, so getBoolean below reads the new state; with
			// no Preferences, setBoolean does nothing and the state stays at its default.
			setBoolean(!getBoolean());

			if (getBoolean()) {
				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.expander_less, 0);
			} else {
				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.expander_more, 0);
			}

			// A child count below 2 means only the title exists, so rows load once; after that,
			// expanding or collapsing only remeasures.
			if (getBoolean() && getChildCount() < 2 && layoutID != 0) {
				((TextView) view).setLoading(true);
				(new PopulatePreferences()).execute();
			} else {
				invalidate();
				requestLayout();
			}
		}
	};

	private class PopulatePreferences extends AsyncTask<String, Void, Integer> {
		private LinearLayout view;

		@Override
		protected Integer doInBackground(String... args) {
			// Only the inflation runs in the background; the rows join the live hierarchy in
			// onPostExecute on the UI thread.
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the rows stay detached until they are moved.
			view = (LinearLayout) li.inflate(layoutID, null);
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			TextView title = (TextView) PreferenceCategory.this.getChildAt(0);
			// Always takes child 0 and removes it before adding it here, because a view can have
			// one parent only; the loop ends when the inflated layout is empty. Every child is
			// cast to ItemPreference, so the layout must hold only those.
			while (view.getChildCount() > 0) {
				ItemPreference itemPreference = ((ItemPreference) view
						.getChildAt(0));
				view.removeView(itemPreference);
				if (onInitListener != null) {
					// The listener sees each row in layout order, before it is attached.
					onInitListener.onInitListener(itemPreference);
				}
				PreferenceCategory.this.addView(itemPreference);
			}
			// Clears the loading indicator that was set before execute.
			title.setLoading(false);
		}
	}

	public PreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		isGone = false;
		preferences = PreferencesActivity.getPreferences();
		parseAttributes(attrs);
	}

	public PreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		isGone = false;
		preferences = PreferencesActivity.getPreferences();
		parseAttributes(attrs);
	}

	public PreferenceCategory(Context context) {
		super(context);
		this.context = context;
		isGone = false;
		// Skips parseAttributes, so no title child is added and the key and layout stay unset.
		preferences = PreferencesActivity.getPreferences();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();

		mLeftWidth = 0;
		mRightWidth = 0;

		int maxHeight = 0;
		int maxWidth = 0;

		if (!isGone) {
			boolean isVisible = getBoolean();
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				// Each row after the title learns whether it is last; with 4 children, only index
				// 3 gets true.
				if (i > 0) {
					((ItemPreference) child).isLast(i == count - 1);
				}
				// While collapsed, every row except the title is GONE; while expanded, all of them
				// are VISIBLE.
				if (!isVisible && i != 0) {
					child.setVisibility(View.GONE);
				} else {
					child.setVisibility(View.VISIBLE);
				}
				if (child.getVisibility() != GONE) {
					measureChild(child, widthMeasureSpec, heightMeasureSpec);
					maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
					// Children stack vertically, so the heights add up and the width is that of
					// the widest child.
					maxHeight = maxHeight + child.getMeasuredHeight();
				}
			}
		}

		maxWidth += mLeftWidth + mRightWidth;

		// The suggested minimum is a floor, so an empty or gone category still measures at least
		// that.
		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
		maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

		setMeasuredDimension(maxWidth, maxHeight);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int parentLeft = getPaddingLeft();
		int parentRight = r - l - getPaddingRight();

		int middleLeft = parentLeft + mLeftWidth;
		int middleRight = parentRight - mRightWidth;

		int parentTop = getPaddingTop();
		int parentBottom = parentTop;

		if (!isGone) {
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				if (child.getVisibility() != GONE) {
					int width = child.getMeasuredWidth();
					int height = child.getMeasuredHeight();

					mTmpContainerRect.left = middleLeft;
					mTmpContainerRect.right = middleRight;
					mTmpContainerRect.top = parentTop;
					// The container spans from the running top down one child height, so
					// Gravity.CENTER only centres horizontally. With paddingTop 8 and a 48-pixel
					// title, the title sits at 8..56 and the next child starts at 56.
					mTmpContainerRect.bottom = parentBottom + height;

					Gravity.apply(Gravity.CENTER, width, height,
							mTmpContainerRect, mTmpChildRect);
					child.layout(mTmpChildRect.left, mTmpChildRect.top,
							mTmpChildRect.right, mTmpChildRect.bottom);
					parentTop = parentBottom + height;
					parentBottom = parentTop;
				}
			}
		}

	}

	public int getLayoutID() {
		return layoutID;
	}

	public int getTextID() {
		return textID;
	}

	public boolean isGone() {
		return isGone;
	}

	public void setOnInitListener(OnInitListener onInitListener) {
		this.onInitListener = onInitListener;
	}

	/**
	 * Only "true", "1" and "TRUE" make the default true, so "True" gives false; a stored value
	 * under the key overrides it.
	 */
	public boolean getBoolean() {
		boolean value = false;
		if (defaultValue != null) {
			if (defaultValue.equals("true") || defaultValue.equals("1")
					|| defaultValue.equals("TRUE")) {
				value = true;
			}
		}
		if (preferences != null) {
			value = preferences.getBoolean(key, value);
		}
		return value;
	}

	private void parseAttributes(AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.Preference, 0, 0);

		String dependency = null;
		try {
			defaultValue = a.getString(1);
			dependency = a.getString(3);
			key = a.getString(7);
			layoutID = a.getResourceId(9, 0);
		} finally {
			a.recycle();
		}

		a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.TextView, 0, 0);

		try {
			textID = a.getResourceId(6, 0);
		} finally {
			a.recycle();
		}

		if (dependency != null) {
			// The dependency is skipped in edit mode, so a layout preview does not need
			// Preferences.
			if (!isInEditMode()) {
				isGone = !preferences.getBoolean(dependency, false);
			}
		}

		// Built from this view's attributes with the sectionHead style, so text set on the
		// category shows on its title.
		TextView title = new TextView(context, attrs, R.attr.sectionHead);
		title.setOnClickListener(onClickListener);

		// When initially expanded, loading starts before the title is added below. onPostExecute
		// runs later on the UI thread, so by then getChildAt(0) is the title.
		if (getBoolean() && !isInEditMode()) {
			title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.expander_less, 0);

			if (layoutID != 0) {
				title.setLoading(true);
				(new PopulatePreferences()).execute();
			}
		} else {
			title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.expander_more, 0);
		}

		addView(title, 0,
				new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));

		if (isGone) {
			setVisibility(View.GONE);
		}

	}

	public void setBoolean(boolean isVisible) {
		if (preferences != null) {
			preferences.setBoolean(key, isVisible);
		}
	}

	/**
	 * Lets a caller configure each loaded row before it is added.
	 */
	public interface OnInitListener {
		public abstract void onInitListener(ItemPreference itemView);
	}

}
