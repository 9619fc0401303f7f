/*
 * Draws the page titles of a bound ViewPager as a horizontal strip and drives that pager from
 * touch. setViewPager registers the strip as the pager's page change listener, and onPageScrolled
 * and onPageSelected keep mCurrentPage and mPageOffset up to date. onDraw places every title one
 * view width apart relative to that scroll position and pins the current and off-screen titles to
 * the edges. It also fades the selected colour and underline as the offset grows. Touch drags are
 * passed to the pager as fake drags, taps on the outer thirds move one page, and the middle third
 * or a long hold calls the listeners.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;

import com.dalnovik.common.TabsAdapter;

import fr.obrinor.jdcaptcha.R;

import java.util.ArrayList;

public class TabHost extends View implements PageIndicator {

	public interface OnCenterItemClickListener {

		public void onCenterItemClick(int position);
	}

	public interface OnPageSelectedListener {

		public void onPageSelected(int position);
	}

	/**
	 * Keeps only the current page across view state save and restore; the parcel is read in the
	 * same order writeToParcel writes it.
	 */
	public static class SavedState extends BaseSavedState {

		int currentPage;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			currentPage = in.readInt();
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(currentPage);
		}
	}

	/**
	 * The current title is fake-bold while the scroll offset from it is at most 5%, and the
	 * selected colour and underline fade out over the first 25%; LONGCLICK is a hold time in
	 * milliseconds.
	 */
	private static final float BOLD_FADE_PERCENTAGE = 0.05f;
	private static final int INVALID_POINTER = -1;
	private static final long LONGCLICK = 1000;
	private static final float SELECTION_FADE_PERCENTAGE = 0.25f;

	// Instance variables
	private float clipPadding;
	private int mActivePointerId = INVALID_POINTER;
	private final Rect mBounds = new Rect();
	private OnCenterItemClickListener mCenterItemClickListener;
	/**
	 * Stays -1 until it is known; onDraw then takes it from the pager.
	 */
	private int mCurrentPage = -1;
	private boolean mIsDragging;
	private android.support.v4.view.ViewPager.OnPageChangeListener mListener;
	/**
	 * X of the active pointer at the last drag step, so each move sends only the new distance.
	 */
	private float mLastMotionX = -1;
	private float mPageOffset;
	private Path mPath = new Path();
	private int mScrollState;
	private float indicatorHeight, indicatorUnderlinePadding;
	private float lineHeight, linePadding;
	private float titlePadding, topPadding;

	private View.OnLongClickListener onLongClickListener;

	private OnPageSelectedListener onPageSelectedListener;

	private int textColor, textColorSelected, lineColor;
	private float textSize;
	private Paint paintIndicator, paintLine, paintText;
	private Context context;
	/**
	 * Event time of the press, used to time long clicks.
	 */
	private long startDown;
	private TabsAdapter tabsAdapter;

	private int touchSlop;
	private ViewPager viewPager;

	public TabHost(Context context) {
		this(context, null);
		this.context = context;
		parseAttributes(null);
	}

	public TabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		parseAttributes(attrs);
	}

	public TabHost(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		parseAttributes(attrs);
	}

	/**
	 * Builds a list adapter of all tab titles, with navigation_item as both the row and the
	 * drop-down layout; it needs a bound pager, since tabsAdapter is set in setViewPager.
	 */
	public ArrayAdapter<String> getAdapter(Context context) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.navigation_item,
				android.R.id.text1, tabsAdapter.getTitles());
		adapter.setDropDownViewResource(R.layout.navigation_item);
		return adapter;
	}

	public int getCurrentItem() {
		return mCurrentPage;
	}

	public int getTabCount() {
		return tabsAdapter.getCount();
	}

	public CharSequence getTitle(int position) {
		// An empty pager (its tabs are all hidden) has no first title: it reads as empty too.
		CharSequence title = position >= 0 && position < tabsAdapter.getCount() ? tabsAdapter.getPageTitle(position) : null;
		if (title == null) {
			title = "";
		}
		return title.toString();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// position is the page at the left of the visible pair and positionOffset the fraction,
		// from 0 to 1, scrolled toward the next page; onDraw uses both to place every title.
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// While a scroll is running, onPageScrolled already tracks the page, so only a selection
		// made while idle moves mCurrentPage here.
		if (mScrollState == android.support.v4.view.ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			invalidate();
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
		if (onPageSelectedListener != null) {
			onPageSelectedListener.onPageSelected(position);
		}
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The state must be the SavedState made by onSaveInstanceState, or the cast throws.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		mCurrentPage = savedState.currentPage;
		requestLayout();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		savedState.currentPage = mCurrentPage;
		return savedState;
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		// Events the base View consumes are not handled here; with no pager or no pages the event
		// is not consumed.
		if (super.onTouchEvent(event)) {
			return true;
		}
		if ((viewPager == null) || (viewPager.getAdapter().getCount() == 0)) {
			return false;
		}

		final int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Records the first pointer, its x and the press time as the start of a tap, drag or
			// hold.
			mActivePointerId = MotionEventCompat.getPointerId(event, 0);
			mLastMotionX = event.getX();
			startDown = event.getEventTime();
			break;

		case MotionEvent.ACTION_MOVE:
			final int activePointerIndex = MotionEventCompat.findPointerIndex(event, mActivePointerId);
			final float x = MotionEventCompat.getX(event, activePointerIndex);
			final float deltaX = x - mLastMotionX;

			// Dragging begins once horizontal travel exceeds the paging touch slop; a pointer held
			// within the slop for over a second fires the long click once, with a 50 ms vibration.
			if (!mIsDragging) {
				if (Math.abs(deltaX) > touchSlop) {
					mIsDragging = true;
				} else if ((event.getEventTime() - startDown) > LONGCLICK) {
					if (onLongClickListener != null) {
						onLongClickListener.onLongClick(this);
						Vibrator v = (Vibrator) this.getContext().getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(50);
						// Moving startDown a second into the future means a further long click
						// needs the hold to last two more seconds, and the release branch below
						// fires it again only if held that long.
						startDown = event.getEventTime() + LONGCLICK;
						return true;
					}
				}
			}

			if (mIsDragging) {
				// While dragging, each move sends the distance since the last one to the pager,
				// starting its fake drag on the first move.
				mLastMotionX = x;
				if (viewPager.isFakeDragging() || viewPager.beginFakeDrag()) {
					viewPager.fakeDragBy(deltaX);
				}
			}

			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release without a drag is a tap. Example: width 600 gives zones below 200
			// (previous page), above 400 (next page) and the middle, which is a long click if held
			// over a second and a centre click otherwise; on the first or last page the matching
			// outer tap does nothing.
			if (!mIsDragging) {
				final int count = viewPager.getAdapter().getCount();
				final int width = getWidth();
				final float halfWidth = width / 2f;
				final float sixthWidth = width / 6f;
				final float leftThird = halfWidth - sixthWidth;
				final float rightThird = halfWidth + sixthWidth;
				final float eventX = event.getX();
				if (eventX < leftThird) {
					if (mCurrentPage > 0) {
						viewPager.setCurrentItem(mCurrentPage - 1);
						return true;
					}
				} else if (eventX > rightThird) {
					if ((mCurrentPage < (count - 1))) {
						viewPager.setCurrentItem(mCurrentPage + 1);
						return true;
					}
				} else if (((event.getEventTime() - startDown) > LONGCLICK) && (onLongClickListener != null)) {
					onLongClickListener.onLongClick(this);
					Vibrator v = (Vibrator) this.getContext().getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(50);
				} else {
					if (mCenterItemClickListener != null) {
						mCenterItemClickListener.onCenterItemClick(mCurrentPage);
					}
				}
			}

			// Resets the drag state and ends any fake drag so the pager settles on a page.
			mIsDragging = false;
			mActivePointerId = INVALID_POINTER;
			if (viewPager.isFakeDragging()) {
				viewPager.endFakeDrag();
			}
			break;

		case MotionEventCompat.ACTION_POINTER_DOWN: {
			// A new pointer takes over the drag, and mLastMotionX is reset to its x so the jump
			// between fingers is not sent as drag distance.
			final int index = MotionEventCompat.getActionIndex(event);
			final float x2 = MotionEventCompat.getX(event, index);
			mLastMotionX = x2;
			mActivePointerId = MotionEventCompat.getPointerId(event, index);
			break;
		}

		case MotionEventCompat.ACTION_POINTER_UP:
			final int pointerIndex = MotionEventCompat.getActionIndex(event);
			final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
			if (pointerId == mActivePointerId) {
				// If the active pointer lifted, the other of the first two pointers takes over;
				// the last x is then re-read from whichever pointer is active.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				mActivePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
			}
			mLastMotionX = MotionEventCompat.getX(event, MotionEventCompat.findPointerIndex(event, mActivePointerId));
			break;
		}
		return true;
	}

	@Override
	public void notifyDataSetChanged() {
		// Redraws both the pager and the strip; needs a bound pager.
		viewPager.invalidate();
		invalidate();
	}

	@Override
	public void setCurrentItem(int item) {
		// Throws until a pager is bound; sets mCurrentPage at once so the strip redraws for the
		// new page without waiting for callbacks.
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		viewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
		mCenterItemClickListener = listener;
	}

	@Override
	public void setOnLongClickListener(android.view.View.OnLongClickListener onLongClickListener) {
		// Kept here instead of on the View, so long clicks come only from the hold timing in
		// onTouchEvent.
		this.onLongClickListener = onLongClickListener;
	}

	@Override
	public void setOnPageChangeListener(android.support.v4.view.ViewPager.OnPageChangeListener listener) {
		// The strip takes the pager's own listener slot, so other code listens through this field,
		// and every callback is forwarded to it.
		this.mListener = listener;
	}

	public void setOnPageSelectedListener(OnPageSelectedListener l) {
		onPageSelectedListener = l;
	}

	@Override
	public void setViewPager(ViewPager viewPager) {
		// Rebinding the same pager does nothing, and a previous pager is detached first; the
		// adapter must be a non-null TabsAdapter.
		if (this.viewPager == viewPager) {
			return;
		}
		if (this.viewPager != null) {
			this.viewPager.setOnPageChangeListener(null);
		}

		tabsAdapter = (TabsAdapter) viewPager.getAdapter();
		if (tabsAdapter == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}

		this.viewPager = viewPager;
		this.viewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn without a pager, an adapter or pages.
		if ((viewPager == null) || (viewPager.getAdapter() == null)) {
			return;
		}

		final int count = viewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}

		if ((mCurrentPage == -1) && (viewPager != null)) {
			mCurrentPage = viewPager.getCurrentItem();
		}

		ArrayList<Rect> bounds = calculateAllBounds(paintText);
		final int boundsSize = bounds.size();
		// If pages were removed and the current one no longer exists, the last page is selected,
		// and drawing waits for the redraw that this triggers.
		if (mCurrentPage >= boundsSize) {
			setCurrentItem(boundsSize - 1);
			return;
		}

		final int countMinusOne = count - 1;
		final int left = getLeft();
		final float leftClip = left + clipPadding;
		final int width = getWidth();
		final int height = getHeight();
		final int right = left + width;
		final float rightClip = right - clipPadding;
		int page = mCurrentPage;
		float offsetPercent;

		// Past halfway the next page counts as current. Example: offset 0.1 keeps the page with
		// offsetPercent 0.1, so selectedPercent is (0.25 - 0.1) / 0.25 = 0.6 and the title is not
		// bold; offset 0.7 moves to page + 1 with offsetPercent 0.3, beyond 0.25, so nothing is
		// drawn as selected.
		if (mPageOffset <= 0.5) {
			offsetPercent = mPageOffset;
		} else {
			page++;
			offsetPercent = 1.f - mPageOffset;
		}
		final boolean currentSelected = (offsetPercent <= SELECTION_FADE_PERCENTAGE);
		final boolean currentBold = (offsetPercent <= BOLD_FADE_PERCENTAGE);
		final float selectedPercent = (SELECTION_FADE_PERCENTAGE - offsetPercent) / SELECTION_FADE_PERCENTAGE;

		// Verify if the current view must be clipped to the screen
		Rect curPageBound = bounds.get(mCurrentPage);
		// The current title is pinned inside clipPadding at whichever edge it crosses.
		float curPageWidth = curPageBound.right - curPageBound.left;
		if (curPageBound.left < leftClip) {
			clipViewOnTheLeft(curPageBound, curPageWidth, left);
		}
		if (curPageBound.right > rightClip) {
			clipViewOnTheRight(curPageBound, curPageWidth, right);
		}

		// Left views starting from the current position
		if (mCurrentPage > 0) {
			// Walks outward from the current page so each title is compared with its already
			// placed right neighbour; a title pinned to the left edge that comes within
			// titlePadding of that neighbour is pushed to its left instead and slides off screen.
			// Example: neighbour left 100, width 80 and titlePadding 6 give left 14 and right 94.
			for (int i = mCurrentPage - 1; i >= 0; i--) {
				Rect bound = bounds.get(i);
				// If left side is outside the screen
				if (bound.left < leftClip) {
					int w = bound.right - bound.left;
					clipViewOnTheLeft(bound, w, left);
					Rect rightBound = bounds.get(i + 1);
					// Except when overlapping the right neighbor
					if ((bound.right + titlePadding) > rightBound.left) {
						bound.left = (int) (rightBound.left - w - titlePadding);
						bound.right = bound.left + w;
					}
				}
			}
		}
		// Right views starting from the current position
		if (mCurrentPage < countMinusOne) {
			// The same rule, mirrored for titles to the right, compares each title with its
			// already placed left neighbour.
			for (int i = mCurrentPage + 1; i < count; i++) {
				Rect bound = bounds.get(i);
				// If right side is outside the screen
				if (bound.right > rightClip) {
					int w = bound.right - bound.left;
					clipViewOnTheRight(bound, w, right);
					Rect leftBound = bounds.get(i - 1);
					// Except when overlapping the left neighbor
					if ((bound.left - titlePadding) < leftBound.right) {
						bound.left = (int) (leftBound.right + titlePadding);
						bound.right = bound.left + w;
					}
				}
			}
		}

		// Top byte of the ARGB colour, the normal text alpha; with the default colour it is 0xBB.
		final int colorTextAlpha = textColor >>> 24;
		// Now draw views
		for (int i = 0; i < count; i++) {
			// Get the title bound previously calculated
			Rect bound = bounds.get(i);

			// Only if one side is visible
			if (((bound.left > left) && (bound.left < right)) || ((bound.right > left) && (bound.right < right))) {

				final boolean currentPage = (i == page);
				final CharSequence pageTitle = getTitle(i);

				if (currentPage) {
					paintText.setFakeBoldText(currentBold);
				} else {
					paintText.setFakeBoldText(false);
				}
				// Set the color accordingly
				paintText.setColor(textColor);

				// Fade out the normal text of the selected page
				if (currentPage) {
					// The normal text fades out as the selected text, drawn on top, fades in.
					// Example: alpha 187 and selectedPercent 0.6 leave 187 - 112 = 75 for the
					// normal text, and 255 * 0.6 = 153 for an opaque selected colour.
					if (currentSelected) {
						paintText.setAlpha(colorTextAlpha - (int)(colorTextAlpha * selectedPercent));
					}
				}

				// Draw text as unbounded
				canvas.drawText(pageTitle, 0, pageTitle.length(), bound.left, bound.bottom + topPadding, paintText);

				if (currentPage) {
					if (currentSelected) {
						// Draw the selected text
						paintText.setColor(textColorSelected);
						paintText.setAlpha((int) ((textColorSelected >>> 24) * selectedPercent));
						canvas.drawText(pageTitle, 0, pageTitle.length(), bound.left, bound.bottom + topPadding, paintText);
					}
				}
			}
		}

		// Draw the bottom line
		mPath.reset();
		// A full-width line centred lineHeight / 2 above the bottom, stroked lineHeight thick by
		// paintLine.
		mPath.moveTo(0, height - (lineHeight / 2));
		mPath.lineTo(width, height - (lineHeight / 2));
		mPath.close();
		canvas.drawPath(mPath, paintLine);

		// Draw the fading indicator under the selected title
		if (currentSelected && (page < boundsSize)) {
			// The underline is a rectangle indicatorHeight tall sitting on the bottom line,
			// widened by indicatorUnderlinePadding on each side of the title and faded the same
			// way; the paint's alpha is restored because the paint is reused on each draw.
			Rect underlineBounds = bounds.get(page);

			mPath.reset();
			mPath.moveTo(underlineBounds.left - indicatorUnderlinePadding, height - lineHeight);
			mPath.lineTo(underlineBounds.right + indicatorUnderlinePadding, height - lineHeight);
			mPath.lineTo(underlineBounds.right + indicatorUnderlinePadding, height - lineHeight - indicatorHeight);
			mPath.lineTo(underlineBounds.left - indicatorUnderlinePadding, height - lineHeight - indicatorHeight);
			mPath.close();

			paintIndicator.setAlpha((int) (selectedPercent * 255f));
			canvas.drawPath(mPath, paintIndicator);
			paintIndicator.setAlpha(255);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is taken from the spec as given. Unless the height is exact, it is one text line
		// plus line height, line padding, top padding and indicator height; with the default 3, 8,
		// 7 and 6 and a text height of 29, that is 53.
		int width = MeasureSpec.getSize(widthMeasureSpec);

		float height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = (float) MeasureSpec.getSize(heightMeasureSpec);
		} else {
			mBounds.setEmpty();
			mBounds.bottom = (int) (paintText.descent() - paintText.ascent());
			height = mBounds.bottom - mBounds.top + lineHeight + linePadding + topPadding;
			height += indicatorHeight;
		}

		int h = (int) height;

		setMeasuredDimension(width, h);
	}

	/**
	 * Width comes from the measured title and height from the font's ascent to descent, with left
	 * and top at 0.
	 */
	private Rect calcBounds(int page, Paint paint) {
		Rect bounds = new Rect();

		final CharSequence title = getTitle(page);

		final int textWidth = (int) paint.measureText(title, 0, title.length());
		bounds.right = textWidth;
		bounds.bottom = (int) (paint.descent() - paint.ascent());

		return bounds;
	}

	/**
	 * Each title is centred and placed one view width per page away from the scroll position.
	 * Example: width 480, title width 100, current page 1 and offset 0.3 put page 2 at 240 - 50 +
	 * (2 - 1 - 0.3) * 480 = 526, off the right edge, before onDraw pins it.
	 */
	private ArrayList<Rect> calculateAllBounds(Paint paint) {
		ArrayList<Rect> list = new ArrayList<Rect>();

		final int count = viewPager.getAdapter().getCount();
		final int width = getWidth();
		final int halfWidth = width / 2;

		for (int i = 0; i < count; i++) {
			Rect bounds = calcBounds(i, paint);

			int w = bounds.right - bounds.left;
			int h = bounds.bottom - bounds.top;

			bounds.left = (int) (halfWidth - (w / 2f) + ((i - mCurrentPage - mPageOffset) * width));
			bounds.right = bounds.left + w;
			bounds.top = 0;
			bounds.bottom = h;

			list.add(bounds);
		}
		return list;
	}

	private void clipViewOnTheLeft(Rect curViewBound, float curViewWidth, int left) {
		// Pins the title's left edge clipPadding inside the given left.
		curViewBound.left = (int) (left + clipPadding);
		curViewBound.right = (int) (clipPadding + curViewWidth);
	}

	private void clipViewOnTheRight(Rect curViewBound, float curViewWidth, int right) {
		// Pins the right edge clipPadding inside the given right and keeps the width.
		curViewBound.right = (int) (right - clipPadding);
		curViewBound.left = (int) (curViewBound.right - curViewWidth);
	}

	private void parseAttributes(AttributeSet attrs) {
		// Attribute indices follow the TabHost styleable order; the defaults are raw pixels, and
		// the line and indicator default to colour 0, which is fully transparent.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TabHost, 0, 0);

		try {
			clipPadding = a.getDimension(0, 4);
			indicatorHeight = a.getDimension(1, 6);
			indicatorUnderlinePadding = a.getDimension(2, 30);
			lineColor = a.getColor(3, 0);
			lineHeight = a.getDimension(4, 3);
			linePadding = a.getDimension(5, 8);
			textColor = a.getColor(6, 0xBBFFFFFF);
			textColorSelected = a.getColor(7, 0xFFFFFFFF);
			textSize = a.getDimension(8, 22);
			titlePadding = a.getDimension(9, 6);
			topPadding = a.getDimension(10, 7);
		} finally {
			a.recycle();
		}

		paintLine = new Paint();
		paintLine.setStyle(Paint.Style.FILL_AND_STROKE);
		paintLine.setStrokeWidth(lineHeight);
		paintLine.setColor(lineColor);

		paintIndicator = new Paint();
		paintIndicator.setStyle(Paint.Style.FILL_AND_STROKE);
		paintIndicator.setColor(lineColor);

		paintText = new Paint();
		paintText.setTextSize(textSize);
		paintText.setAntiAlias(true);

		final ViewConfiguration configuration = ViewConfiguration.get(context);
		// The paging touch slop decides when a move becomes a drag.
		touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
	}
}
