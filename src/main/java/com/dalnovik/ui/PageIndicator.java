package com.dalnovik.ui;

/**
 * Indicator that follows a ViewPager; it receives the pager's page change events and passes them
 * on to its own listener.
 */
public interface PageIndicator extends android.support.v4.view.ViewPager.OnPageChangeListener
{
    /**
     * Bind the indicator to a ViewPager.
     */
    public void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     * 
     * @param initialPosition
     *            The initial position of the ViewPager to which we will set.
     */
    public void setViewPager(ViewPager view, int initialPosition);

    /**
     * <p>
     * Notify the indicator that the fragment list has changed.
     * </p>
     */
    public void notifyDataSetChanged();

    /**
     * <p>
     * Set the current page of both the ViewPager and indicator.
     * </p>
     * 
     * <p>
     * This must be used if you need to set the page before the views are drawn on screen (e.g., default start page).
     * </p>
     */
    public void setCurrentItem(int item);

    /**
     * Set a page change listener which will receive forwarded events.
     */
    public void setOnPageChangeListener(android.support.v4.view.ViewPager.OnPageChangeListener listener);
}
