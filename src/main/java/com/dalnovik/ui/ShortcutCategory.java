/*
 * Builds a collapsible section of ShortcutView rows, with a title TextView at child 0 and the
 * shortcuts from child 1 on. The shortcut index methods add one to skip the title. The expanded
 * state is an in-memory flag taken from the Shortcut styleable (default true) and flipped by
 * clicking the title. When a view tagged "scheduled_tasks" is expanded with no shortcuts, it loads
 * the schedulers on a background thread and adds one shortcut for each. A shortcut click listener
 * set on the category goes to the existing shortcuts and to each one added later. Measure and
 * layout stack the visible children vertically.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.dalnovik.scheduler.Scheduler;
import com.dalnovik.scheduler.Schedulers;

import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

public class ShortcutCategory extends ViewGroup {

	private int mLeftWidth;
	private int mRightWidth;

	private Context context;

	/**
	 * Held only in memory; the toggle is never written to preferences.
	 */
	private boolean isVisible;

	/**
	 * Kept so shortcuts added after setOnShortcutClickListener get the same listener.
	 */
	private OnClickListener onShortcutClickListener;

	private final Rect mTmpContainerRect = new Rect();
	private final Rect mTmpChildRect = new Rect();

	View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			setBoolean(!getBoolean());

			if (getBoolean()) {
				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.expander_less, 0);
			} else {
				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.expander_more, 0);
			}

			// Loading happens only while the title is the only child. getTag() is dereferenced
			// here, so the view needs a tag.
			if ((getBoolean() && getChildCount() == 1 && getTag().toString()
					.equals("scheduled_tasks"))) {
				((TextView) view).setLoading(true);
				(new PopulateScheduledTasks()).execute();
			}

			// A remeasure is requested on every click, including while the tasks are loading.
			invalidate();
			requestLayout();
		}
	};

	private class PopulateScheduledTasks extends
			AsyncTask<String, Void, Integer> {
		private Schedulers schedulers;

		@Override
		protected Integer doInBackground(String... args) {
			// The schedulers are built and filled in the background; the views are created in
			// onPostExecute on the UI thread.
			schedulers = new Schedulers(context);
			schedulers.setAll();

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Scheduler scheduler;
			ShortcutView shortcutView;

			int count = schedulers.getCount();

			for (int i = 0; i < count; i++) {
				scheduler = schedulers.getScheduler(i);

				shortcutView = new ShortcutView(context);
				// Each shortcut carries its scheduler's id as a string extra.
				shortcutView.setExtra(String.valueOf(scheduler.getID()));
				shortcutView.setIcon(R.drawable.ic_launcher);
				shortcutView.setSummary(Utilities.getString(context,
						R.string.execute_scheduled_task,
						new Object[] { scheduler.getName() }));
				shortcutView.setTitle(scheduler.getName());
				shortcutView.setType(2);

				// Index i lands at child i + 1, so the shortcuts keep scheduler order after the
				// title.
				addShortcut(shortcutView, i, new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}

			// Closed only after every scheduler has been read.
			schedulers.close();

			((TextView) ShortcutCategory.this.getChildAt(0)).setLoading(false);
		}
	}

	public ShortcutCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		isVisible = true;
		parseAttributes(attrs);
	}

	public ShortcutCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		isVisible = true;
		parseAttributes(attrs);
	}

	public ShortcutCategory(Context context) {
		super(context);
		this.context = context;
		isVisible = true;
	}

	public void setOnShortcutClickListener(OnClickListener onShortcutClickListener) {
		this.onShortcutClickListener = onShortcutClickListener;
		for (int i = 0; i < getShortcutCount(); i++) {
			getShortcutAt(i).setOnClickListener(onShortcutClickListener);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();

		mLeftWidth = 0;
		mRightWidth = 0;

		int maxHeight = 0;
		int maxWidth = 0;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (i > 0) {
				boolean isLast = false;

				isLast = (i == count - 1);

				((ShortcutView) child).isLast(isLast);
			}

			// Collapsed hides every shortcut. When expanded, a shortcut whose isGone() is true is
			// not made visible again. The title's visibility is never changed.
			if (!isVisible && i != 0) {
				child.setVisibility(View.GONE);
			} else {
				if (i > 0 && !((ShortcutView) child).isGone()) {
					child.setVisibility(View.VISIBLE);
				}
			}
			if (child.getVisibility() != GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
				maxHeight = maxHeight + child.getMeasuredHeight();
			}
		}

		maxWidth += mLeftWidth + mRightWidth;

		// The suggested minimum is a floor even when only the title is visible.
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

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int width = child.getMeasuredWidth();
				int height = child.getMeasuredHeight();

				mTmpContainerRect.left = middleLeft;
				mTmpContainerRect.right = middleRight;
				mTmpContainerRect.top = parentTop;
				// Same vertical stacking as in measuring: each child gets one height below the
				// last one, centred across the padded width.
				mTmpContainerRect.bottom = parentBottom + height;

				Gravity.apply(Gravity.CENTER, width, height, mTmpContainerRect,
						mTmpChildRect);
				child.layout(mTmpChildRect.left, mTmpChildRect.top,
						mTmpChildRect.right, mTmpChildRect.bottom);
				parentTop = parentBottom + height;
				parentBottom = parentTop;
			}
		}

	}

	public void addShortcut(ShortcutView shortcutView, int index,
			ViewGroup.LayoutParams params) {
		shortcutView.setView();
		// Without a category listener, the shortcut keeps whatever listener it already had.
		if (onShortcutClickListener != null) {
			shortcutView.setOnClickListener(onShortcutClickListener);
		}
		// Adds one to skip the title, so index 0 places the shortcut right after it.
		addView(shortcutView, index + 1, params);
	}

	public boolean getBoolean() {
		return isVisible;
	}

	public ShortcutView getShortcutAt(int index) {
		// Shortcut index 0 is child 1.
		return (ShortcutView) getChildAt(index + 1);
	}

	public int getShortcutCount() {
		// The title is excluded; the context-only constructor adds no title, so there an empty
		// group gives -1.
		return getChildCount() - 1;
	}

	private void parseAttributes(AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.Shortcut, 0, 0);

		try {
			// Expanded unless the first attribute of the Shortcut styleable is false.
			setBoolean(a.getBoolean(0, true));
		} finally {
			a.recycle();
		}

		// Built from this view's attributes with the sectionHead style, so text set on the
		// category shows on its title.
		TextView title = new TextView(context, attrs, R.attr.sectionHead);

		if (getBoolean()) {
			title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.expander_less, 0);
		} else {
			title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.expander_more, 0);
		}
		title.setOnClickListener(onClickListener);

		addView(title, 0,
				new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));

	}

	public void setBoolean(boolean _isVisible) {
		// Only sets the flag; callers must request layout themselves, as the title click handler
		// does.
		isVisible = _isVisible;
	}

}
